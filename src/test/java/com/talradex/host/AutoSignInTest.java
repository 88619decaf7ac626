package com.talradex.host;

import static org.junit.Assert.assertTrue;

import com.talradex.view.DialPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With a saved login, the next start signs in in the background and opens the tabs. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInTest {
	@Test
	public void savedLoginSignsInAtStart() throws Exception {
		SavedLogin.write("hong", "hong1234!", "12345");
		Device.boot();
		Device.pump(2000);
		assertTrue(Device.top() instanceof DialPad);
		// Only the latest request is checked: code 0001, then the saved id and password, separated
		// by '|'.
		assertTrue(Servers.signIn().requests.get(Servers.signIn().requests.size() - 1).startsWith("0001|hong|hong1234!|"));
	}
}
