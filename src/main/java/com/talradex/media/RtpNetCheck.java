/*
 * Every 2 s while RTP audio runs, maps the native abnormal-packet count to a level from 0 to 3 and
 * sends it to the call screen handler whenever it changes. It also asks sipCtr to disconnect once
 * when the under-repeat count passes 2000. halt only logs; the thread ends at its next loop check
 * after the flag is cleared.
 */
package com.talradex.media;

import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;

public class RtpNetCheck extends Thread {
	
	private int networkState = -1;
	private boolean isCmdDisconnect = false;
	
	protected RtpNetCheck() {		
		try{
			CommonUtil.printLog("INFO", "[RtpNetCheck] initialize!!");
		}
		catch(Exception e){
			CommonUtil.print(e);			
		}
	}
	
	public void run() {
		super.run();
		
		try {			
			CommonUtil.printLog("INFO", "[RtpNetCheck] Start..");
			
			int rtState = 0;
			
			while(DataWarehouse.media.isRtpAudioRun == true) {
				sleep(2000);
				
				// map the abnormal packet count to a network state level 0..3
				int rtValue = DataWarehouse.sipCtr.rtpGetAbnormalCount();
				// For example 5 gives 1, 6 gives 2 and 30 gives 3.
				if(rtValue == 0) { rtState = 0; }
				else if(rtValue < 6) { rtState = 1; }
				else if(rtValue < 30) { rtState = 2; }
				else { rtState = 3; }
				
				if(DataWarehouse.sipCtr.rtpGetUnderRepeat() > 2000 && isCmdDisconnect == false) {
					isCmdDisconnect = true;
					DataWarehouse.sipCtr.sipCmdDisconnect();
				}
				
				// The first pass only records 4, outside 0 to 3, so the second pass always sends a
				// level.
				if(networkState == -1) {
					networkState = 4; continue;
				}
				
				if(networkState != rtState) {
					networkState = rtState;
					if(DataWarehouse.callScreenActHandler != null) {
						DataWarehouse.callScreenActHandler.obtainMessage(2000, 2036, networkState).sendToTarget();
					}
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	public void halt() {
		try {
			CommonUtil.printLog("INFO", "[RtpNetCheck] Stop!!");	
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
}
