/*
 * Holds the app's stored settings as public fields, loaded from the key/value rows of TBL_SETTING
 * and written back to them. The constructor reads every row through DataWarehouse.dbAdt and maps
 * each SETTINGnn key onto one field, parsing numbers and turning "1" into true. flush writes all
 * 24 keys back, but only after isMatch rereads the table and finds some stored value that differs
 * from the fields. Booleans are stored as "1"/"0", the transport as "UDP"/"TCP", and the password
 * passes through CryptoUtil in both directions.
 */
package com.talradex.warehouse;

import android.content.ContentValues;
import android.database.Cursor;

import com.talradex.util.CommonUtil;
import com.talradex.util.CryptoUtil;
import com.talradex.util.DBUtil;

public class VoSetting {
	
	public String useStun = "";					// STUN 서버 사용여부
	/**
	 * Keeps the default 127 when no SETTING04 row exists or parsing fails; flush stores it as an
	 * Integer, and isMatch compares it as a decimal string.
	 */
	public int txGain = 127;					// 마이크 게인
	public int rxGain = 127;					// 스피커 게인
	public String loginId = "";					// 로그인시 계정
	public String loginPw = "";					// 로그인시 비밀번호
	public boolean codecG711A = true;			// CODEC 유무 G.711A
	public boolean codecG711U = true;			// CODEC 유무 G.711U
	public boolean codecGSM = true;				// CODEC 유무 GSM
	public boolean codecG729 = false;			// CODEC 유무 G.729
	public boolean codecETC = true;				// CODEC 유무 G.711A/U
	/**
	 * Set from SETTING01: a stored "UDP" gives 262145 and any other text gives 262144; flush
	 * writes "UDP" only for 262145, so other numbers are saved as "TCP".
	 */
	public int transportType = 262144;
												// 접속 방법 262144:TCP / 262145:UDP
	public int expireTime = 1800;				// Register-Expire 시간
	public boolean optOutbound = true;			// 발신 전송 사용
	public boolean opt3G = true;				// 3G 사용 여부
	public String optDtmfType = "1";			// DTMF 전송 방식
	public String optPrefix = "";				// prefix 기호 
	public String bellType = "";				// 벨음 유형
	public String networkIp = "";				// 내부망 IP
	public boolean isHaptic = false;			// 진동설정
	
	/**
	 * Filled from SETTING17 to SETTING21 in order; only a stored "1" turns one on.
	 */
	public boolean authType1 = false;
	public boolean authType2 = false;
	public boolean authType3 = false;
	public boolean authType4 = false;
	public boolean authType5 = false;
	
