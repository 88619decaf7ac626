/*
 * Captures microphone audio and feeds the native encoder. The constructor opens an AudioRecord and
 * starts recording. runEx starts an inner thread that reads one frame per pass, resamples 16 to 8
 * kHz when needed, overlays queued DTMF tones, zeroes the frame when muted and pushes it to the
 * single-session or conference encoder. halt releases the recorder, and the thread exits once it
 * sees record null or the shared RTP flag cleared.
 */
package com.talradex.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.talradex.rawdata.Dtmf;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;

import java.io.FileOutputStream;
import java.util.Vector;

public class RtpAudioSender {

	private RtpAudioSenderThread rtpAudioSenderThread;
	/**
	 * Static and replaced by every new sender, so keys queued before that are lost; the worker
	 * takes one key from the head whenever no tone is in progress.
	 */
	public static Vector<String> dtmfQue;
	/**
	 * Bytes of the tone now playing, null when none; dtmfCursor is the offset into it.
	 */
	private byte[] dtmfData;
	private int dtmfCursor;
	
	private int sessId = 0;
	private int jittId = 0;
	private int frameSize = 0;
	private int buffSize = 0;
	private AudioRecord record;
	private FileOutputStream  fos=null;
	
	protected RtpAudioSender(int sessionId, int jitterId, int sampleRateInHz, int frameSize) {
		try{
			CommonUtil.printLog("INFO", "[RtpAudioSender] initialize!!"
					+ " sessionId[" + sessionId + "]"
					+ " jitterId[" + jitterId + "]"
					+ " sampleRateInHz[" + sampleRateInHz + "]"
					+ " frameSize[" + frameSize + "]");
			
			sessId = sessionId;
			jittId = jitterId;
			this.frameSize = frameSize;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			dtmfQue = new Vector<String>();
			
			buffSize = AudioRecord.getMinBufferSize(sampleRateInHz, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
			if(buffSize < frameSize) {
				buffSize = frameSize;
			}
			buffSize = buffSize * 2;
			
			CommonUtil.printLog("INFO", "[RtpAudioSender] "
					+ "buffSize[" + buffSize + "]");
			
			// From osVerCode 14 the voice-communication source is used, otherwise the plain
			// microphone.
			if(DataWarehouse.voClient.osVerCode >= 14) {
				record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateInHz, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize);
			}
			else {
				record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, 
						AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffSize);
			}
			
			CommonUtil.printLog("INFO", "[RtpAudioSender] "
					+ "record.getState[" + record.getState() + "] "
					+ "AudioRecord.STATE_INITIALIZED[" + AudioRecord.STATE_INITIALIZED + "]");		
			
			// If the recorder fails to initialize, cmdEndcall releases and nulls it, so the
			// worker's run finds record null and returns at once.
			if(record.getState() == AudioRecord.STATE_INITIALIZED) {
				record.startRecording();
				
				CommonUtil.printLog("INFO", "[RtpAudioSender] "
						+ "record.getPlayState[" + record.getRecordingState() + "] "
						+ "AudioRecord.RECORDSTATE_RECORDING[" + AudioRecord.RECORDSTATE_RECORDING + "]");
			}
			else {
				cmdEndcall("initialize fail");
			}
		}
		catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Interrupting an earlier worker sets its own flag, so the old loop ends at its next check.
	 */
	protected void runEx() {
		try {
			if(rtpAudioSenderThread != null) {
				rtpAudioSenderThread.interrupt();
			}
			rtpAudioSenderThread = new RtpAudioSenderThread();
			rtpAudioSenderThread.start();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Releases and nulls the recorder; the worker's next pass sees record null and breaks out of
	 * its loop.
	 */
	protected void halt() {
		try {
			CommonUtil.printLog("INFO", "[RtpAudioSender] Stop!!");
			
			if (record != null) {
				record.release();
			}
			
			if (record != null) {
				record = null;
			}
			
			if(fos!=null) { fos.flush(); }
			if(fos != null) { fos.close(); }
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	public void changeSessionId(int sessId, int jittId) {
		this.sessId = sessId;
		this.jittId = jittId;
	}
	
	/**
	 * Logs the open failure five times, then releases and nulls the recorder.
	 */
	private void cmdEndcall(String caller) {
		try {
			CommonUtil.printLog("ERR", "[RtpAudioSender] AudioDevice Open Fail - Disconnect!! " + caller + "\n" 
					+ "[RtpAudioSender] AudioDevice Open Fail - Disconnect!! " + caller + "\n" 
					+ "[RtpAudioSender] AudioDevice Open Fail - Disconnect!! " + caller + "\n" 
					+ "[RtpAudioSender] AudioDevice Open Fail - Disconnect!! " + caller + "\n" 
					+ "[RtpAudioSender] AudioDevice Open Fail - Disconnect!! " + caller);

			if (record != null) {
				record.release();
			}
			record = null;
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	private class RtpAudioSenderThread extends Thread {
		/**
		 * Own stop flag, set by the interrupt override and checked by the loop on every pass.
		 */
		private boolean isInterrupted = false;
		
		public void run() {
			super.run();
			
			try {
				if(record != null) {
					CommonUtil.printLog("INFO", "[RtpAudioSender] Start.."
							+ "sessionId[" + sessId + "]"
							+ " jitterId[" + jittId + "]");
					
					byte[] dataBuffer = new byte[frameSize];
					byte[] resaBuffer = null;
					
					if(DataWarehouse.voClient.isResample) {
						resaBuffer = new byte[frameSize*2];
						record.read(resaBuffer, 0, resaBuffer.length);
					}
					else {
						record.read(dataBuffer, 0, dataBuffer.length);
					}
					
					CommonUtil.printLog("INFO", "[RtpAudioSender] onPeriodicNotification : "
							+ new String(dataBuffer).substring(0, 10) + " : ");
					
					while(DataWarehouse.media.isRtpAudioRun == true && isInterrupted == false) {
						try {
							if(record != null) {
								//read pcm16 bit codec
								if(DataWarehouse.voClient.isResample) {
									record.read(resaBuffer, 0, resaBuffer.length);
									DataWarehouse.sipCtr.rtpRes16to8(resaBuffer, dataBuffer);
								}
								else {
									record.read(dataBuffer, 0, dataBuffer.length);
								}
								
								// Tone bytes replace mic bytes frame by frame, and when a tone
								// ends partway the rest of that frame keeps mic audio. Example: a
								// 1600-byte tone with 320-byte frames fills five frames. On the
								// sixth frame cursor 1600 fails at i = 0, so dtmfData is cleared
								// and that frame is pure mic audio.
								if(dtmfQue.size() > 0 || dtmfData != null) {
									if(dtmfData == null) {
										dtmfData = new Dtmf().getByte(dtmfQue.get(0));
										dtmfQue.remove(0);
										dtmfCursor = 0;
									}
									if (dtmfData == null) {
										// A key that yields no tone skips this pass, so this frame
										// is never encoded.
										continue;
									}
									
									for(int i = 0; i < frameSize; i++){
										if (dtmfCursor + i < dtmfData.length) {
											dataBuffer[i] = dtmfData[dtmfCursor + i];
										} else {
											dtmfData = null; break;
										}
									}
									dtmfCursor = dtmfCursor + frameSize;
								}
								
								if(DataWarehouse.media.isRtpAudioRun == false) {
									break; // when call disconnect
								}
								
								// Muting follows the DTMF overlay, so tones are silenced too; a
								// fresh zeroed array replaces the frame.
								if(DataWarehouse.media.isMuteMode) {
									dataBuffer = new byte[frameSize];
								}
									
								int connState = DataWarehouse.voLine[0].getCallState();
								int tranState = DataWarehouse.voLine[1].getCallState();
								
								// In these states the frame has already been read but is not
								// encoded, so the recorder keeps draining while nothing is sent.
								if((connState == 7
										|| connState == 13) 
										&& tranState == 1) {
									continue;
								}
								
								// The mixed-frames state pushes to the conference encoder with
								// both lines' session ids; otherwise the frame goes to the current
								// sessId, which changeSessionId can swap.
								if(tranState == 12) {
									DataWarehouse.sipCtr.pushToConfEncoder(DataWarehouse.voLine[0].getSessId(), DataWarehouse.voLine[1].getSessId(), 
											dataBuffer, 0, frameSize, DataWarehouse.voSetting.txGain);
								}
								else {
									DataWarehouse
									.sipCtr.pushToEncoder(sessId, dataBuffer, 0, frameSize, DataWarehouse.voSetting.txGain);
								}
								
								if(fos != null) { fos.write(dataBuffer, 0, dataBuffer.length); }
							}
							else {
								break;// when call disconnect
							}
						} catch (Exception e) {
							CommonUtil.print(e);
						}
					}
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
		
		public void interrupt() {
			super.interrupt();
			isInterrupted = true;
		}
	}
}
