/*
 * Stand-in for the operator's SIP server (UDP, the account's SIP port): registrar for the
 * accounts of stubs/data/accounts (200 with the granted expiry, 404 for an unknown user, 403 for
 * a blocked one), and the far side of calls: it answers an INVITE as the called number from
 * stubs/data/numbers (ringing, then 200 with SDP; 486 for a busy number), echoes the RTP it
 * receives back to its source (not while the phone holds it), records RFC 2833 digits, answers
 * re-INVITEs, BYE and CANCEL, and on the host's commands calls the registered phone (ring),
 * holds it (hold) or hangs up (hangup: CANCEL while its own call still rings, else BYE). It
 * answers to the source address of each request, on 127.0.0.1 only.
 */
package com.talradex.host;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	/** Number -> "answer SECONDS", "busy" or "noanswer", from stubs/data/numbers. */
	private final Map<String, String> numbers = new ConcurrentHashMap<>();
	/** What the far side saw, in order: requests ("INVITE 0212345678", "BYE") and responses ("180", "480"). */
	public final List<String> log = new ArrayList<>();
	/** RFC 2833 digits received. */
	public final StringBuffer dtmf = new StringBuffer();
	/** The calls in progress by Call-ID; call is the newest of them, or null. */
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	public volatile Call call;

	public SipServer(int port, Collection<SignInServer.Account> known, File numbersFile) throws Exception {
		for (SignInServer.Account a : known) accounts.put(a.sipId, a);
		for (String line : Files.readAllLines(numbersFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", 2);
			numbers.put(f[0], f[1]);
		}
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
		if (method.equals("REGISTER")) { register(msg, from); return; }
		if (method.equals("SIP/2.0")) { response(msg, from); return; }
		note(method.equals("INVITE") && !calls.containsKey(header(msg, "Call-ID")) ? "INVITE " + user(msg.substring(0, msg.indexOf('\n'))) : method);
		Call c = calls.get(header(msg, "Call-ID"));
		switch (method) {
			case "INVITE":
				if (c == null) invite(msg, from);
				else reinvite(c, msg, from);
				break;
			case "ACK":
				break;
			case "BYE":
				send(response(msg, 200, "OK", ""), from);
				if (c != null) c.end();
				break;
			case "CANCEL":
				send(response(msg, 200, "OK", ""), from);
				if (c != null) {
					send(response(c.invite, 487, "Request Terminated", ""), from);
					c.end();
				}
				break;
			default:
				send(response(msg, 200, "OK", ""), from);
		}
	}

	private void note(String what) {
		synchronized (log) { log.add(what); }
	}

	/** The phone calls a number: it rings, then answers with SDP, or is busy. */
	private void invite(String msg, SocketAddress from) throws Exception {
		String number = user(msg.substring(0, msg.indexOf('\n')));
		String plan = numbers.get(number);
		if (plan == null) { send(response(msg, 404, "Not Found", ""), from); return; }
		if (plan.equals("busy")) { send(response(msg, 486, "Busy Here", ""), from); return; }
		Call c = new Call(header(msg, "Call-ID"), from, false);
		c.invite = msg;
		c.local = header(msg, "To") + ";tag=srv" + Math.abs(c.callId.hashCode());
		c.remote = header(msg, "From");
		c.media(body(msg));
		c.start();
		send(response(msg, 100, "Trying", ""), from);
		send(response(msg, 180, "Ringing", ""), from);
		if (plan.startsWith("answer")) {
			long ring = (long) (Double.parseDouble(plan.substring(6).trim()) * 1000);
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(ring);
					synchronized (SipServer.this) {
						if (!c.ended) send(sdpResponse(msg, 200, "OK", "", c.sdp(c.offerDirection)), from);
					}
				} catch (Exception e) {
					// the call went away
				}
			}, "sip-server-answer");
			t.setDaemon(true);
			t.start();
		}
	}

	/** A re-INVITE: a sendonly offer (the phone holds) is answered recvonly and the echo stops. */
	private void reinvite(Call c, String msg, SocketAddress from) throws Exception {
		c.media(body(msg));
		send(sdpResponse(msg, 200, "OK", "", c.sdp(c.offerDirection)), from);
	}

	private void response(String msg, SocketAddress from) throws Exception {
		int code = Integer.parseInt(msg.substring(8, 11));
		Call c = calls.get(header(msg, "Call-ID"));
		if (c == null || !header(msg, "CSeq").contains("INVITE")) return;
		if (code < 200 && code > 100) note(String.valueOf(code));
		if (code < 200) return;
		note(String.valueOf(code));
		if (code < 300) c.answered = true;
		c.remote = header(msg, "To");
		send(c.request("ACK", c.cseq, ""), from);
		if (code >= 300) c.end();
		else c.media(body(msg));
	}

	/** The far side calls the registered phone from number (the host's ring command). */
	public synchronized void ring(String number) throws Exception {
		if (bindings.isEmpty()) throw new IllegalStateException("no phone is registered");
		Map.Entry<String, SocketAddress> phone = bindings.entrySet().iterator().next();
		Call c = new Call("far-" + System.nanoTime() + "@127.0.0.1", phone.getValue(), true);
		c.local = "\"" + number + "\" <sip:" + number + "@voip-customer.example>;tag=far" + c.rtp.getLocalPort();
		c.remote = "<sip:" + phone.getKey() + "@voip-customer.example>";
		c.target = "sip:" + phone.getKey() + "@voip-customer.example";
		c.start();
		send(c.request("INVITE", c.cseq, c.sdp("sendrecv")), phone.getValue());
	}

	/** The far side ends the call (the host's hangup command); a caller who gives up before the answer cancels. */
	public synchronized void hangup() throws Exception {
		Call c = call;
		if (c == null) throw new IllegalStateException("no call");
		if (c.invite == null && !c.answered) {
			// the phone answers 487 to the INVITE, which ends the call here
			send(c.request("CANCEL", c.cseq, ""), c.peer);
			return;
		}
		send(c.request("BYE", ++c.cseq, ""), c.peer);
		c.end();
	}

	/** The far side puts the phone on hold: a sendonly re-INVITE; the echo stops. */
	public synchronized void hold() throws Exception {
		Call c = call;
		if (c == null) throw new IllegalStateException("no call");
		c.echo = false;
		send(c.request("INVITE", ++c.cseq, c.sdp("sendonly")), c.peer);
	}

	/** One call of the far side, with its RTP echo. */
	public class Call {
		final String callId;
		final SocketAddress peer;
		final DatagramSocket rtp;
		String invite, local, remote, target, offerDirection = "sendrecv";
		int cseq = 1;
		volatile boolean echo = true, ended = false, answered = false;
		/** RTP packets received from the phone. */
		public volatile int packets;
		/** The last second of G.711 audio received (A-law or u-law bytes as sent). */
		public final java.util.ArrayDeque<byte[]> heard = new java.util.ArrayDeque<>();

		Call(String callId, SocketAddress peer, boolean outgoing) throws Exception {
			this.callId = callId;
			this.peer = peer;
			rtp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			Thread t = new Thread(this::echoLoop, "sip-server-rtp");
			t.setDaemon(true);
			t.start();
		}

		/** Reads the phone's SDP: the direction it asks for decides the echo. */
		void media(String sdp) {
			if (sdp.isEmpty()) return;
			offerDirection = sdp.contains("a=sendonly") ? "recvonly" : sdp.contains("a=recvonly") ? "sendonly"
					: sdp.contains("a=inactive") ? "inactive" : "sendrecv";
			echo = offerDirection.equals("sendrecv");
		}

		void start() {
			calls.put(callId, this);
			call = this;
		}

		String sdp(String direction) {
			return "v=0\r\no=server 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
					+ "m=audio " + rtp.getLocalPort() + " RTP/AVP 8 0 101\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\n"
					+ "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=" + direction + "\r\n";
		}

		String request(String method, int seq, String body) {
			String uri = target != null ? target : user(remote).isEmpty() ? "sip:phone@127.0.0.1" : "sip:" + user(remote) + "@127.0.0.1";
			return method + " " + uri + " SIP/2.0\r\n"
					+ "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bKsrv" + System.nanoTime() + "\r\n"
					+ "Max-Forwards: 70\r\n"
					+ "From: " + local + "\r\n"
					+ "To: " + remote + "\r\n"
					+ "Call-ID: " + callId + "\r\n"
					+ "CSeq: " + seq + " " + method + "\r\n"
					+ "Contact: <sip:server@127.0.0.1:" + socket.getLocalPort() + ">\r\n"
					+ (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
					+ "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
		}

		private void echoLoop() {
			byte[] buf = new byte[2048];
			long lastEvent = -1;
			while (!rtp.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					rtp.receive(p);
					if (p.getLength() < 12) continue;
					packets++;
					int pt = buf[1] & 0x7F;
					if (pt == 101) {
						long ts = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
						if ((buf[13] & 0x80) != 0 && ts != lastEvent) {
							lastEvent = ts;
							dtmf.append("0123456789*#".charAt(Math.min(buf[12], 11)));
						}
						continue;
					}
					synchronized (heard) {
						heard.add(java.util.Arrays.copyOfRange(buf, 12, p.getLength()));
						if (heard.size() > 50) heard.removeFirst();
					}
					if (echo) rtp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
				} catch (Exception e) {
					if (rtp.isClosed()) return;
				}
			}
		}

		void end() {
			ended = true;
			rtp.close();
			calls.remove(callId);
			if (call == this) call = calls.values().stream().findFirst().orElse(null);
		}
	}

	static String body(String msg) {
		int i = msg.indexOf("\r\n\r\n");
		return i < 0 ? "" : msg.substring(i + 4);
	}

	static String sdpResponse(String msg, int code, String reason, String extra, String sdp) {
		String head = response(msg, code, reason, extra + "Content-Type: application/sdp\r\n");
		return head.replace("Content-Length: 0\r\n\r\n", "Content-Length: " + sdp.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n") + sdp;
	}

	private void register(String msg, SocketAddress from) throws Exception {
		String user = user(header(msg, "To"));
		String expiresText = header(msg, "Expires");
		// Only the Expires header is read. An RFC 3261 registrar takes a Contact's expires
		// parameter first, but that is ignored here, and a missing header counts as MAX_EXPIRES.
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
			// The binding keeps the datagram's source address, not the Contact URI a registrar
			// stores. The 200 lists no Contact bindings, which RFC 3261 asks of a registrar.
			if (granted == 0) bindings.remove(user); else bindings.put(user, from);
			send(response(msg, 200, "OK", "Expires: " + granted + "\r\n"), from);
		}
	}

	/** A response to request msg: its Via, From, To (with a tag), Call-ID and CSeq, then extra headers. */
	static String response(String msg, int code, String reason, String extra) {
		String to = header(msg, "To");
		if (!to.contains("tag=")) to += ";tag=srv" + Math.abs(header(msg, "Call-ID").hashCode());
		// Only the first Via header is copied, where RFC 3261 copies every Via value into a
		// response; Record-Route is not copied either.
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
		// Headers are matched by their full name only, so compact forms that SIP allows, such as i
		// for Call-ID or v for Via, are not found.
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