	public VoSetting() {
		
		// Reads here are wrapped in connectMng(true) and connectMng(false), and the false call
		// runs even after a caught exception.
		DataWarehouse.dbAdt.connectMng(true);
		Cursor cs = DataWarehouse.dbAdt.dataSelect("TBL_SETTING", TableInfo.TblSetting.COLS, null, null);
		try{
			
			String tmpKey;
			String tmpValue;
			// Runs once per row of the cursor and leaves through the moveToNext check at the end;
			// rows whose key matches no branch are skipped unchanged.
			while(((cs.getCount() >= 1) == true)){
				
				tmpKey = DBUtil.getString(cs, "SETTING_KEY");
				tmpValue = DBUtil.getString(cs, "SETTING_VALUE");

				if(tmpKey.equals("SETTING03")){
					this.useStun = tmpValue;
				}else if(tmpKey.equals("SETTING04")){
					// A non-numeric value throws NumberFormatException, which the catch below
					// logs; rows after it are then not read, so their fields keep their defaults.
					this.txGain = Integer.parseInt(tmpValue);
				}else if(tmpKey.equals("SETTING05")){
					this.rxGain = Integer.parseInt(tmpValue);
				}else if(tmpKey.equals("SETTING06")){
					this.loginId = tmpValue;
				}else if(tmpKey.equals("SETTING07")){
					// The stored value is ciphertext; the field holds the decrypted password, and
					// flush encrypts it again with the same key.
					this.loginPw = CryptoUtil.decrypt("CRYPTO_KEY_PLACEHOLDER", tmpValue);
				}else if(tmpKey.equals("SETTING09")){
					// Only the exact text "1" gives true; "0", "true" or an empty value all give
					// false.
					this.codecG711A = (tmpValue.equals("1") ? true : false);				
				}else if(tmpKey.equals("SETTING10")){
					this.codecG711U = (tmpValue.equals("1") ? true : false);				
				}else if(tmpKey.equals("SETTING11")){
					this.codecGSM = (tmpValue.equals("1") ? true : false);				
				}else if(tmpKey.equals("SETTING12")){
					this.codecG729 = (tmpValue.equals("1") ? true : false);				
				}else if(tmpKey.equals("SETTING23")){
					this.codecETC = (tmpValue.equals("1") ? true : false);				
				}else if(tmpKey.equals("SETTING13")){
					this.optOutbound = (tmpValue.equals("1") ? true : false);
				}else if(tmpKey.equals("SETTING14")){
					this.opt3G = (tmpValue.equals("1") ? true : false);
				}else if(tmpKey.equals("SETTING15")){
					this.optDtmfType = tmpValue;
				}else if(tmpKey.equals("SETTING16")){
					this.optPrefix = tmpValue;
				}else if(tmpKey.equals("SETTING17")){
					this.authType1 = (tmpValue.equals("1") ? true : false);
				}else if(tmpKey.equals("SETTING18")){
					this.authType2 = (tmpValue.equals("1") ? true : false);
				}else if(tmpKey.equals("SETTING19")){
					this.authType3 = (tmpValue.equals("1") ? true : false);
				}else if(tmpKey.equals("SETTING20")){
					this.authType4 = (tmpValue.equals("1") ? true : false);
				}else if(tmpKey.equals("SETTING21")){
					this.authType5 = (tmpValue.equals("1") ? true : false);
				}else if(tmpKey.equals("SETTING22")){
					this.networkIp = tmpValue;
				}else if(tmpKey.equals("SETTING24")){
					this.isHaptic = tmpValue.equals("1") ? true : false;
				}else if(tmpKey.equals("SETTING08")){
					this.bellType = tmpValue;
				}else if(tmpKey.equals("SETTING01")){
					this.transportType = (tmpValue.equals("UDP") ? 262145 : 262144);
				}else if(tmpKey.equals("SETTING02")){
					this.expireTime = Integer.parseInt(tmpValue);
				}

				if(! cs.moveToNext()) break;
			}
		}catch (Exception e) {
			CommonUtil.print(e);
		}
		// Closed outside the try, so the cursor is released whether or not a row failed to parse.
		if(cs != null) cs.close();
		DataWarehouse.dbAdt.connectMng(false);	
	}
	
	public int getG711() {
		// Maps the SETTING23 flag to a G.711 selector: 1 when codecETC is on, 2 when it is off.
		return this.codecETC ? 1 : 2;
	}
	
