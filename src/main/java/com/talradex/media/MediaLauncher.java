/*
 * Coordinates call audio: startRtpAudio resets the native codec and echo canceller, then builds
 * the RTP sender, receiver and network-check workers, whose loops run while
 * DataWarehouse.media.isRtpAudioRun is true. stopRtpAudio clears that flag, waits, halts the
 * workers and destroys the echo canceller. The ringback, ringtone and busy tone only start while
 * RTP audio is off, and each one is stopped by calling its manager with false.
 */
package com.talradex.media;

import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

public class MediaLauncher {

	/**
	 * Blocks a second startRtpAudio and keeps every tone manager from starting a tone while call
	 * audio runs.
	 */
	public boolean isRtpAudioRun = false;
	public boolean isMuteMode = false;
	/**
	 * Only set to true here, when ringback starts; startRtpAudio reads it to pick smaller echo
	 * buffer bounds.
	 */
	public boolean isMediaRingback = false;
	
	private RtpAudioSender rtpAudioSender;
	private RtpAudioRecver rtpAudioRecver;
	private RtpNetCheck rtpNetCheck;
	private MediaPlayer ringback;
	private MediaPlayer busytone;
	private AudioManager audioManager;
	private Ringtone ringtone;
	private Vibrator vibrator;
	/**
	 * Lets the stop path cancel vibration even after the ringtone itself has finished.
	 */
	private boolean isVibrator;
	
