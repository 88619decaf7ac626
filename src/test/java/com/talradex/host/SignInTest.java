/*
 * Shares helpers with the other tests, such as the last toast, resource strings, filling the
 * sign-in form, a booted and signed-in start and read-only access to the app's database, and tests
 * the Login form end to end. The test steps through checks made before any request, each refusal
 * the sign-in server gives, an unreachable and an unanswering server, then a successful sign-in
 * and what it stores.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talradex.util.CryptoUtil;
import com.talradex.view.DialPad;
import com.talradex.view.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in on the Login form against the stand-in sign-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Gives an empty string when no toast has been shown, so comparisons fail instead of throwing.
	 */
	static String lastToast() {
		return Device.toasts.isEmpty() ? "" : Device.toasts.get(Device.toasts.size() - 1);
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Only fills and submits the form; callers pump afterwards so the server's reply can arrive.
	 */
	static void signIn(String id, String pw) throws Exception {
		Device.run("type textLoginId " + id);
		Device.run("type textLoginPw " + pw);
		Device.run("tap btnConfirm");
	}

	/** The app started and signed in as hong, registered, on the dial pad. */
	static void signedIn() throws Exception {
		Device.boot();
		signIn("hong", "hong1234!");
		Device.pump(2000);
	}

	/** The app's own database, read-only. */
	static SQLiteDatabase appDb() {
		// Callers close the returned database.
		return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("sipdial.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	static String setting(SQLiteDatabase db, String key) {
		try (Cursor c = db.rawQuery("SELECT SETTING_VALUE FROM TBL_SETTING WHERE SETTING_KEY = ?", new String[] {key})) {
			// Null when the key has no row; only the first row is read.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void signInChecksTheFormReportsEachRefusalAndStoresTheAccount() throws Exception {
		Device.boot();
		SignInServer server = Servers.signIn();

		// The request count is taken first so the test can show that an empty id and a
		// 21-character id are refused without reaching the server.
		int sent = server.requests.size();
		signIn("", "x");
		assertEquals(string(com.talradex.netdialsip.R.string.invalidLoginId), lastToast());
		signIn("abcdefghijklmnopqrstu", "x");
		assertEquals(string(com.talradex.netdialsip.R.string.invalidLoginId), lastToast());
		assertEquals(sent, server.requests.size());

		// An unknown id, a wrong password and a blocked account each get their own toast, and the
		// app stays on Login.
		signIn("nobody", "whatever1");
		Device.pump(1500);
		assertEquals(string(com.talradex.netdialsip.R.string.missmatchLoginId), lastToast());
		signIn("hong", "wrong-pass");
		Device.pump(1500);
		assertEquals(string(com.talradex.netdialsip.R.string.missmatchLoginPw), lastToast());
		signIn("lee", "lee9012!");
		Device.pump(1500);
		assertEquals(string(com.talradex.netdialsip.R.string.blockLoginId), lastToast());
		assertTrue(Device.top() instanceof Login);

		// With the server stopped, the failure toast must come within 3 s.
		server.stop();
		long start = System.currentTimeMillis();
		signIn("hong", "hong1234!");
		Device.pump(500);
		assertEquals(string(com.talradex.netdialsip.R.string.failLoginSvr), lastToast());
		assertTrue(System.currentTimeMillis() - start < 3000);
		server.open();

		// With a server that takes the request but never answers, no toast may appear in the first
		// 3.5 s, and the failure toast must be there 6 s after submitting.
		server.silent = true;
		int toasts = Device.toasts.size();
		signIn("hong", "hong1234!");
		Device.pump(3500);
		assertEquals(toasts, Device.toasts.size());
		Device.pump(2500);
		assertEquals(string(com.talradex.netdialsip.R.string.failLoginSvr), lastToast());
		server.silent = false;

		signIn("hong", "hong1234!");
		Device.pump(2000);
		assertTrue(Device.top() instanceof DialPad);

		SQLiteDatabase db = appDb();
		// The stored SIP id must differ from 12345 yet decrypt to it with the key the test uses,
		// with USE_CHK stored as 2; the login id is kept as given and the password encrypted.
		try (Cursor c = db.rawQuery("SELECT SIP_ID, USE_CHK FROM TBL_ACCOUNT", null)) {
			assertTrue(c.moveToFirst());
			assertNotEquals("12345", c.getString(0));
			assertEquals("12345", CryptoUtil.decrypt("CRYPTO_KEY_PLACEHOLDER", c.getString(0)));
			assertEquals("2", c.getString(1));
		}
		assertEquals("hong", setting(db, "SETTING06"));
		assertEquals("hong1234!", CryptoUtil.decrypt("CRYPTO_KEY_PLACEHOLDER", setting(db, "SETTING07")));
		db.close();
	}
}
