package com.talradex.util;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * AcptListener.java
 * <pre>
 * Waits on a server socket and keeps the accepted data connection.
 * </pre>
 */
class AcptListener implements Runnable {
	/** Accepted data connection socket */
	private Socket dataSocket = null;
	/** Server socket waiting for the data connection request */
	private ServerSocket svrDataSocket;

	protected AcptListener(ServerSocket svrsocket) {
		this.svrDataSocket = svrsocket;
	}

	/**
	 * AcptListener thread execute
	 */
	@Override
	public void run() {
		try {
			// Blocks until one client connects or the server socket is closed. A close from exit()
			// throws here, is swallowed, and leaves dataSocket null.
			dataSocket = svrDataSocket.accept();
		} catch (Exception e) {
		}
	}

	/**
	 * Close the server socket waiting for the data connection request
	 */
	protected void exit() {
		try {
			if(svrDataSocket != null && !svrDataSocket.isClosed()) {
				svrDataSocket.close();
			}
			// Dropping the reference means a later exit() call does nothing.
			if(svrDataSocket != null) {
				svrDataSocket = null;
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	/**
	 * Get the accepted data socket
	 */
	protected Socket getDataSocket() {
		// Null until run() has accepted a connection, and it stays null if accept failed.
		return dataSocket;
	}

}
