/*
 * Stand-in for the operator's round-trip echo (UDP 4617 on the sign-in server's host): every
 * datagram goes straight back to its source, so RoundTripTimeThread can measure the network.
 */
package com.talradex.host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class EchoServer {
	private final int port;
	private DatagramSocket socket;

	public EchoServer(int port) throws Exception {
		this.port = port;
		open();
	}

	public synchronized void open() throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		socket = s;
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!s.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					s.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
				} catch (Exception e) {
					if (s.isClosed()) return;
				}
			}
		}, "echo-server");
		t.setDaemon(true);
		t.start();
	}

	/** The echo goes down: datagrams to it are lost. */
	public synchronized void stop() {
		socket.close();
	}
}
