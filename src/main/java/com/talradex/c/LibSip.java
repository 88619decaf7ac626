/*
 * Bridges the Java side of a SIP phone to four native libraries that handle SIP signalling, SDP
 * building and parsing, RTP sessions and audio processing. Most protected wrappers write a DEBUG
 * line through CommonUtil.printLog, reject some null arguments, supply fixed arguments, narrow int
 * session ids to short, and then forward to the matching private native method. Global state is
 * read from DataWarehouse: voSetting picks the codec flags for SDP work, voClient.isResample
 * scales the media track head, and sipCtr receives the SIP and SDP events. The two callback-tagged
 * methods wrap their many scalar arguments in EvtStructSIP or EvtStructSDP and pass them to sipCtr
 * on the thread that invoked them.
 */
package com.talradex.c;

import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.EvtStructSDP;
import com.talradex.warehouse.EvtStructSIP;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.VoLine;
import com.talradex.warehouse.VoSetting;

/**
 * Holds no instance fields, so every wrapper acts only on native state and on the static fields of
 * DataWarehouse and FixValue.
 */
public class LibSip {
    static {
        // Runs once, when the class is first initialized and before any native method can be
        // bound. The libraries load in the order listed. If one cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError, the libraries after it are not loaded,
        // and the class fails to initialize.
        System.loadLibrary("interface");
        System.loadLibrary("audio_dsp");
        System.loadLibrary("amrwb");
        System.loadLibrary("sip_endpoint");
    }

