/*
 * Seeds a saved login whose password the sign-in server rejects and boots the device. It then
 * checks that the app exits with status 1, that the last toast gives the reason, and that the SIP
 * id stored in TBL_ACCOUNT is now blank.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A saved password the server refuses clears the stored account and ends the app, telling why. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInRefusedTest {
	@Test
	public void wrongSavedPasswordEndsTheApp() throws Exception {
		SavedLogin.write("hong", "old-password", "12345");
		Device.boot();
		Device.pump(2000);
		assertEquals(Integer.valueOf(1), Device.exitStatus);
		assertEquals("[LOGIN PW] 저장된 비밀번호 정보가 상이하여 종료 합니다.", SignInTest.lastToast());

		SQLiteDatabase db = SignInTest.appDb();
		try (Cursor c = db.rawQuery("SELECT SIP_ID FROM TBL_ACCOUNT", null)) {
			c.moveToFirst();
			assertEquals("", c.getString(0));
		}
		db.close();
	}
}
