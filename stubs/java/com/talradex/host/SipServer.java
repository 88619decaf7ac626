/*
 * Stand-in for the operator's SIP server (UDP, the account's SIP port): registrar for the
 * accounts of stubs/data/accounts (200 with the granted expiry, 404 for an unknown user, 403 for
 * a blocked one). It answers to the source address of each request, on 127.0.0.1 only.
 */
package com.talradex.host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipServer {
	/** Longest registration the server grants, in seconds. */
	public static final int MAX_EXPIRES = 3600;

	private final DatagramSocket socket;
	private final Map<String, SignInServer.Account> accounts = new ConcurrentHashMap<>();
	/** Registered SIP id -> the address its REGISTER came from. */
	public final Map<String, SocketAddress> bindings = new ConcurrentHashMap<>();
	/** Each REGISTER seen: "sipId expires". */
	public final List<String> registers = new ArrayList<>();
	/** When set, requests are recorded but never answered. */
	public volatile boolean silent = false;

	public SipServer(int port, Collection<SignInServer.Account> known) throws Exception {
		for (SignInServer.Account a : known) accounts.put(a.sipId, a);
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::loop, "sip-server");
		t.setDaemon(true);
		t.start();
	}

	private void loop() {
		byte[] buf = new byte[16384];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				handle(msg, p.getSocketAddress());
			} catch (Exception e) {
				if (socket.isClosed()) return;
			}
		}
	}

	synchronized void handle(String msg, SocketAddress from) throws Exception {
		String method = msg.substring(0, msg.indexOf(' '));
		if (method.equals("REGISTER")) register(msg, from);
	}

	private void register(String msg, SocketAddress from) throws Exception {
		String user = user(header(msg, "To"));
		String expiresText = header(msg, "Expires");
		int expires = expiresText.isEmpty() ? MAX_EXPIRES : Integer.parseInt(expiresText.trim());
		synchronized (registers) { registers.add(user + " " + expires); }
		if (silent) return;
		SignInServer.Account a = accounts.get(user);
		if (a == null || a.state.equals("sipremoved")) {
			send(response(msg, 404, "Not Found", ""), from);
		} else if (a.state.equals("blocked")) {
			send(response(msg, 403, "Forbidden", ""), from);
		} else {
			int granted = Math.min(expires, MAX_EXPIRES);
			if (granted == 0) bindings.remove(user); else bindings.put(user, from);
			send(response(msg, 200, "OK", "Expires: " + granted + "\r\n"), from);
		}
	}

	/** A response to request msg: its Via, From, To (with a tag), Call-ID and CSeq, then extra headers. */
	static String response(String msg, int code, String reason, String extra) {
		String to = header(msg, "To");
		if (!to.contains("tag=")) to += ";tag=srv" + Math.abs(header(msg, "Call-ID").hashCode());
		return "SIP/2.0 " + code + " " + reason + "\r\n"
				+ "Via: " + header(msg, "Via") + "\r\n"
				+ "From: " + header(msg, "From") + "\r\n"
				+ "To: " + to + "\r\n"
				+ "Call-ID: " + header(msg, "Call-ID") + "\r\n"
				+ "CSeq: " + header(msg, "CSeq") + "\r\n"
				+ extra
				+ "Content-Length: 0\r\n\r\n";
	}

	void send(String msg, SocketAddress to) throws Exception {
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, to));
	}

	/** The value of header name in a SIP message, or "". */
	static String header(String msg, String name) {
		Matcher m = Pattern.compile("(?im)^" + Pattern.quote(name) + ":\\s*(.*?)\\r?$").matcher(msg);
		return m.find() ? m.group(1) : "";
	}

	/** The user part of a SIP address: "<sip:12345@host>;tag=x" -> "12345". */
	static String user(String address) {
		Matcher m = Pattern.compile("sips?:([^@;>]+)@").matcher(address);
		return m.find() ? m.group(1) : "";
	}

	public void close() {
		socket.close();
	}
}
