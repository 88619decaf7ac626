package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talradex.view.DialPad;
import com.talradex.view.LoginBackground;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto sign-in with the server down shows the retry / close bar; retrying once it is back opens the tabs. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInFailureTest {
	@Test
	public void serverDownShowsRetryBarAndRetrySucceeds() throws Exception {
		SavedLogin.write("hong", "hong1234!", "12345");
		Servers.start();
		// The sign-in server is stopped before boot, so the first automatic attempt must fail.
		Servers.signIn().stop();
		Device.boot();
		Device.pump(1000);
		assertTrue(Device.top() instanceof LoginBackground);
		assertTrue(Device.find("btnRetryLogin").isShown());
		assertTrue(Device.find("btnCloseLogin").isShown());

		// The retry can succeed only because the server is reopened first.
		Servers.signIn().open();
		Device.run("tap btnRetryLogin");
		Device.pump(2000);
		assertTrue(Device.top() instanceof DialPad);
		// A null exit status means the app did not end.
		assertEquals(null, Device.exitStatus);
	}
}
