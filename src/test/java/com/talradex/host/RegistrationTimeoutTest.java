package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talradex.netdialsip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the SIP server not answering the dial pad shows the timeout and registration is retried until it answers. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTimeoutTest {
	@Test
	public void unansweredRegisterTimesOutAndRetries() throws Exception {
		Servers.start();
		Servers.sip().silent = true;
		Device.boot();
		SignInTest.signIn("hong", "hong1234!");
		// Five and a half seconds of silence must be long enough for the timeout to show and for
		// at least a second REGISTER to go out, as checked below.
		Device.pump(5500);

		assertEquals(SignInTest.string(R.string.reg408Timeout), RegistrationTest.text("txtIsReg"));
		assertTrue(Servers.sip().registers.size() >= 2);

		Servers.sip().silent = false;
		Device.pump(5000);
		assertEquals(SignInTest.string(R.string.reg200Ready), RegistrationTest.text("txtIsReg"));
	}
}
