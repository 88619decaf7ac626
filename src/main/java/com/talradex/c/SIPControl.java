/*
 * Drives SIP calls and their RTP audio for up to two lines kept in DataWarehouse.voLine. Slot 0
 * holds the main call and slot 1 a waiting, consult or conference partner. The constructor sets up
 * the native LibSip endpoint on the first usable port from 5060 to 5064, starts a thread that
 * polls it for events, and copies bundled audio assets to disk. The public sipCmd methods send
 * call commands and set pending states such as CALL_HELDING or CALL_HELDED. eventTypeSIP and
 * eventTypeSDP receive the library's results, finish those transitions, start RTP sessions and
 * refresh the call screen. Ended, rejected and missed calls are recorded through addCallLog.
 */
package com.talradex.c;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.DBUtil;
import com.talradex.util.NetworkUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.EvtStructSDP;
import com.talradex.warehouse.EvtStructSIP;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.TableInfo;
import com.talradex.warehouse.VoAccount;
import com.talradex.warehouse.VoLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

public class SIPControl {


	
	// 0 : CALLS_EMPTY, 1 : CALLS_CONN_NULL, 2 : CALLS_CONN_HOLD, 3 : CALLS_HOLD_CONN, 4 : CALLS_CONN_CONN
	int CALLS_STATE = 1;
	
	
	/**
	 * Call states stored in each VoLine. CALL_HELDING and CALL_HELDED mark a hold or retrieve that
	 * has been sent but not yet confirmed; onFinal turns them into CALL_HELD and CALL_CONNECT (or
	 * CALL_CONFERENCE). CALL_STATUS, value 0, is treated like CALL_IDLE, as a line without a call,
	 * in onDisconnected and sipCmdHoldOrDisconn.
	 */
	public static final int CALL_STATUS = 0;
	public static final int CALL_IDLE = 1;
	public static final int CALL_DIALING = 2;
	public static final int CALL_RINGING = 3;
	public static final int CALL_OFFERING = 4;
	public static final int CALL_CONNECT = 5;
	public static final int CALL_HELDING = 6;
	public static final int CALL_HELD = 7;
	public static final int CALL_HELDED = 8;
	public static final int CALL_TRANING = 9;
	public static final int CALL_CONSULTING = 10;
	public static final int CALL_CONFERENCING = 11;
	public static final int CALL_CONFERENCE = 12;
	public static final int CALL_INACTIVE = 13;
	
	
	
	/**
	 * Static, so every instance passes the same network type to each SDP build and analysis call
	 * in the library.
	 */
	public static int NET_TYPE = 0;
	
	/**
	 * Media direction codes passed to SDP building and RTP calls; eventTypeSDP maps a remote
	 * direction onto these local values.
	 */
	private final int RTP_DIR_FULL = 1;
	private final int RTP_DIR_SENDONLY = 2;
	private final int RTP_DIR_RECVONLY = 3;
	private final int RTP_DIR_INACTIVE = 4;
	
	private final boolean USE_STUN = false;
	/**
	 * Static local number used as the own identity in every library request and as the caller or
	 * called id written into call logs.
	 */
	public static String THIS_DN = "";
	
	private LibSip sipLib;
	
