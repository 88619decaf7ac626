/*
 * Talks to the IF server through the native LibInterface. Each login or password request opens a
 * link through connectMng, sends the request and starts MsgThread to poll for the reply. A reply
 * reaches ctrStackMsg from LibInterface.getMsgExt, or as a fixed failure reply from MsgTimer after
 * 5 seconds. ctrStackMsg stops polling, closes the link, parses the fixed-width reply into
 * DataWarehouse.voAccount and voSetting, and reports to the stored handler as message 2000 with
 * arg1 2022 or 2023. Call logs use their own short link, and the row is marked unsent on failure.
 */
package com.talradex.c;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Handler;

import com.talradex.assist.RunableEx;
import com.talradex.util.CommonUtil;
import com.talradex.util.NetworkUtil;
import com.talradex.view.Login;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.VoAccount;

import java.util.Timer;
import java.util.TimerTask;

/**
* IF 서버와의 Interface class<br>
*
* <b>주요기능</b>
* <pre>
* - IF 서버와 네트워크 소켓으로 연결
* - IF 서버에서 보내주는 정보설정 메시지 수신( DataWarehouse로 값저장)
* </pre>
*/
public class IFControl {
	private LibInterface ifLib;
	/**
	 * Taken from the caller only after a request has gone out; both the reply parser and the
	 * timeout fallback report through it.
	 */
	private Handler handler;
	private Thread msgThread;
	private boolean isConnected=false;
	
