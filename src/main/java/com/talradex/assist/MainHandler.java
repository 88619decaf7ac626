package com.talradex.assist;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.talradex.c.SIPControl;
import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.NetworkUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.VoLine;

/**<pre>
 * 설명     : 전체 기능을 관리하는 핸들러.
 *           등록, 발신 화면 기동, notification 갱신을 처리
 * </pre>
 */
public class MainHandler extends Handler {

	/**
	 * Read once in the constructor, so DataWarehouse.mainCtx must already be set when this handler
	 * is built.
	 */
	Context ctx;
     
     public MainHandler() {
         ctx = DataWarehouse.mainCtx;
     }

     @Override
     public void handleMessage(Message msg) {
          super.handleMessage(msg);
          try {
               CommonUtil.printLog("INFO", "[MainHandler] handleMessage!! what[" + msg.what + "] arg1[" + msg.arg1 + "] arg2[" + msg.arg2 + "]");
               
               // arg1 holds the registration type for 2041 and the call-screen mode for 2032; for
               // 2061 to 2063 it holds the state passed to the notification update.
               switch (msg.what) {
               case 2041:
                    registerAccount(msg.arg1);
                    break;
               case 2032:
                    // arg1 of 2 means place an outgoing call with obj as the number; any other
                    // value only brings up the call screen without checks.
                    openCallScreen(msg.arg1==2, msg.obj);
                    break;
               case 2033:
                    if(DataWarehouse.mainActivityHandler != null) {
                    	DataWarehouse.mainActivityHandler.obtainMessage(2024).sendToTarget();
                    }
                    break;
               case 2061:
               case 2062://전화 걸거나 받기용(절차 시작이 시작되어도 전화버튼이 바뀌어야 함.)
               case 2063:
                    // A null obj becomes an empty string, so a 2063 message with no text clears
                    // the status description.
                    viewNotificationBar(msg.what, msg.arg1, msg.obj==null ? "" : msg.obj.toString());
                    break;
               }
               
          } catch (Exception e) {
               CommonUtil.print(e);
          }
     }

     /**
      * Edits the shared remote view in DataWarehouse.notiView and then reposts the notification,
      * so every branch ends by showing the account ID and notifying. The one exception is a 2061
      * skipped during a call. It shares this handler's lock with registerAccount.
      */
     private synchronized void viewNotificationBar(int type, int state, String msg) {
          try {
        	  // Type 2063 changes only the description text; the icons, visibility and timer stay
        	  // as they were.
        	  if(type == 2063)
        	  {
        		  DataWarehouse.notiView.setTextViewText(R.id.notiStateDesc, msg);
        	  }
        	  else if(type==2062 && state == 5)
        	  {
        		  // A 2062 message with state 5 switches the notification to the call view.
        		  // Incoming calls are the default, showing the caller.
        		  int callStateImg = R.drawable.icon_recvcall;
	               String callDestId = DataWarehouse.voLine[0].getCallerId();
	               // Direction 2 is treated as an outgoing call, so the icon changes and the
	               // called number is shown instead of the caller.
	               if(DataWarehouse.voLine[0].getDirection()==2) {
	                    callStateImg = R.drawable.icon_sendcall;
	                    callDestId = DataWarehouse.voLine[0].getCalledId();
	               }
	               //-입력
	               callDestId = CommonUtil.strTelNoFormat(callDestId);
	               
	               DataWarehouse.notiView.setImageViewResource(R.id.notiStateImg, callStateImg);
	               DataWarehouse.notiView.setViewVisibility(R.id.notiStateView, View.INVISIBLE);
	               DataWarehouse.notiView.setViewVisibility(R.id.notiCallView, View.VISIBLE);
	               DataWarehouse.notiView.setTextViewText(R.id.notiCallDest, callDestId);
	               // Using the current elapsed time as the base and true as the last argument
	               // starts the timer counting from zero.
	               DataWarehouse.notiView.setChronometer(R.id.notiCallTime, SystemClock.elapsedRealtime(), null, true);
        	  }
        	  else
        	  {
        		  if(type==2061 && DataWarehouse.voLine[0].getCallState()!=SIPControl.CALL_IDLE) {
                     return;
                }
                
                // The image and text come from voDialpad, which registerAccount sets on failure
                // (notreg plus the reason string) before it posts 2061.
                DataWarehouse.notiView.setImageViewResource(R.id.notiStateImg, DataWarehouse.voDialpad.registerImg);
                DataWarehouse.notiView.setViewVisibility(R.id.notiStateView, View.VISIBLE);
                DataWarehouse.notiView.setViewVisibility(R.id.notiCallView, View.INVISIBLE);
                DataWarehouse.notiView.setTextViewText(R.id.notiStateText, DataWarehouse.mainCtx.getText(DataWarehouse.voDialpad.registerTxt));

                //콜 화면이 종료됐을 때만 시간을 멈추자.
                if(type == 2062) {
                     // Only 2062 stops the timer, so a 2061 update leaves a running timer alone.
                     DataWarehouse.notiView.setChronometer(R.id.notiCallTime, SystemClock.elapsedRealtime(), null, false);
                } 
        	  }
        	  
             DataWarehouse.notiView.setTextViewText(R.id.notiSipId, DataWarehouse.voDialpad.accountId);
             // Uses the same ID that MainService passes to startForeground, so this replaces the
             // foreground notification instead of adding a second one.
             DataWarehouse.notifyMng.notify(FixValue.LOADING_LAYOUT, DataWarehouse.notification);
          } catch (Exception e) {
               CommonUtil.print(e);
          }
     }
     