	/**
	 * Handle returned by sipCreateSipEndpoint. It stays -1 until the constructor gets one, and
	 * only a positive value is accepted as a created endpoint.
	 */
	private int endpointId;
	
	
	/**
	 * The order of steps matters. The endpoint must exist before the event thread polls it and
	 * before sleep mode is set on it. writeAssetsFile must copy the files before the ringback and
	 * noise-profile paths under LOG_PATH are handed to the library. Any exception is only logged,
	 * so the object can be left partly initialised.
	 */
	public SIPControl() {
		
		endpointId = -1;
		
		try{
			
			sipLib = new LibSip();
			sipLib.sipInitSipEndpoint();
			sipLib.sipSetSipLogLevel();
			sipLib.rtpSetLogLevel();
			sipLib.rtpInitializeRtpSession();
			

			// port bind
			for(int portno=5060; portno<5065; portno++){
				endpointId = sipLib.sipCreateSipEndpoint(portno);
				
				if(endpointId > 0){
					break;
				}else if(portno == 5064){
					throw new Exception("create SipEndpoint Fail!!");
				}
			}
			
			
			// thread start
			SipEventThread sipEventThread = new SipEventThread() ;
			sipEventThread.start();
			
			
			
			// writeAssetsFile returns the path of the copied noise.raw, and that path is what
			// sipLoadCngData receives.
			sipLib.sipLoadCngData(writeAssetsFile());
			sipLib.libLoadRingBackData(FixValue.LOG_PATH + "ringback08.raw", FixValue.LOG_PATH + "ringback16.raw");
			sipLib.libSetRtpPortRange(43000, 43500);
			
			sipLib.setSipNRProfilePath(FixValue.LOG_PATH + "NrProfile.raw");

			// sleepMode Set
			sipLib.sipSetSleepMode(endpointId, true);
			
			CommonUtil.printLog("INFO", "[SIPControl] SIPLibrary create success!! endpointId[" + endpointId + "]");
		
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
	}
	
	/**
	 * Places an outgoing call on the given line. Returns the library's positive call id on
	 * success, and -1 when no SDP could be built or the library refused the call. An exception
	 * leaves the value reached so far, which is 0 if it happened before the call was placed.
	 */
	public int sipCmdMakeCall(int targetLine, String telNo){
		int callId = 0;
		
		try{
			CommonUtil.printLog("INFO", "[SIPControl] sipCmdMakeCall start!! Dest[" + telNo + "]");
			
			// destNo 보정 찍은 번호
			String destNo = DataWarehouse.voSetting.optPrefix + telNo;
			
			// makeCall
			SdpAddrVo addrInfo = new SdpAddrVo(NetworkUtil.localIpAddress, getFreePort());
			// The configured prefix is added only to the number actually dialled; for prefix "9"
			// and telNo "1234", "91234" is sent, while the line records "1234". The free port from
			// getFreePort is later saved as the line's local audio port, so the RTP session opened
			// afterwards uses the same port the offer advertises. Direction argument 1 equals
			// RTP_DIR_FULL.
			String sdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, addrInfo.port, DataWarehouse.voSetting, addrInfo.addr, 1024, 1 , true);
			
			// An empty offer aborts the call before anything is sent to the network.
			if(sdp.length() <= 0){
				CommonUtil.printLog("ERR", "[SIPControl] sipCmdMakeCall fail!! No SDP");
				callId = -1;
			}else{
				callId = sipLib.sipSipMakeCall(endpointId, THIS_DN, destNo, "", sdp, DataWarehouse.voSetting.transportType);
				// Line fields are filled only after the library accepted the call. onProvisional
				// and onFinal look the line up by this call id, and onProvisional disconnects any
				// call id it cannot find.
				if(callId > 0){
					sipLib.sipSetSleepMode(endpointId, false);
					
					DataWarehouse.voLine[targetLine].setCallId(callId);
					DataWarehouse.voLine[targetLine].setCallerId(THIS_DN);
					DataWarehouse.voLine[targetLine].setCalledId(telNo);
					DataWarehouse.voLine[targetLine].setCallState(CALL_DIALING);
					DataWarehouse.voLine[targetLine].setDirection(CallLog.Calls.OUTGOING_TYPE);
					DataWarehouse.voLine[targetLine].setStartDt(Calendar.getInstance().getTime());
					DataWarehouse.voLine[targetLine].setLocalAudioPort(addrInfo.port);
					DataWarehouse.voLine[targetLine].setLocalSdp(sdp);
					
					CommonUtil.printLog("INFO", "[SIPControl] sipCmdMakeCall Success!! Call-ID[" + callId + "] Dest[" + destNo + "]");
				}else{
					CommonUtil.printLog("ERR", "[SIPControl] sipCmdMakeCall fail!! Call-ID Make failed");
					callId = -1;
				}
			}
		
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return callId;
	}
	
	public int sipCmdAnswer(){
		int rtResult = 0;
		try{
			CommonUtil.printLog("INFO", "[SIPControl] sipCmdAnswer start!! CallState[" + DataWarehouse.voLine[0].getCallState() + "]");
			
			if(DataWarehouse.voLine[0].getCallState() != CALL_OFFERING){
				rtResult = 0;
			}else{
				// callState Offer -> Connect
				DataWarehouse.voLine[0].setCallState(CALL_CONNECT);
				// line 0 connect
				changeCallScreen();
				
				// With an offer in the INVITE, the answer is produced after analysis by the
				// funcDiv 1 branch of eventTypeSDP (cmdAnswerExt). Without one, this side sends
				// its own full-duplex offer in the 200 response, and the remote SDP that comes
				// back with the ACK is analysed in onConfirm.
				if(DataWarehouse.voLine[0].getRemoteSdp() != null && !DataWarehouse.voLine[0].getRemoteSdp().equals("")){
					// sdp 분석 시작
					sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, DataWarehouse.voLine[0].getRemoteSdp(), 1, DataWarehouse.voLine[0].getCallId());
					rtResult = 1;
				}else{
					int localAudioPort = DataWarehouse.voLine[0].getLocalAudioPort();
					int callId = DataWarehouse.voLine[0].getCallId();
					String localIpAddr = NetworkUtil.localIpAddress;
					String answerSdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, localAudioPort, DataWarehouse.voSetting, localIpAddr, 1024, RTP_DIR_FULL, false);
					
					// A negative result is only logged; the line stays CALL_CONNECT and still
					// stores the offer as its local SDP.
					if(sipLib.sipAnswerCall(endpointId, THIS_DN, callId, DataWarehouse.voLine[0].gettId(), 200, answerSdp) < 0){
						CommonUtil.printLog("ERR", "[SIPControl] sipCmdAnswer fail!!");
					}
					DataWarehouse.voLine[0].setLocalSdp(answerSdp);
				}
			}
		
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	public int sipCmdWaitAnswer(){
		int rtResult = 0;
		try{
			CommonUtil.printLog("INFO", "[SIPControl] sipCmdWaitAnswer start!! CallState[" + DataWarehouse.voLine[1].getCallState() + "]");
			
			
			if(DataWarehouse.voLine[1].getCallState() != CALL_OFFERING){
				rtResult = 0;
			}else{
				if(DataWarehouse.voLine[0].getCallState() != CALL_HELD){
					if(sipLib.libHoldCall(endpointId, THIS_DN, DataWarehouse.voLine[0], NetworkUtil.localIpAddress) != 1){
						CommonUtil.printLog("ERR", "[SIPControl] sipCmdWaitAnswer fail!! result[" + rtResult + "]");
						// 예외처리
						rtResult = sipCmdWaitReject();
						return rtResult;
					}
					DataWarehouse.voLine[0].setCallState(CALL_HELDING);
				}
				// line1 connect
				DataWarehouse.voLine[1].setCallState(CALL_CONNECT);
				
				if(DataWarehouse.voLine[1].getRemoteSdp() != null && !DataWarehouse.voLine[1].getRemoteSdp().equals("")){
					// sdp 분석 시작
					sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, DataWarehouse.voLine[1].getRemoteSdp(), 1, DataWarehouse.voLine[1].getCallId());
					rtResult = 1;
				}else{
					int localAudioPort = DataWarehouse.voLine[1].getLocalAudioPort();
					int callId = DataWarehouse.voLine[1].getCallId();
					String localIpAddr = NetworkUtil.localIpAddress;
					String answerSdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, localAudioPort, DataWarehouse.voSetting, localIpAddr, 1024, RTP_DIR_FULL, false);
					if(sipLib.sipAnswerCall(endpointId, THIS_DN, callId, DataWarehouse.voLine[1].gettId(), 200, answerSdp) < 0){
						CommonUtil.printLog("ERR", "[SIPControl] sipCmdWaitAnswer fail!!");
					}
					DataWarehouse.voLine[1].setLocalSdp(answerSdp);
				}
				
				changeCallScreen();
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return rtResult;
	}
	
	/**
	 * Ends every call on both lines, stops all media and writes one log entry per line. It is
	 * synchronized with eventTypeSIP on this instance, so no SIP event is handled in the middle of
	 * this teardown. Returns the result of the last sipDisconnectCall made, or 0 when neither line
	 * had a call id.
	 */
	synchronized public int sipCmdDisconnect(){
		
		int rtResult = 0;
		
		try{
			
			// The old line objects are kept for logging and teardown, while both slots are
			// replaced at once. Events that arrive afterwards therefore look at the fresh lines
			// instead of the ended calls.
			VoLine voConnLine = DataWarehouse.voLine[0];
			VoLine voTranLine = DataWarehouse.voLine[1];
			
			// callState 초기화
			DataWarehouse.voLine[0] = new VoLine(false);
			DataWarehouse.voLine[1] = new VoLine(false);
			
			// 녹음 stop
			sipLib.libRecordStop();
			
			// audioTrack stop
			audioMng(0, false, 0);
			
			
			// mute 해제
			DataWarehouse.media.isMuteMode = false;
			// ringback 중지
			DataWarehouse.media.ringbackManager(false);
			DataWarehouse.media.ringtoneManager(false);
			// busytone 중지
			DataWarehouse.media.busytoneManager(false);
			DataWarehouse.media.isMediaRingback = false;
			
			
			// call log 만들기 // connLine
			if(voConnLine.getStartDt() != null){
				// A call still in CALL_OFFERING is logged as missed, and any other by its
				// direction. The start date also serves as the connect date, so the duration
				// counts from the call's start.
				int callType = voConnLine.getCallState() == CALL_OFFERING ? CallLog.Calls.MISSED_TYPE : voConnLine.getDirection();
				addCallLog(voConnLine.getStartDt(), voConnLine.getCallerId(), voConnLine.getCalledId(), callType, voConnLine.getStartDt());
			}
			
			// transLine
			if(voTranLine.getStartDt() != null){
				int callType = voTranLine.getCallState() == CALL_OFFERING ? CallLog.Calls.MISSED_TYPE : voTranLine.getDirection();
				addCallLog(voTranLine.getStartDt(), voTranLine.getCallerId(), voTranLine.getCalledId(), callType, voTranLine.getStartDt());
			}
			
			// sesMng 종료 // connLine
			if(voConnLine.getSessId() > 0){
				// RTP sessions are closed before the disconnect is sent; a session id of 0 or
				// below means none was created.
				sipLib.rtpCloseRtpSession(voConnLine.getSessId());
			}
			
			// transLine
			if(voTranLine.getSessId() > 0){
				sipLib.rtpCloseRtpSession(voTranLine.getSessId());
			}
			
			DataWarehouse.voSetting.flush();
			
			// disconnectCall 명령어 호출 // connLine
			if(voConnLine.getCallId() > 0){
				rtResult = sipLib.sipDisconnectCall(endpointId, THIS_DN, voConnLine.getCallId());
			}
			
			// transLine
			if(voTranLine.getCallId() > 0){
				rtResult = sipLib.sipDisconnectCall(endpointId, THIS_DN, voTranLine.getCallId());
			}
			
			// calling Screen Event
			if(DataWarehouse.callScreenActHandler != null){
				DataWarehouse.callScreenActHandler.obtainMessage(2000, 2037, 0).sendToTarget();
			}
			
			// call 종료 전환시 sleep 전환
			sipLib.sipSetSleepMode(endpointId, true);
			
			// callState init
			DataWarehouse.voLine[0].setCallState(CALL_IDLE);
			DataWarehouse.voLine[1].setCallState(CALL_IDLE);
			
			CommonUtil.printLog("INFO", "[SIPControl] sipCmdDiconnect result[" + rtResult + "]");
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return rtResult;
	}
	
	/**
	 * Ends one call of a two-line session and keeps the other one in slot 0. If either line is
	 * already idle, the whole session is ended through sipCmdDisconnect instead.
	 */
	public int sipCmdConsultDisconnect(){
		int rtResult = 0;
		try{
			if(DataWarehouse.voLine[0].getCallState() == CALL_IDLE || DataWarehouse.voLine[1].getCallState() == CALL_IDLE){
				rtResult = sipCmdDisconnect();
			}else{
				
				VoLine tempLine = null;
				
				// 살아야할 라인을 0번 라인으로 바꿔준다.
				if(DataWarehouse.voLine[1].getCallState() == CALL_HELD){
					tempLine = DataWarehouse.voLine[0];
					DataWarehouse.voLine[0] = DataWarehouse.voLine[1];
					DataWarehouse.voLine[1] = new VoLine(false);
				}else{
					tempLine = DataWarehouse.voLine[1];
					DataWarehouse.voLine[1] = new VoLine(false);
				}
				
				// log 저장
				if(tempLine.getStartDt() != null){
					int callType = tempLine.getCallState() == CALL_OFFERING ? CallLog.Calls.MISSED_TYPE : tempLine.getDirection();
					addCallLog(tempLine.getStartDt(), tempLine.getCallerId(), tempLine.getCalledId(), callType, tempLine.getStartDt());
				}
				
				if(tempLine.getSessId() > 0){
					sipLib.rtpCloseRtpSession(tempLine.getSessId());
				}
				// disconnectCall 명령어 호출
				if(tempLine.getCallId() > 0){
					rtResult = sipLib.sipDisconnectCall(endpointId, THIS_DN, tempLine.getCallId());
				}
				
				DataWarehouse.voLine[1].setCallState(CALL_IDLE);
				
				// A surviving call that is on hold is retrieved at once, which also refreshes the
				// screen; otherwise only the screen is refreshed.
				if(DataWarehouse.voLine[0].getCallState() == CALL_HELD){
					sipCmdRetrieve(0);
				}else{
					changeCallScreen();
				}
				
				CommonUtil.printLog("INFO", "[SIPControl] sipCmdConsultDiconnect result[" + rtResult + "]");
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	public int sipCmdReject(){
		int rtResult = 0;
		try{
			if(DataWarehouse.voLine[0].getCallId() == 0){
				rtResult = 0;
			}else{
				
				String callerId = DataWarehouse.voLine[0].getCallerId();
				String calledId = DataWarehouse.voLine[0].getCalledId();
				
				rtResult = sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[0].getCallId(), DataWarehouse.voLine[0].gettId(), 480, "");
				// Caller and called ids were read before the line is replaced, because the
				// missed-call log needs them. The log uses the current time for both dates, and as
				// a missed call its duration is 0.
				DataWarehouse.voLine[0] = new VoLine(true);
				
				// call log 만들기
				addCallLog(Calendar.getInstance().getTime(), callerId, calledId, CallLog.Calls.MISSED_TYPE, Calendar.getInstance().getTime());
				
				CommonUtil.printLog("INFO", "[SIPControl] sipCmdReject result[" + rtResult + "]");
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	public int sipCmdWaitReject(){
		int rtResult = 0;
		try{
			if(DataWarehouse.voLine[1].getCallId() == 0){
				rtResult = 0;
			}else{
				
				String callerId = DataWarehouse.voLine[1].getCallerId();
				String calledId = DataWarehouse.voLine[1].getCalledId();
				
				rtResult = sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[1].getCallId(), DataWarehouse.voLine[1].gettId(), 480, "");
				
				DataWarehouse.voLine[1] = new VoLine(true);
				
				// call log 만들기
				addCallLog(Calendar.getInstance().getTime(), callerId, calledId, CallLog.Calls.MISSED_TYPE, Calendar.getInstance().getTime());
				
				changeCallScreen();
				
				CommonUtil.printLog("INFO", "[SIPControl] sipCmdWaitReject result[" + rtResult + "]");
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	public int sipCmdHold(){
		
		int rtResult = 0;
		try{
			
			rtResult = sipLib.libHoldCall(endpointId, THIS_DN, DataWarehouse.voLine[0], NetworkUtil.localIpAddress);
			
			if(rtResult == 1){
				DataWarehouse.voLine[0].setCallState(CALL_HELDING);
				changeCallScreen();
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] libHoldCall fail!! result[" + rtResult + "]");
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	/**
	 * Takes the given line off hold by re-sending its local SDP. If the line has none, a fresh
	 * full-duplex offer on its local audio port is built and stored first. On result 1 the line
	 * waits in CALL_HELDED. onFinal then turns it into CALL_CONNECT, or turns both lines into
	 * CALL_CONFERENCE when the other line is CALL_CONFERENCING.
	 */
	public int sipCmdRetrieve(int lineNo){
		int rtResult = 0;
		try{
			
			if(DataWarehouse.voLine[lineNo].getLocalSdp().equals("")){
				int localAudioPort = DataWarehouse.voLine[lineNo].getLocalAudioPort();
				String localIpAddr = NetworkUtil.localIpAddress;
				String answerSdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, localAudioPort, DataWarehouse.voSetting, localIpAddr, 1024, RTP_DIR_FULL, true);
				
				DataWarehouse.voLine[lineNo].setLocalSdp(answerSdp);
				
				CommonUtil.printLog("WARN", "[SIPControl] libRetrieveCall new make sdp!!");
			}
			
			rtResult = sipLib.libRetrieveCall(endpointId, THIS_DN, DataWarehouse.voLine[lineNo].getCallId(), DataWarehouse.voLine[lineNo].getLocalSdp());
			
			if(rtResult == 1){
				DataWarehouse.voLine[lineNo].setCallState(CALL_HELDED);
				changeCallScreen();
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] libRetrieveCall fail!! result[" + rtResult + "]");
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	/**
	 * Swaps which line is active: connLine goes on hold, then holdLine is retrieved. The retrieve
	 * is attempted only when the hold returned 1. A failed hold returns -1 and leaves both lines
	 * unchanged. Otherwise the retrieve's result is returned, and the screen is refreshed whether
	 * or not the retrieve succeeded.
	 */
	public int sipCmdAlternate(int connLine, int holdLine){
		int rtResult = 0;
		try{
			if(sipLib.libHoldCall(endpointId, THIS_DN, DataWarehouse.voLine[connLine], NetworkUtil.localIpAddress) == 1){
				DataWarehouse.voLine[connLine].setCallState(CALL_HELDING);
				
				
				// holdLine가 currentLine이 되므로
				if(DataWarehouse.voLine[holdLine].getLocalSdp().equals("")){
					
					int localAudioPort = DataWarehouse.voLine[holdLine].getLocalAudioPort();
					String localIpAddr = NetworkUtil.localIpAddress;
					String answerSdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, localAudioPort, DataWarehouse.voSetting, localIpAddr, 1024, RTP_DIR_FULL, true);
					
					DataWarehouse.voLine[holdLine].setLocalSdp(answerSdp);
					
					CommonUtil.printLog("WARN", "[SIPControl] libRetrieveCall new make sdp!!");
				}
				
				rtResult = sipLib.libRetrieveCall(endpointId, THIS_DN, DataWarehouse.voLine[holdLine].getCallId(), DataWarehouse.voLine[holdLine].getLocalSdp());
				
				if(rtResult == 1){
					DataWarehouse.voLine[holdLine].setCallState(CALL_HELDED);
				}else{
					CommonUtil.printLog("ERR", "[SIPControl] libRetrieveCall fail!! result[" + rtResult + "]");
				}
				
				changeCallScreen();
				
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] sipCmdAlternate fail!! result[" + rtResult + "]");
				rtResult = -1;
			}
			
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	public int sipCmdSingleStepTransfer(String destNo){
		int rtResult = 0;
		try{
			rtResult = sipLib.libHoldCall(endpointId, THIS_DN, DataWarehouse.voLine[0], NetworkUtil.localIpAddress);
			
		    DataWarehouse.voLine[0].setCallState(CALL_HELDING);
			
			Thread.sleep(2 * 1000);
			
			rtResult = sipLib.libSingleSteptransferCall(endpointId, THIS_DN, DataWarehouse.voLine[0].getCallId(), destNo);
			
			if(rtResult == 1){
				DataWarehouse.voLine[0].setCallState(CALL_TRANING);
				changeCallScreen();
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] libSingleSteptransferCall fail!! result[" + rtResult + "]");
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	public int sipCmdConsult(String destNo){
		int rtResult = 0;
		try{
			rtResult = sipLib.libHoldCall(endpointId, THIS_DN, DataWarehouse.voLine[0], NetworkUtil.localIpAddress);
			if(rtResult == 1){
				DataWarehouse.voLine[0].setCallState(CALL_HELDING);
				DataWarehouse.voLine[1].setCallState(CALL_CONSULTING);
				DataWarehouse.voLine[1].setCalledId(destNo);
				changeCallScreen();
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] sipCmdHold fail!! result[" + rtResult + "]");
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	/**
	 * Joins the held call into a conference: holdLine is retrieved and connLine is marked
	 * CALL_CONFERENCING. When the retrieve's final response arrives, onFinal sees the other line
	 * in CALL_CONFERENCING. It then starts the three-way mode and sets both lines to
	 * CALL_CONFERENCE.
	 */
	public int sipCmdConference(int connLine, int holdLine){
		int rtResult = 0;
		try{
			
			// hold->conf retrieve
			if(DataWarehouse.voLine[holdLine].getLocalSdp().equals("")){
				int localAudioPort = DataWarehouse.voLine[holdLine].getLocalAudioPort();
				String localIpAddr = NetworkUtil.localIpAddress;
				String answerSdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, localAudioPort, DataWarehouse.voSetting, localIpAddr, 1024, RTP_DIR_FULL, true);
				
				DataWarehouse.voLine[holdLine].setLocalSdp(answerSdp);
				
				CommonUtil.printLog("WARN", "[SIPControl] libRetrieveCall new make sdp!!");
			}
			
			rtResult = sipLib.libRetrieveCall(endpointId, THIS_DN, DataWarehouse.voLine[holdLine].getCallId(), DataWarehouse.voLine[holdLine].getLocalSdp());
			
			if(rtResult == 1){
				DataWarehouse.voLine[holdLine].setCallState(CALL_HELDED);
				DataWarehouse.voLine[connLine].setCallState(CALL_CONFERENCING);
				changeCallScreen();
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] sipCmdRetrieve fail!! result[" + rtResult + "]");
			}
			
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	/**
	 * Asks the library to connect the held call with the active one. On result 1 both lines are
	 * marked CALL_TRANING, and no screen refresh happens here. onDisconnected skips its
	 * line-shifting steps while the remaining line is CALL_TRANING.
	 */
	public int sipCmdTransferCall(int connLine, int holdLine){
		int rtResult = 0;
		try{
			rtResult = sipLib.libTransferCall(endpointId, THIS_DN, DataWarehouse.voLine[holdLine].getCallId(), DataWarehouse.voLine[connLine].getCallId());
			if(rtResult == 1){
				DataWarehouse.voLine[holdLine].setCallState(CALL_TRANING);
				DataWarehouse.voLine[connLine].setCallState(CALL_TRANING);
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] sipCmdTransferCall fail!! result[" + rtResult + "]");
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return rtResult;
	}
	
	public int sipCmdRecordMng(boolean isStart){
		
		int rtResult = 0;
		
		try{
			if(isStart){
				
				ContentValues tranContentValue = null;
				
				String connCaller = DataWarehouse.voLine[0].getCallerId();
				String connCalled = DataWarehouse.voLine[0].getCalledId();
				Date connStartDt = DataWarehouse.voLine[0].getStartDt();
				
				String tranCaller = DataWarehouse.voLine[1].getCallerId();
				String tranCalled = DataWarehouse.voLine[1].getCalledId();
				Date tranStartDt = DataWarehouse.voLine[1].getStartDt();
				
				Date recDate = Calendar.getInstance().getTime();
				
				
				
				if(connStartDt != null && connCaller != null && connCalled != null){
					
					String recPath = FixValue.LOG_PATH + "REC_" + recDate.getTime() + ".wav";
					rtResult = sipLib.libRecordStart(recPath);
					if(rtResult != 1){
						CommonUtil.printLog("ERR", "[SIPControl] sipCmdRecordMng libRecordStart fail!! result[" + rtResult + "]");
						sipLib.libRecordStop();
						rtResult = 0;
					}else{
						
						// connline
						ContentValues connContentValue = new ContentValues();
						connContentValue.put("LOG_START", connStartDt.getTime());
						connContentValue.put("LOG_CALLER", connCaller);
						connContentValue.put("LOG_CALLED", connCalled);
						connContentValue.put("START_DATE", recDate.getTime());
						connContentValue.put("FILE_PATH", recPath);
						
						if(DataWarehouse.voLine[1].getCallState() != CALL_IDLE && tranStartDt != null && tranCaller != null && tranCalled != null){	
							tranContentValue = new ContentValues();
							tranContentValue.put("LOG_START", tranStartDt.getTime());
							tranContentValue.put("LOG_CALLER", tranCaller);
							tranContentValue.put("LOG_CALLED", tranCalled);
							tranContentValue.put("START_DATE", recDate.getTime());
							tranContentValue.put("FILE_PATH", recPath);
						}
						
						// The database connection is opened only for these inserts and closed
						// right after them.
						DataWarehouse.dbAdt.connectMng(true);
						DataWarehouse.dbAdt.dataInsert("TBL_CALL_REC", connContentValue);
						CommonUtil.printLog("INFO", "[SipControl] addCallRec line[connLine]");
						if(tranContentValue != null){
							DataWarehouse.dbAdt.dataInsert("TBL_CALL_REC", tranContentValue);
							CommonUtil.printLog("INFO", "[SipControl] addCallRec line[rtanLine]");
						}
						DataWarehouse.dbAdt.connectMng(false);
					}
				}else{
					CommonUtil.printLog("ERR", "[SIPControl] sipCmdRecordMng fail!! no have connInfo");
					rtResult = 0;
				}
				
				
				
			}else{
				sipLib.libRecordStop();
				rtResult = 1;
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return rtResult;
	}
	
	public void sipCmdAllHoldByMobileTell(int state){
		try{
			
			if(state == TelephonyManager.CALL_STATE_RINGING || DataWarehouse.voLine[0].getCallState() == CALL_IDLE){
				return;
			}
			
			if(!FixValue.ISUSE_CALL_WAIT){
				if(state == TelephonyManager.CALL_STATE_OFFHOOK){
					CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell disconnect!! [TelephonyBusy]");
					sipCmdDisconnect();
				}
			}else{
				int connState = DataWarehouse.voLine[0].getCallState();
				int tranState = DataWarehouse.voLine[1].getCallState();
				
				CommonUtil.printLog("INFO", "[SipControl] sipCmdAllHoldByMobileTell state[" + state + "] connState[" + connState + "] tranLine[" + tranState + "]");
				
				//hold
				if(state == TelephonyManager.CALL_STATE_OFFHOOK){
					// callstate setting
					if (connState == CALL_CONNECT) { // conn-null
						if(tranState == CALL_HELD){  // conn-hold
							CALLS_STATE = 2; // CALLS_CONN_HOLD
						}else{
							CALLS_STATE = 1; // CALLS_CONN_NULL
						}
					} else if (connState == CALL_HELD) { // hold - null || hold - conn
						if(tranState == CALL_CONNECT){ // hold - conn
							CALLS_STATE = 3; // CALLS_HOLD_CONN
						}else{
							CALLS_STATE = 1; // CALLS_CONN_NULL
						}
					} else if (connState == CALL_CONFERENCE) {
						CALLS_STATE = 4; // CALLS_CONN_CONN
					} else {
						CALLS_STATE = 0; // CALLS_EMPTY
					}
					
					if(CALLS_STATE == 0){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell disconnect!! [CALLS_EMPTY]");
						sipCmdDisconnect();
						
					}else if(CALLS_STATE == 1){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell disconnect!! [CALLS_CONN_NULL]");
						sipCmdHoldOrDisconn(0, true);
						sipCmdHoldOrDisconn(1, false);
						
					}else if(CALLS_STATE == 2){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell disconnect!! [CALLS_CONN_HOLD]");
						// Layouts 2, 3 and 4 keep both calls; sipCmdHoldOrDisconn skips any line
						// that is already CALL_HELD.
						sipCmdHoldOrDisconn(0, true);
						sipCmdHoldOrDisconn(1, true);
						
					}else if(CALLS_STATE == 3){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell disconnect!! [CALLS_HOLD_CONN]");
						sipCmdHoldOrDisconn(0, true);
						sipCmdHoldOrDisconn(1, true);
						
					}else if(CALLS_STATE == 4){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell disconnect!! [CALLS_CONN_CONN]");
						sipCmdHoldOrDisconn(0, true);
						sipCmdHoldOrDisconn(1, true);
						
					}
					
				}
				
				// retribute
				if(state == TelephonyManager.CALL_STATE_IDLE){
					// callstate setting
					
					if(CALLS_STATE == 0){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell retribute!! [CALLS_EMPTY]");
						sipCmdDisconnect();
						
					}else if(CALLS_STATE == 1){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell retribute!! [CALLS_CONN_NULL]");
						
						// connState and tranState were read again on this call, so they show
						// whether the holds from the off-hook step were confirmed as CALL_HELD.
						if(connState == CALL_HELD){
							sipCmdRetrieve(0);
						}
						
					}else if(CALLS_STATE == 2){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell retribute!! [CALLS_CONN_HOLD]");
						
						if(connState == CALL_HELD && tranState == CALL_HELD){
							sipCmdRetrieve(0);
						}else if(connState == CALL_HELD && tranState != CALL_HELD){
							sipCmdRetrieve(0);
						}else if(connState != CALL_HELD && tranState == CALL_HELD){
							sipCmdRetrieve(1);
						}else{
							sipCmdDisconnect();
						}
						
					}else if(CALLS_STATE == 3){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell retribute!! [CALLS_HOLD_CONN]");
						
						if(connState == CALL_HELD && tranState == CALL_HELD){
							sipCmdRetrieve(1);
						}else if(connState == CALL_HELD && tranState != CALL_HELD){
							sipCmdRetrieve(0);
						}else if(connState != CALL_HELD && tranState == CALL_HELD){
							sipCmdRetrieve(1);
						}else{
							sipCmdDisconnect();
						}
						
					}else if(CALLS_STATE == 4){
						CommonUtil.printLog("INFO", "[TelephoneMng] sipCmdAllHoldByMobileTell retribute!! [CALLS_CONN_CONN]");
						
						if(connState == CALL_HELD && tranState == CALL_HELD){
							sipCmdRetrieve(0);
							sipCmdRetrieve(1);
							DataWarehouse.voLine[1].setCallState(CALL_HELDED);
							DataWarehouse.voLine[0].setCallState(CALL_CONFERENCING);
						}else if(connState == CALL_HELD && tranState != CALL_HELD){
							sipCmdRetrieve(0);
						}else if(connState != CALL_HELD && tranState == CALL_HELD){
							sipCmdRetrieve(1);
						}else{
							sipCmdDisconnect();
						}
						
					}
					
				}
				
				changeCallScreen();
				
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	/**
	 * Helper for sipCmdAllHoldByMobileTell. With isHold, a line not already CALL_HELD is put on
	 * hold and marked CALL_HELDING whatever the library returns. Otherwise a line holding a call
	 * is ended, after a log entry is written. A still-offered call is rejected with 480; any other
	 * has its RTP session closed and gets a disconnect.
	 */
	private void sipCmdHoldOrDisconn(int lineNo, boolean isHold){
		try{
			if(isHold){
				if(DataWarehouse.voLine[lineNo].getCallState() != CALL_HELD){
					sipLib.libHoldCall(endpointId, THIS_DN, DataWarehouse.voLine[lineNo], NetworkUtil.localIpAddress);
					DataWarehouse.voLine[lineNo].setCallState(CALL_HELDING);
				}
			}else{
				if(DataWarehouse.voLine[lineNo].getCallState() != CALL_IDLE &&
						DataWarehouse.voLine[lineNo].getCallState() != CALL_STATUS){
					
					VoLine tempLine = DataWarehouse.voLine[lineNo];
					DataWarehouse.voLine[lineNo] = new VoLine(false);
					
					if(tempLine.getStartDt() != null){
						int callType = tempLine.getCallState() == CALL_OFFERING ? CallLog.Calls.MISSED_TYPE : tempLine.getDirection();
						addCallLog(tempLine.getStartDt(), tempLine.getCallerId(), tempLine.getCalledId(), callType, tempLine.getStartDt());
					}
					
					if(tempLine.getCallState() == CALL_OFFERING){ // answWaitCall
						sipLib.sipAnswerCall(endpointId, THIS_DN, tempLine.getCallId(), tempLine.gettId(), 480, "");
						DataWarehouse.voLine[lineNo].setCallState(CALL_IDLE);
					}else{
						if(tempLine.getSessId() > 0){
							sipLib.rtpCloseRtpSession(tempLine.getSessId());
						}
						// disconnectCall 명령어 호출
						if(tempLine.getCallId() > 0){
							sipLib.sipDisconnectCall(endpointId, THIS_DN, tempLine.getCallId());
						}
						
						DataWarehouse.voLine[lineNo].setCallState(CALL_IDLE);
					}
				}
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Dispatches SIP events by event code; the labels beside each case name the events. A final
	 * response with code 403 is dropped before onFinal. Synchronized with sipCmdDisconnect on this
	 * instance, and every exception from a handler is logged and swallowed here.
	 */
	synchronized public void eventTypeSIP(EvtStructSIP struct){
		try{
			switch(struct.event){
			case 196608 : // invite
				onIncomingCall(struct.callId, struct.tId, struct.callerId, struct.szDn, struct.offeredSdp, struct.displayId);
				break;
			case 196609 : // provisional
				onProvisional(struct.offeredSdp, struct.responseCode, struct.callId);
				break;
			case 196610 : // final
				if(struct.responseCode != 403){
					onFinal(struct.callId, struct.offeredSdp);
				}
				break;
			case 196611 : // disconnect
				onDisconnected(struct.callId, struct.cause);
				break;
			case 196612 : // register
				onRegister(struct.calledId, struct.responseCode, struct.expireTime);
				break;
			case 196613 : // reinvite
				onMediaChange(struct.callId, struct.tId, struct.offeredSdp, struct.displayId);
				break;
			case 196614 : // ack
				onConfirm(struct.callId, struct.offeredSdp);
				break;
			case 196624 : // query
				onQuery(struct.callId, struct.tId);
			default :
				break;
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	private void onQuery(int callId, String tId)throws Exception{
		
		int targetLine = 0;
		
		if(callId != 0
				&& DataWarehouse.voLine[targetLine].getCallId() == callId){
			//targetLine == 0
		}else if(callId != 0
				&& DataWarehouse.voLine[(targetLine=1)].getCallId() == callId ){
			//targetLine == 1
		}else{
			CommonUtil.printLog("ERR", "[SIPControl] onQuery CallId Missmatch!! callId[" + callId + "]");
			return; // Id miss -> return;
		}
		
		if(DataWarehouse.voLine[targetLine].getCallState() != CALL_IDLE){
			sipLib.sipAnswerQuery(endpointId, THIS_DN, callId, tId, 486, "");
		}else{
			
			String sdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, getFreePort(), null, NetworkUtil.localIpAddress, 1024, 1 , true);
			DataWarehouse.voLine[targetLine].setLocalSdp(sdp);
			sipLib.sipAnswerQuery(endpointId, THIS_DN, callId, tId, 200, sdp);
		}
	}
	
	/**
	 * Handles the ACK. When it carries SDP, as after sipCmdAnswer put its own offer in the 200,
	 * the SDP is analysed in mode 0. The funcDiv 0 branch of eventTypeSDP then starts RTP and
	 * marks the line connected.
	 */
	private void onConfirm(int callId, String offeredSdp)throws Exception{
		int targetLine = 0;
		
		if(callId != 0
				&& DataWarehouse.voLine[targetLine].getCallId() == callId){
			//targetLine == 0
		}else if(callId != 0
				&& DataWarehouse.voLine[(targetLine=1)].getCallId() == callId ){
			//targetLine == 1
		}else{
			CommonUtil.printLog("ERR", "[SIPControl] onConfirm CallId Missmatch!! callId[" + callId + "]");
			return; // Id miss -> return;
		}
		
		if(offeredSdp != null && !offeredSdp.equals("")){
			sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, offeredSdp, 0, callId);
		}
	}
	
	/**
	 * Handles a re-INVITE. With an offer, the transaction id is saved on the line so that
	 * onMediaChangeExt can answer it after analysis in mode 3. Without one, this side answers 200
	 * with a full-duplex offer on the line's existing audio port, replacing the stored local SDP.
	 */
	private void onMediaChange(int callId, String tId, String offeredSdp, String displayId)throws Exception{
		int targetLine = 0;
		
		if(callId != 0
				&& DataWarehouse.voLine[targetLine].getCallId() == callId){
			//targetLine == 0
		}else if(callId != 0
				&& DataWarehouse.voLine[(targetLine=1)].getCallId() == callId ){
			//targetLine == 1
		}else{
			CommonUtil.printLog("ERR", "[SIPControl] onMediaChange CallId Missmatch!! callId[" + callId + "]");
			return; // Id miss -> return;
		}
		
		if(offeredSdp != null && !offeredSdp.equals("")){
			CommonUtil.printLog("INFO", "[SIPControl] onMediaChange [remoteOfferAnalysisAv2 -> onMediaChangeExt]");
			DataWarehouse.voLine[targetLine].settId(tId);
			sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, offeredSdp, 3, callId);
		}else{
			SdpAddrVo addrInfo = new SdpAddrVo(NetworkUtil.localIpAddress, DataWarehouse.voLine[targetLine].getLocalAudioPort());
			
			String sdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, addrInfo.port, DataWarehouse.voSetting, addrInfo.addr, 1024, RTP_DIR_FULL, false);
			DataWarehouse.voLine[targetLine].setLocalSdp(sdp);
			if(sipLib.sipAnswerCall(endpointId, THIS_DN, callId, tId, 200, sdp) < 0){
				CommonUtil.printLog("ERR", "[SIPControl] onMediaChange answerCall failed!!");
			}
		}			
	}
	
	/**
	 * Handles the end of a call. Cause 403 triggers a re-registration. Causes 401 and 407 are
	 * ignored entirely, and so is a 403 while either line is CALL_HELDING, so the call survives.
	 * Otherwise the matching line is reset and logged and its RTP session is closed. What follows
	 * depends on the other line's state.
	 */
	private void onDisconnected(int callId, short cause)throws Exception{
		
		if(cause == 403){
			sipLib.sipReRegisterProxy(endpointId, THIS_DN, DataWarehouse.voSetting.transportType);
		}
		
		if(cause == 401 || cause == 407){
			return;
		}else if(cause == 403 && (DataWarehouse.voLine[0].getCallState() == CALL_HELDING || DataWarehouse.voLine[1].getCallState() == CALL_HELDING)){
			CommonUtil.printLog("ERR", "[SIPControl] onDisconnected HOLD 403!! callId[" + callId + "]");
			return;
		}
		
		int targetLine = 0;
		
		int remainState = DataWarehouse.voLine[1].getCallState();
		
		if(callId != 0
				&& DataWarehouse.voLine[targetLine].getCallId() == callId){
			//targetLine == 0
		}else if(callId != 0
				&& DataWarehouse.voLine[(targetLine=1)].getCallId() == callId ){
			//targetLine == 1
			remainState = DataWarehouse.voLine[0].getCallState();
		}else{
			CommonUtil.printLog("ERR", "[SIPControl] onDisconnected CallId Missmatch!! callId[" + callId + "]");
			
			return; // Id miss -> return;
		}
		
		
		
		VoLine targetVO = DataWarehouse.voLine[targetLine];
		DataWarehouse.voLine[targetLine] = new VoLine(false);
		
			
		// With no call left, all media stops and the busy tone is started here, whereas
		// sipCmdDisconnect turns the busy tone off.
		if(remainState == CALL_IDLE || remainState == CALL_STATUS){
			// 녹음 stop
			sipLib.libRecordStop();
			// audioTrack stop
			audioMng(0, false, 0);
			// mute 해제
			DataWarehouse.media.isMuteMode = false;
			// ringback 중지
			DataWarehouse.media.ringbackManager(false);
			DataWarehouse.media.ringtoneManager(false);
			// call busy 시작
			DataWarehouse.media.busytoneManager(true);
			DataWarehouse.media.isMediaRingback = false;
		}
		
		if(targetVO.getStartDt() != null){
			int callType = targetVO.getCallState() == CALL_OFFERING ? CallLog.Calls.MISSED_TYPE : targetVO.getDirection();
			addCallLog(targetVO.getStartDt(), targetVO.getCallerId(), targetVO.getCalledId(), callType, targetVO.getStartDt());
		}
		
		if(targetVO.getSessId() > 0){
			sipLib.rtpCloseRtpSession(targetVO.getSessId());
		}

		// Only when no call remains is the screen told the disconnect cause and the endpoint put
		// back to sleep.
		if(remainState == CALL_IDLE || remainState == CALL_STATUS){
			DataWarehouse.voSetting.flush();
			// calling Screen Event
			if(DataWarehouse.callScreenActHandler != null){
				DataWarehouse.callScreenActHandler.obtainMessage(2000, 2038, cause).sendToTarget();
			}
			
			 // call 종료 전환시 sleep 전환
			sipLib.sipSetSleepMode(endpointId, true);
		}else{
			if(remainState != CALL_TRANING){
				
				// connLine 죽을 경우
				if(targetLine == 0){
					// tranLine -> connLine 인텍스 수정
					DataWarehouse.voLine[0] = DataWarehouse.voLine[1];
					// tranLine init
					DataWarehouse.voLine[1] = new VoLine(true);
				}else{ // tranLine 죽을 경우
					DataWarehouse.voLine[1].setCallState(CALL_IDLE);
				}
				
				// 남은 라인이 Hold 상태면 retrieve
				if(remainState == CALL_HELD){
					sipCmdRetrieve(0);
				}else if(remainState == CALL_CONFERENCE){
					DataWarehouse.voLine[0].setCallState(CALL_CONNECT);
					audioMng(0, true, DataWarehouse.voLine[0].getNegoCodec());
				}
				
				changeCallScreen();
			}
		}
		
		
		CommonUtil.printLog("INFO", "[SIPControl] onDisconnected callId[" + callId + "] cause[" + cause + "]");
	}
	
	private void onFinal(int callId, String offeredSdp)throws Exception{
		int targetLine = 0;
		int remainLine = 1;
		
		if(callId != 0
				&& DataWarehouse.voLine[targetLine].getCallId() == callId){
			//targetLine == 0
		}else if(callId != 0
				&& DataWarehouse.voLine[(targetLine=1)].getCallId() == callId ){
			//targetLine == 1
			remainLine = 0;
		}else{
			CommonUtil.printLog("ERR", "[SIPControl] onFinal CallId Missmatch!! callId[" + callId + "]");
			return; // Id miss -> return;
		}
		
		// hold
		if(DataWarehouse.voLine[targetLine].getCallState() == CALL_HELDING){
			// A confirmed hold stops the line's RTP session. If the other line waits in
			// CALL_CONSULTING, its call to the stored number is placed now, which completes
			// sipCmdConsult.
			sipLib.libRtpSessionStop(DataWarehouse.voLine[targetLine].getSessId());
			DataWarehouse.voLine[targetLine].setCallState(CALL_HELD);
			
			if(DataWarehouse.voLine[remainLine].getCallState() == CALL_CONSULTING){
				sipCmdMakeCall(remainLine, DataWarehouse.voLine[remainLine].getCalledId());
			}
		}
		// retrieve
		else if(DataWarehouse.voLine[targetLine].getCallState() == CALL_HELDED){
			
			// A retrieve response without SDP is ignored, leaving the line in CALL_HELDED and the
			// screen unrefreshed.
			if(offeredSdp == null || offeredSdp.equals("")){ return; }
			
			// The other line in CALL_CONFERENCING is the arrangement left by sipCmdConference and
			// by the conference case of sipCmdAllHoldByMobileTell. In that case the library's
			// three-way mode starts and both lines become CALL_CONFERENCE.
			if(DataWarehouse.voLine[remainLine].getCallState() == CALL_CONFERENCING){
				sipLib.libStart3Way();
				DataWarehouse.voLine[0].setCallState(CALL_CONFERENCE);
				DataWarehouse.voLine[1].setCallState(CALL_CONFERENCE);
			}else{
				DataWarehouse.voLine[targetLine].setCallState(CALL_CONNECT);
			}
			sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, offeredSdp, 0, callId);
		}
		// conf
		else if(DataWarehouse.voLine[targetLine].getCallState() == CALL_CONFERENCE){
			if(offeredSdp == null || offeredSdp.equals("")){ return; }
			
			sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, offeredSdp, 0, callId);
		}
		else{
			// Any other state, such as CALL_DIALING or CALL_RINGING, is treated as the answer to
			// an outgoing call. The line becomes connected, and the remote SDP is analysed in mode
			// 0, which starts RTP.
			if(offeredSdp == null || offeredSdp.equals("")){ return; }
			
			DataWarehouse.voLine[targetLine].setCallId(callId);
			DataWarehouse.voLine[targetLine].setCallState(CALL_CONNECT);
			sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, offeredSdp, 0, callId);
		}
		
		changeCallScreen();
	}
	
	/**
	 * Handles provisional responses, and an unknown call id is actively disconnected rather than
	 * ignored. A 183 carrying SDP marks the line connected and analyses the SDP in mode 2, whose
	 * eventTypeSDP branch only starts RTP. Other codes from 180 up, including 183 without SDP, set
	 * CALL_RINGING. Below 180, such as 100, the state stays and only the screen refreshes.
	 */
	private void onProvisional(String offeredSdp, short responseCode, int callId) throws Exception{
		
		int targetLine = 0;
		
		if(callId != 0
				&& DataWarehouse.voLine[targetLine].getCallId() == callId){
			//targetLine == 0
		}else if(callId != 0
				&& DataWarehouse.voLine[(targetLine=1)].getCallId() == callId ){
			//targetLine == 1
		}else{
			CommonUtil.printLog("ERR", "[SIPControl] onProvisional CallId Missmatch!! callId[" + callId + "]");
			
			// 알 수 없는 콜 종료
			sipLib.sipDisconnectCall(endpointId, THIS_DN, callId);
			
			return; // Id miss -> return;
		}
		
		
		if(responseCode == 183 && offeredSdp != null && !offeredSdp.equals("")){
			DataWarehouse.voLine[targetLine].setCallState(CALL_CONNECT);
			sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, offeredSdp, 2, callId);
			
		}else if (responseCode >= 180){
			DataWarehouse.voLine[targetLine].setCallState(CALL_RINGING);
		}
		
		changeCallScreen();
	}
	
	// 수신 콜 처리
	private void onIncomingCall(int callId, String  tId, String callerId, String  szDn, String offeredSdp, String displayId) throws Exception{
		
		int targetLine = 0;
		
		int callState = DataWarehouse.voLine[0].getCallState();
		int tranState = DataWarehouse.voLine[1].getCallState();
		
		if(FixValue.ISUSE_CALL_WAIT && (callState == CALL_CONNECT || callState == CALL_HELD) 
				&& tranState == CALL_IDLE){
						targetLine = 1;
		}else if(callState != CALL_IDLE){ // sip busy
			CommonUtil.printLog("INFO", "[SIPControl] onIncomingCall sip Busy!!");
			sipLib.sipAnswerCall(endpointId, szDn, callId, tId, 486, "");
			addCallLog(Calendar.getInstance().getTime(), callerId, THIS_DN, CallLog.Calls.MISSED_TYPE, Calendar.getInstance().getTime());
			
			if(DataWarehouse.voLine[0].getCallState() == CALL_STATUS
					&& DataWarehouse.voLine[0].getCallId() == 0
					&& DataWarehouse.voLine[0].getCallerId().equals("")
					&& DataWarehouse.voLine[0].getCalledId().equals("")
					&& DataWarehouse.callHandler == null){
				
				CommonUtil.printLog("WARN", "[SIPControl] onIncomingCall!! even callstatus init fail!!");
				DataWarehouse.voLine[0] = new VoLine(true);
			}
			
			return;
		}
		
		// A call on the phone itself also refuses the SIP call with 486, logs it as missed and
		// leaves the lines untouched.
		if(DataWarehouse.telMng.getState() != TelephonyManager.CALL_STATE_IDLE){
			CommonUtil.printLog("INFO", "[SIPControl] onIncomingCall phone Busy!!");
			sipLib.sipAnswerCall(endpointId, szDn, callId, tId, 486, "");
			addCallLog(Calendar.getInstance().getTime(), callerId, THIS_DN, CallLog.Calls.MISSED_TYPE, Calendar.getInstance().getTime());
		}else{
			
			// Caller ids of nine or more characters get a leading 0 when they lack one.
			// "123456789" becomes "0123456789", while "12345678" and "0123456789" stay as they
			// are.
			if(callerId.length() >= 9){
				if(!callerId.substring(0, 1).equals("0")){
					callerId = "0" + callerId;
				}
			}
			
			// All line fields, including the transaction id and the offer, are stored before any
			// response is sent. Later answer, reject and SDP events find the call by its id and
			// use these fields.
			sipLib.sipSetSleepMode(endpointId, false);
			DataWarehouse.voLine[targetLine].setCallId(callId);
			DataWarehouse.voLine[targetLine].setCallerId(callerId);
			DataWarehouse.voLine[targetLine].setCalledId(THIS_DN);
			DataWarehouse.voLine[targetLine].setDirection(CallLog.Calls.INCOMING_TYPE);
			DataWarehouse.voLine[targetLine].setLocalAudioPort(getFreePort());
			DataWarehouse.voLine[targetLine].settId(tId);
			DataWarehouse.voLine[targetLine].setRemoteSdp(offeredSdp);
			DataWarehouse.voLine[targetLine].setStartDt(Calendar.getInstance().getTime());
			DataWarehouse.voLine[targetLine].setCallState(CALL_OFFERING);
			DataWarehouse.voLine[targetLine].setDisplayId(displayId);
			
			
			if(targetLine == 1){
				// 180 response msg send
				if(sipLib.sipAnswerCall(endpointId, szDn, callId, tId, 180, "") == 1){
					// incoming call screen change -> conn 시sdp 분석 필요
					changeCallScreen();
				}
			}else{
				
				if(offeredSdp.equals("")){
					if(sipLib.sipAnswerCall(endpointId, szDn, callId, tId, 180, "") == 1){
						DataWarehouse.mainHandler.obtainMessage(2032, CALL_OFFERING, 0, callerId).sendToTarget();
					}
				}else{
					sipLib.sdpRemoteOfferAnalysisAv(NET_TYPE, offeredSdp, 4, callId);
				}
				
			}
			
			
		}
	}
	
	/**
	 * Receives SDP analysis results. The remote direction is turned into this side's direction:
	 * sendonly becomes recvonly and the reverse, inactive stays, and every other value becomes
	 * full. The line is then found by call id and the branch is chosen by funcDiv. An outAcodec of
	 * -1 overrides every branch.
	 */
	public void eventTypeSDP(EvtStructSDP struct){
		try{
			
			int audioDir = struct.remoteAudioDir;
			// 원격 방향을 로컬 방향으로 변환 (sendonly <-> recvonly)
			if(audioDir == RTP_DIR_SENDONLY){
				audioDir = RTP_DIR_RECVONLY;
			}else if(audioDir == RTP_DIR_RECVONLY){
				audioDir = RTP_DIR_SENDONLY;
			}else if(audioDir == RTP_DIR_INACTIVE){
				audioDir = RTP_DIR_INACTIVE;
			}else{
				audioDir = RTP_DIR_FULL;
			}
			
			int targetLine = 0;
			
			if(struct.callId != 0
					&& DataWarehouse.voLine[targetLine].getCallId() == struct.callId){
				//targetLine == 0
			}else if(struct.callId != 0
					&& DataWarehouse.voLine[(targetLine=1)].getCallId() == struct.callId ){
				//targetLine == 1
			}else{
				CommonUtil.printLog("ERR", "[SIPControl] eventTypeSDP CallId Missmatch!! callId[" + struct.callId + "]");
				
				return; // Id miss -> return;
			}
			
			// ----------------------------------------------------------------------------------------------------------------
			// SDP Analysis Default Setting
			// ----------------------------------------------------------------------------------------------------------------
			
			// outAcodec ( -1 : disconnect )
			if(struct.outAcodec == -1){
				cmdAnswerFailDisconnect(targetLine, struct);
			}
			else if(struct.funcDiv == 0){
				// inactive 시 오디오 생성 안함
				if(audioDir != RTP_DIR_INACTIVE){
					// Mode 0 follows a final response or ACK. RTP starts unless the direction is
					// inactive, and only a started session marks the line connected; a line in
					// CALL_CONFERENCE keeps that state.
					if(rtpSessionMngStart(targetLine, struct)){
						// conference 가 아닐 경우 connect
						if(DataWarehouse.voLine[targetLine].getCallState() != CALL_CONFERENCE){
							DataWarehouse.voLine[targetLine].setCallState(CALL_CONNECT);
							changeCallScreen();
						}
					}
					
				}
			}
			else if(struct.funcDiv == 2){
				// Mode 2 is early media after a 183. RTP starts, but the line state is left as
				// onProvisional set it.
				if(audioDir != RTP_DIR_INACTIVE){
					rtpSessionMngStart(targetLine, struct);
				}
			}
			else if(struct.funcDiv == 1){
				// Mode 1 follows answering an incoming offer; mode 3 follows a re-INVITE.
				cmdAnswerExt(targetLine, audioDir, struct);
			}
			else if(struct.funcDiv == 3){
				onMediaChangeExt(targetLine, audioDir, struct);
			}
			else if(struct.funcDiv == 4){
				
				if(sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 180, "") == 1){
					DataWarehouse.mainHandler.obtainMessage(2032, CALL_OFFERING, 0, DataWarehouse.voLine[targetLine].getCallerId()).sendToTarget();
				}
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
	}
	
	/**
	 * Starts or updates a line's RTP session once the remote side gave an address. A line without
	 * a session (id 0 or below) gets a new one on its local audio port, and a failed create stores
	 * the negative id and returns false. An existing session has its codec and remote address
	 * updated and its direction reset to full. A session set to recvonly or inactive by
	 * onMediaChangeExt therefore becomes full again. Returns true only when a session was started
	 * and audio was handed to audioMng.
	 */
	private boolean rtpSessionMngStart(int targetLine, EvtStructSDP struct) throws Exception{
		
		boolean autoDest = false;
		
		if(struct.outVideoAddr != null || struct.outAudioAddr != null){
			
			// 세션이 없을 경우 생성
			if(DataWarehouse.voLine[targetLine].getSessId() <= 0){
				int rtpSessionId = sipLib.rtpCreateRtpSessionAudio2(DataWarehouse.voLine[targetLine].getLocalAudioPort(), struct, 1);
				DataWarehouse.voLine[targetLine].setSessId(rtpSessionId);
				
				if(rtpSessionId < 0){
					CommonUtil.printLog("INFO", "[SIPControl] rtpSessionMngStart rtpSession create fail!!");
				}else{
					
					int jitterId = sipLib.rtpRtpGetJitterId(rtpSessionId);
					DataWarehouse.voLine[targetLine].setJittId(jitterId);
					DataWarehouse.voLine[targetLine].setNegoCodec(struct.outAcodec);
					
					sipLib.rtpRtpSessionStart(rtpSessionId);
					
					// audioTrack Process
					audioMng(targetLine, true, struct.outAcodec);
					
					CommonUtil.printLog("INFO", "[SIPControl] rtpSessionMngStart sId[" + rtpSessionId + "] jId[" + jitterId + "]");
					
					autoDest = true;
				}
			}else{
				// 이미 세션이 존재할 경우 코덱/주소 갱신 후 start
				
				int rtpSessionId = DataWarehouse.voLine[targetLine].getSessId();
				
				sipLib.rtpRtpUpdateAudioCodec2(rtpSessionId, struct.outAcodec, struct.remoteAcodec, struct.remoteDtmfType);
				
				sipLib.rtpRtpSetRemoteAddr(rtpSessionId, struct.outAudioAddr, struct.outAport);
				sipLib.rtpRtpSetDirection(rtpSessionId, RTP_DIR_FULL);
				
				int jitterId = sipLib.rtpRtpGetJitterId(rtpSessionId);
				DataWarehouse.voLine[targetLine].setJittId(jitterId);
				DataWarehouse.voLine[targetLine].setNegoCodec(struct.outAcodec);
				
				sipLib.rtpRtpSessionStart(rtpSessionId);
				
				// audioTrack Process
				audioMng(targetLine, true, struct.outAcodec);
				
				autoDest = true;
			}
		}
		return autoDest;
	}
	
	/**
	 * Handles an outAcodec of -1 according to the funcDiv that produced it; nothing happens when
	 * the line has call id 0.
	 */
	private void cmdAnswerFailDisconnect(int targetLine, EvtStructSDP struct)throws Exception{
		try{
			
			if(DataWarehouse.voLine[targetLine].getCallId() != 0){
				
				// A refused re-INVITE leaves the call as it was. A failure on an outgoing call's
				// response or on an ACK ends the dialog.
				if(struct.funcDiv == 3){
					sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 488, "");
					return;
				}
				// onDisconnected runs before the disconnect is sent. The line is therefore reset,
				// logged and its RTP session closed with cause 488 while the call id still
				// matches.
				if(struct.funcDiv != 1 && struct.funcDiv != 4){
					int callId = DataWarehouse.voLine[targetLine].getCallId();
					onDisconnected(callId, (short)488);
					sipLib.sipDisconnectCall(endpointId, THIS_DN, callId);
					return;
				}
				
				// Modes 1 and 4 are incoming offers not yet answered. They get 488, the line is
				// reset, and a missed call is logged with the current time.
				String callerId = DataWarehouse.voLine[targetLine].getCallerId();
				String calledId = DataWarehouse.voLine[targetLine].getCalledId();
				
				int rtResult = sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 488, "");
				DataWarehouse.voLine[targetLine] = new VoLine(true);
				
				// call log 만들기
				addCallLog(Calendar.getInstance().getTime(), callerId, calledId, CallLog.Calls.MISSED_TYPE, Calendar.getInstance().getTime());
				
				CommonUtil.printLog("INFO", "[SIPControl] cmdAnswerFailDisconnect result[" + rtResult + "]");
			}

		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	
	/**
	 * Answers an analysed incoming offer (mode 1). A missing remote audio address or a negative
	 * codec gets 480, and a failed RTP session gets 500. Otherwise the session is created with the
	 * local direction and started, and the line becomes connected. A 200 carrying an answer built
	 * for that same direction is then sent. The answer is kept as local SDP only when the line has
	 * none yet, so a later retrieve re-sends the first SDP.
	 */
	private void cmdAnswerExt(int targetLine, int audioDir, EvtStructSDP struct)throws Exception{
		
		// 리모트 IP 정보가 없거나 코덱이 없을 경우 480 응답처리
		if(struct.outAudioAddr == null || struct.outAcodec < 0){
			sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 480, "");
		}else{
			int rtpSessionId = sipLib.rtpCreateRtpSessionAudio2(DataWarehouse.voLine[targetLine].getLocalAudioPort(), struct, audioDir);
			DataWarehouse.voLine[targetLine].setSessId(rtpSessionId);
			
			if(rtpSessionId < 0){
				CommonUtil.printLog("INFO", "[SIPControl] cmdAnswerExt rtpSession create fail!!");
				sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 500, "");
			}else{
				int jitterId = sipLib.rtpRtpGetJitterId(rtpSessionId);
				DataWarehouse.voLine[targetLine].setJittId(jitterId);
				
				sipLib.rtpRtpSessionStart(rtpSessionId);
				
				CommonUtil.printLog("INFO", "[SIPControl] cmdAnswerExt sId[" + rtpSessionId + "] jId[" + jitterId + "]");
				
				// Audio starts only for a full-duplex offer. CONNECT and the 200 answer are sent
				// for every direction.
				if(audioDir == RTP_DIR_FULL){
					// audioTrack Process
					audioMng(targetLine, true, struct.outAcodec);
				}
					
					
					DataWarehouse.voLine[targetLine].setNegoCodec(struct.outAcodec);
					
					
					DataWarehouse.voLine[targetLine].setCallState(CALL_CONNECT);
					
					// connect
					changeCallScreen();
					
					// answ msg send
					int localAudioPort = DataWarehouse.voLine[targetLine].getLocalAudioPort();
					String localIpAddr = NetworkUtil.localIpAddress;
					String answerSdp = sipLib.sdpGetAuSdpAnswer2(localAudioPort, localIpAddr, 1024, struct, audioDir);
					sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 200, answerSdp);
				
					if(DataWarehouse.voLine[targetLine].getLocalSdp().equals("")){
						DataWarehouse.voLine[targetLine].setLocalSdp(answerSdp);
					}
					
					CommonUtil.printLog("INFO", "[SIPControl] cmdAnswerExt Answer!! Call-ID[" + DataWarehouse.voLine[targetLine].getCallId() + "]");
			}

		}
	}
	
	/**
	 * Answers an analysed re-INVITE (mode 3). When no remote address is given at all, a fresh
	 * full-duplex offer is sent in the 200 and stored. Otherwise the session direction follows the
	 * offer: recvonly and inactive are applied directly, inactive also marks the line
	 * CALL_INACTIVE, and any other direction restarts media through rtpSessionMngStart. In this
	 * second branch a 200 with an answer for the same direction is sent in every case.
	 */
	private void onMediaChangeExt(int targetLine, int audioDir, EvtStructSDP struct)throws Exception{
		
		
		if(struct.outVideoAddr == null && struct.outAudioAddr == null){
			
			int localAudioPort = DataWarehouse.voLine[targetLine].getLocalAudioPort();
			String localIpAddr = NetworkUtil.localIpAddress;
			String sdp = sipLib.sdpBuildAudioSdpOffer(NET_TYPE, localAudioPort, DataWarehouse.voSetting, localIpAddr, 1024, RTP_DIR_FULL, true);
			
			sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 200, sdp);
			DataWarehouse.voLine[targetLine].setLocalSdp(sdp);
			
		}else{
			
			if(audioDir == RTP_DIR_RECVONLY){
				// hold
				sipLib.rtpRtpSetDirection(DataWarehouse.voLine[targetLine].getSessId(), audioDir);
				
				CommonUtil.printLog("INFO", "[SIPControl] onMediaChangeExt HELD!! callId[" + DataWarehouse.voLine[targetLine].getCallId() + "]");
			}else if(audioDir == RTP_DIR_INACTIVE){ // session inactive
				DataWarehouse.voLine[targetLine].setCallState(CALL_INACTIVE);
				
				sipLib.rtpRtpSetDirection(DataWarehouse.voLine[targetLine].getSessId(), audioDir);
				
				CommonUtil.printLog("INFO", "[SIPControl] onMediaChangeExt HELD CALL_INACTIVE!! callId[" + DataWarehouse.voLine[targetLine].getCallId() + "]");
			}else{
				rtpSessionMngStart(targetLine, struct);
			}
			
			
			
			SdpAddrVo addrInfo = new SdpAddrVo(NetworkUtil.localIpAddress, DataWarehouse.voLine[targetLine].getLocalAudioPort());
			
			// answer
			String answerSdp = sipLib.sdpGetAuSdpAnswer2(addrInfo.port, addrInfo.addr, 1024, struct, audioDir);
			int res_code = sipLib.sipAnswerCall(endpointId, THIS_DN, DataWarehouse.voLine[targetLine].getCallId(), DataWarehouse.voLine[targetLine].gettId(), 200, answerSdp);
			
			CommonUtil.printLog("INFO", "[SIPControl] onMediaChangeExt answer!! res_code[" + res_code + "]");
		}
		
	}
	
	/**
	 * Copies ten bundled assets into LOG_PATH through writeFile and returns the path of noise.raw.
	 * The asset NrProfile16.raw is saved as NrProfile.raw, the name the constructor passes to
	 * setSipNRProfilePath. All streams are opened before any is written, so one missing asset
	 * throws before any file is copied.
	 */
	private String writeAssetsFile() throws Exception {
		
		String rtResult = "";
		
		// sdcard 노이즈 파일 생성
		File raw08 = new File(FixValue.LOG_PATH + "noise.raw");
		File rawRi08 = new File(FixValue.LOG_PATH + "ringback08.raw");
		File rawRi16 = new File(FixValue.LOG_PATH + "ringback16.raw");
		File wavRing = new File(FixValue.LOG_PATH + "ringback.wav");
		File wavBusy = new File(FixValue.LOG_PATH + "busytone.wav");
		
		File wavBel1 = new File(FixValue.LOG_PATH + "bell1.wav");
		File wavBel2 = new File(FixValue.LOG_PATH + "bell2.wav");
		File wavBel3 = new File(FixValue.LOG_PATH + "bell3.wav");
		File wavBel4 = new File(FixValue.LOG_PATH + "bell4.wav");
		
		File rawProf = new File(FixValue.LOG_PATH + "NrProfile.raw");
		
		AssetManager assetManager = DataWarehouse.mainCtx.getAssets();
		
		InputStream is08 = assetManager.open("noise.raw", AssetManager.ACCESS_BUFFER);
		InputStream isRing = assetManager.open("ringback.wav", AssetManager.ACCESS_BUFFER);
		InputStream isRing08 = assetManager.open("ringback08.raw", AssetManager.ACCESS_BUFFER);
		InputStream isRing16 = assetManager.open("ringback16.raw", AssetManager.ACCESS_BUFFER);
		InputStream isBusy = assetManager.open("busytone.wav", AssetManager.ACCESS_BUFFER);
		
		InputStream isBel1 = assetManager.open("bell1.wav", AssetManager.ACCESS_BUFFER);
		InputStream isBel2 = assetManager.open("bell2.wav", AssetManager.ACCESS_BUFFER);
		InputStream isBel3 = assetManager.open("bell3.wav", AssetManager.ACCESS_BUFFER);
		InputStream isBel4 = assetManager.open("bell4.wav", AssetManager.ACCESS_BUFFER);
		
		InputStream isProf = assetManager.open("NrProfile16.raw", AssetManager.ACCESS_BUFFER);
		
		
		writeFile(raw08, is08);
		writeFile(rawRi08, isRing08);
		writeFile(rawRi16, isRing16);
		writeFile(wavRing, isRing);
		writeFile(wavBusy, isBusy);
		
		writeFile(wavBel1, isBel1);
		writeFile(wavBel2, isBel2);
		writeFile(wavBel3, isBel3);
		writeFile(wavBel4, isBel4);
		
		writeFile(rawProf, isProf);

		
		is08.close();
		isRing.close();
		isRing08.close();
		isRing16.close();
		isBusy.close();
		
		isBel1.close();
		isBel2.close();
		isBel3.close();
		isBel4.close();
		
		isProf.close();
		
		
		rtResult = FixValue.LOG_PATH + "noise.raw";
		
		return rtResult;
	}
	
	
	/**
	 * Writes the stream to the file unless the file already exists with exactly the stream's size,
	 * which available() supplies. For an asset of 16000 bytes, an existing 16000-byte file is kept
	 * and a 15000-byte one is rewritten. Errors are only logged.
	 */
	private void writeFile(File file, InputStream inputStream){
		try{
			long streamSize = inputStream.available();
			
			if(!file.exists() || file.length() <= 0 || file.length() != streamSize){
				byte[] byteArr = new byte[(int)streamSize];
				inputStream.read(byteArr);
				
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(byteArr);
				fos.close();
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Starts or stops the shared RTP audio playback. Starting uses targetLine's session and jitter
	 * ids. If audio already runs, only the session is switched and audioCodec is not passed on.
	 * Stopping ignores both targetLine and audioCodec.
	 */
	private void audioMng(int targetLine, boolean isStart, int audioCodec){
		
		CommonUtil.printLog("INFO", "[SIPControl] audioMng isStart[" + isStart + "] isAudioRun[" + DataWarehouse.media.isRtpAudioRun() + "]");
		
		// track start
		if(isStart){
			int sessionId = DataWarehouse.voLine[targetLine].getSessId();
			int jitterId = DataWarehouse.voLine[targetLine].getJittId();
			
			if(!DataWarehouse.media.isRtpAudioRun()){
				DataWarehouse.media.startRtpAudio(sessionId, jitterId, audioCodec);
			}else{
				DataWarehouse.media.changeSessionId(sessionId, jitterId);
			}
		// track stop
		}else{
			DataWarehouse.media.stopRtpAudio();
		}
	}
	
	/**
	 * Returns the library's free port, or -1 if the call threw.
	 */
	private int getFreePort(){
		int rtResult = -1;
		
		try{
			
			rtResult = sipLib.libGetFreePort();
			CommonUtil.printLog("INFO", "[SIPControl] libGetFreePort result[" + rtResult + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		return rtResult;
	}
	
	/**
	 * Writes one call record. Duration is whole seconds from connDt to now, and 0 for missed
	 * calls; connDt 125400 ms before now gives 125. The number stored is the called id for
	 * outgoing calls and the caller id otherwise. With SITE_CODE equal to SITE_HD the row goes to
	 * the content provider at TableInfo.TBLRecent.NAME. Otherwise it goes to TBL_CALL_LOG and is
	 * also sent on a background thread. Missed calls also post a notice to the main handler.
	 */
	public void addCallLog(Date startDt, String callerId, String calledId, int callType, Date connDt){
		try{
			long startDateTime = startDt.getTime();
			long connDateTime = connDt.getTime();
			long endDateTime = Calendar.getInstance().getTime().getTime();
			
			long duration;
			duration = callType == CallLog.Calls.MISSED_TYPE ? 0 : (endDateTime - connDateTime) / 1000;
			String destNo = callType == CallLog.Calls.OUTGOING_TYPE ? calledId : callerId;
			
			String descNm = DBUtil.getNumberToName(String.valueOf(destNo));
					
			if(FixValue.SITE_CODE == FixValue.SITE_HD){
				ContentValues values = new ContentValues();
				values.put( "number", destNo );
				values.put( "type", callType );
				values.put( "date", startDateTime );
				values.put( "duration", duration );
				values.put( "new", 1 );
				values.put( "name", DBUtil.getNumberToName(String.valueOf(destNo)) );
				
				DataWarehouse.mainCtx.getContentResolver().insert(TableInfo.TBLRecent.NAME, values);
			}else{
				ContentValues contentValue = new ContentValues();
				contentValue.put("START_DATE", startDateTime);
				contentValue.put("CALLER_NO", callerId);
				contentValue.put("CALLED_NO", calledId);
				contentValue.put("CONN_DATE", connDateTime);
				contentValue.put("END_DATE", endDateTime);
				contentValue.put("DURATION", duration);
				contentValue.put("CALL_TYPE", callType);
				contentValue.put("DEST_NO", destNo);
				contentValue.put("DEST_NM", descNm);
				contentValue.put("SEND_FLAG", "Y");
				
				DataWarehouse.dbAdt.connectMng(true);
				DataWarehouse.dbAdt.dataInsert("TBL_CALL_LOG", contentValue);
				DataWarehouse.dbAdt.connectMng(false);

				// 통화 이력 insert
				
				String stime = new java.sql.Date(startDateTime).toString().replaceAll("[-]", "") + new Time(startDateTime).toString().replaceAll("[:]", "");
				// Like stime, each time becomes fourteen digits, yyyymmdd followed by hhmmss in
				// local time. This is done by removing the separators from the java.sql.Date and
				// Time text.
				String ctime = new java.sql.Date(connDateTime).toString().replaceAll("[-]", "") + new Time(connDateTime).toString().replaceAll("[:]", "");
				String dtime = new java.sql.Date(endDateTime).toString().replaceAll("[-]", "") + new Time(endDateTime).toString().replaceAll("[:]", "");
				new CalllogThread(callerId, calledId, stime, ctime, dtime, (int)duration).start();
				
				
			}
			
			if(DataWarehouse.mainHandler != null && callType == CallLog.Calls.MISSED_TYPE){
				DataWarehouse.mainHandler.obtainMessage(2063, "부재중 전화가 있습니다.").sendToTarget();
			}
			
			CommonUtil.printLog("INFO", "[SipControl] addCallLog destNo[" + destNo + "] callType[" + callType + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Carries one call record to DataWarehouse.ifCtr.sendCallLog on a separate thread, so
	 * addCallLog returns without waiting. The connect time passed by addCallLog lands in the field
	 * named etime, and busy_time is the duration in seconds. Failures are only logged.
	 */
	private class CalllogThread extends Thread {
		
		String calling = "";
		String called = "";
		String stime = "";
		String etime = "";
		String dtime = "";
		
		int busy_time = 0;
		
		public CalllogThread(String calling, String called, String stime, String etime, String dtime, int busy_time) {
			this.calling = calling;
			this.called = called;
			this.stime = stime;
			this.etime = etime;
			this.dtime = dtime;
			this.busy_time = busy_time;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				DataWarehouse.ifCtr.sendCallLog(DataWarehouse.voSetting.loginId, THIS_DN, calling, called, stime, etime, dtime, busy_time);
			}catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}
	
	// stun
	private SdpAddrVo getStunInfo(SdpAddrVo addrInfo){
		
		SdpAddrVo rtResult = addrInfo;
		
		try{
			// stunning	
			DataWarehouse.voLine[0].setSessId(sipLib.rtpCreateRtpSessionAudio2(1));
			
			sipLib.rtpRtpGlobalAddressReq(DataWarehouse.voLine[0].getSessId(), "203.0.113.14", 50000);
			String globalStr = sipLib.rtpRtpGetGlobalAddress(DataWarehouse.voLine[0].getSessId());
			
			// result -> null or ip:port
			if(globalStr.split("[:]").length > 1){
				String globalAddr = globalStr.split("[:]")[0];
				int globalPort = Integer.parseInt(globalStr.split("[:]")[1]);
				
				if(!globalAddr.equals("") && globalPort != 0){
					rtResult.addr = globalAddr;
					rtResult.port = globalPort;
				}
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return rtResult;
	}
	
	// stun
	 private class SdpAddrVo{
		 /**
		  * Address and port pair for an SDP offer; every construction in this class supplies both
		  * values.
		  */
		 private String addr = "";
		 private int port = -1;
		 private SdpAddrVo(String addr, int port){
			 this.addr = addr;
			 this.port = port;
		 }
	 }
	
	
	/**
	 * Posts message 2034 to the call screen's handler after visible state changes in the command
	 * and event methods. Without a handler only an error is logged.
	 */
	private void changeCallScreen(){
		try{
			
			if(DataWarehouse.callHandler == null){
				CommonUtil.printLog("ERR", "[SIPControl] changeCallScreen fail!! callHandler null!!");
			}else{
				DataWarehouse.callHandler.obtainMessage(2034).sendToTarget();
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
	}
	
	/**
	 * Polls the endpoint for SIP events every 100 ms until interrupted.
	 */
	private class SipEventThread extends Thread{
		private boolean isInterrupted = false;
		public void run(){
			try{
				super.run();
				
				while(!isInterrupted){
					sipLib.sipGetSipEvent(endpointId);
					sleep(100);
				}
			}catch(Exception e){
				CommonUtil.print(e);
			}
			
		}
		
		/**
		 * The flag stops the loop after the current poll. super.interrupt wakes a pending sleep,
		 * whose InterruptedException ends run through its catch.
		 */
		public void interrupt(){
			super.interrupt();
			isInterrupted = true;
		}
	}
	
	// 재생 위치 조회
	public int getMediaTrackHead(){
		// Returns the playback head of DataWarehouse.track, or -1 when there is no track, audio is
		// not running or the call threw.
		int rtResult = -1;
		
		try{
			if(DataWarehouse.track != null && DataWarehouse.media.isRtpAudioRun){
				rtResult = DataWarehouse.track.getPlaybackHeadPosition();
			}
		}catch(Exception e){
			CommonUtil.print(e);
		}

		return rtResult;
	}
	
	public void resetFrame(){
		sipLib.sipResetFrame();
	}
	
	public void initVoiceDec(){
		sipLib.rtpInitVoiceDec();
	}
	
	// AEC 처리시작
	private boolean isStartSpeexEC = false;
	/**
	 * Creates the echo canceller only once; later calls do nothing until speexDestoryEC clears the
	 * flag. After creation mode 2 is selected, and the echo buffer delay is set from voClient's
	 * minimum and maximum.
	 */
	public void speexCreateEC(int clockRate, int frameSize, int tailLength, int ecType, int noiseGain){
		if(!isStartSpeexEC){
			sipLib.rtpSpeexCreateEC(clockRate, frameSize, tailLength, ecType, noiseGain);
			sipLib.libSpeexSetEC(2);
			sipLib.rtpSetEchoBufferDelay(DataWarehouse.voClient.minEchoBuf, DataWarehouse.voClient.maxEchoBuf);
		}
		isStartSpeexEC = true;
	}
	public void speexDestoryEC(){
		if(isStartSpeexEC){
			sipLib.rtpSpeexDestoryEC();
		}
		isStartSpeexEC = false;
	}
	/**
	 * Changes the mode only on a canceller that exists.
	 */
	public void speexSetEC(int ecType){
		if(isStartSpeexEC){
			sipLib.libSpeexSetEC(ecType);
		}
	}
	
	// speex encoding
	public void pushToEncoder(int sess_id, byte[] buf, int index, int buf_size, int txGain){
		sipLib.rtpPushToEncoder(sess_id, buf, index, buf_size, txGain);
	}
	
	// speex encode dispatcher
	public void pushToConfEncoder(int sess_id1, int sess_id2, byte[] buf, int index, int buf_size, int txGain){
		sipLib.libPushToConfEncoder(sess_id1, sess_id2, buf, index, buf_size, txGain);
	}
	
	// speex res8 to 16
	public void rtpRes8to16(byte[] inbuf, byte[] outbuf){
		sipLib.rtpRes8to16(inbuf, outbuf);
	}
	
	// speex res16 to 8
	public void rtpRes16to8(byte[] inbuf, byte[] outbuf){
		sipLib.rtpRes16to8(inbuf, outbuf);
	}
	
	// audio encoding
	public void rtpEncodeAudio(int sessId, byte[] buffer, int buffSize, int frameCnt){
		// The session id is narrowed to short, so ids above 32767 wrap; for example 40000 becomes
		// -25536. getFrame narrows its session id the same way.
		sipLib.rtpRtpEncodeAudio((short)sessId, buffer, buffSize, frameCnt);
	}
	
	// send dtmf
	public void rtpSendDtmf(char digit){
		sipLib.rtpRtpSendDtmf(DataWarehouse.voLine[0].getSessId(), digit);
	}
	
	// dequeue to buffer 
	public int getFrame(byte[] returnFrame, int sessId, int jittId, int rxGain){
		return sipLib.rtpGetFrame(returnFrame, (short)sessId, jittId, rxGain);
	}
	/**
	 * Reads into buf from two session and jitter id pairs at once, where getFrame takes one.
	 */
	public int getMixFrame(byte[] buf, int rtp_session_id1, int jitter_id1, int rtp_session_id2, int jitter_id2, int rxGain){
		return sipLib.libGetMixFrame(buf, rtp_session_id1, jitter_id1, rtp_session_id2, jitter_id2, rxGain);
	}
	
	public void speexPutSendFrame(byte[] buffer, int size){
		sipLib.rtpSpeexPutSendFrame(buffer, size);
	}
	
	public int rtpGetUnderRepeat(){
		return sipLib.rtpGetUnderRepeat();
	}
	
	public int rtpGetAbnormalCount(){
		return sipLib.rtpGetAbnormalCount();
	}
	
	// Register EVENT TYPE
	private void onRegister(String calledId, short responseCode, int expireTime){
		try{
			// Handles a registration result, but only for the configured sipId. A calledId that
			// differs is logged and dropped, and an empty sipId is refused as well. Each result
			// branch updates DataWarehouse.registeredSip and the dialpad's icon and text, then
			// notifies the dialpad and main handlers.
			String sipId = DataWarehouse.voAccount.sipId;
			
			if(!sipId.equals(calledId)){
				CommonUtil.printLog("ERR", "[SIPControl] onRegister sipId Missmatch!! sipId[" + sipId + "] calledId["+  calledId + "]");
			}else if(sipId.equals("")){
				CommonUtil.printLog("ERR", "[SIPControl] onRegister sipId Null!!");
			}else{
				// power_manager_lock 해제
				if(DataWarehouse.powerManagerConnLock != null && DataWarehouse.powerManagerConnLock.isHeld()){
					// The connection wake lock is released as soon as any result for this account
					// arrives.
					DataWarehouse.powerManagerConnLock.release();
				}
				
				if(responseCode == 404){
					DataWarehouse.registeredSip = "";
					DataWarehouse.voDialpad.registerImg = R.drawable.notreg;
					DataWarehouse.voDialpad.registerTxt = R.string.reg404NotFound;
					
					if(DataWarehouse.dialpadHandler != null){
						DataWarehouse.dialpadHandler.obtainMessage(2053).sendToTarget();
					}
					
					if(DataWarehouse.mainHandler != null){
						DataWarehouse.mainHandler.obtainMessage(2061).sendToTarget();
					}
					
				}else if(responseCode == 408){
					
					DataWarehouse.registeredSip = "";
					DataWarehouse.voDialpad.registerImg = R.drawable.notreg;
					DataWarehouse.voDialpad.registerTxt = R.string.reg408Ip;
					
					if(DataWarehouse.dialpadHandler != null){
						DataWarehouse.dialpadHandler.obtainMessage(2053).sendToTarget();
					}
					
					if(DataWarehouse.mainHandler != null){
						DataWarehouse.mainHandler.obtainMessage(2061).sendToTarget();
					}
					
					// On a 408 the domain is looked up again, and the resolved address is stored
					// for it unless the lookup gave the loopback address. The text then changes to
					// the timeout message, and both handlers are notified a second time.
					String sipDomainIp = new NetworkUtil().getDomainToIp(DataWarehouse.voAccount.sipDomain);
					if(!sipDomainIp.equals("127.0.0.1")){
						new NetworkUtil().setDomainDbIp(DataWarehouse.voAccount.sipDomain , sipDomainIp);
					}
					DataWarehouse.voDialpad.registerTxt = R.string.reg408Timeout;
					
					if(DataWarehouse.dialpadHandler != null){
						DataWarehouse.dialpadHandler.obtainMessage(2053).sendToTarget();
					}
					
					if(DataWarehouse.mainHandler != null){
						DataWarehouse.mainHandler.obtainMessage(2061).sendToTarget();
					}
					
					DataWarehouse.mainHandler.obtainMessage(2041, 2044, 0).sendToTarget();
					
				} else if(responseCode == 200 && expireTime > 0){
					
					DataWarehouse.registeredSip = sipId;
					DataWarehouse.voDialpad.registerImg = R.drawable.regok;
					DataWarehouse.voDialpad.registerTxt = R.string.reg200Ready;
					
					if(DataWarehouse.dialpadHandler != null){
						DataWarehouse.dialpadHandler.obtainMessage(2053).sendToTarget();
					}
					
					if(DataWarehouse.mainHandler != null){
						DataWarehouse.mainHandler.obtainMessage(2061).sendToTarget();
					}

					// The alarm is set expireTime × 900 ms ahead, which is 90 percent of the
					// expiry when expireTime is counted in seconds; 3600 gives 3,240,000 ms, or 54
					// minutes. A 200 with expireTime 0 does not come here but falls to the last
					// branch.
					DataWarehouse.alarmManager.set(0, System.currentTimeMillis() + (expireTime * 900), DataWarehouse.alarmIntent);
					DataWarehouse.registeredTime = System.currentTimeMillis();
					DataWarehouse.registeredTerm = expireTime;
					
				}else{
					
					DataWarehouse.registeredSip = "";
					// Any other result, including a 200 with zero expiry, marks the account
					// unregistered and sets the alarm 27000 ms ahead. It shows a text for 401, 403
					// or 407, or a generic one for any other code.
					DataWarehouse.alarmManager.set(0, System.currentTimeMillis() + 27000, DataWarehouse.alarmIntent);
					DataWarehouse.voDialpad.registerImg = R.drawable.notreg;
					if(responseCode == 401){
						DataWarehouse.voDialpad.registerTxt = R.string.reg401Auth;
					}else if(responseCode == 403){
						DataWarehouse.voDialpad.registerTxt = R.string.reg403Forbidden;
					}else if(responseCode == 407){
						DataWarehouse.voDialpad.registerTxt = R.string.reg407Auth;
					}else{
						DataWarehouse.voDialpad.registerTxt = R.string.reg900miss;
					}
					
					if(DataWarehouse.dialpadHandler != null){
						DataWarehouse.dialpadHandler.obtainMessage(2053).sendToTarget();
					}
					
					if(DataWarehouse.mainHandler != null){
						DataWarehouse.mainHandler.obtainMessage(2061).sendToTarget();
					}
					
				}
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	// unregisterProxy
	public int unregisterProxy(String accountId){
		// Each account and proxy wrapper below logs and returns the library result, or returns -1
		// when the call threw. This one and the other proxy calls send with the configured
		// transport type.
		int result = -1;
		try{
			result = sipLib.sipUnregisterProxy(endpointId, accountId, DataWarehouse.voSetting.transportType);
			CommonUtil.printLog("INFO", "[SIPControl] unregisterProxy result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	// reRegisterProxy
	public int reRegisterProxy(String accountId){
		int result = -1;
		try{
			result = sipLib.sipReRegisterProxy(endpointId, accountId, DataWarehouse.voSetting.transportType);
			CommonUtil.printLog("INFO", "[SIPControl] reRegisterProxy result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	// registerProxy
	public int registerProxy(String accountId){
		int result = -1;
		try{
			result = sipLib.sipRegisterProxy(endpointId, accountId, DataWarehouse.voSetting.transportType);
			CommonUtil.printLog("INFO", "[SIPControl] registerProxy result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	
	// removeAccount
	public int removeAccount(String accountId){
		int result = -1;
		try{
			result = sipLib.sipRemoveAccount(endpointId, accountId);
			CommonUtil.printLog("INFO", "[SIPControl] removeAccount result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	
	// resetAccount
	public int resetAccount(String accountId){
		int result = -1;
		try{
			result = sipLib.sipResetAccount(endpointId, accountId);
			CommonUtil.printLog("INFO", "[SIPControl] resetAccount result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	
	// addAccount
	public int addAccount(VoAccount vo, String proxyUri, int expireTime){	
		int result = -1;
		try{
			// An empty certId falls back to sipId for the second id passed; certId "" with sipId
			// "1001" gives "1001". The local IP address is read at the time of the call.
			String certName = vo.certId.equals("") ? vo.sipId : vo.certId;
			result = sipLib.sipAddAccount(endpointId, vo.sipId, certName, 
					NetworkUtil.localIpAddress, "", proxyUri, vo.certDomain, vo.sipPw, expireTime);
			
			CommonUtil.printLog("INFO", "[SIPControl] addAccount result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	
	// setAccount
	public int setAccount(VoAccount vo, String proxyUri, int expireTime){
		int result = -1;
		try{
			// Uses the same id fallback and arguments as addAccount, but sends them through
			// sipSetAccount.
			String certName = vo.certId.equals("") ? vo.sipId : vo.certId;
			result = sipLib.sipSetAccount(endpointId, vo.sipId, certName, 
					NetworkUtil.localIpAddress, "", proxyUri, vo.certDomain, vo.sipPw, expireTime);
	
			CommonUtil.printLog("INFO", "[SIPControl] setAccount result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	
	// removeTcpTransport
	public int removeTcpTransport(String accountId){
		int result = -1;
		try{
			result = sipLib.libRemoveTcpTransport(endpointId, accountId);
			CommonUtil.printLog("INFO", "[SIPControl] removeTcpTransport result[" + result + "]");
		}catch(Exception e){
			CommonUtil.print(e);
		}
		
		return result;
	}
	
}
