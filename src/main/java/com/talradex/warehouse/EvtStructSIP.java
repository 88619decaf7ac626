/*
 * Carries one SIP stack event, including its call IDs, response and cause codes, registration
 * expiry and identity strings, as public fields. The constructor copies the arguments and then
 * logs them, choosing the format by event code. A register event, 196612, gets a one-line DEBUG
 * entry with only the response code, called ID and expiry time. Every other event gets a full
 * VER-level dump of all fields, headed by the name from getEventNm.
 */
package com.talradex.warehouse;

import com.talradex.util.CommonUtil;

public class EvtStructSIP {
    public int     event; /* Event Type      */
    public int     callId; /* Call ID if needed */
    public short   responseCode; /* Response Code */
    public short   cause; /* Termination Cause */
    public int     expireTime; /* Registration Expire */
    public int     replaceCallId; /* Replace Callid */
    public int     notifyCallId; /* Notify Callid */
    public String  szDn; /* in REGISTER : Group */
    public String  accountId; /* in REGISTER : Account ID */
    public String  callerId; /* 발신자번호 */
    public String  calledId; /* 수신번호 */
    public String  offeredSdp; /* Offered SDP */
    public String  userInfo; /* User Information */
    public String  tId; /* Redirect Transaction ID */
    public String  displayId; /* Display Id for Incoming */

    /**
     * callId, replaceCallId and notifyCallId are adjacent ints and the seven trailing parameters
     * are all Strings, so a swapped argument still compiles. Callers must keep this exact order.
     */
    public EvtStructSIP(
	int     event
	,int     callId
	,short   responseCode
	,short   cause
	,int     expireTime
	,int     replaceCallId
	,int     notifyCallId
	,String  szDn
	,String  accountId
	,String  callerId
	,String  calledId
	,String  offeredSdp
	,String  userInfo
	,String  tId
	,String  displayId)
    	{
    		this.event   		= event   		;
		    this.callId     	= callId    	;
		    this.responseCode 	= responseCode 	;
		    this.cause  		= cause  		;
		    this.expireTime 	= expireTime 	;
		    this.replaceCallId 	= replaceCallId ;
		    this.notifyCallId 	= notifyCallId 	;
		    this.szDn     		= szDn     		;
		    this.accountId    	= accountId    	;
		    this.callerId    	= callerId    	;
		    this.calledId    	= calledId    	;
		    this.offeredSdp   	= offeredSdp   	;
		    this.userInfo  		= userInfo  	;
		    this.tId 		 	= tId 			;
		    this.displayId   	= displayId   	;
    	
		    StringBuffer logBuf = new StringBuffer();
		    // The literal here must stay equal to the value that getEventNm labels
		    // SIP_STATE_REGISTER. Register events are logged at DEBUG instead of VER and leave out
		    // callId, cause, offeredSdp and the other fields.
		    if( 196612 == event ){ // SIP_STATE_REGISTER
		    	logBuf.append("[SIP  EVENT] SIP_STATE_REGISTER!! ");
		    	logBuf.append("responseCode["+ responseCode	+"] ");
		    	logBuf.append("calledId[" + calledId + "] ");
		    	logBuf.append("expireTime["+ expireTime +"]");
		    	
		    	CommonUtil.printLog("DEBUG", logBuf.toString());
		    }else{
		    	// Reached for every event code other than 196612, so getEventNm's
		    	// SIP_STATE_REGISTER case is never used from this constructor.
		    	logBuf.append("[SIP  EVENT] event         ["+ getEventNm(event) +"]**********\n");
		    	logBuf.append("[SIP  EVENT] callId        ["+ callId	+"]\n");
		    	logBuf.append("[SIP  EVENT] responseCode  ["+ responseCode	+"]\n");
		    	logBuf.append("[SIP  EVENT] cause         ["+ cause	+"]\n");
		    	logBuf.append("[SIP  EVENT] expireTime    ["+ expireTime	+"]\n");
		    	logBuf.append("[SIP  EVENT] replaceCallId ["+ replaceCallId	+"]\n");
		    	logBuf.append("[SIP  EVENT] notifyCallId  ["+ notifyCallId	+"]\n");
		    	logBuf.append("[SIP  EVENT] szDn          ["+ szDn	+"]\n");
		    	logBuf.append("[SIP  EVENT] accountId     ["+ accountId	+"]\n");
		    	logBuf.append("[SIP  EVENT] callerId      ["+ callerId	+"]\n");
		    	logBuf.append("[SIP  EVENT] calledId      ["+ calledId	+"]\n");
		    	logBuf.append("[SIP  EVENT] offeredSdp    ["+ offeredSdp	+"]\n");
		    	logBuf.append("[SIP  EVENT] userInfo      ["+ userInfo	+"]\n");
		    	logBuf.append("[SIP  EVENT] tId           ["+ tId	+"]\n");
		    	logBuf.append("[SIP  EVENT] displayId     ["+ displayId	+"]**********");

		    	CommonUtil.printLog("VER",logBuf.toString());
		    }
    	}
    	
    	/**
    	 * Gives a readable name for each listed event code. Codes between the listed ones, such as
    	 * 196618 to 196623 or 196627, fall through to the default branch.
    	 */
    	private String getEventNm(int event){
    		String rtStr = null;
    		switch ( event ) {
				case 196608  :rtStr  ="SIP_STATE_ONINCOMING"         ;   break;
				case 196609  :rtStr  ="SIP_STATE_PROVISIONAL"        ;   break;
				case 196610  :rtStr  ="SIP_STATE_FINAL"              ;   break;
				case 196611  :rtStr  ="SIP_STATE_DISCONNECT"         ;   break;
				case 196612  :rtStr  ="SIP_STATE_REGISTER"           ;   break;
				case 196613  :rtStr  ="SIP_STATE_CHANGE_MEDIA"       ;   break;
				case 196614  :rtStr  ="SIP_STATE_CONFIRM"            ;   break;
				case 196615  :rtStr  ="SIP_STATE_INVITE_ORDER"       ;   break;
				case 196616  :rtStr  ="SIP_STATE_REFER_OK"           ;   break;
                                                                      

				case 196617  :rtStr  ="SIP_STATE_REPLACES"           ;   break;
				case 196624  :rtStr  ="SIP_STATE_QUERY_INFO"         ;   break;
				case 196625  :rtStr  ="SIP_STATE_MESSAGE"            ;   break;
				case 196626  :rtStr  ="SIP_STATE_MESSAGE_ERROR"      ;   break;
				case 196628  :rtStr  ="SIP_STATE_3PCC_DIAL"          ;   break;
				case 196629  :rtStr  ="SIP_STATE_DLG_TIMEOUT"        ;   break;
				case 196630  :rtStr  ="SIP_STATE_INVITE_WWW_AUTH"    ;   break;
				case 196631  :rtStr  ="SIP_STATE_INVITE_PROXY_AUTH"  ;   break;
				case 196632  :rtStr  ="SIP_STATE_INFO"               ;   break;
				case 196633  :rtStr  ="SIP_STATE_FORWARDED"          ;   break;
				case 196640  :rtStr  ="SIP_STATE_REFER_ERROR"        ;   break;
				
				// An unlisted code keeps its number in the label, so 196627 is logged as
				// "SIP_STATE_NOTFIX[196627]".
				default:rtStr = "SIP_STATE_NOTFIX["+ event +"]";                   break;
    		}
    		
    		return rtStr;
    	}
}