	public boolean flush() {
		
		try{
			// Skips the write when every stored row already agrees with the fields; a failure
			// inside isMatch counts as a mismatch, so the write goes ahead.
			if(isMatch()) return true;
						
			// Each index pairs one ContentValues with the where clause at the same index, so both
			// arrays must stay 24 long and in step; the order does not follow key numbers, e.g.
			// SETTING23 sits at index 12.
			ContentValues[] updateValArray = new ContentValues[24];
			String[] updateStrArray = new String[24];

			updateValArray[0] = new ContentValues();
			updateValArray[0].put("SETTING_VALUE", 
					(this.transportType == 262145 ? "UDP" : "TCP"));
			updateStrArray[0] = "SETTING_KEY='SETTING01'";
			
			updateValArray[1] = new ContentValues();
			updateValArray[1].put("SETTING_VALUE", 
					String.valueOf(this.expireTime));
			updateStrArray[1] = "SETTING_KEY='SETTING02'";	
			
			updateValArray[2] = new ContentValues();
			updateValArray[2].put("SETTING_VALUE", this.useStun);
			updateStrArray[2] = "SETTING_KEY='SETTING03'";
			
			updateValArray[3] = new ContentValues();
			// Put as an Integer rather than a string; isMatch later reads it back as text and
			// compares it with String.valueOf(txGain).
			updateValArray[3].put("SETTING_VALUE", this.txGain);
			updateStrArray[3] = "SETTING_KEY='SETTING04'";
			
			updateValArray[4] = new ContentValues();
			updateValArray[4].put("SETTING_VALUE", this.rxGain);
			updateStrArray[4] = "SETTING_KEY='SETTING05'";
			
			updateValArray[5] = new ContentValues();
			updateValArray[5].put("SETTING_VALUE", this.loginId);
			updateStrArray[5] = "SETTING_KEY='SETTING06'";
			
			updateValArray[6] = new ContentValues();
			// Encrypted at write time so the table never holds loginPw as entered; the constructor
			// and isMatch decrypt it with the same key string.
			updateValArray[6].put("SETTING_VALUE", 
					CryptoUtil.encrypt("CRYPTO_KEY_PLACEHOLDER", this.loginPw));
			updateStrArray[6] = "SETTING_KEY='SETTING07'";
			
			updateValArray[7] = new ContentValues();
			updateValArray[7].put("SETTING_VALUE", this.bellType);
			updateStrArray[7] = "SETTING_KEY='SETTING08'";
			
			updateValArray[8] = new ContentValues();
			updateValArray[8].put("SETTING_VALUE", 
					(this.codecG711A ? "1" : "0"));
			updateStrArray[8] = "SETTING_KEY='SETTING09'";
			
			updateValArray[9] = new ContentValues();
			updateValArray[9].put("SETTING_VALUE", 
					(this.codecG711U ? "1" : "0"));
			updateStrArray[9] = "SETTING_KEY='SETTING10'";
			
			updateValArray[10] = new ContentValues();
			updateValArray[10].put("SETTING_VALUE", 
					(this.codecGSM ? "1" : "0"));
			updateStrArray[10] = "SETTING_KEY='SETTING11'";
			
			updateValArray[11] = new ContentValues();
			updateValArray[11].put("SETTING_VALUE", 
					(this.codecG729 ? "1" : "0"));
			updateStrArray[11] = "SETTING_KEY='SETTING12'";
			
			updateValArray[12] = new ContentValues();
			updateValArray[12].put("SETTING_VALUE", 
					(this.codecETC ? "1" : "0"));
			updateStrArray[12] = "SETTING_KEY='SETTING23'";
			
			updateValArray[13] = new ContentValues();
			updateValArray[13].put("SETTING_VALUE", 
					(this.optOutbound ? "1" : "0"));
			updateStrArray[13] = "SETTING_KEY='SETTING13'";
			
			updateValArray[14] = new ContentValues();
			updateValArray[14].put("SETTING_VALUE", 
					(this.opt3G ? "1" : "0"));
			updateStrArray[14] = "SETTING_KEY='SETTING14'";
			
			updateValArray[15] = new ContentValues();
			updateValArray[15].put("SETTING_VALUE", this.optDtmfType);
			updateStrArray[15] = "SETTING_KEY='SETTING15'";
			
			updateValArray[16] = new ContentValues();
			updateValArray[16].put("SETTING_VALUE", this.optPrefix);
			updateStrArray[16] = "SETTING_KEY='SETTING16'";
			
			updateValArray[17] = new ContentValues();
			updateValArray[17].put("SETTING_VALUE", 
					(this.authType1 ? "1" : "0"));
			updateStrArray[17] = "SETTING_KEY='SETTING17'";
			
			updateValArray[18] = new ContentValues();
			updateValArray[18].put("SETTING_VALUE", 
					(this.authType2 ? "1" : "0"));
			updateStrArray[18] = "SETTING_KEY='SETTING18'";
			
			updateValArray[19] = new ContentValues();
			updateValArray[19].put("SETTING_VALUE", 
					(this.authType3 ? "1" : "0"));
			updateStrArray[19] = "SETTING_KEY='SETTING19'";
			
			updateValArray[20] = new ContentValues();
			updateValArray[20].put("SETTING_VALUE", 
					(this.authType4 ? "1" : "0"));
			updateStrArray[20] = "SETTING_KEY='SETTING20'";
			
			updateValArray[21] = new ContentValues();
			updateValArray[21].put("SETTING_VALUE", 
					(this.authType5 ? "1" : "0"));
			updateStrArray[21] = "SETTING_KEY='SETTING21'";
			
			updateValArray[22] = new ContentValues();
			updateValArray[22].put("SETTING_VALUE", this.networkIp);
			updateStrArray[22] = "SETTING_KEY='SETTING22'";
			
			updateValArray[23] = new ContentValues();
			updateValArray[23].put("SETTING_VALUE", this.isHaptic ? "1" : "0");
			updateStrArray[23] = "SETTING_KEY='SETTING24'";
			
			// Sends all 24 updates in one call; keys with no existing row are not inserted by the
			// where clauses built here.
			DataWarehouse.dbAdt.dataUpdate("TBL_SETTING", updateValArray, updateStrArray);
			return true;
		}catch(Exception e){
			CommonUtil.print(e);
			return false;
		}
	
	}
	
