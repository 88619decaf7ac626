/*
 * Holds the state of one call: its ids, call state, start time, direction, media session and
 * jitter ids, caller and called ids, both SDP texts, local audio port, negotiated codec and
 * display id. Each field has a plain getter and setter with no validation, so null strings and any
 * int values are accepted. Only the constructor and setCallState do more than store a value.
 */
package com.talradex.warehouse;

import com.talradex.util.CommonUtil;

import java.util.Date;

public class VoLine {
	private int callId = 0;
	private int callState = 0;
	/**
	 * startDt and tId start as null, while direction, jittId, localAudioPort and negoCodec start
	 * at 0.
	 */
	private Date startDt;
	private int direction;
	private int sessId = 0;
	private int jittId;
	private String callerId = "";
	private String calledId = "";
	private String remoteSdp = "";
	private String localSdp = "";
	private int localAudioPort;
	private int negoCodec;
	private String tId;
	private String displayId = "";
	
	/**
	 * Passing true starts the call in state 1; false leaves it at 0.
	 */
	public VoLine(boolean onLine) {
		if (onLine) {
			this.callState = 1;
		}
	}

	public int getCallId() {
		return callId;
	}
	public void setCallId(int callId) {
		this.callId = callId;
	}
	
	public int getCallState() {
		return callState;
	}
	/**
	 * Logs the current callId together with the new state before storing it, so calling setCallId
	 * first keeps the log entry attributed to the right call.
	 */
	public void setCallState(int callState) {
		CommonUtil.printLog("INFO", "[VoLine] callId[" + this.callId + "] callState[" + callState + "]");
		this.callState = callState;
	}
	
	public Date getStartDt() {
		return startDt;
	}
	public void setStartDt(Date startDt) {
		this.startDt = startDt;
	}
	
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getSessId() {
		return sessId;
	}
	public void setSessId(int rtpSessionId) {
		this.sessId = rtpSessionId;
	}

	public int getJittId() {
		return jittId;
	}
	public void setJittId(int jitterId) {
		this.jittId = jitterId;
	}

	public String getCallerId() {
		return callerId;
	}
	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public String getCalledId() {
		return calledId;
	}
	public void setCalledId(String calledId) {
		this.calledId = calledId;
	}

	public String getRemoteSdp() {
		return remoteSdp;
	}
	public void setRemoteSdp(String remoteSdp) {
		this.remoteSdp = remoteSdp;
	}

	public String getLocalSdp() {
		return localSdp;
	}
	public void setLocalSdp(String localSdp) {
		this.localSdp = localSdp;
	}

	public int getLocalAudioPort() {
		return localAudioPort;
	}
	public void setLocalAudioPort(int localAudioPort) {
		this.localAudioPort = localAudioPort;
	}
	
	public int getNegoCodec() {
		return negoCodec;
	}
	public void setNegoCodec(int negoCodec) {
		this.negoCodec = negoCodec;
	}

	public String gettId() {
		return tId;
	}
	public void settId(String tId) {
		this.tId = tId;
	}
	
	public String getDisplayId() {
		return displayId;
	}
	public void setDisplayId(String displayId) {
		this.displayId = displayId;
	}
}