	public IFControl(){
		try{
			ifLib = new LibInterface();
			ifLib.libSetLogDir(FixValue.LOG_PATH, 3);
		}catch(Exception e){CommonUtil.print(e);}
	}
	
	
	/**
	 * IF 서버에 접속하여 해당 사용자의 정보를 요청한다.<br>
	 * 응답은 네이티브에서 받아 자바로 넘겨준다.
	 * 
	 * @param handler 메세지를 보낼 핸들러 객체
	 * @param loginId 로그인할 ID
	 * @param loginPw 로그인할 PW
	 * @see LibInterface#libSetLoginAccount(String, String)
	 */
	public void SetLoginAccount(Handler handler, String loginId, String loginPw){
		try{
			// A failed connect and a library result other than 1 both end in the IF_OPEN_ERR
			// report below; the link is closed only if it was opened.
			boolean rtValue = connectMng(true, FixValue.IFLIB_REG_SVR_IP, FixValue.IFLIB_REG_SVR_PORT);
			if(rtValue){
				if(ifLib.libSetLoginAccount(loginId, loginPw)==1) rtValue = true;
				else rtValue = false;
				
				if(!rtValue){
					CommonUtil.printLog("ERR", "[IF Control] SetLoginAccount fail");
					connectMng(false, "", 0);
				}
			}else CommonUtil.printLog("ERR", "[IF Control] SetLoginAccount connect fail!!");
			
			if(rtValue){
				this.handler = handler;
				// An earlier poller is stopped before a new one starts, so this path leaves one
				// MsgThread polling.
				if(msgThread!=null) msgThread.interrupt();
				msgThread = new MsgThread();
				msgThread.start();
			}else{
				handler.obtainMessage(2000, 2023, Login.IF_OPEN_ERR).sendToTarget();
				if(Login.progress!=null && Login.progress.isShowing())
					Login.progress.cancel();
			}
		}catch(Exception e){CommonUtil.print(e);}
	}
	
	
	/**
	 * IF 서버에 접속하여 해당 사용자의 비밀번호를 변경한다.<br>
	 * 응답은 네이티브에서 받아 자바로 넘겨준다.
	 * 
	 * @param handler 메세지를 보낼 핸들러 객체
	 * @param loginId 로그인 ID
	 * @param loginPw 변경할 비밀번호
	 * @see LibInterface#libSetUpdatePassword(String, String)
	 */
	public void SetUpdatePassword(Handler handler, String loginId, String loginPw){
		try{
			boolean rtValue = connectMng(true, FixValue.IFLIB_REG_SVR_IP, FixValue.IFLIB_REG_SVR_PORT);
			if(rtValue){
				if(ifLib.libSetUpdatePassword(loginId, loginPw)==1) rtValue = true;
				else rtValue = false;
				
				if(!rtValue){
					CommonUtil.printLog("ERR", "[IF Control] SetUpdatePassword fail");
					connectMng(false, "", 0);
				}
			}else CommonUtil.printLog("ERR", "[IF Control] SetUpdatePassword connect fail!!");
			
			if(rtValue){
				this.handler = handler;
				if(msgThread!=null) msgThread.interrupt();
				msgThread = new MsgThread();
				msgThread.start();
			}else{
				handler.obtainMessage(2000, 2023, Login.IF_OPEN_ERR).sendToTarget();
				if(Login.progress!=null && Login.progress.isShowing())
					Login.progress.cancel();
			}
		}catch(Exception e){CommonUtil.print(e);}
	}
	
	
	/**
	 * 로컬에 저장된 통화 로그를 전송한다.<br>
	 * 전송에 실패하면 DB의 SEND_FLAG 필드를 N으로 업뎃한다.
	 * 
	 * @param userID ID
	 * @param dn 내선번호
	 * @param calling 발신번호
	 * @param called 수신번호
	 * @param stime 통화시작시간
	 * @param etime 통화종료시간
	 * @param dtime 대기시간
	 * @param busy_time 통화시간
	 * @see LibInterface#libSendCallLog(String, String, String, String, String, String, String, int)
	 */
	public void sendCallLog(String userID, String dn, String calling, String called, 
			String stime, String etime, String dtime, int busy_time){
		try{
			// Call logs go to port 13002 rather than the login port, and the link is closed
			// straight after sending.
			boolean rtValue = connectMng(true, FixValue.IFLIB_REG_SVR_IP, 13002);
			if(rtValue){
				if(ifLib.libSendCallLog(userID, dn, calling, called, stime, etime, dtime, busy_time)==1) rtValue = true;
				else rtValue = false;
				
				if(!rtValue) CommonUtil.printLog("ERR", "[IF Control] sendCallLog fail");
				connectMng(false, "", 0);
			}else CommonUtil.printLog("ERR", "[IF Control] sendCallLog connect fail!!");
			
			// A failed connect lands here too. The row is matched on start time, caller and
			// callee, each quoted by sqlEscapeString, so a value a'b becomes 'a''b' inside the
			// WHERE clause.
			if(!rtValue){	//전송 실패시 DB 전송 여부 업뎃
					String whereStr = "START_DATE = "+DatabaseUtils.sqlEscapeString(stime)
							+" and CALLER_NO = "+DatabaseUtils.sqlEscapeString(calling)
							+" and CALLED_NO = "+DatabaseUtils.sqlEscapeString(called);
					
					ContentValues contentValue = new ContentValues();
					contentValue.put("SEND_FLAG", "N");
					DataWarehouse.dbAdt.connectMng(true);
					DataWarehouse.dbAdt.dataUpdate("TBL_CALL_LOG", contentValue, whereStr);
					DataWarehouse.dbAdt.connectMng(false);
				
			}
		}catch(Exception e){CommonUtil.print(e);}
	}
	
	
	/**
	 * IF 서버에서 수신한 메세지를 받아 분석한다.<br>
	 * 정상적일 경우 DataWarehouse에 설정값들을 저장하고 실패일 경우 핸들러로 메세지를 보낸다.
	 * 
	 * @param msg 전송받은 메세지
	 */
	@SuppressWarnings("unused")
	protected void ctrStackMsg(String msg){
		try{
			
			// Any reply, real or from the timeout, first ends polling and closes the link, so the
			// next request can connect again.
			if(msgThread!=null)	msgThread.interrupt();
			msgThread = null;
			connectMng(false, "", 0);
			
			// A shorter reply cannot hold the type at bytes 5–8 and the code at byte 9.
			if(msg.length()<10){
				handler.obtainMessage(2000, 2023, Login.INVALID_RT).sendToTarget();
				if(Login.progress!=null && Login.progress.isShowing())
					Login.progress.cancel();
			}else{
				// Offsets count bytes of the default-charset encoding, not characters. The timeout
				// reply 000050001z gives type 0001 and code z, which matches no listed code and
				// ends as UNKNOWN_ERR.
				byte[] content = msg.getBytes();
				String type = new String(content, 5, 4).trim();
				String code = new String(content, 9, 1).trim();
				
//				성공
				if(type.equals("0001") || type.equals("0002")){
					if(code.equals("1")){
						// Account fields start at byte 40, or at byte 10 for SITE_HD. With 40,
						// sipDomain takes bytes 60–123 and the codec flags sit at bytes 253–257.
						int idx = 40;
						if(FixValue.SITE_CODE==FixValue.SITE_HD)	idx = 10;

						if(DataWarehouse.voAccount==null) DataWarehouse.voAccount = new VoAccount(); 
						
						DataWarehouse.voAccount.title = new String(content, idx+0, 20).trim();
						DataWarehouse.voAccount.sipDomain = new String(content, idx+20, 64).trim();
						DataWarehouse.voAccount.sipPort = new String(content, idx+84, 5).trim();
						DataWarehouse.voAccount.sipId = new String(content, idx+89, 20).trim();
						DataWarehouse.voAccount.sipPw = new String(content, idx+109, 20).trim();
						DataWarehouse.voAccount.certDomain = new String(content, idx+129, 64).trim();
						DataWarehouse.voAccount.certId = new String(content, idx+193, 20).trim();
						
						String codecG729 = new String(content, idx+213, 1);
						String codec711U = new String(content, idx+214, 1);
						String codec711A = new String(content, idx+215, 1);
						String codecETC1 = new String(content, idx+216, 1);
						String codecETC2 = new String(content, idx+217, 1);
						
						// Each flag byte has three cases: 2 keeps the stored setting, 1 turns it
						// on, anything else turns it off.
						if(!codecG729.equals("2"))	DataWarehouse.voSetting.codecG729 = codecG729.equals("1");
						if(!codec711U.equals("2"))	DataWarehouse.voSetting.codecG711U = codec711U.equals("1");
						if(!codec711A.equals("2"))	DataWarehouse.voSetting.codecG711A = codec711A.equals("1");
						if(!codecETC1.equals("2"))	DataWarehouse.voSetting.codecGSM = codecETC1.equals("1");
						
						// With SITE_HD the market version is read at byte 228. Otherwise idx stays
						// 40 and the version is read at bytes 263–269, just before the network
						// address at byte 270.
						if(FixValue.SITE_CODE==FixValue.SITE_HD){
							idx = 5;
						}else{
							DataWarehouse.voAccount.viewName = new String(content, 10, 30).trim();
							
							String authType1 = new String(content, 258, 1);
							String authType2 = new String(content, 259, 1);
							String authType3 = new String(content, 260, 1);
							String authType4 = new String(content, 261, 1);
							String authType5 = new String(content, 262, 1);
							// When the reply ends at byte 270 or earlier, the network address is
							// empty.
							String networkIp = content.length>270? new String(content, 270, content.length-270).trim() : "";
							if(!authType1.equals("2"))	DataWarehouse.voSetting.authType1 = authType1.equals("1");
							if(!authType2.equals("2"))	DataWarehouse.voSetting.authType2 = authType2.equals("1");
							if(!authType3.equals("2"))	DataWarehouse.voSetting.authType3 = authType3.equals("1");
							if(!authType4.equals("2"))	DataWarehouse.voSetting.authType4 = authType4.equals("1");
							if(!authType5.equals("2"))	DataWarehouse.voSetting.authType5 = authType5.equals("1");
							DataWarehouse.voSetting.networkIp = networkIp;
						}
						DataWarehouse.voAccount.flush();
						DataWarehouse.voSetting.flush();
						
						String marketVer = new String(content, idx+223, 7).trim();
						try{
							String oldVer = DataWarehouse.voClient.appVer;
							
							// Versions are compared as the digits left after dots are removed:
							// market 1.1.0 gives 110 and installed 1.0.9 gives 109, so the notice
							// is posted. A value of 1000 or more, or a parse failure, shows
							// nothing.
							int newVerNo = Integer.parseInt(marketVer.replaceAll("[.]", ""));
							int oldVerNo = Integer.parseInt(oldVer.replaceAll("[.]", ""));
							
							if(oldVerNo < newVerNo && newVerNo < 1000){
								handler.post(new RunableEx("마켓 "+marketVer+"버전 업로드.", 
										"현재 버전은 "+oldVer+"입니다.\n"+"새로운 버전을 마켓에서 업데이트 받을 수 있습니다."));
							}
						}catch(Exception e){};
						
						DataWarehouse.isLogin = true;
						DataWarehouse.mainHandler.obtainMessage(2041, 2042, 0).sendToTarget();
						
						handler.obtainMessage(2000, 2022, 0).sendToTarget();
					}else{
						// Code 6 maps to CHANGE_PW only for type 0001; for type 0002 it falls
						// through to UNKNOWN_ERR.
						if(type.equals("0001") && code.equals("6"))	
							handler.obtainMessage(2000, 2023, Login.CHANGE_PW).sendToTarget();
						else if(code.equals("2"))	handler.obtainMessage(2000, 2023, Login.MISSMATCH_ID).sendToTarget();
						else if(code.equals("3"))	handler.obtainMessage(2000, 2023, Login.MISSMATCH_PW).sendToTarget();
						else if(code.equals("4"))	handler.obtainMessage(2000, 2023, Login.BLOCK_ID).sendToTarget();
						else if(code.equals("5"))	handler.obtainMessage(2000, 2023, Login.UNKNOWN_ERR).sendToTarget();
						else if(code.equals("8"))	handler.obtainMessage(2000, 2023, Login.MISSED_DEVICE).sendToTarget();
						else if(code.equals("9"))	handler.obtainMessage(2000, 2023, Login.OVER_PASSWD_MOD).sendToTarget();
						else if(code.equals("A"))	handler.obtainMessage(2000, 2023, Login.INVALID_DEVICEID).sendToTarget();
						else						handler.obtainMessage(2000, 2023, Login.UNKNOWN_ERR).sendToTarget();
						
					}
				}else	handler.obtainMessage(2000, 2023, Login.UNKNOWN_ERR).sendToTarget();
				
				if(Login.progress!=null && Login.progress.isShowing())
					Login.progress.cancel();
			}
			
		}catch(Exception e){
			// A reply too short for any field offset throws here and is reported as UNKNOWN_ERR.
			CommonUtil.print(e);
			handler.obtainMessage(2000, 2023, Login.UNKNOWN_ERR).sendToTarget();
		}
	}
	
	
	/**
	 * IF 서버와 연결한다.(synchronized) <br>
	 * 로그인 버튼 및 통화로그 전송시마다 접속 및 해제를 반복한다.
	 * 
	 * @param isConnect 접속여부(true : 접속, false : 해제)
	 * @param svrAddr 접속할 서버 주소
	 * @param svrPort 접속할 서버 포트
	 * @return 접속 또는 해제 성공 여부
	 * @see LibInterface#libSetSvrInfo(String, int)
	 * @see LibInterface#libConnect(String)
	 * @see LibInterface#libDisconnect()
	 */
	private synchronized boolean connectMng(boolean isConnect, String svrAddr, int svrPort){
		boolean rtResult = false;
		try{
			CommonUtil.printLog("INFO", "[IFControl] connectMng isConnect["+isConnect+"] isConnected["+isConnected+"]");
			// A connect is acted on only while not connected, and a disconnect only while
			// connected. Any other call returns false and leaves the library alone.
			if(isConnect && !isConnected){
				// A stored address for svrAddr is used if there is one. An empty or loopback
				// result triggers a fresh lookup, which is stored unless it is also loopback.
				String domainIp = new NetworkUtil().getDomainDbIp(svrAddr);
				if(domainIp.equals("") || domainIp.equals("127.0.0.1")){
					domainIp = new NetworkUtil().getDomainToIp(svrAddr);
					if(!domainIp.equals("127.0.0.1"))	new NetworkUtil().setDomainDbIp(svrAddr, domainIp);
				}
				
				ifLib.libSetSvrInfo(domainIp, svrPort);
				if(ifLib.libConnect("YOUR_USER_KEY")==1){
					rtResult = true;
					isConnected = true;
				}else{
					// After a failed connect the address is looked up and stored again, so the
					// next try does not reuse the old address; this call still returns false.
					domainIp = new NetworkUtil().getDomainToIp(svrAddr);
					if(!domainIp.equals("127.0.0.1"))	new NetworkUtil().setDomainDbIp(svrAddr, domainIp);
				}
			}else if(!isConnect && isConnected){
				ifLib.libDisconnect();
				rtResult = true;
				isConnected = false;
			}
		}catch(Exception e){CommonUtil.print(e);}
		return rtResult;
	}
	
	
	private class MsgThread extends Thread{
		/**
		 * The loop checks this flag, so an interrupt that arrives while libGetMsg runs, not only
		 * during sleep, still ends it.
		 */
		private boolean isInterrupted = false;
		@Override
		public void run() {
			try{
				super.run();
				Timer msgTimer = new Timer();
				// If no reply stops this thread within 5000 ms, MsgTimer injects a failure reply.
				msgTimer.schedule(new MsgTimer(), 5000);
				
				while(!isInterrupted){
					// Polls the library every 400 ms until ctrStackMsg interrupts this thread.
					sleep(400);
					ifLib.libGetMsg();
				}
				
				msgTimer.cancel();
			}catch(InterruptedException e){	
			}catch(Exception e){CommonUtil.print(e);}
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
			isInterrupted = true;
		}
	}
	
	
	/**
	 * IF 서버에서 응답 메세지를 받지 못하였을 경우 실행되는 클래스
	 * 
	 */
	private class MsgTimer extends TimerTask{
		@Override
		public void run() {
			// This fixed reply goes through the normal parser, which stops polling, disconnects
			// and reports the failure.
			ctrStackMsg("000050001z");
		}
	}
}
