/*
 * Runs one signed-in session through a series of background events. The network-quality icon
 * follows the echo server. A boot broadcast leaves registration alone, while each network change
 * sends one REGISTER and updates the network-type label. A 10-second expiry re-registers through
 * the alarm, a cellular off-hook ends a VoIP call with BYE, and logout exits with a final REGISTER
 * of expiry 0. Each step relies on state left by the earlier ones, such as the registered account
 * and the saved expiry.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talradex.view.CallScreen;
import com.talradex.view.DialPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Network quality, boot and network change, the register alarm, a cellular call, exit. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	@Test
	public void backgroundEvents() throws Exception {
		Device.boot();
		SignInTest.signIn("hong", "hong1234!");
		Device.pump(3000);
		assertTrue(Device.screen().contains("dialNetworkState <ImageView> img=callscreen_icon_bar4"));
		Servers.echo().stop();
		Device.pump(2500);
		assertTrue(Device.screen().contains("dialNetworkState <ImageView> img=callscreen_icon_bar1"));
		Servers.echo().open();

		// Counting REGISTERs before the events lets each assertion pin how many one event caused:
		// none for boot and one for each network change.
		int seen = Servers.sip().registers.size();
		Device.run("boot");
		Device.pump(500);
		assertEquals(seen, Servers.sip().registers.size());
		Device.run("network wifi");
		Device.pump(1000);
		assertEquals(seen + 1, Servers.sip().registers.size());
		assertEquals("wi-fi", RegistrationTest.text("networkType"));
		Device.run("network mobile");
		Device.pump(1000);
		assertEquals(seen + 2, Servers.sip().registers.size());
		assertEquals("3G", RegistrationTest.text("networkType"));

		Device.run("tab setting");
		Device.run("tap btnInfoDtl");
		Device.run("type expireTime 10");
		Device.run("tap btnOptSave");
		Device.run("network wifi");
		Device.pump(1000);
		// As with 1800 giving 1620 elsewhere, an expiry of 10 puts the alarm near 9 seconds, nine
		// tenths of the expiry; alarmIn accepts a trigger within 10 seconds of that.
		assertTrue(RegistrationTest.alarmIn(9));
		Device.run("tab dial");
		Device.pump(6000);
		Device.run("tap txtDial");
		Device.pump(4000);
		assertTrue(Collections.frequency(Servers.sip().registers, "12345 10") >= 2);

		OutgoingCallTest.dial("0212345678");
		Device.pump(2500);
		assertTrue(Device.top() instanceof CallScreen);
		Device.run("network mobile");
		assertEquals("LTE", RegistrationTest.text("networkType"));
		Device.run("cellular offhook");
		Device.pump(2000);
		assertTrue(Servers.sip().log.contains("BYE"));
		assertTrue(Device.top() instanceof DialPad);
		Device.run("cellular idle");

		Device.run("tab setting");
		Device.run("tap btnInfoDtl");
		Device.run("tap btnOptLogout");
		assertEquals(Integer.valueOf(1), Device.exitStatus);
		// The sleep gives the zero-expiry REGISTER time to reach the SIP server after logout has
		// already set the exit status.
		Thread.sleep(300);
		assertEquals("12345 0", Servers.sip().registers.get(Servers.sip().registers.size() - 1));
	}
}
