/*
 * Carries one SDP event's local and remote media parameters as public, non-final fields. The
 * constructor copies every argument into its field and then logs them all in one VER-level
 * message, so creating an instance also logs the event. getEventNm turns the funcDiv code into a
 * label that is used only for that log text.
 */
package com.talradex.warehouse;

import com.talradex.util.CommonUtil;

public class EvtStructSDP {
    public String	outVideoAddr;
    public String	outAudioAddr;
    public int		outVport;
    public int		outAport;
    public int      outVcodec;
    public int		outAcodec;
    public int      remoteVcodec;
    public int		remoteAcodec;
    public int      remoteDtmfType;
    public int      remoteVideoDir;
    public int      remoteAudioDir;
    public int      funcDiv;
    public int      callId;

    /**
     * Several adjacent int parameters share a type, so arguments must be passed in exactly this
     * order; swapping two of them still compiles. Null address strings are stored as null and
     * print as "null" in the log.
     */
    public EvtStructSDP(
		String outVideoAddr
		, String outAudioAddr
		, int    outVport       
		, int    outAport       
		, int    outVcodec      
		, int    outAcodec      
		, int    remoteVcodec   
		, int    remoteAcodec   
		, int    remoteDtmfType 
		, int    remoteVideoDir 
		, int    remoteAudioDir 
		, int    funcDiv
		, int    callId
    ){
    	this.outVideoAddr   = outVideoAddr;
    	this.outAudioAddr   = outAudioAddr;
    	this.outVport       = outVport;
    	this.outAport       = outAport;
    	this.outVcodec      = outVcodec;
    	this.outAcodec      = outAcodec;
    	this.remoteVcodec   = remoteVcodec;
    	this.remoteAcodec   = remoteAcodec;
    	this.remoteDtmfType = remoteDtmfType;
    	this.remoteVideoDir = remoteVideoDir;
    	this.remoteAudioDir = remoteAudioDir;
    	this.funcDiv        = funcDiv;
    	this.callId         = callId;
    	
    	// The log is built with the funcDiv label first and then each field in declaration order,
    	// as one multi-line string. Asterisks mark the start and end of the block.
    	StringBuffer logBuf = new StringBuffer();
    	logBuf.append("[SDP  EVENT] funcDiv        ["+ getEventNm(funcDiv) +"]**********\n");
    	logBuf.append("[SDP  EVENT] callId\t\t\t["+ callId+"]\n");
    	logBuf.append("[SDP  EVENT] outVideoAddr   ["+ outVideoAddr	+"]\n");
    	logBuf.append("[SDP  EVENT] outAudioAddr   ["+ outAudioAddr	+"]\n");
    	logBuf.append("[SDP  EVENT] outVport       ["+ outVport		+"]\n");
    	logBuf.append("[SDP  EVENT] outAport       ["+ outAport		+"]\n");
    	logBuf.append("[SDP  EVENT] outVcodec      ["+ outVcodec	+"]\n");
    	logBuf.append("[SDP  EVENT] outAcodec      ["+ outAcodec	+"]\n");
    	logBuf.append("[SDP  EVENT] remoteVcodec   ["+ remoteVcodec	+"]\n");
    	logBuf.append("[SDP  EVENT] remoteAcodec   ["+ remoteAcodec	+"]\n");
    	logBuf.append("[SDP  EVENT] remoteDtmfType ["+ remoteDtmfType	+"]\n");
    	logBuf.append("[SDP  EVENT] remoteVideoDir ["+ remoteVideoDir	+"]\n");
    	logBuf.append("[SDP  EVENT] remoteAudioDir ["+ remoteAudioDir	+"]**********");
    	
    	CommonUtil.printLog("VER",logBuf.toString());
    }
    
    /**
     * Codes 0 to 4 map to fixed names. Any other code keeps its number in the label, so funcDiv 7
     * gives "SDP_EVT_NOTFIX[7]" and an unknown event can still be identified in the log.
     */
    private String getEventNm(int funcDiv){
		String rtStr = null;
		
		switch ( funcDiv ) {
			case 0: rtStr 	= "SDP_EVT_FINAL"			; break;
			case 1: rtStr 	= "SDP_EVT_ANSWER"			; break;
			case 2: rtStr 	= "SDP_EVT_PROVISIONAL"		; break;
			case 3: rtStr 	= "SDP_EVT_MEDIA_CHANGE"	; break;
			case 4: rtStr 	= "SDP_EVT_INCOMMING"		; break;
			default : rtStr = "SDP_EVT_NOTFIX["+ funcDiv +"]"; break;
		}
		
		return rtStr;
    }
}
