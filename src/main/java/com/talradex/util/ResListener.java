package com.talradex.util;

import java.io.BufferedReader;

class ResListener implements Runnable {

	private BufferedReader svrInput;
	private boolean runable = true;
	
	protected ResListener(BufferedReader buffReader) {
		svrInput = buffReader;
	}
	
	public void stop() {
		runable = false;
	}
	
	public void run() {
		while(runable) {
			try {
				String recvData = svrInput.readLine();
				if (recvData == null) {
					runable = false;
					break;
				}
				CommonUtil.printLog("INFO", "[FTP] ReceiveListen : " + recvData);
				if (FtpBase.isPasv) {
					// Only the 227 reply to a passive-mode request is captured, and only while
					// isPasv is set; a null line from a closed stream ends the loop before this.
					if (recvData.substring(0, 3).equals("227")) {
						FtpBase.pasvInfo = recvData;
						FtpBase.isPasv = false;
					}
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}
}
