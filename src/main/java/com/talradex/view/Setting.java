/*
 * Lets the user manage SIP accounts and call options through three panels in one layout: the
 * account list, the account detail form and the option form. `changeView` shows only one of them
 * at a time. One shared click listener sends each button, bell radio button and list-row image to
 * its handler. Account handlers open `DataWarehouse.dbAdt` with `connectMng(true)`, change
 * `TBL_ACCOUNT`, close it with `connectMng(false)` and then reload `settingArr`, which
 * `SettingAdapter` draws. Options move between the widgets and the shared
 * `DataWarehouse.voSetting`, which is saved with `flush`. Changes to the active account and logoff
 * are reported to other screens as messages on `DataWarehouse` handlers.
 */
package com.talradex.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.CryptoUtil;
import com.talradex.util.DBUtil;
import com.talradex.util.ZipUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.TableInfo;
import com.talradex.warehouse.VoAccount;
import com.talradex.warehouse.VoSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Setting extends TimerActivity {

	
	/**
	 * The three panels switched by `changeView`; all are looked up once in `setLayout` and must
	 * exist before any panel change.
	 */
	private ViewGroup listArrPanel = null;
	private ViewGroup accountPanel = null;
	private ViewGroup optionPanel = null;
	
	/**
	 * `settingArr` is the list the adapter reads; `getAccountList` empties and refills this same
	 * list instead of replacing it, so the adapter keeps seeing current rows.
	 */
	private SettingAdapter settingAdt = null;
	private ArrayList<SettingVO> settingArr = null;
	private SettingEvtListener settingEvtListener = null;
	/**
	 * Non-null only while a bell preview player exists; `previewBell` uses this to decide whether
	 * to stop or start.
	 */
	private MediaPlayer ringBell = null;
	
	/**
	 * Used by `changeView` to hide the soft keyboard whenever panels switch.
	 */
	private InputMethodManager imm;
	


	/**
	 * 설정을 하기 위한 기능을 수행한다.
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// `setLayout` must run before `viewOptionPanel`, because that method reads widgets and
		// calls `changeView`, which needs `imm` and the panels set in `setLayout`. The option
		// panel is therefore the first one shown. Any exception is only logged, so the activity
		// stays open.
		try{
			super.onCreate(savedInstanceState);
			//레이아웃 초기화
			this.setLayout();
			//옵션 패널 표시
			viewOptionPanel();
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 뒤로 가기시 처리할 내역을 작성한다.
	 * */
	@Override
	public void onBackPressed() {
		
		try{
			// `super.onBackPressed` is not called, so the activity is not finished here; what
			// happens next is left to whatever handles message 2024 on the main activity handler.
			DataWarehouse.mainActivityHandler.obtainMessage(2024).sendToTarget();
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 설정 관련 레이아웃 및 설정정보 세팅
	 * */
	private void setLayout() throws Exception{
		
		// Every lookup below assumes this layout holds the given ids; a missing id gives null, and
		// the resulting exception reaches the catch in `onCreate`.
		this.setContentView(FixValue.SETTING_LAYOUT);
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		listArrPanel = (ViewGroup)findViewById(R.id.listPanel);
		accountPanel = (ViewGroup)findViewById(R.id.accountPanel);
		optionPanel = (ViewGroup)findViewById(R.id.optionPanel);
		
		//설정 리스너 등록
		settingEvtListener = new SettingEvtListener();
		((Button)findViewById(R.id.btnNewAccount)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.btnInfoDtl)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.btnInfoSave)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.btnInfoDel)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.btnOptSave)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.btnOptLogout)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.logSend)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.openFaq)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.modPasswd)).setOnClickListener(settingEvtListener);
		((Button)findViewById(R.id.settingVol)).setOnClickListener(settingEvtListener);
		
		((RadioButton) findViewById(R.id.bell1)).setOnClickListener(settingEvtListener);
		((RadioButton) findViewById(R.id.bell2)).setOnClickListener(settingEvtListener);
		((RadioButton) findViewById(R.id.bell3)).setOnClickListener(settingEvtListener);
		((RadioButton) findViewById(R.id.bell4)).setOnClickListener(settingEvtListener);
		
		//버전 정보
		((TextView)findViewById(R.id.appVersion)).setText("APP Version : " + DataWarehouse.voClient.appVer);
		((TextView)findViewById(R.id.osVersion)).setText("OS Version : " + DataWarehouse.voClient.osVerName);
		
		//Adapter 세팅
		ListView settingList = (ListView) findViewById(R.id.accList);
		// The adapter starts with an empty list and shows rows only after `getAccountList` fills
		// it.
		settingArr = new ArrayList<SettingVO>();
		settingAdt = new SettingAdapter(this);
		settingList.setAdapter(settingAdt);
	}
	
	
	/**
	 * 계정 정보를 조회처리 한다.
	 * <p>
	 * 조회된 값을 Adapter에 전달
	 * */
	private void getAccountList(){
		
		// Rebuilds the account list from the database. It empties the list, selects rows whose
		// `USE_CHK` is not '2' sorted by title with localized collation, adds one `SettingVO` per
		// row, closes the cursor and connection, and then tells the adapter to redraw. Rows marked
		// '2' never appear in the list.
		try{
			
			//초기화
			while(settingArr.size() > 0)
				settingArr.remove(0);
	
			//DB 쓰레드 접속
			DataWarehouse.dbAdt.connectMng(true);
			
		    //데이터 조회
			String sorter = "TITLE  COLLATE LOCALIZED ASC";	
	    	// Rows with `USE_CHK` '2' are excluded here and also from the deactivation in
	    	// `useAccountChange`, so such rows keep their mark.
	    	String filter = "USE_CHK!='2'";
	    	Cursor cursor = DataWarehouse.dbAdt.dataSelect("TBL_ACCOUNT", TableInfo.TblAccount.COLS, filter, sorter); 
			
			// Reads the current row, then advances, and stops when `moveToNext` fails. A cursor
			// with three rows gives three entries; an empty cursor skips the body entirely.
			while(cursor.getCount() >= 1){
				
				String title = DBUtil.getString(cursor, "TITLE");
				String useChk = DBUtil.getString(cursor, "USE_CHK");
				settingArr.add(new SettingVO(useChk, title));

				if(!cursor.moveToNext())
					break;
			}
			
			//Cursor 종료
			cursor.close();
				
			//DB 쓰레드 종료
			DataWarehouse.dbAdt.connectMng(false);
			
			//결과값 출력
			settingAdt.notifyDataSetChanged();
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 옵션 패널을 보기 위한 설정을 수행한다.
	 * */
	private void viewOptionPanel(){
		
		try{
			// Copies the shared settings into the option widgets; `saveOptionInfo` does the
			// reverse with the same widget ids.
			VoSetting voSetting = DataWarehouse.voSetting;
			
			((CheckBox) findViewById(R.id.setAudioUlaw)).setChecked(voSetting.codecG711U);
			((CheckBox) findViewById(R.id.setAudioAlaw)).setChecked(voSetting.codecG711A);
			((CheckBox) findViewById(R.id.setAudioGsm)).setChecked(voSetting.codecGSM);
			((CheckBox) findViewById(R.id.setAudioG729)).setChecked(voSetting.codecG729);
			((CheckBox) findViewById(R.id.codeETC)).setChecked(voSetting.codecETC);
			((CheckBox) findViewById(R.id.setUseOut)).setChecked(voSetting.optOutbound);
			((CheckBox) findViewById(R.id.setHaptic)).setChecked(voSetting.isHaptic);
			((CheckBox) findViewById(R.id.setUseTCP)).setChecked(voSetting.transportType == 262144);
					
			((EditText) findViewById(R.id.expireTime)).setText(String.valueOf(voSetting.expireTime));
			((EditText) findViewById(R.id.setPrefix)).setText(voSetting.optPrefix);
			
			// Any `bellType` other than bell2, bell3 or bell4, including bell1, selects the first
			// radio button, just as saving writes bell1 when none of the others is checked.
			if(voSetting.bellType.equals("bell2"))
				((RadioButton)findViewById(R.id.bell2)).setChecked(true);
			else if(voSetting.bellType.equals("bell3"))
				((RadioButton)findViewById(R.id.bell3)).setChecked(true);
			else if(voSetting.bellType.equals("bell4"))
				((RadioButton)findViewById(R.id.bell4)).setChecked(true);
			else
				((RadioButton)findViewById(R.id.bell1)).setChecked(true);
			
			// "1" selects the first DTMF mode and any other value selects the in-audio mode,
			// matching the "1"/"2" values `saveOptionInfo` writes.
			if(voSetting.optDtmfType.equals("1"))
				((RadioButton)findViewById(R.id.setDtmfRC)).setChecked(true);
			else
				((RadioButton)findViewById(R.id.setDtmfInaudio)).setChecked(true);
			
			CheckBox setUse3G = (CheckBox)findViewById(R.id.setUse3G);
			setUse3G.setChecked(voSetting.opt3G);
						
			changeView(3);
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 계정 상세 정보를 표시한다.
	 * */
	protected void viewAccountPanel(View selectView){
		
		// Fills the detail form for a tapped row, or with blanks when `selectView` is null (the
		// new-account button). A row's `SettingVO` tag supplies the title used to build the
		// `VoAccount`; a missing tag or an empty title falls back to an empty `VoAccount`.
		try{
			VoAccount voAccount = null;
			if(selectView != null)
			if(selectView.getTag() != null)
				voAccount = new VoAccount(((SettingVO)selectView.getTag()).accountTitle);
			if(voAccount == null || voAccount.title.equals(""))
				voAccount = new VoAccount();
			
			//신규 계정이거나 사용 중인 계정이면 삭제 불가
			EditText accountNm = (EditText)findViewById(R.id.setAccountNm);
			Button btnInfoDel = (Button)findViewById(R.id.btnInfoDel);
			// Delete stays disabled for a new account, which has an empty title, and for the
			// active account, whose `USE_CHK` is "1"; only saved, inactive accounts can be
			// deleted.
			if(voAccount.title.equals("")){
				btnInfoDel.setEnabled(false);
			} else {
				if(((SettingVO)selectView.getTag()).accountUseChk.equals("1"))
					btnInfoDel.setEnabled(false);
				else
					btnInfoDel.setEnabled(true);
			}
			
			// The name is editable only for a new account. Save and delete find the row by title,
			// so renaming an existing account would insert a second row instead of updating the
			// first.
			accountNm.setEnabled(voAccount.title.equals(""));
			accountNm.setText(voAccount.title);
			
			((EditText) findViewById(R.id.setAccountId)).setText(voAccount.sipId);
			((EditText) findViewById(R.id.setPassword)).setText(voAccount.sipPw);
			((EditText) findViewById(R.id.setDomain)).setText(voAccount.sipDomain);
			((EditText) findViewById(R.id.setPort)).setText(voAccount.sipPort);
			((EditText) findViewById(R.id.setSipDomain)).setText(voAccount.certDomain);
			((EditText) findViewById(R.id.setCertId)).setText(voAccount.certId);
			
			changeView(2);
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}

	/**
	 * Makes the tapped row the active account. It returns at once when the view has no tag or the
	 * account is already active ("1").
	 */
	private void useAccountChange(View selectView){
		
		try{
			if(selectView == null || selectView.getTag() == null)
				return;
			
			SettingVO settingVo = (SettingVO)selectView.getTag();
			if(settingVo == null)
				return;
			if(settingVo.accountUseChk.equals("1"))
				return;
			
			VoAccount voAccount = new VoAccount(settingVo.accountTitle);

			// The title is quoted with `sqlEscapeString`, so a title such as O'Neil yields a valid
			// WHERE clause.
			String whereStr = "TITLE="+DatabaseUtils.sqlEscapeString(voAccount.title);
			String filter = "USE_CHK!='2'";
			ContentValues disableValue = new ContentValues();
			disableValue.put("USE_CHK", "0");
			ContentValues enableValue = new ContentValues();
			enableValue.put("USE_CHK", "1");
			
			
			//DB에 변경 내역 반영.
			DataWarehouse.dbAdt.connectMng(true);
			// First every listed account (`USE_CHK` not '2') is set to '0', then the chosen title
			// to '1'. Reversing the two updates would clear the chosen row again and leave no
			// account active.
			DataWarehouse.dbAdt.dataUpdate("TBL_ACCOUNT", disableValue, filter);
			DataWarehouse.dbAdt.dataUpdate("TBL_ACCOUNT", enableValue, whereStr);
			DataWarehouse.dbAdt.connectMng(false);
			
			//Account 전체 재조회
			getAccountList();
			
			//Main 화면 다시 Update
			DataWarehouse.voAccount = voAccount;
			// The new account becomes the shared active account before the main handler is
			// notified with 2041/2045, so the handler sees the new value.
			DataWarehouse.mainHandler.obtainMessage(2041, 2045, 0).sendToTarget();
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 로그오프 한다.
	 * */
	private void logoff(){
		
		// Creates the logoff.ini marker in the log directory if it is absent; a failure here is
		// only logged and the logoff still goes on.
		try{
			File logFile = new File(FixValue.LOG_PATH + "logoff.ini");
			if(!logFile.exists()){
				logFile.createNewFile();
			}
		} catch(Exception e){
			CommonUtil.print(e);
		}
		
		ContentValues disableValue = new ContentValues();
		disableValue.put("USE_CHK", "0");
		DataWarehouse.dbAdt.connectMng(true);
		// No filter is given, so the '0' value is applied without a WHERE condition, and then
		// message 2011 is sent to the main activity handler.
		DataWarehouse.dbAdt.dataUpdate("TBL_ACCOUNT", disableValue, null);
		DataWarehouse.dbAdt.connectMng(false);
		DataWarehouse.mainActivityHandler.obtainMessage(2011).sendToTarget();
	
	}
	
	/**
	 * Deletes the account named in the detail form. An empty name, as on the new-account form,
	 * returns without touching the database. After the delete it reloads the list and shows the
	 * list panel.
	 */
	private void delAccountInfo(){
		
		try{
			String accountTitle = ((EditText)findViewById(R.id.setAccountNm)).getText().toString();
			if(accountTitle.equals(""))
				return;
			
			String whereStr = "TITLE ="+DatabaseUtils.sqlEscapeString(accountTitle);
			DataWarehouse.dbAdt.connectMng(true);
			DataWarehouse.dbAdt.dataDelete("TBL_ACCOUNT", whereStr);
			DataWarehouse.dbAdt.connectMng(false);
			getAccountList();
			changeView(1);
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 계정 정보를 저장한다.
	 * */
	private void saveAccountInfo(){
		
		// Reads every form field and requires title, domain, port, id and password; the two
		// certificate fields may be empty.
		try{
			String title = ((EditText)findViewById(R.id.setAccountNm)).getText().toString();
			String sipId = ((EditText)findViewById(R.id.setAccountId)).getText().toString();
			String sipPw = ((EditText)findViewById(R.id.setPassword)).getText().toString();
			String sipDomain = ((EditText)findViewById(R.id.setDomain)).getText().toString();
			String sipPort = ((EditText)findViewById(R.id.setPort)).getText().toString();
			String certDomain = ((EditText)findViewById(R.id.setSipDomain)).getText().toString();
			String certId = ((EditText)findViewById(R.id.setCertId)).getText().toString();
			
			if(title.equals("") || sipDomain.equals("") || sipPort.equals("")){
				Toast.makeText(this, R.string.validFormChk, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(sipId.equals("") || sipPw.equals("")){
				Toast.makeText(this, R.string.validFormChk, Toast.LENGTH_LONG).show();
				return;
			}
			
			String whereStr = "TITLE="+DatabaseUtils.sqlEscapeString(title);
			ContentValues contentValue = new ContentValues();
			contentValue.put("SIP_DOMAIN", sipDomain);
			contentValue.put("SIP_PORT", sipPort);
			
			// Id, password and both certificate fields are stored through `CryptoUtil.encrypt`;
			// domain and port are stored as typed.
			contentValue.put("SIP_ID", CryptoUtil.encrypt("CRYPTO_KEY_PLACEHOLDER", sipId));
			contentValue.put("SIP_PW", CryptoUtil.encrypt("CRYPTO_KEY_PLACEHOLDER", sipPw));
			contentValue.put("CERT_DOMAIN", CryptoUtil.encrypt("CRYPTO_KEY_PLACEHOLDER", certDomain));
			contentValue.put("CERT_ID", CryptoUtil.encrypt("CRYPTO_KEY_PLACEHOLDER", certId));
			
			//데이터 입력
			DataWarehouse.dbAdt.connectMng(true);
			// Update by title first. If the count is not exactly 1, the account is treated as new
			// and inserted with its title and `USE_CHK` '0', so a new account never becomes active
			// on save. For example, the title "Office" with no matching row updates 0 rows and is
			// inserted.
			int updateCnt = DataWarehouse.dbAdt.dataUpdate("TBL_ACCOUNT", contentValue, whereStr);
			if(updateCnt != 1){
				contentValue.put("TITLE", title);
				contentValue.put("USE_CHK", "0");
				DataWarehouse.dbAdt.dataInsert("TBL_ACCOUNT", contentValue);
			}
			DataWarehouse.dbAdt.connectMng(false);
			
			//해당 내용이 주 계정의 내용이면 변경 처리
			if(DataWarehouse.voAccount.title.equals(title)){
				VoAccount voAccount = new VoAccount(title);
				DataWarehouse.voAccount = voAccount;
				DataWarehouse.mainHandler.obtainMessage(2041, 2045, 0).sendToTarget();
			}
			
			//Account 전체 재조회 및 리스트 화면으로 전환
			getAccountList();
			changeView(1);
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 설정 내용을 저장한다.
	 * */
	private void saveOptionInfo(){
		
		// Copies every option widget into `DataWarehouse.voSetting` and persists it with `flush`;
		// the success toast appears only when no step throws.
		try{
			
			DataWarehouse.voSetting.optDtmfType = ((RadioButton)findViewById(R.id.setDtmfRC)).isChecked() ? "1" : "2";
			DataWarehouse.voSetting.codecG711U = ((CheckBox) findViewById(R.id.setAudioUlaw)).isChecked();
			DataWarehouse.voSetting.codecG711A = ((CheckBox) findViewById(R.id.setAudioAlaw)).isChecked();
			DataWarehouse.voSetting.codecGSM = ((CheckBox) findViewById(R.id.setAudioGsm)).isChecked();
			DataWarehouse.voSetting.codecG729 = ((CheckBox) findViewById(R.id.setAudioG729)).isChecked();

			DataWarehouse.voSetting.optOutbound = ((CheckBox) findViewById(R.id.setUseOut)).isChecked();
			// The TCP checkbox is stored as one of two transport codes; `viewOptionPanel` checks
			// the box only for the first of them.
			DataWarehouse.voSetting.transportType = ((CheckBox) findViewById(R.id.setUseTCP)).isChecked() ? 262144 : 262145;
			
			try{
				// The text is trimmed before parsing, so " 600 " gives 600; empty or non-numeric
				// text such as "abc" falls back to 1800.
				DataWarehouse.voSetting.expireTime = Integer.parseInt(((EditText) findViewById(R.id.expireTime)).getText().toString().trim());
			} catch(Exception e){
				DataWarehouse.voSetting.expireTime = 1800; 
			}
			
			DataWarehouse.voSetting.optPrefix = ((EditText) findViewById(R.id.setPrefix)).getText().toString().trim();
			DataWarehouse.voSetting.isHaptic = ((CheckBox) findViewById(R.id.setHaptic)).isChecked();
			
			if(((RadioButton)findViewById(R.id.bell2)).isChecked())
				DataWarehouse.voSetting.bellType = "bell2";
			else if(((RadioButton)findViewById(R.id.bell3)).isChecked())
				DataWarehouse.voSetting.bellType = "bell3";
			else if(((RadioButton)findViewById(R.id.bell4)).isChecked())
				DataWarehouse.voSetting.bellType = "bell4";
			else
				DataWarehouse.voSetting.bellType = "bell1";
			
			DataWarehouse.voSetting.opt3G = ((CheckBox) findViewById(R.id.setUse3G)).isChecked();
			DataWarehouse.voSetting.codecETC = ((CheckBox) findViewById(R.id.codeETC)).isChecked();
			
			//설정 저장
			DataWarehouse.voSetting.flush();

			Toast.makeText(this, R.string.saveSucc, Toast.LENGTH_LONG).show();
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	private void openPasswordChange(){
		
		try{
			// Opens the `Login` activity with the "act" extra set to false, using the login layout
			// id as the request code.
			Intent loginIntent = new Intent(this, Login.class);
			loginIntent.putExtra("act", false);
			this.startActivityForResult(loginIntent, R.layout.win_login);
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Exports the system log first, so the SysClient.log in the list below is current, then zips
	 * the logs and offers to send them by mail.
	 */
	private void sendMailLog(){
		
		try{
			
			//System Log 생성
			expSystemLog();
			
			//최종 파일명 생성
			GregorianCalendar gc = new GregorianCalendar();
			// Builds a yyyyMMddHHmmss stamp. `MONTH` is zero-based, so 1 is added; a `MONTH` value
			// of 2 becomes "03".
			String currentTime =
				String.format("%04d", gc.get(GregorianCalendar.YEAR)) +
				String.format("%02d", (gc.get(GregorianCalendar.MONTH) + 1)) +
				String.format("%02d", gc.get(GregorianCalendar.DAY_OF_MONTH)) +
				String.format("%02d", gc.get(GregorianCalendar.HOUR_OF_DAY)) +
				String.format("%02d", gc.get(GregorianCalendar.MINUTE)) +
				String.format("%02d", gc.get(GregorianCalendar.SECOND));
			
			//생성대상 파일 List 옵션
			String[] fileList = {
					FixValue.LOG_PATH + "NetDial" + ".log", 
					FixValue.LOG_PATH + "NetDial" + "_Bak.log",
					FixValue.LOG_PATH + "SIP.log",
					FixValue.LOG_PATH + "SIP_Bak.log",
					FixValue.LOG_PATH + "Rtp.log",
					FixValue.LOG_PATH + "SysClient.log",
					FixValue.LOG_PATH + "ec.raw",
					FixValue.LOG_PATH + "far.raw",
					FixValue.LOG_PATH + "near.raw"
			};

			// The archive name built here is repeated in the `EXTRA_STREAM` URI below; both must
			// change together or the attachment will point at a file that was not written.
			ZipUtil.compress(fileList,
					FixValue.LOG_PATH,
					"LOG"+currentTime+".zip");

			//참조 이메일
			String[] extraCc = {"dev1@mail.example"};
			// Adds a second CC recipient only when `SITE_CODE` equals `SITE_HD`.
			if(FixValue.SITE_CODE == FixValue.SITE_HD)
				extraCc = new String[]{"dev1@mail.example","dev2@partner.example"};
	        
			//Intent action 설정
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.setType("application/zip");
	        
	        //제목 기술
	        intent.putExtra(Intent.EXTRA_SUBJECT, "NetDial SIP LOG_FILE["+DataWarehouse.voSetting.loginId+"]");
	        
	        //첨부파일 기술
	        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+FixValue.LOG_PATH+"LOG"+currentTime+".zip"));
	        
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"}); /*받는사람 메일*/
	        intent.putExtra(Intent.EXTRA_CC, extraCc ); /*참조 메일*/
	        intent.putExtra(Intent.EXTRA_TEXT, "일시 : \n착신번호 : \n증상 : \n지역 : \n통신망 : "); /*본문 문구*/
	        // The chooser lets the user pick a sending app; the subject carries the login id and
	        // the body is a template for the user to fill in.
	        startActivity(Intent.createChooser(intent, "How do you want to send message?"));
			
		} catch(Exception e){
			CommonUtil.print(e);
		}
		
	}
	
	/**
	 * Writes a `logcat` dump to SysClient.log. `-d` dumps the current buffer and exits, so
	 * `readLine` reaches the end, and `-v time` adds timestamps. The old file is deleted first
	 * because the writer appends; each line is written with CRLF.
	 */
	private void expSystemLog(){
		
		try{
			//Log file으로 전환하는 작업. logcat를 통해 전환함
			String[] logOption = new String[]{"logcat","-d","-v","time"};
			Process logcatProc = Runtime.getRuntime().exec(logOption);
			BufferedReader logReader = new BufferedReader(
					new InputStreamReader(logcatProc.getInputStream()));
			File logFile = new File(FixValue.LOG_PATH+"SysClient.log");
			if(logFile.exists())
				logFile.delete();
			
			String logInfo = null;
			FileWriter logWriter = new FileWriter(logFile, true);
			while((logInfo = logReader.readLine()) != null){
				logWriter.write(logInfo+"\r\n");
			}
			logWriter.flush();
			logWriter.close();
		} catch(Exception e){
			CommonUtil.print(e);
		}
		
	}
	
	/**
	 * FAQ 페이지를 연다.
	 * */
	private void openFaq(){
		
		try{
			Intent intent = new Intent(this, WebActivity.class);
			startActivity(intent);
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Opens the `DialogVolume` activity.
	 */
	private void openVol(){
		
		try{
			Intent voIntent = new Intent(this, DialogVolume.class);
			startActivity(voIntent);
		} catch(Exception e){
			CommonUtil.print(e);
		}		
	}
	
	/**
	 * 요청 View에 따른 패널 변환을 처리한다.
	 * View : 1-List, 2-상세정보, 3-옵션,
	 * */
	private void changeView(int view){
		
		// Hides the keyboard, hides every panel except the requested one, then shows that one. A
		// value outside 1 to 3 hides all three.
		try{

			imm.hideSoftInputFromWindow(accountPanel.getApplicationWindowToken(), 0);
		
			if(view != 1)
				listArrPanel.setVisibility(ViewGroup.INVISIBLE);
			if(view != 2)
				accountPanel.setVisibility(ViewGroup.INVISIBLE);
			if(view != 3)
				optionPanel.setVisibility(ViewGroup.INVISIBLE);
			
			if(view == 1)
				listArrPanel.setVisibility(ViewGroup.VISIBLE);
			else if(view == 2)
				accountPanel.setVisibility(ViewGroup.VISIBLE);
			else if(view == 3)
				optionPanel.setVisibility(ViewGroup.VISIBLE);
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 미리듣기를 한다.
	 * */
	private void previewBell(String bellType){
		
		// Toggles a preview. When a player exists, it is stopped and released and nothing new
		// starts. Example: tapping bell2 plays it, tapping bell3 only stops playback, and tapping
		// bell3 again plays bell3. If `prepare` throws, the unprepared player stays assigned and
		// the next tap releases it.
		try{
			
			//Player가 생성되어 있을때
			if(ringBell != null){
				if(ringBell.isPlaying())
					ringBell.stop();
				ringBell.release();
				ringBell = null;
			} 
			
			//Player를 생성할 때
			else {
				
				ringBell = new MediaPlayer();
				// The bell file is read as `<bellType>`.wav from the log directory, on the ring
				// stream, and played once.
				ringBell.setDataSource(FixValue.LOG_PATH+bellType+".wav");
				ringBell.setAudioStreamType(AudioManager.STREAM_RING);
				ringBell.setLooping(false);
				ringBell.prepare();
				ringBell.start();
			}
		} catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	
	/**
	 * 설정 리스너
	 * */
	private class SettingEvtListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			// Routes by view id. The row images `useChkImg` and `expandChk` come from the adapter
			// and carry the row's `SettingVO` as their tag. The new-account button passes null to
			// get a blank form.
			switch(v.getId()){
				case R.id.btnNewAccount : viewAccountPanel(null); break;
				case R.id.btnInfoDtl : viewOptionPanel(); break;
				case R.id.btnInfoSave : saveAccountInfo(); break;
				case R.id.btnInfoDel : delAccountInfo(); break;
				case R.id.logSend : sendMailLog(); break;
				case R.id.openFaq : openFaq(); break;
				case R.id.modPasswd : openPasswordChange(); break;
				case R.id.settingVol : openVol(); break;
				
				case R.id.bell1 : previewBell("bell1"); break;
				case R.id.bell2 : previewBell("bell2"); break;
				case R.id.bell3 : previewBell("bell3"); break;
				case R.id.bell4 : previewBell("bell4"); break;
				
				//옵션
				case R.id.btnOptSave : saveOptionInfo(); break;
				case R.id.btnOptLogout : logoff(); break;
				
				//Account 리스트
				case R.id.useChkImg : useAccountChange(v); break;
				case R.id.expandChk : viewAccountPanel(v); break;
			}
		}
	}
	
	
	/**
	 * Account List Adapter
	 * */
	private class SettingAdapter extends BaseAdapter {
		
		/**
		 * Draws one row per `SettingVO` in `settingArr`, with positions used as ids.
		 */
		private Context context;
		
		public SettingAdapter(Context context){
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return settingArr.size();
		}

		@Override
		public Object getItem(int position) {
			return settingArr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			View rtView = null;
			try{
				
				SettingVO settingVO = (SettingVO)settingArr.get(position);
				// A new row is inflated on every call and `convertView` is not reused, so each row
				// gets fresh listeners and tags.
				rtView = LayoutInflater.from(context).inflate(R.layout.tab_setting_listitem, parent, false);
				ImageView useChkImg = (ImageView)rtView.findViewById(R.id.useChkImg);
				ImageView expandChk = (ImageView)rtView.findViewById(R.id.expandChk);
				TextView title = (TextView)rtView.findViewById(R.id.accountTitle);
				
				useChkImg.setOnClickListener(settingEvtListener);
				expandChk.setOnClickListener(settingEvtListener);
				// Both images carry the row's `SettingVO`, which `useAccountChange` and
				// `viewAccountPanel` read back through `getTag`.
				useChkImg.setTag(settingVO);
				expandChk.setTag(settingVO);
				
				title.setText(settingVO.accountTitle);
				// The registered icon marks the active account ("1"); every other value shows the
				// unregistered icon.
				if(settingVO.accountUseChk.equals("1"))
					useChkImg.setImageResource(R.drawable.regok);
				else
					useChkImg.setImageResource(R.drawable.notreg);
	
			} catch(Exception e){
				CommonUtil.print(e);
			}
			
			return rtView;
		}
		
	}
	
	/**
	 * 계정 정보 VO
	 * */
	private class SettingVO{
		
		/**
		 * `accountUseChk` holds the `USE_CHK` column value, where "1" means active, and
		 * `accountTitle` is the title used to find the row in `TBL_ACCOUNT`.
		 */
		protected String accountUseChk;
		protected String accountTitle;
		
		private SettingVO(String accountUseChk, String accountTitle){
			this.accountUseChk = accountUseChk;
			this.accountTitle = accountTitle;
			
		}
	}
}