    // [GetSipEvent]
    protected void sipInitSipEndpoint()
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] initSipEndpoint( 2, "+FixValue.LOG_PATH+" );");
        // Log level 2 and FixValue.LOG_PATH are fixed here, so callers cannot choose the SIP log
        // settings at start-up.
        initSipEndpoint(2, FixValue.LOG_PATH);
    }
    protected void sipDeinitSipEndpoint()
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] libDeinitSipEndpoint();");
        deinitSipEndpoint();
    }
    protected int sipCreateSipEndpoint(int bind_port)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] createSipEndpoint( "+bind_port+" );");
        return createSipEndpoint(bind_port);
    }
    protected void sipSetSleepMode(int ep_id, boolean isSave)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] sipSetSleepMode( "+ep_id+", "+isSave+" );");
        // The native side takes an int, so the boolean is sent as 1 for true and 0 for false.
        SetSleepMode(ep_id, isSave ? 1 : 0);
    }
    protected void sipGetSipEvent(int ep_id)
    {
        // Unlike most wrappers, this one writes no log line, so repeated event polls add nothing
        // to the log.
        getSipEvent(ep_id);
    }
    protected int sipSipMakeCall(int ep_id, String account_id, String destination, String user_info, String sdp_str, int transport_type)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] sipMakeCall( "+ep_id+", "+account_id+", "+destination+", "+user_info+", "+sdp_str+", "+transport_type+" );");
        // Any null string returns -1 before the native call, so a negative result does not always
        // come from native code. Empty strings are not rejected and are passed through.
        if(account_id == null || destination == null || user_info == null || sdp_str == null)
        {
            return -1;
        }
        // The native extra_id argument is always sent as an empty string from this path.
        return sipMakeCall(ep_id, account_id, "", destination, user_info, sdp_str, transport_type);
    }
    protected int sipAnswerCall(int ep_id, String account_id, int call_id, String t_id, int res_code, String nego_sdp)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] answerCall( "+ep_id+", "+account_id+", "+call_id+", "+t_id+", "+res_code+", "+nego_sdp+" );");
        // Only the three string arguments are checked. ep_id, call_id and res_code reach native
        // code unchanged, and a null string gives -1 without a native call.
        if(account_id == null || t_id == null || nego_sdp == null)
        {
            return -1;
        }
        return answerCall(ep_id, account_id, call_id, t_id, res_code, nego_sdp);
    }
    protected int sipAnswerQuery(int ep_id, String account_id, int call_id, String t_id, int res_code, String nego_sdp)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] answerQuery( "+ep_id+", "+account_id+", "+call_id+", "+t_id+", "+res_code+", "+nego_sdp+" );");
        // Applies the same null rule as sipAnswerCall: a null account_id, t_id or nego_sdp returns
        // -1 before anything is sent.
        if(account_id == null || t_id == null || nego_sdp == null)
        {
            return -1;
        }
        return answerQuery(ep_id, account_id, call_id, t_id, res_code, nego_sdp);
    }
    protected int sipDisconnectCall(int ep_id, String account_id, int call_id)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] disconnectCall( "+ep_id+", "+account_id+", "+call_id+" );");
        // A null account id returns -1 without touching native state, so the call stays up on the
        // native side.
        if(account_id == null)
        	return -1;
        
        return disconnectCall(ep_id, account_id, call_id);
    }

    // [RegisterModule]
    protected int sipAddAccount(int ep_id, String acc_id, String cert_id, String uri, String contact_uri, String proxy_uri, String sipDomain, String password, int expire_time)
    {
        // This line logs the names of the credential and URI parameters, not their values. Only
        // ep_id, acc_id and expire_time are printed.
        CommonUtil.printLog("DEBUG", "[SIPLibrary] addAccount( "+ep_id+", "+acc_id+", cert_id, uri, contact_uri, proxy_uri, sipDomain, password, "+expire_time+" );");
        return addAccount(ep_id, acc_id, cert_id, uri, contact_uri, proxy_uri, sipDomain, password, expire_time);
    }
    protected int sipSetAccount(int ep_id, String acc_id, String auth_acc_id, String uri, String contact_uri, String proxy_uri, String sip_domain, String password, int expire_time)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] setAccount( "+ep_id+", "+acc_id+", auth_acc_id, uri, contact_uri, proxy_uri, sip_domain, password, "+expire_time+" );");
        // The second log line prints the URI, proxy and domain values, but the password still
        // appears only as its name.
        CommonUtil.printLog("DEBUG", "[SIPLibrary] setAccount( "+ep_id+", "+acc_id+", auth_acc_id:"+auth_acc_id+"  uri:"+uri+", contact_uri:"+contact_uri+", proxy_uri:"+proxy_uri+" sip_domain:"+sip_domain+"  password, "+expire_time+" );");
        return setAccount(ep_id, acc_id, auth_acc_id, uri, contact_uri, proxy_uri, sip_domain, password, expire_time);
    }
    protected int sipRemoveAccount(int ep_id, String acc_id)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] removeAccount( "+ep_id+", "+acc_id+" );");
        return removeAccount(ep_id, acc_id);
    }
    protected int sipResetAccount(int ep_id, String acc_id)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] resetAccount( "+ep_id+", "+acc_id+" );");
        return resetAccount(ep_id, acc_id);
    }
    protected int libRemoveTcpTransport(int ep_id, String acc_id)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] removeTcpTransport( "+ep_id+", "+acc_id+" )");
        return removeTcpTransport(ep_id, acc_id);
    }
    protected int sipRegisterProxy(int ep_id, String account_id, int transport_type)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] registerProxy( "+ep_id+", "+account_id+", "+transport_type+" );");
        return registerProxy(ep_id, account_id, transport_type);
    }
    protected int sipReRegisterProxy(int ep_id, String account_id, int transport_type)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] reRegisterProxy( "+ep_id+", "+account_id+", "+transport_type+" );");
        return reRegisterProxy(ep_id, account_id, transport_type);
    }
    protected int sipUnregisterProxy(int ep_id, String account_id, int transport_type)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] unregisterProxy( "+ep_id+", "+account_id+", "+transport_type+" );");
        return unregisterProxy(ep_id, account_id, transport_type);
    }

    // [CodecModule]
    protected void sipResetFrame()
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] resetFrame();");
        resetFrame();
    }
    protected void sipLoadCngData(String path)
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] loadCngData( "+path+" );");
        // CNG data is loaded only when FixValue.SITE_CODE differs from FixValue.SITE_HD. The log
        // line above is written in both cases, so a logged call does not prove the data was
        // loaded.
        if(FixValue.SITE_CODE != FixValue.SITE_HD) loadCngData(path);
    }
    protected void sipSetSipLogLevel()
    {
        CommonUtil.printLog("DEBUG", "[SIPLibrary] setSipLogLevel( 2, "+FixValue.LOG_PATH+" );");
        // The level is narrowed to short because the native signature takes a short. The value 2
        // matches the level used in sipInitSipEndpoint.
        setSipLogLevel((short)2, FixValue.LOG_PATH);
    }

    // [LibSDP]
    protected void sdpRemoteOfferAnalysisAv(int nettype, String offeredSdp, int funcDiv, int callId)
    {
        // A missing voSetting counts as "enabled", so all three flags default to 1 rather than 0.
        int flag_b = DataWarehouse.voSetting == null || DataWarehouse.voSetting.codecG711U ? 1 : 0;
        int gsm_flag = DataWarehouse.voSetting == null || DataWarehouse.voSetting.codecGSM ? 1 : 0;
        // This flag comes from getG711() as an int, not from a boolean field, so it is passed
        // through as whatever value getG711 returns. With no voSetting it becomes 1.
        int g711_flag = DataWarehouse.voSetting == null ? 1 : DataWarehouse.voSetting.getG711();
        
        CommonUtil.printLog("DEBUG", "[SDPLibrary] remoteOfferAnalysisAv3( "+g711_flag+", 1, "+flag_b+", "+gsm_flag+", 1, "+offeredSdp+", "+funcDiv+", "+callId+" );");
        // The arguments map to the native slots as follows: g711_flag goes into the first slot,
        // flag_b into g711u_flag, and gsm_flag into gsm_flag. The two other flag slots are fixed
        // at 1. funcDiv and callId go through unchanged, which is the same pair that
        // getRemoteOfferAnalysisAv3 later carries into EvtStructSDP.
        remoteOfferAnalysisAv3(g711_flag, 1, flag_b, gsm_flag, 1, offeredSdp, funcDiv, callId);
    }
    protected String sdpGetAuSdpAnswer2(int audioPort, String localAddr, int bufLen, EvtStructSDP struct, int direction)
    {
        // The log line reads struct's fields before the native call, so a null struct throws
        // NullPointerException and nothing reaches native code.
        CommonUtil.printLog("DEBUG", "[SDPLibrary] getAuSdpAnswer2( "+audioPort+", "+localAddr+", "+bufLen+", "+struct.outAcodec+", "+struct.remoteAcodec+", "+struct.remoteDtmfType+", "+direction+" );");
        return getAuSdpAnswer2(audioPort, localAddr, bufLen, struct.outAcodec, struct.remoteAcodec, struct.remoteDtmfType, direction);
    }
    protected String sdpBuildAudioSdpOffer(int nettype, int audioPort, VoSetting voSetting, String localAddr, int bufLen, int direction, boolean isMakecall)
    {
        // Reads DataWarehouse.voSetting with no null fallback, unlike sdpRemoteOfferAnalysisAv. A
        // null setting therefore throws NullPointerException here.
        int g711_flag = DataWarehouse.voSetting.getG711();
        // Outgoing calls always advertise the is711 option. Otherwise it is on only when getG711()
        // returns 1. For example, with g711_flag = 0 the result is true when isMakecall is true
        // and false when it is false.
        boolean is711Use = !isMakecall ? (g711_flag == 1) : true;

        CommonUtil.printLog("DEBUG", "[SDPLibrary] buildAudioSdpOffer( "+g711_flag+", "+audioPort+", "+false+", "+is711Use+", "+false+", "+true+", "+localAddr+", "+bufLen+", "+direction+" );");
        // The flag_a, flag_b and flag_c slots are fixed at false, false and true, so only the G711
        // choice and the address, port, buffer length and direction vary per call.
        return buildAudioSdpOffer(g711_flag, audioPort, false, is711Use, false, true, localAddr, bufLen, direction);
    }

    // [LibRtpSession]
    protected void rtpSetLogLevel()
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] setLogLevel( 5, "+FixValue.LOG_PATH+" );");
        // The RTP library uses log level 5, not the 2 used for SIP. Both write to
        // FixValue.LOG_PATH.
        setLogLevel((short)5, FixValue.LOG_PATH);
    }
    protected void rtpInitializeRtpSession()
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] initializeRtpSession( 1 );");
        initializeRtpSession((short)1);
    }
    protected int rtpCreateRtpSessionAudio2(int audio_port, int codec_type, int remote_codec, int remote_port, String remote_addr, int remote_dtmf, int direction)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] createRtpSessionAudio2( "+codec_type+", "+remote_codec+", "+remote_port+", "+remote_addr+", "+remote_dtmf+", "+direction+" );");
        // These are the default jitter buffer bounds: a preferred delay of 6 and a maximum of 12.
        int min_jitt = 6; // prefJitterBufferDelay
        int max_jitt = 12; // maxJitterBufferDelay

        // codec 8 gets a larger jitter buffer
        if(remote_codec == 8)
        {
            // Remote codec 8 raises the bounds to 7 and 30. Any other remote codec, including 0
            // from the no-argument overload, keeps 6 and 12.
            min_jitt = 7;
            max_jitt = 30;
        }
        // The rfc2833 slot is always 1. audio_port is forwarded but is not printed in the log line
        // above.
        return createRtpSessionAudio2(audio_port, codec_type, remote_codec, min_jitt, max_jitt, remote_port, remote_addr, remote_dtmf, 1, direction);
    }
    protected int rtpCreateRtpSessionAudio2(int audio_port, EvtStructSDP struct, int direction)
    {
        // Maps the analysed offer into a session: outAcodec becomes the local codec, remoteAcodec
        // the remote codec, and outAport and outAudioAddr the remote port and address. The jitter
        // rule above therefore depends on struct.remoteAcodec.
        return rtpCreateRtpSessionAudio2(audio_port, struct.outAcodec, struct.remoteAcodec, struct.outAport, struct.outAudioAddr, struct.remoteDtmfType, direction);
    }
    protected int rtpCreateRtpSessionAudio2(int direction)
    {
        // Creates a session with port, codecs and remote port all 0 and an empty address. Only
        // direction is caller-chosen, and because the remote codec is 0 the jitter bounds stay at
        // 6 and 12.
        return rtpCreateRtpSessionAudio2(0, 0, 0, 0, "", 0, direction);
    }
    protected int rtpRtpGetJitterId(int sessId)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpGetJitterId( "+sessId+" );");
        // The cast to short wraps ids above 32767. For example, 40000 becomes 40000 - 65536 =
        // -25536 before it reaches native code. The same narrowing applies to every wrapper that
        // casts sessId.
        return rtpGetJitterId((short)sessId);
    }
    protected void rtpRtpSessionStart(int sessId)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpSessionStart( "+sessId+" );");
        rtpSessionStart((short) sessId);
    }
    protected void rtpRtpSetDirection(int sessId, int direction)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpSetDirection( "+sessId+", "+direction+" );");
        rtpSetDirection((short)sessId, direction);
    }
    protected void rtpRtpSetRemoteAddr(int sessId, String remoteAddr, int remotePort)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpSetRemoteAddr( "+sessId+", "+remoteAddr+", "+remotePort+" );");
        rtpSetRemoteAddr((short)sessId, remoteAddr, remotePort);
    }
    protected void rtpCloseRtpSession(int sessId)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] closeRtpSession( "+sessId+" );");
        closeRtpSession((short)sessId);
    }
    protected void rtpRtpEncodeAudio(short sess_id, byte[] buffer, int buf_size, int frame_cnt)
    {
        // Writes no log line, so it can be called for every audio frame without flooding the log.
        rtpEncodeAudio(sess_id, buffer, buf_size, frame_cnt);
    }
    protected int rtpGetFrame(byte[] returnFrame, short sessionId, int jitterId, int rxGain)
    {
        // Forwards to the getFrame2 variant. The int result comes straight from native code and is
        // not checked here.
        return getFrame2(returnFrame, sessionId, jitterId, rxGain);
    }
    protected int rtpGetDisplayID(byte[] returnFrame)
    {
        return getDisplayID(returnFrame);
    }
    protected void rtpRtpSendDtmf(int sessId, char digit)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpSendDtmf( "+sessId+", "+digit+" );");
        rtpSendDtmf((short)sessId, digit);
    }
    protected int rtpRtpGlobalAddressReq(int sessId, String destAddr, int destPort)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpGlobalAddressReq( "+sessId+", "+destAddr+", "+destPort+" );");
        return rtpGlobalAddressReq((short)sessId, destAddr, destPort);
    }
    protected String rtpRtpGetGlobalAddress(int sessId) throws Exception
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpGetGlobalAddress( "+sessId+" );");
        // The wrapper tries up to 6 times, sleeping 100 ms after each failed read. When no read
        // succeeds, that adds up to 600 ms of sleep, including one sleep after the last try.
        int loopCnt = 6;
        int sleepCnt = 100;
        String globalIpStr = "";
        // poll until the native layer reports a plausible address
        for(int cnt = 0; cnt < loopCnt; cnt++)
        {
            globalIpStr = rtpGetGlobalAddress((short)sessId);
            // A null result, or a string of 10 characters or fewer, counts as not ready. The last
            // value read is still returned after the loop, so callers must check it themselves.
            if(globalIpStr != null && globalIpStr.length() > 10)
            {
                break;
            }
            // Thread.sleep can throw InterruptedException, which escapes through the throws
            // Exception clause and ends the polling early.
            Thread.sleep(sleepCnt);
        }
        return globalIpStr;
    }
    protected void rtpRtpUpdateAudioCodec2(int sessId, int codecType, int remoteCodec, int dtmfType)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpUpdateAudioCodec2( "+sessId+", "+codecType+", "+remoteCodec+", "+dtmfType+" );");
        // Narrows the session id to short and forwards the codec pair and DTMF type unchanged, so
        // an existing session can switch codecs without being recreated.
        rtpUpdateAudioCodec2((short)sessId, codecType, remoteCodec, dtmfType);
    }

    // [SpeexEC]
    // [ECHO_CANCEL]
    protected void rtpSpeexCreateEC(int clockRate, int frameSize, int tailLength, int ecType, int noiseGain)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] speexCreateEC( "+clockRate+", "+frameSize+", "+tailLength+", "+ecType+", "+noiseGain+" );");
        // All five echo-canceller parameters go straight to native code. Nothing checks clockRate
        // against frameSize here.
        speexCreateEC(clockRate, frameSize, tailLength, ecType, noiseGain);
    }
    
    protected void libSpeexSetEC(int ecType)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] speexSetEC( "+ecType+" );");
        speexSetEC(ecType);
    }
    protected void rtpSpeexDestoryEC()
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] speexDestoryEC();");
        speexDestoryEC();
    }
    protected void rtpPushToEncoder(int sess_id, byte[] buf, int index, int buf_size, int txGain)
    {
        // The session id is narrowed to short, but index, buf_size and txGain are passed as given.
        // No bounds check against buf.length happens in Java.
        pushToEncoder((short)sess_id, buf, index, buf_size, txGain);
    }
    protected int rtpRes8to16(byte[] inbuf, byte[] outbuf)
    {
        // Both resampler wrappers return the native int unchanged and do no length checks on inbuf
        // or outbuf in Java.
        return res8to16(inbuf, outbuf);
    }
    protected int rtpRes16to8(byte[] inbuf, byte[] outbuf)
    {
        return res16to8(inbuf, outbuf);
    }
    protected void rtpSpeexPutSendFrame(byte[] buf, int size)
    {
        // Forwards to the speexPutSendFrame2 variant without logging, since it is used on the
        // frame path.
        speexPutSendFrame2(buf, size);
    }
    protected void rtpSetEchoBufferDelay(int minBuffSize, int maxBuffSize)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] setEchoBufferDelay( "+minBuffSize+", "+maxBuffSize+" );");
        setEchoBufferDelay(minBuffSize, maxBuffSize);
    }
    protected void rtpInitVoiceDec()
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] initVoiceDec();");
        initVoiceDec();
    }
    protected int rtpGetUnderRepeat()
    {
        return getUnderRepeat();
    }
    protected int rtpGetAbnormalCount()
    {
        return getAbnormalCount();
    }
    protected int libHoldCall(int ep_id, String acc_id, int call_id, int rtp_session_id, int audio_port, int nego_codec, String local_addr)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] rtpHoldCall( "+ep_id+", "+acc_id+", "+call_id+", "+rtp_session_id+", "+audio_port+", "+nego_codec+", "+local_addr+" );");
        return holdCall(ep_id, acc_id, call_id, rtp_session_id, audio_port, nego_codec, local_addr);
    }
    protected int libHoldCall(int ep_id, String acc_id, VoLine line, String local_addr)
    {
        // Pulls the call id, RTP session id, local audio port and negotiated codec from the
        // VoLine. A null line throws NullPointerException before any native call.
        return libHoldCall(ep_id, acc_id, line.getCallId(), line.getSessId(), line.getLocalAudioPort(), line.getNegoCodec(), local_addr);
    }
    protected void libRtpSessionStop(int sess_id)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] libRtpSessionStop( "+sess_id+" );");
        // Only stops the session. Closing it is a separate call, rtpCloseRtpSession.
        rtpSessionStop((short)sess_id);	
    }
    protected int libRetrieveCall(int ep_id, String account_id, int call_id, String sdp)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] libRetrieveCall( "+ep_id+", "+account_id+", "+call_id+", "+sdp+" );");
        return retrieveCall(ep_id, account_id, call_id, sdp);
    }
    protected int libSingleSteptransferCall(int ep_id, String account_id, int call_id, String dest)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] libSingleSteptransferCall( "+ep_id+", "+account_id+", "+call_id+", "+dest+" );");
        return singleSteptransferCall(ep_id, account_id, call_id, dest);
    }
    protected int libTransferCall(int ep_id, String account_id, int held_call_id, int active_call_id)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] transferCall( "+ep_id+", "+account_id+", "+held_call_id+", "+active_call_id+" );");
        return transferCall(ep_id, account_id, held_call_id, active_call_id);
    }
    protected void libStart3Way()
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] libStart3Way();");
        start3Way();
    }
    protected void libLoadRingBackData(String ringback08Path, String ringback16Path)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] loadRingBackData( "+ringback08Path+", "+ringback16Path+" );");
        // Both ring-back paths go to the Wide native loader, which takes one path for each sample
        // rate named in the parameters.
        loadRingBackDataWide(ringback08Path, ringback16Path);
    }
    protected int libSetEarlyMediaFlag(int isRingPlay)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] setEarlyMediaFlag( "+isRingPlay+" );");
        return setEarlyMediaFlag(isRingPlay);
    }
    protected int libGetMixFrame(byte[] buf, int rtp_session_id1, int jitter_id1, int rtp_session_id2, int jitter_id2, int rxGain)
    {
        // Unlike the other RTP wrappers, the session ids here stay int and are not narrowed to
        // short.
        return getMixFrame(buf, rtp_session_id1, jitter_id1, rtp_session_id2, jitter_id2, rxGain);
    }
    protected void libPushToConfEncoder(int sess_id1, int sess_id2, byte[] buf, int index, int buf_size, int txGain)
    {
        // Like libGetMixFrame, this takes two session ids as ints and writes no log line.
        pushToConfEncoder(sess_id1, sess_id2, buf, index, buf_size, txGain);
    }
    protected int libRecordStart(String record_path)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] recordStart( "+record_path+" );");
        return recordStart(record_path);
    }
    protected void libRecordStop()
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] recordStop();");
        recordStop();
    }
    protected void libSetRtpPortRange(int min_port, int max_port)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] SetRtpPortRange( "+min_port+", "+max_port+" );");
        // The range is forwarded without checking that min_port is at most max_port.
        SetRtpPortRange(min_port, max_port);
    }
    protected int libGetFreePort()
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] GetFreePort();");
        // Returns the native port number unchanged. This class does not track which ports have
        // been handed out.
        return GetFreePort();
    }

    protected void setSipNRProfilePath(String filePath)
    {
        CommonUtil.printLog("DEBUG", "[RTPLibrary] setSipNRProfilePath( "+filePath+" );");
        // Forwards to setNRProfilePath. The file path is passed without any existence check.
        setNRProfilePath(filePath);
    }

	// [CALLBACK] [GetSipEvent]
    protected void getSipEventFromProxy(int event, int callId, short responseCode, short cause, int expireTime, int replaceCallId, int notifyCallId, String szDn, String accountId, String callerId, String calledId, String offeredSdp, String userInfo, String tId, String displayId)
    {
        // Packs every argument, in the same order, into an EvtStructSIP and dispatches it to
        // sipCtr on the calling thread. DataWarehouse.sipCtr must be set before native code
        // delivers events, or this throws NullPointerException.
        EvtStructSIP struct = new EvtStructSIP(event, callId, responseCode, cause, expireTime, replaceCallId, notifyCallId, szDn, accountId, callerId, calledId, offeredSdp, userInfo, tId, displayId);
        DataWarehouse.sipCtr.eventTypeSIP(struct);
    }
    protected void getRemoteOfferAnalysisAv2(String outVideoAddr, String outAudioAddr, int outVport, int outAport, int outVcodec, int outAcodec, int remoteVcodec, int remoteAcodec, int remoteDtmfType, int remoteVideoDir, int remoteAudioDir, int funcDiv)
    {
        // Not used; only logs an error
        CommonUtil.printLog("ERR", "NOT USE");
    }

    // [LibSDP.remoteOfferAnalysisAv]
    protected void getRemoteOfferAnalysisAv3(String outVideoAddr, String outAudioAddr, int outVport, int outAport, int outVcodec, int outAcodec, int remoteVcodec, int remoteAcodec, int remoteDtmfType, int remoteVideoDir, int remoteAudioDir, int funcDiv, int callId)
    {
        // Carries funcDiv and callId back alongside the codec and address results, so sipCtr can
        // tie this result to the sdpRemoteOfferAnalysisAv request that passed the same pair.
        EvtStructSDP struct = new EvtStructSDP(outVideoAddr, outAudioAddr, outVport, outAport, outVcodec, outAcodec, remoteVcodec, remoteAcodec, remoteDtmfType, remoteVideoDir, remoteAudioDir, funcDiv, callId);
        DataWarehouse.sipCtr.eventTypeSDP(struct);
    }

    protected int getMediaTrackHead()
    {
        // When voClient.isResample is set, the head value is halved with integer division. For
        // example, 320 becomes 160 and 321 becomes 160. Otherwise it is returned as sipCtr reports
        // it.
        return DataWarehouse.voClient.isResample ? DataWarehouse.sipCtr.getMediaTrackHead()/2 : DataWarehouse.sipCtr.getMediaTrackHead();
    }

    protected void acquirePowerManager()
    {
    }

    /**
     * Create SIP endpoint
     * @param bindPort  Bind UDP socket to port
     */
    private native int createSipEndpoint(int bindPort);
    /**
     * Create SIP endpoint
     * @param bindPort  Bind UDP socket to port
     */
    private native int createSipEndpointExt(int bindPort, int iPaddressMode);
    /**
     * DeInitialize SIP library.
     */
    private native void deinitSipEndpoint();
    /**
     * Takes the log level as an int, while setSipLogLevel takes a short.
     */
    private native void initSipEndpoint(int log_level, String log_path);
    private native void setSipLogLevel(short log_level, String log_path);
    private native void getSipEvent(int ep_id);
    private native void getSipEvent2(int ep_id);
    private native void setTlsCertDir(String cert_dir);
    /**
     * Receives 1 or 0 from sipSetSleepMode's boolean.
     */
    private native void SetSleepMode(int ep_id, int sleep_mode);

    // [Call Module]
    private native int sipMakeCall(int ep_id, String account_id, String extra_id, String destination, String user_info, String sdp_str, int transport_type);
    /**
     * Reached only after sipAnswerCall has rejected null strings. answerQuery below has the same
     * signature and the same guard.
     */
    private native int answerCall(int ep_id, String account_id, int call_id, String t_id, int res_code, String nego_sdp);
    private native int answerQuery(int ep_id, String account_id, int call_id, String t_id, int res_code, String nego_sdp);
    private native int disconnectCall(int ep_id, String account_id, int call_id);

    // [Instant Message Module]
    private native int sendInstantMessage2(int ep_id, String account_id, String dest, String message, int msg_type);

    // [Register Module]
    private native int addAccount(int ep_id, String acc_id, String cert_id, String uri, String contact_uri, String proxy_uri, String sip_domain, String password, int expire_time);
    private native int setAccount(int ep_id, String acc_id, String auth_acc_id, String uri, String contact_uri, String proxy_uri, String sip_domain, String password, int expire_time);
    private native int removeAccount(int ep_id, String acc_id);
    private native int resetAccount(int ep_id, String acc_id);
    private native int removeTcpTransport(int ep_id, String acc_id);
    /**
     * The register, re-register and unregister calls share one signature and receive
     * transport_type exactly as the caller passed it.
     */
    private native int registerProxy(int ep_id, String account_id, int transport_type);
    private native int reRegisterProxy(int ep_id, String account_id, int transport_type);
    private native int unregisterProxy(int ep_id, String account_id, int transport_type);

    // [Codec Module]
    private native void resetFrame();
    private native void loadCngData(String cng_path);
    private native int setEarlyMediaFlag(int is_ring_play);

    // [EV25]
    private native void setNRProfilePath(String file_path);
    private native int getAbnormalCount();
    private native void SetRtpPortRange(int min_port, int max_port);
    private native int GetFreePort();

    // [LibRtp]
    private native void setLogLevel(short log_level, String log_path);
    private native void initializeRtpSession(short init_mode);
    /**
     * The wrapper fills min_jitt and max_jitt from its codec rule and always sends rfc2833 as 1.
     */
    private native int createRtpSessionAudio2(int audio_port, int codec_type, int remote_codec, int min_jitt, int max_jitt, int remote_port, String remote_addr, int remote_dtmf, int rfc2833, int direction);
    private native int createRtpSessionAudioCrypto(int audio_port, int codec_type, int remote_codec, int min_jitt, int max_jitt, int remote_port, String remote_addr, int remote_dtmf, int rfc2833, byte[] key_out, byte[] key_in, int key_type, int crypto_suite);
    private native void closeRtpSession(short sess_id);
    private native void rtpUpdateAudioCodec2(short sess_id, int local_codec, int remote_codec, int remote_dtmf);
    private native void rtpUpdateAudioCodecCrypto(short sess_id, int local_codec, int remote_codec, int remote_dtmf, int crypto_suite, byte[] key_out, byte[] key_in);
    private native void speexPutSendFrame2(byte[] buf, int size);
    /**
     * Called through rtpGetFrame with the caller's buffer, jitter id and receive gain.
     */
    private native int getFrame2(byte[] return_frame, short session_id, int jitter_id, int rx_gain);
    private native int getFrameWide(byte[] return_frame, short session_id, int jitter_id, int rx_gain);
    private native int getDisplayID(byte[] return_frame);
    private native int getCurrentJitterDelay(int sess_id, int jitter_id);
    private native void getMOS(byte[] buffer, int sess_id);
    private native int res8to16(byte[] inbuf, byte[] outbuf);
    private native int res16to8(byte[] inbuf, byte[] outbuf);
    private native int res8to44(byte[] inbuf, byte[] outbuf);
    private native int res44to8(byte[] inbuf, byte[] outbuf);
    private native void initVoiceDec();
    private native void pushToEncoder(short sess_id, byte[] buf, int index, int buf_size, int tx_gain);
    private native void rtpEncodeAudio(short sess_id, byte[] buffer, int buf_size, int frame_cnt);
    /**
     * Its result is the jitter id that rtpGetFrame later passes back together with the same
     * session id.
     */
    private native int rtpGetJitterId(short sess_id);
    private native void rtpSetDirection(short sess_id, int direction);
    private native void rtpSessionStart(short sess_id);
    /**
     * Polled by rtpRtpGetGlobalAddress until it returns a string longer than 10 characters or six
     * tries have passed.
     */
    private native String rtpGetGlobalAddress(short sess_id);
    private native void rtpSessionStop(short sess_id);
    /**
     * The STUN host and port are forwarded from rtpRtpGlobalAddressReq. The address is then read
     * back through rtpGetGlobalAddress.
     */
    private native int rtpGlobalAddressReq(short sess_id, String stun_ip, int stun_port);
    private native void rtpSendDtmf(short sess_id, char digit);
    private native void rtpSetRemoteAddr(short sess_id, String remote_addr, int remote_port);

    // [LibCallFeature]
    private native int holdCall(int ep_id, String acc_id, int call_id, int rtp_session_id, int audio_port, int nego_codec, String local_addr);
    private native int holdCallCrypto(int ep_id, String acc_id, int call_id, int rtp_session_id, int audio_port, int nego_codec, String local_addr, byte[] crypto_key);
    private native int retrieveCall(int ep_id, String account_id, int call_id, String sdp_addr);
    private native int singleSteptransferCall(int ep_id, String account_id, int call_id, String new_dest);
    private native int transferCall(int ep_id, String account_id, int held_call_id, int active_call_id);
    private native void start3Way();
    private native void loadRingBackDataWide(String ringback08_path, String ringback16_path);
    private native int getMixFrame(byte[] buf, int sess_id, int jitter_id, int sess_id2, int jitter_id2, int rx_gain);
    private native void pushToConfEncoder(int sess_id, int sess_id2, byte[] buf, int index, int buf_size, int tx_gain);
    private native int recordStart(String record_path);
    private native void recordStop();

    // [SPEEX_EC]
    private native void setUseNR(int use_nr);
    private native void setTxEqualizer(int value);
    private native void setRxEqualizer(int value);
    private native void setTxHighPass(int value);
    private native void setRxHighPass(int value);
    private native void setSrtpTxDelay(int delay);
    private native void setSrtpMode(int mode);

    private native void setTxRecordGain(int gain);
    private native void setRxRecordGain(int gain);

    private native void speexDestoryEC();
    /**
     * speexCreateEC, speexSetEC and speexDestoryEC are each wrapped above with a DEBUG log line.
     */
    private native void speexSetEC(int ec_type);
    private native void speexCreateEC(int clock_rate, int frame_size, int tail_length, int ec_type, int noise_gain);

    // [ECHO_CANCEL]
    private native void setEchoBufferDelay(int min_buff_size, int max_buff_size);
    private native void setEchoBufferDelayWide(int min_buff_size, int max_buff_size);
    private native int getUnderRepeat();

    // [LibSDP]
    private native String buildAudioSdpOffer(int codec_type, int audio_port, boolean flag_a, boolean is711_use, boolean flag_b, boolean flag_c, String local_addr, int buf_len, int direction);
    private native String buildAudioSdpOfferWide(int codec_type, int audio_port, boolean flag_a, boolean flag_b, boolean flag_c, boolean flag_d, int ptime, int max_ptime, String local_addr, int buf_len, int direction);
    private native String buildAudioSdpOfferCryptoWide(int nettype, int audio_port, boolean flag_a, boolean flag_b, boolean flag_c, boolean flag_d, boolean flag_e, boolean flag_f, String local_addr, int buf_len, int direction, byte[] crypto_key, int key_len);
    /**
     * Called with the out and remote audio codecs and the remote DTMF type taken from an
     * EvtStructSDP.
     */
    private native String getAuSdpAnswer2(int audio_port, String local_addr, int buf_len, int out_acodec, int remote_acodec, int remote_dtmf_type, int direction);
    private native String getAuSdpAnswerCrypto(int audio_port, String local_addr, int buf_len, int out_acodec, int remote_acodec, int remote_dtmf_type, int direction, byte[] crypto_key);
    private native String getAuSdpAnswerCryptoAvaya(int audio_port, String local_addr, int buf_len, int out_acodec, int remote_acodec, int remote_dtmf_type, int direction, byte[] crypto_key);
    /**
     * The wrapper places getG711() in the first slot and fixes flag_a and flag_b at 1.
     */
    private native void remoteOfferAnalysisAv3(int nettype, int flag_a, int g711u_flag, int gsm_flag, int flag_b, String offered_sdp, int fucn_div, int call_id);
    private native void remoteOfferAnalysisAvWide(int nettype, int video_flag, int g711u_flag, int gsm_flag, int wb_flag, int dtmf_flag, int ALT_PCMA_WB, String offered_sdp, int fucn_div, int call_id);
    private native void remoteOfferAnalysisAvCryptoWide(int nettype, int video_flag, int g711u_flag, int gsm_flag, int wb_flag, int dtmf_flag, int ALT_PCMA_WB, String offered_sdp, int fucn_div, int call_id);

    // [Keys / SDP buffers]
    private native int getRemoteKey(byte[] key_buf);
    private native int getLocalKey(byte[] key_buf);
    private native int getOfferedSdp(byte[] buffer);
    private native void setCallEstablishTime();
}