	private boolean isMatch(){
		// Starts true, so an empty table or a table with none of the known keys counts as matching
		// and flush writes nothing.
		boolean isMatch = true;
		
		DataWarehouse.dbAdt.connectMng(true);
		Cursor cs = DataWarehouse.dbAdt.dataSelect("TBL_SETTING", TableInfo.TblSetting.COLS, null, null);
		try{
			
			String tmpKey;
			String tmpValue;
			// Stops at the first differing row, since isMatch turning false ends the loop before
			// the next moveToNext.
			while(((cs.getCount() >= 1) == true) && isMatch == true){
				tmpKey = DBUtil.getString(cs, "SETTING_KEY");
				tmpValue = DBUtil.getString(cs, "SETTING_VALUE");

				if(tmpKey.equals("SETTING01")){
					// True when the stored text and the field disagree about UDP: stored "UDP"
					// with transportType 262144 gives !false == !false, which is true, so the
					// negation flags a mismatch.
					if(! ( !tmpValue.equals("UDP") == !(this.transportType == 262145) ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING02")){
					if(! tmpValue.equals( String.valueOf( this.expireTime )))
						isMatch = false;
				}else if(tmpKey.equals("SETTING03")){
					if(! this.useStun.equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING04")){
					if(! String.valueOf(this.txGain).equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING05")){
					if(! String.valueOf(this.rxGain).equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING06")){
					if(! this.loginId.equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING07")){
					// The stored value is decrypted and compared with the plain field, rather than
					// encrypting the field, because the comparison is done on plain text.
					if(! this.loginPw.equals( CryptoUtil.decrypt("CRYPTO_KEY_PLACEHOLDER", tmpValue) ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING08")){
					if(! this.bellType.equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING09")){
					// Parsed as (!!codecG711A) == (!stored"1"), which is true exactly when the two
					// disagree: field true with stored "0" gives true == true, a mismatch; field
					// true with stored "1" gives true == false, a match.
					if(! !this.codecG711A == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING10")){
					if(! !this.codecG711U == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING11")){
					if(! !this.codecGSM == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING12")){
					if(! !this.codecG729 == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING23")){
					if(! !this.codecETC == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING13")){
					if(! !this.optOutbound == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING14")){
					if(! !this.opt3G == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING15")){
					if(! this.optDtmfType.equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING16")){
					if(! this.optPrefix.equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING17")){
					if(! !this.authType1 == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING18")){
					if(! !this.authType2 == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING19")){
					if(! !this.authType3 == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING20")){
					if(! !this.authType4 == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING21")){
					if(! !this.authType5 == !tmpValue.equals("1"))
						isMatch = false;
				}else if(tmpKey.equals("SETTING22")){
					if(! this.networkIp.equals( tmpValue ))
						isMatch = false;
				}else if(tmpKey.equals("SETTING24")) {
					if(! !this.isHaptic == !tmpValue.equals("1"))
						isMatch = false;
				}

				if(! cs.moveToNext()) break;
			}
		}catch (Exception e) {
			CommonUtil.print(e);
			// A read or decrypt failure makes the method report a mismatch, which leads flush to
			// rewrite every row.
			isMatch = false;
		}
		if(cs != null) cs.close();
		DataWarehouse.dbAdt.connectMng(false);	
		
		return isMatch;
	}

}
