/*
 * Stand-in for the operator's sign-in server (TCP, FixValue.IFLIB_REG_SVR_PORT). A request is one
 * line "TYPE|ID|PASSWORD|DEVICE" from the stand-in libinterface; the reply is one line, the
 * fixed-width record IFControl reads for SITE_CODE 2: length (5), type (4), result code (1), then
 * title (20), SIP domain (64), SIP port (5), SIP id (20), SIP password (20), cert domain (64),
 * cert id (20), codec flags (5) and the market version (7) at 228. Result codes: 1 ok, 2 unknown
 * id, 3 wrong password, 4 blocked, 6 must change password, 8 lost device, 9 too many changes,
 * A wrong device. Accounts come from stubs/data/accounts; a password change is kept in memory.
 */
package com.talradex.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SignInServer {
	/** One line of stubs/data/accounts. */
	public static class Account {
		public String loginId, password, state, deviceId, title, sipId, sipPw, sipDomain, sipPort, codecs;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final List<String> requests = new ArrayList<>();
	/** When set, requests are read but never answered. */
	public volatile boolean silent = false;
	private String version = "1.0";
	private final int port;
	private ServerSocket server;

	private SignInServer(int port, File data) throws Exception {
		this.port = port;
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("version")) { version = f[1]; continue; }
			Account a = new Account();
			a.loginId = f[0]; a.password = f[1]; a.state = f[2]; a.deviceId = f[3]; a.title = f[4];
			a.sipId = f[5]; a.sipPw = f[6]; a.sipDomain = f[7]; a.sipPort = f[8]; a.codecs = f[9];
			accounts.put(a.loginId, a);
		}
	}

	public static SignInServer start(int port, File data) throws Exception {
		SignInServer s = new SignInServer(port, data);
		s.open();
		return s;
	}

	/** Listens on 127.0.0.1:port (again, after stop). */
	public synchronized void open() throws Exception {
		server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "sign-in-server");
		t.setDaemon(true);
		t.start();
	}

	/** The server goes down: connections are refused until open(). */
	public synchronized void stop() throws Exception {
		server.close();
	}

	private void acceptLoop() {
		ServerSocket s = server;
		while (!s.isClosed()) {
			try {
				Socket c = s.accept();
				Thread t = new Thread(() -> serve(c), "sign-in-client");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private void serve(Socket c) {
		try (Socket socket = c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				synchronized (requests) { requests.add(line); }
				if (silent) continue;
				out.write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (Exception e) {
			// the client hung up
		}
	}

	/** The reply record for one request line. */
	synchronized String answer(String request) {
		String[] f = request.split("\\|", -1);
		String type = f[0], id = f.length > 1 ? f[1] : "", pw = f.length > 2 ? f[2] : "", device = f.length > 3 ? f[3] : "";
		Account a = accounts.get(id);
		String code;
		if (a == null) code = "2";
		else if (!a.deviceId.isEmpty() && !a.deviceId.equals(device)) code = "A";
		else if (a.state.equals("blocked")) code = "4";
		else if (a.state.equals("lost")) code = "8";
		else if (type.equals("0002")) {
			if (a.state.equals("nochange")) code = "9";
			else { a.password = pw; a.state = "active"; code = "1"; }
		} else if (!a.password.equals(pw)) code = "3";
		else if (a.state.equals("mustchange")) code = "6";
		else code = "1";

		StringBuilder body = new StringBuilder(type).append(code);
		if (code.equals("1")) {
			body.append(pad(a.title, 20)).append(pad(a.sipDomain, 64)).append(pad(a.sipPort, 5))
					.append(pad(a.sipId, 20)).append(pad(a.sipPw, 20)).append(pad(a.sipDomain, 64))
					.append(pad(a.sipId, 20)).append(pad(a.codecs, 5)).append(pad(version, 7));
		}
		return String.format("%05d", body.length() + 5) + body;
	}

	private static String pad(String s, int width) {
		return String.format("%-" + width + "." + width + "s", s);
	}
}
