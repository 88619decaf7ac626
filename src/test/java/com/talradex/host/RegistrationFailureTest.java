/*
 * Signs in an account that the SIP server answers with not-found. It checks the status text and
 * icon, that no re-register alarm is set at 1620 seconds, and that a toast stops dialling before
 * any INVITE. A long press on the status icon then sends exactly one new REGISTER, for id 67890
 * with expiry 1800.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talradex.netdialsip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An account the SIP server does not know shows not-found, sets no re-register alarm and cannot call; a long press registers again. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFailureTest {
	@Test
	public void unknownSipAccountShowsNotFoundAndLongPressRetries() throws Exception {
		Device.boot();
		SignInTest.signIn("jung", "jung2345!");
		Device.pump(2000);

		assertEquals(SignInTest.string(R.string.reg404NotFound), RegistrationTest.text("txtIsReg"));
		assertTrue(Device.screen().contains("imgIsReg <ImageView> img=notreg"));
		assertFalse(RegistrationTest.alarmIn(1620));

		OutgoingCallTest.dial("0212345678");
		assertEquals(SignInTest.string(R.string.notRegistered), SignInTest.lastToast());
		assertFalse(Servers.sip().log.contains("INVITE 0212345678"));

		int seen = Servers.sip().registers.size();
		Device.run("longtap imgIsReg");
		Device.pump(1000);
		assertEquals(seen + 1, Servers.sip().registers.size());
		assertEquals("67890 1800", Servers.sip().registers.get(seen));
	}
}