	/**
	 * Needs DataWarehouse.mainCtx to be set; a failure is only logged and leaves the fields after
	 * the failing step null.
	 */
	public MediaLauncher() {
		try {
			audioManager = (AudioManager)DataWarehouse.mainCtx.getSystemService(Service.AUDIO_SERVICE);
			ringtone = RingtoneManager.getRingtone(DataWarehouse.mainCtx, Settings.System.DEFAULT_RINGTONE_URI);
			vibrator = (Vibrator) DataWarehouse.mainCtx.getSystemService(Service.VIBRATOR_SERVICE);
			isVibrator = false;
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	public boolean isRtpAudioRun() {
		return isRtpAudioRun;
	}
	
	public void startRtpAudio(int sessId, int jittId, int outAcodec) {
		try {
			if(isRtpAudioRun == false) {
				isRtpAudioRun = true;
				isMuteMode = false;
				CommonUtil.printLog("INFO", "[MediaLauncher] startRtpAudio!!"
						+ " sessId[" + sessId + "] jittId[" + jittId + "]"
						+ " outAcodec[" + outAcodec + "]");

				// 320 bytes of 16-bit mono PCM is 160 samples, which is 20 ms at 8000 Hz.
				int sampleRateInHz = 8000;
				int frameSize = 320;
				int encCnt = 1;
				
				// With resampling the devices run at 16000 Hz and each worker doubles its frame
				// buffer.
				if(DataWarehouse.voClient.isResample) {
					sampleRateInHz = 16000;
				}
				
				if(DataWarehouse.voClient.modelCode == FixValue.MODEL_GalaxyS &&
						DataWarehouse.voClient.osVerCode > 8) {
					if(isMediaRingback == true) {
						DataWarehouse.voClient.minEchoBuf = 1024;
						DataWarehouse.voClient.maxEchoBuf = 3016;
					}
					else {
						DataWarehouse.voClient.minEchoBuf = 2560;
						DataWarehouse.voClient.maxEchoBuf = 4608;
					}
				}
				
				DataWarehouse.sipCtr.resetFrame();
				DataWarehouse.sipCtr.initVoiceDec();				
				// Always 8000 Hz: both workers hand the native side 8 kHz frames, resampling to or
				// from 16000 Hz when needed.
				DataWarehouse.sipCtr.speexCreateEC(8000, frameSize, 320, encCnt, 0);
				
				// Each constructor opens its audio device, so this branch fixes which device opens
				// and starts first: the receiver on this model, the sender elsewhere.
				if(DataWarehouse.voClient.modelCode == FixValue.MODEL_Atrix) {
					rtpAudioRecver = new RtpAudioRecver(sessId, jittId, sampleRateInHz, frameSize);
					rtpAudioSender = new RtpAudioSender(sessId, jittId, sampleRateInHz, frameSize);					
					rtpNetCheck = new RtpNetCheck();
					rtpAudioRecver.start();
					rtpAudioSender.runEx();
					rtpNetCheck.start();
				}
				else {
					rtpAudioSender = new RtpAudioSender(sessId, jittId, sampleRateInHz, frameSize);
					rtpAudioRecver = new RtpAudioRecver(sessId, jittId, sampleRateInHz, frameSize);					
					rtpNetCheck = new RtpNetCheck();
					rtpAudioSender.runEx();
					rtpAudioRecver.start();
					rtpNetCheck.start();
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Clears the flag first so every worker loop ends, and the 500 ms sleep gives the loops time
	 * to see it before their devices are released. The speaker goes off only when the phone
	 * reports no call.
	 */
	public synchronized void stopRtpAudio() { 
		try {
			isRtpAudioRun = false;			
			if(DataWarehouse.telMng.getState() == TelephonyManager.CALL_STATE_IDLE) {
				speakerMng(false);// when call disconnect
			}
			try {Thread.sleep(500);} catch (InterruptedException e) {}
			
			// Halts in the reverse of the start order used for each model.
			if(DataWarehouse.voClient.modelCode == FixValue.MODEL_Atrix) {
				if (rtpAudioSender != null) rtpAudioSender.halt();
				if (rtpAudioRecver != null) rtpAudioRecver.halt();
			}
			else {
				if (rtpAudioRecver != null) rtpAudioRecver.halt();
				if (rtpAudioSender != null) rtpAudioSender.halt();
			}
			if (rtpNetCheck != null) rtpNetCheck.halt();
			
			DataWarehouse.sipCtr.speexDestoryEC();			
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Null checks let this run before any start; the workers use the new ids from their next
	 * frame.
	 */
	public void changeSessionId(int sessId, int jittId) {
		if (rtpAudioRecver != null) rtpAudioRecver.changeSessionId(sessId, jittId);
		if (rtpAudioSender != null) rtpAudioSender.changeSessionId(sessId, jittId);
	}
	 
	/**
	 * Starts only when RTP audio is off and no player exists. It first tries ringback.wav under
	 * FixValue.LOG_PATH on the voice-call stream and, if that fails, falls back to the bundled raw
	 * resource. Playback loops until a call with false.
	 */
	public void ringbackManager(boolean isPlay) {
		try {
			if(isPlay == true && isRtpAudioRun == false && ringback == null) {
				try {
					isMediaRingback = true;
					ringback = new MediaPlayer();
					ringback.setDataSource(FixValue.LOG_PATH + "ringback.wav");
					ringback.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					ringback.setLooping(true);
					ringback.prepare();
				} catch (Exception e) {
					CommonUtil.printLog("ERR", "[MediaLauncher] ringback fail " + e.getMessage());
					if(ringback != null) {
						ringback.release();
					}
					ringback = MediaPlayer.create(DataWarehouse.mainCtx, R.raw.ringback);
					ringback.setLooping(true);
				}		
				ringback.start();
			}
			else if(isPlay == false && ringback != null) {
				if(ringback.isPlaying() == true) {
					ringback.stop();
				}
				ringback.release();
				ringback = null;
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	public void ringtoneManager(boolean isPlay) {
		try {
			if(isPlay == true && isRtpAudioRun == false && ringtone.isPlaying() == false) {
				speakerMng(true);
				ringtone.play();
				vibrator.vibrate(FixValue.VIB_PATTERN_CALL, 0);
				isVibrator = true;
			}
			else if(isPlay == false && (ringtone.isPlaying() == true || isVibrator == true)) {
				speakerMng(false);
				
				ringtone.stop();
				vibrator.cancel();
				isVibrator = false;
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Same path as ringbackManager with busytone.wav and no looping, so the tone plays once but
	 * the player stays held until a call with false releases it.
	 */
	public void busytoneManager(boolean isPlay) {
		try {
			if(isPlay == true && isRtpAudioRun == false && busytone == null) {
				try {
					busytone = new MediaPlayer();
					busytone.setDataSource(FixValue.LOG_PATH + "busytone.wav");
					busytone.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					busytone.setLooping(false);
					busytone.prepare();
				} catch (Exception e) {
					CommonUtil.printLog("ERR", "[MediaLauncher] busytone fail " + e.getMessage());
					if(busytone != null) {
						busytone.release();
					}
					busytone = MediaPlayer.create(DataWarehouse.mainCtx, R.raw.busytone);
					busytone.setLooping(false);
				}		
				busytone.start();
			}
			else if(isPlay == false && busytone != null) {
				if(busytone.isPlaying() == true) {
					busytone.stop();
				}
				busytone.release();
				busytone = null;
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Calls setSpeakerphoneOn only when the requested state differs from the current one.
	 */
	public void speakerMng(boolean isOn) {
		try {
			boolean isSpeaker = audioManager.isSpeakerphoneOn();			
			if(isOn == true && isSpeaker == false) {
				audioManager.setSpeakerphoneOn(isOn);// on
			}
			else if(isOn == false && isSpeaker == true) {
				audioManager.setSpeakerphoneOn(isOn);// off
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
}
