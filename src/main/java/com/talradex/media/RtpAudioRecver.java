/*
 * Plays the far end of the call. The constructor creates and starts a streaming AudioTrack stored
 * in DataWarehouse.track. run pulls one frame per pass from the native sipCtr and writes it to
 * that track while DataWarehouse.media.isRtpAudioRun is true, mixing both lines in the
 * mixed-frames state and overlaying ring bytes in the play-ring state. halt stops and releases the
 * track.
 */
package com.talradex.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.talradex.rawdata.Dtmf;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

import java.io.FileOutputStream;

public class RtpAudioRecver extends Thread {
	private int sessId = 0;
	private int jittId = 0;
	private int frameSize = 0;
	private FileOutputStream fos = null;
	/**
	 * Ring bytes from Dtmf for key 4; iRingCursor is the read offset and iRingDelay counts frames
	 * to set the ring cadence.
	 */
	private byte[] iRingData = new Dtmf().getByte("4");
	private int iRingCursor = 0;
	private int iRingDelay = 0;
	
	protected RtpAudioRecver(int sessionId, int jitterId, int sampleRateInHz, int frameSize) {		
		try{
			CommonUtil.printLog("INFO", "[RtpAudioReceiver] initialize!!"
					+ " sessionId[" + sessionId + "]"
					+ " jitterId[" + jitterId + "]"
					+ " sampleRateInHz[" + sampleRateInHz + "]"
					+ " frameSize[" + frameSize + "]");
			
			sessId = sessionId;
			jittId = jitterId;
			this.frameSize = frameSize;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// At least one frame, then doubled: a minimum of 640 gives 1280 bytes, while a minimum
			// below 320 with 320-byte frames gives 640.
			int buffSize = AudioTrack.getMinBufferSize(sampleRateInHz, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

			if(buffSize < frameSize) {
				buffSize = frameSize;
			}
			buffSize = buffSize * 2;
			
			CommonUtil.printLog("INFO", "[RtpAudioReceiver] "
					+ "buffSize[" + buffSize + "]");
		
			DataWarehouse.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
			
			CommonUtil.printLog("INFO", "[RtpAudioReceiver] "
					+ "track.getState[" + DataWarehouse.track.getState() + "] "
					+ "AudioTrack.STATE_INITIALIZED[" + AudioTrack.STATE_INITIALIZED + "]");
			
			DataWarehouse.track.play();
			
			CommonUtil.printLog("INFO", "[RtpAudioReceiver] "
					+ "track.getPlayState[" + DataWarehouse.track.getPlayState() + "] "
					+ "AudioTrack.PLAYSTATE_PLAYING[" + AudioTrack.PLAYSTATE_PLAYING + "]");			
		}
		catch(Exception e){
			CommonUtil.print(e);			
		}
	}
	
	public void run() {
		super.run();
		
		try {			
			CommonUtil.printLog("INFO", "[RtpAudioReceiver] Start.."
					+ "sessionId[" + sessId + "]"
					+ " jitterId[" + jittId + "]");
			
			byte[] recvBuffer, resaBuffer = null;
			int readCnt = 0;
			int rxGainTemp = 0;
			
			// On the HD site the playback gain is lowered by 50 when the direction is not 2. It is
			// lowered by 290 when the id checked for that direction has five characters. Only the
			// single-frame path applies this reduction.
			if(FixValue.SITE_CODE == FixValue.SITE_HD) {
				if(DataWarehouse.voLine[0].getDirection() != 2) {
					rxGainTemp = 50;
					if(DataWarehouse.voLine[0].getCallerId().length() == 5) {
						rxGainTemp = 290;
					}
				}
				else {
					if(DataWarehouse.voLine[0].getCalledId().length() == 5) {
						rxGainTemp = 290;
					}
				}
			}
			
			while(DataWarehouse.media.isRtpAudioRun == true) {
				recvBuffer = new byte[frameSize];

				if(DataWarehouse.voClient.isResample) {
					resaBuffer = new byte[frameSize*2];
				}
				
				int connState = DataWarehouse.voLine[0].getCallState();
				int tranState = DataWarehouse.voLine[1].getCallState();
				
				// In these state combinations no frame is read or written; the thread sleeps 100
				// ms and checks again.
				if((connState == 7
						|| connState == 13) 
						&& tranState == 1) {
					sleep(100); continue;
				}
				else if(connState == 7
						&& tranState == 7) {
					sleep(100); continue;
				}
				
				// The mixed path reads both lines' ids straight from voLine and uses the full
				// rxGain, ignoring sessId, jittId and rxGainTemp.
				if(tranState == 12) { // mixed frames
					readCnt = DataWarehouse.sipCtr.getMixFrame(recvBuffer, DataWarehouse.voLine[0].getSessId(), DataWarehouse.voLine[0].getJittId(), 
							DataWarehouse.voLine[1].getSessId(), DataWarehouse.voLine[1].getJittId(), DataWarehouse.voSetting.rxGain);
				}
				else { // single frame
					readCnt = DataWarehouse.sipCtr.getFrame(recvBuffer, sessId, jittId, DataWarehouse.voSetting.rxGain - rxGainTemp);
				}
				
				// At iRingDelay 0, 7 and 14, ring bytes are copied over the frame, one frame per
				// pass, until they run out, which bumps iRingDelay by one. Other values just count
				// up each frame and wrap to 0 after 120. This gives three bursts with six quiet
				// frames between them, then 106 quiet frames.
				if(tranState == 4) { // play ring
					if(iRingDelay == 0 || iRingDelay == 7 || iRingDelay == 14) {
						for(int i = 0; i < frameSize; i++) {
							if (iRingCursor + i < iRingData.length) {
								recvBuffer[i] = iRingData[iRingCursor + i];
							} else {
								iRingDelay++;
								iRingCursor = 0;
								break;
							}
						}
						iRingCursor = iRingCursor + frameSize;
					}
					else {
						iRingDelay++; if (iRingDelay > 120) iRingDelay = 0;
					}					
				}				
				
				// Resampling doubles the byte count, so 320 bytes read become 640 written from
				// resaBuffer.
				if(DataWarehouse.track != null) {
					if(DataWarehouse.voClient.isResample) {
						DataWarehouse.sipCtr.rtpRes8to16(recvBuffer, resaBuffer);
						DataWarehouse.track.write(resaBuffer, 0, readCnt * 2);
					}
					else {
						DataWarehouse.track.write(recvBuffer, 0, readCnt);
					}
				}
				
				if(DataWarehouse.media.isRtpAudioRun == false) {
					break; // when call disconnect
				}
				
				if(fos != null) { fos.write(recvBuffer, 0, readCnt); }
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Stops and flushes only an initialized track but always releases it, then nulls the shared
	 * reference so the run loop stops writing to it.
	 */
	public void halt() {
		try {
			CommonUtil.printLog("INFO", "[RtpAudioReceiver] Stop!!");
			
			if(DataWarehouse.track != null) {
				if(DataWarehouse.track.getState() == AudioTrack.STATE_INITIALIZED) {	
					try {
						DataWarehouse.track.stop();
						DataWarehouse.track.flush();
					} catch (Exception e) {
						CommonUtil.print(e);
					} 
				}
				DataWarehouse.track.release();
				DataWarehouse.track = null;
			}
			
			if(fos != null) { fos.flush(); }
			if(fos != null) { fos.close(); }			
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Only the single-frame path uses these ids; the change takes effect from the next frame.
	 */
	public void changeSessionId(int sessId, int jittId) {
		this.sessId = sessId;
		this.jittId = jittId;
	}
}
