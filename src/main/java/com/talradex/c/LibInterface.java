package com.talradex.c;

import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

/**
* IF 라이브러리와의 교류를 위한 class<br>
*
* <b>주석</b>
* <pre>
* - 라이브러리와의 돌아가는 부분에 대한 주석은 제외하고 업무로직에 대한 주석만 처리함.
* </pre>
*/
public class LibInterface {
	
	static {
		// The native "interface" library must load before any native method is called; loading
		// happens once, when the class is initialized.
		System.loadLibrary("interface");
	}
	
	/**
	 * 라이브러리에서 수신된 메세지를 가져온다.
	 * @see LibInterface#getMsgExt(String)
	 */
	protected void libGetMsg(){
		// The native side calls back into getMsgExt with each received message, on the calling
		// thread.
		getMsg();
	}
	
	/**
	 * 해당 라이브러리 특정 폴더에 로그를 남기기 위해 설정 변경
	 * @param path 		로그를 남길 디렉토리 패스
	 * @param logLevel 	logger 레벨
	 */
	protected void libSetLogDir(String path, int logLevel){
		CommonUtil.printLog("DEBUG", "[IF Library] setLogDir( "+path+", "+logLevel+" );");
		setLogDir(path, logLevel);
	}
	
	/**
	 * 해당 라이브러리에서 접속 서버 세팅. 접속 서버 IP와 PORT
	 * 
	 * @param regIp 접속 서버 IP
	 * @param regPort 접속 서버 PORT
	 * 
	 * @return 1 : 정상
	 */
	protected int libSetSvrInfo(String regIp, int regPort){
		CommonUtil.printLog("DEBUG", "[IF Library] ClientInit( "+regIp+", "+regPort+" );");
		return ClientInit(regIp, regPort);
	}
	
	/**
	 * 해당 라이브러리에서 서버 연결.
	 * @param userKey 인증키
	 * @return 1 : 정상
	 */
	protected int libConnect(String userKey){
		CommonUtil.printLog("DEBUG", "[IF Library] connectRegiServer( userKey );");
		return connectRegiServer(userKey);
	}
	
	
	/**
	 * 해당 라이브러리에서 서버와 접속된 접속 해제
	 * @return 1 : 정상
	 */
	protected int libDisconnect(){
		CommonUtil.printLog("DEBUG", "[IF Library] endRegiconnect();");
		return endRegiconnect();
	}
	
	
	/**
	 * 로컬에 저장된 ID PW 정보 요청<br>
	 * <b>성공 1</b>
	 * 
	 * @param id
	 * @param pw
	 */
	protected int libSetLoginAccount(String id, String pw){
		// The password is left out of the log line on purpose.
		CommonUtil.printLog("DEBUG", "[IF Library] SetLoginAccount( "+id+", pw );");
		
//		SITE_CODE 2에서만 단말정보 넘김
		if(FixValue.SITE_CODE==FixValue.SITE_HD)
			return SetLoginAccountHD2(id, pw, CommonUtil.replaceInternationalTelNo(DataWarehouse.voClient.deviceId));
		else return SetLoginAccount(id, pw);
	}
	
	
	/**
	 * 로컬에 저장된 pw의 변경을 요청<br>
	 * <b>성공 1</b>
	 * 
	 * @param id
	 * @param pw
	 */
	protected int libSetUpdatePassword(String id, String pw){
		CommonUtil.printLog("DEBUG", "[IF Library] SetUpdatePassword( "+id+", pw );");
		
//		SITE_CODE 2에서만 단말정보 넘김
		if(FixValue.SITE_CODE==FixValue.SITE_HD)
			return SetUpdatePasswordHD2(id, pw, CommonUtil.replaceInternationalTelNo(DataWarehouse.voClient.deviceId));
		else return SetUpdatePassword(id, pw);
	}
	
	
	/**
	 * 통화 로그 전송<br>
	 * <b>성공 1</b>
	 */
	protected int libSendCallLog(String userID, String dn, String calling, String called, 
			String stime, String etime, String dtime, int busy_time){
		// This log line writes out every field of the call log, phone numbers included.
		CommonUtil.printLog("DEBUG", "[IF Library] sendCallLog( "+userID+", "+dn+", "+calling+", "+called+", "+stime+", "+etime+", "+dtime+", "+busy_time+" );");
		return sendCallLog(userID, dn, calling, called, stime, etime, dtime, busy_time);
	}
	
	
	/**
	 * libGetMsg() 메소드를 실행할때 해당 메소드를 사용하여 값들을 받아옴
	 * 
	 * @param msg 받아온 msg 저장
	 * @see LibInterface#libGetMsg()
	 */
	protected void getMsgExt(String msg){
		int msgLength = msg.length();
		CommonUtil.printLog("DEBUG", "[IF Library] getMsgExt( <msgLength:"+msgLength+"> "
				+ (msgLength<30? msg : msg.substring(0, 29))+" )");
		try{
			// Blank messages and those shorter than 6 characters are dropped without reaching
			// IFControl, so for those the timeout path reports the failure.
			if(!msg.trim().equals("") && msg.length()>=6)
				DataWarehouse.ifCtr.ctrStackMsg(msg);
		}catch(Exception e){CommonUtil.print(e);}
	}
	
	
	private native int ClientInit(String regIp, int regPort);
	
	private native void setLogDir(String path, int debugLevel);
	
	private native int connectRegiServer(String userKey);
	
	private native int endRegiconnect();
	
	private native int SetLoginAccount(String id, String pw);
	
	private native int SetLoginAccountHD2(String id, String pw, String deviceId);
	
	private native int SetUpdatePassword(String id, String pw);
	
	private native int SetUpdatePasswordHD2(String id, String pw, String deviceId);
	
	private native void getMsg();
	
	private native int sendCallLog(String userID, String dn, String calling, String called, 
			String stime, String etime, String dtime, int busy_time);
	
}
