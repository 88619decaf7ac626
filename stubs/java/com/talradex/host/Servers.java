/*
 * Starts the stand-in servers once per process, on this machine's loopback address: the sign-in
 * server (TCP 13001), the SIP server (UDP 5070) and the round-trip echo (UDP 4617), with the
 * accounts from stubs/data/accounts.
 */
package com.talradex.host;

import java.io.File;

public class Servers {
	private static SignInServer signIn;
	private static SipServer sip;
	private static EchoServer echo;

	/** stubs/data, found from the working directory (the project's root under Maven). */
	public static File data(String name) {
		return new File(System.getProperty("user.dir"), "stubs/data/" + name);
	}

	public static synchronized void start() throws Exception {
		if (signIn == null) signIn = SignInServer.start(13001, data("accounts"));
		if (sip == null) sip = new SipServer(5070, signIn.accounts.values(), data("numbers"));
		if (echo == null) echo = new EchoServer(4617);
	}

	public static EchoServer echo() {
		return echo;
	}

	public static SipServer sip() {
		return sip;
	}

	public static SignInServer signIn() {
		return signIn;
	}
}
