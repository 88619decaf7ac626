/*
 * Checks that a fresh install boots to the sign-in screen with the id field shown, the settings
 * table already filled, the SIP endpoint holding UDP port 5060 and the process still running.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talradex.view.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.net.DatagramSocket;

/** A fresh install starts from the launcher and reaches the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshInstallStartsAtTheSignInScreen() throws Exception {
		Device.boot();

		assertTrue(Device.top() instanceof Login);
		assertTrue(Device.find("textLoginId").isShown());
		assertTrue(Device.screen().contains("textLoginId"));

		SQLiteDatabase db = SignInTest.appDb();
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM TBL_SETTING", null)) {
			c.moveToFirst();
			assertTrue(c.getInt(0) > 0);
		}
		db.close();

		// Binding 5060 must fail, which shows the app already holds the port; if the bind succeeds
		// the test fails.
		try (DatagramSocket s = new DatagramSocket(5060)) {
			fail("the SIP endpoint did not bind its port");
		} catch (BindException expected) {
			assertNotNull(expected);
		}
		// Null means the app never called System.exit during start.
		assertEquals(null, Device.exitStatus);
	}
}
