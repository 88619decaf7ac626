/*
 * Plays three incoming calls in sequence on the signed-in device. The first is answered by sliding
 * and then hung up by the far side, the second is rejected by sliding the other way, and the
 * caller abandons the third while it rings. The test checks the call screen text, the SIP
 * responses in the server log (180, 200, 480, 487), the ring and vibrate lines in the screen dump,
 * and audio in both directions. It also checks that the last two calls land in the call log as
 * missed.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CallLog;

import com.talradex.netdialsip.R;
import com.talradex.view.CallScreen;
import com.talradex.view.DialPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An incoming call rings, is answered by sliding, and the far side hangs up; a rejected call and one the caller gives up are logged as missed. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	@Test
	public void incomingCallAnsweredThenHungUpAndRejectedCallLoggedMissed() throws Exception {
		SignInTest.signedIn();

		Device.run("ring 0298765432");
		Device.pump(500);
		assertTrue(Device.top() instanceof CallScreen);
		assertEquals(SignInTest.string(R.string.incoming), RegistrationTest.text("upperTitle"));
		assertEquals("김철수", RegistrationTest.text("callCardName"));
		assertTrue(Device.find("btnAnswer").isShown());
		// The 180 reaches the server as soon as the screen shows, while the ring and vibration are
		// still on.
		assertTrue(Servers.sip().log.contains("180"));
		assertTrue(Device.screen().contains("(the phone rings)\n(the phone vibrates)"));

		Device.run("slide btnAnswer 300");
		Device.pump(1500);
		assertEquals(SignInTest.string(R.string.connected), RegistrationTest.text("upperTitle"));
		assertFalse(Device.screen().contains("(the phone"));
		assertTrue(Servers.sip().log.contains("200"));
		// Packets counted at the server and loud frames at the device show audio flowing both ways
		// after the answer.
		assertTrue(Servers.sip().call.packets > 20);
		assertTrue(Device.loudFrames > 20);

		Device.run("hangup");
		Device.pump(500);
		assertTrue(RegistrationTest.text("upperTitle").endsWith("통화 종료"));
		// The ended title shows half a second in; by five seconds the dial pad is back.
		Device.pump(4500);
		assertTrue(Device.top() instanceof DialPad);

		Device.run("ring 0422223333");
		Device.pump(500);
		Device.run("slide btnReject -300");
		Device.pump(1000);
		assertTrue(Servers.sip().log.contains("480"));
		assertFalse(Device.screen().contains("(the phone"));
		assertTrue(Device.top() instanceof DialPad);
		assertLastCallMissed("0422223333");

		Device.run("ring 0298765432");
		Device.pump(500);
		Device.run("hangup");
		Device.pump(1000);
		assertTrue(Servers.sip().log.contains("487"));
		assertFalse(Device.screen().contains("(the phone"));
		assertLastCallMissed("0298765432");
	}

	/**
	 * Reads the newest call-log row, since calls() sorts by _id descending, and checks its number
	 * and MISSED type.
	 */
	static void assertLastCallMissed(String number) {
		try (Cursor c = OutgoingCallTest.calls()) {
			assertTrue(c.moveToFirst());
			assertEquals(number, c.getString(0));
			assertEquals(CallLog.Calls.MISSED_TYPE, c.getInt(1));
		}
	}
}