     /**
      * Registers the SIP account: throttling, checks, domain resolution, then add or refresh.
      * registerType comes from MainService: 2042 by default, 2043 for the timer, 2044 for reset,
      * and 2045 for connectivity or force.
      */
     private synchronized void registerAccount(int registerType) {
          try {
               // 1 means keep going, 2 means no account is configured, and 0 means a failure that
               // schedules a retry. regiChkMsg stays -1 unless there is a status string to show.
               int isValidRegist = 1;
               int regiChkMsg = -1;
               
               //Register 함수는 상황에 따라 너무 빈번하게 호출됨. 
               //최근 등록 시간과 현재 시점을 비교해서 지정된 수보다 작으면 return하자.
               long regiTerm = (System.currentTimeMillis() - DataWarehouse.registeredTime)/1000;
               // With no previous registration time or no configured term, regiTerm is 0, which
               // turns the throttle off. Integer seconds also give 0 when under one second has
               // passed.
               if(DataWarehouse.registeredTime==0 || DataWarehouse.registeredTerm==0) {
                    regiTerm = 0;
               }
               
               // Only the default type 2042 is throttled. Example: registeredTime 30 s ago and
               // registeredTerm 60 give regiTerm 30, which is less than 60, so the call returns
               // without registering.
               if(registerType==2042 && regiTerm != 0 && regiTerm < DataWarehouse.registeredTerm) {
                    return;
               }
               
               // An empty SIP ID marks the account as logged off (state 2). The steps that follow
               // all need state 1, so they are skipped and no retry alarm is set.
               if(DataWarehouse.voAccount.sipId.equals("")) {
                    isValidRegist = 2;
                    regiChkMsg = R.string.reg900logoff;
               }
               
               ConnectivityManager connManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
               //Connectivity를 계속 호출하는 것이 최선인지 확인 필요
               //네트워크 접속 중인지 확인
               if(isValidRegist==1 && connManager.getActiveNetworkInfo()==null) {
                    // Having no active network counts as a timeout failure, which leads to the
                    // 27-second retry further down.
                    isValidRegist = 0;
                    regiChkMsg = R.string.reg408Timeout;
                    CommonUtil.printLog("ERR", "[MainHandler] registerAccount!! network[null]");
               }
               
               //접속한 네트워크 타입을 세팅.
               if(isValidRegist == 1) {
                    // The network info is fetched again here; the check above only ensured it was
                    // not null.
                    int sdkNetType = connManager.getActiveNetworkInfo().getType();
                    int sipNetType = -1;
                    if(sdkNetType == ConnectivityManager.TYPE_MOBILE) {
                         sipNetType = FixValue.NET_TYPE_3G;
                    } else if(sdkNetType == ConnectivityManager.TYPE_WIFI) { 
                         sipNetType = FixValue.NET_TYPE_WIFI;
                    }
                    
                    // NET_TYPE is written even when it is -1, so openCallScreen's 3G check and
                    // Receiver see the latest mapping.
                    SIPControl.NET_TYPE = sipNetType;
                    
                    if(sipNetType <= -1) {
                         isValidRegist = 0;
                         regiChkMsg = R.string.reg408Timeout;
                         CommonUtil.printLog("ERR", "[MainHandler] registerAccount!! sipNetType[" + sipNetType + "]");
                    }
               }
               
               if(isValidRegist == 1) {
                    // The domain's IP is looked up in the local cache first, and DNS is used only
                    // when the cache has nothing usable.
                    String sipDomainIp = new NetworkUtil().getDomainDbIp(DataWarehouse.voAccount.sipDomain);
                    
                    // An empty result and the loopback address are both treated as having no
                    // cached IP.
                    if(sipDomainIp.equals("") || sipDomainIp.equals("127.0.0.1")) {
                         sipDomainIp = new NetworkUtil().getDomainToIp(DataWarehouse.voAccount.sipDomain);

                         // A loopback result from DNS is not cached, so the next registration
                         // tries to resolve the domain again.
                         if(!sipDomainIp.equals("127.0.0.1")) {
                              new NetworkUtil().setDomainDbIp(DataWarehouse.voAccount.sipDomain, sipDomainIp);
                         }
                    }
                    
                    String proxyUri = sipDomainIp + ":" + DataWarehouse.voAccount.sipPort;
                    
                    SIPControl.THIS_DN = DataWarehouse.voAccount.sipId;
                    
                    // A result of 1 from addAccount is treated as a newly added account, which is
                    // then registered from scratch.
                    int registResult = DataWarehouse.sipCtr.addAccount(DataWarehouse.voAccount, proxyUri, DataWarehouse.voSetting.expireTime);
                    if(registResult==1) {
                         registResult = DataWarehouse.sipCtr.registerProxy(DataWarehouse.voAccount.sipId);
                         if(registResult!=1) {
                              isValidRegist = 0;
                              
                              regiChkMsg = R.string.reg900miss;
                              CommonUtil.printLog("ERR", "[MainHandler] registerAccount!! registerProxy fail.");
                         }
                    } else {
                         // Any other addAccount result leads to an update of the account's
                         // settings through setAccount before registering again.
                         registResult = DataWarehouse.sipCtr.setAccount(DataWarehouse.voAccount, proxyUri, DataWarehouse.voSetting.expireTime);
                         if(registResult!=1) {
                              isValidRegist = 0;
                              
                              regiChkMsg = R.string.reg900miss;
                              CommonUtil.printLog("ERR", "[MainHandler] registerAccount!! setAccount fail.");
                         } else {
                              // The reset type (2044) drops the account's TCP transport and resets
                              // it, then does a full registerProxy. Other types keep the existing
                              // state and call reRegisterProxy.
                              if(registerType==2044) {
                                   DataWarehouse.sipCtr.removeTcpTransport(DataWarehouse.voAccount.sipId);
                                   DataWarehouse.sipCtr.resetAccount(DataWarehouse.voAccount.sipId);
    
                                   registResult = DataWarehouse.sipCtr.registerProxy(DataWarehouse.voAccount.sipId);
                                   if(registResult!=1) {
                                        isValidRegist = 0;
                                        
                                        regiChkMsg = R.string.reg900miss;
                                        CommonUtil.printLog("ERR", "[MainHandler] registerAccount!! registerProxy fail.");
                                   }
                              } else {
                                   registResult = DataWarehouse.sipCtr.reRegisterProxy(DataWarehouse.voAccount.sipId);
                                   if(registResult!=1) {
                                        isValidRegist = 0;
                                        
                                        regiChkMsg = R.string.reg900miss;
                                        CommonUtil.printLog("ERR", "[MainHandler] registerAccount!! reRegisterProxy fail.");
                                   }
                              }
                         }
                    }
               }
               
               if(isValidRegist==1) {
                    // The connection wake lock is acquired only after a successful registration
                    // and only if it is not already held.
                    if(DataWarehouse.powerManagerConnLock!=null && !DataWarehouse.powerManagerConnLock.isHeld()) {
                         DataWarehouse.powerManagerConnLock.acquire();
                    }
                    
                    String accountId = DataWarehouse.voAccount.sipId;
                    // On the HD site a five-character ID gets a dash after its first character,
                    // for example "12345" becomes "1-2345". The dashed form is used only for
                    // display.
                    if (FixValue.SITE_CODE == FixValue.SITE_HD && accountId.length() == 5)
                    {
                         accountId = accountId.substring(0, 1) + "-" + accountId.substring(1);
                    }
                    DataWarehouse.voDialpad.accountId = accountId;
                    DataWarehouse.voDialpad.accountTitle = DataWarehouse.voAccount.title;
                    DataWarehouse.voDialpad.accountView = DataWarehouse.voAccount.viewName;
                    if(DataWarehouse.dialpadHandler!=null) {
                         // Tells the dialpad to reload the account fields set just above.
                         DataWarehouse.dialpadHandler.obtainMessage(2051).sendToTarget();
                    }
               } else {
                    // Any failure clears registeredSip, including the logged-off case.
                    DataWarehouse.registeredSip = "";
                    
                    // The status UI changes only when a reason string was chosen. Message 2061
                    // goes back to this handler, which then repaints the notification with the
                    // notreg image and this text.
                    if(regiChkMsg!=-1) {
                         DataWarehouse.voDialpad.registerImg = R.drawable.notreg;
                         DataWarehouse.voDialpad.registerTxt = regiChkMsg;
                         if(DataWarehouse.dialpadHandler!=null) {
                              DataWarehouse.dialpadHandler.obtainMessage(2053).sendToTarget();
                         }
                         if(DataWarehouse.mainHandler!=null) {
                              DataWarehouse.mainHandler.obtainMessage(2061).sendToTarget();
                         }
                    }
                    
                    // Only real failures (0) set the alarm, 27 seconds from now, with a wakeup. An
                    // unconfigured account (2) is not retried.
                    if(isValidRegist==0) {
                         //27초 있다가 다시 등록을 수행하자.
                         DataWarehouse.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000L*27, DataWarehouse.alarmIntent);
                    }
               }
          } catch (Exception e) {
               CommonUtil.print(e);
          }
     }
     
     private void openCallScreen(boolean isMakeCall, Object telNoObj) {
          try {
               if(isMakeCall) {
                    if(telNoObj==null) {
                    	Toast.makeText(ctx, ctx.getString(R.string.noTelNo), Toast.LENGTH_SHORT).show();
                         return;
                    }
                    
                    // Dashes and surrounding spaces are removed, so "12-345 " becomes "12345"
                    // before it is compared with the SIP ID.
                    String telNo = telNoObj.toString().replaceAll("[-]", "").trim();
                    String sipId = DataWarehouse.voAccount.sipId;
                    
                    CommonUtil.printLog("INFO", "[MainHandler] makecall!! telNo[" + telNo + "]");
                    
                    //전화번호 validation check
                    if(telNo.equals("")) {
                    	Toast.makeText(ctx, ctx.getString(R.string.noTelNo), Toast.LENGTH_SHORT).show();
                         CommonUtil.printLog("WARN", "[MainHandler] makecall fail!! telNo is empty!!");
                         return;
                    }
                    
                    //case 1. 본인 랜딩 여부 조사.
                    if(telNo.equals(sipId)) {
                    	Toast.makeText(ctx, "자기 자신에게 전화를 걸 수 없습니다.", Toast.LENGTH_LONG).show();
                         CommonUtil.printLog("WARN", "[MainHandler] makecall fail!! do not makecall me!!");
                         return;
                    }
                    //사이트 코드 2에서 앞번호 05220이 붙은 본인 번호인지 조사
                    if(FixValue.SITE_CODE==FixValue.SITE_HD && telNo.equals("05220" + sipId)) {
                    	Toast.makeText(ctx, "자기 자신에게 전화를 걸 수 없습니다.", Toast.LENGTH_LONG).show();
                         CommonUtil.printLog("WARN", "[MainHandler] makecall fail!! do not makecall me!!");
                         return;
                    }
                    //validation end
                    
                    //case 2. 통화중 발신이 되는지의 역조건으로 IDLE 일 때만 발신 가능하도록 하자.
                    if(DataWarehouse.voLine[0].getCallState() != SIPControl.CALL_IDLE) {
                    	Toast.makeText(ctx, "통화중", Toast.LENGTH_LONG).show();
                    	CommonUtil.printLog("WARN", "[MainHandler] makecall fail!! sip is busy!!");
                    	//예외상황을 대비하자.
                    	//call/called number가 비어있고, 콜스크린 핸들러도 null이라면 회선 정보를 초기화해주자.
                    	if(DataWarehouse.voLine[0].getCallState() == SIPControl.CALL_STATUS && DataWarehouse.voLine[0].getCallId() == 0 && DataWarehouse.voLine[0].getCallerId().equals("") && DataWarehouse.voLine[0].getCalledId().equals("") && DataWarehouse.callHandler == null) {
                    		// A line stuck in CALL_STATUS with call ID 0, no numbers and no call
                    		// screen handler is reset to a new VoLine(true). The method still
                    		// returns, so the user has to dial again.
                    		CommonUtil.printLog("WARN", "[SIPControl] onIncomingCall!! even callstatus init fail!!");
                    		DataWarehouse.voLine[0] = new VoLine(true);
                    	}
                    	return;
                    }
                    
                    //case 3. 폰에서 전화걸기 중이면 idle이 아님.
                    if(DataWarehouse.telMng.getState()!=0) {
                    	// A nonzero state from telMng counts as a call already in progress on the
                    	// phone.
                    	Toast.makeText(ctx, "통화중", Toast.LENGTH_LONG).show();
                    	CommonUtil.printLog("WARN", "[MainHandler] makecall fail!! dial is busy!!");
                    	return;
                    }
                    
                    //case 4. 현재 네트워크가 3G이면 3G 지원 옵션이 켜져있는지 확인하자.
                    if(SIPControl.NET_TYPE==FixValue.NET_TYPE_3G && !DataWarehouse.voSetting.opt3G) {
                    	Toast.makeText(ctx, "3G 네트워크", Toast.LENGTH_LONG).show();
                    	CommonUtil.printLog("WARN", "[MainHandler] makecall fail!! not suport 3G!!");
                    	return;
                    }
				 	
                    //call state 변경
                    DataWarehouse.voLine[0].setCalledId(telNo);
                    DataWarehouse.voLine[0].setCallState(SIPControl.CALL_DIALING);
               }
               
               // If a call screen already exists, it gets message 2000/2033 first. The 500 ms
               // sleep blocks this handler's thread before the broadcast that opens a new one.
               if(DataWarehouse.callScreenActHandler!=null) {
                    DataWarehouse.callScreenActHandler.obtainMessage(2000, 2033, 0).sendToTarget();
                    Thread.sleep(500L);
               }
               
               // Receiver handles this action by starting CallScreen in a new task.
               ctx.sendBroadcast(new Intent(FixValue.IFILTER_START_CALL_SCREEN));
               
          } catch (Exception e) {
               CommonUtil.print(e);
          }
     }
     
}
