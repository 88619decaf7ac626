package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talradex.view.DialPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tabs close when nobody touches the screen for the idle time while registered; the launcher icon brings them back. */
@RunWith(RobolectricTestRunner.class)
public class IdleCloseTest {
	@Test
	public void tabsCloseAfterIdleTime() throws Exception {
		Device.boot();
		SignInTest.signIn("hong", "hong1234!");
		Device.pump(8000);
		assertTrue(Device.top() instanceof DialPad);
		// 15 s after sign-in without touches the tabs are gone, yet the app is still running.
		Device.pump(7000);
		assertEquals(null, Device.top());
		assertEquals(null, Device.exitStatus);
		Device.run("launch");
		assertTrue(Device.top() instanceof DialPad);
	}
}
