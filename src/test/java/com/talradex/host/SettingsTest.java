package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.talradex.netdialsip.R;
import com.talradex.view.DialPad;
import com.talradex.view.DialogVolume;
import com.talradex.view.Login;
import com.talradex.view.Setting;
import com.talradex.view.WebActivity;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.VoSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Options, accounts, bell preview, volume, FAQ, log send, password change and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Fills and saves the new-account form with a SIP password of sippw plus the id and a fixed
	 * domain and port; the Setting tab must be showing, because a touch on a view that is not
	 * shown throws.
	 */
	static void account(String title, String id) throws Exception {
		Device.run("tap btnNewAccount");
		Device.run("type setAccountNm " + title);
		Device.run("type setAccountId " + id);
		Device.run("type setPassword sippw" + id);
		Device.run("type setDomain voip-customer.example");
		Device.run("type setPort 5070");
		Device.run("tap btnInfoSave");
	}

	@Test
	public void settingsJobs() throws Exception {
		SignInTest.signedIn();
		Device.run("tab setting");
		// The codec flag is read before the tap so the later check expects its inverse whichever
		// default it had.
		boolean ulaw = DataWarehouse.voSetting.codecG711U;
		Device.run("tap setAudioUlaw");
		Device.run("type expireTime 900");
		Device.run("tap setDtmfRC");
		Device.run("tap bell3");
		// The bell player is read by reflection from the Setting tab's content; tapping bell3 must
		// have pointed it at bell3.wav under LOG_PATH and started it.
		MediaPlayer bell = ReflectionHelpers.getField(Device.top(), "ringBell");
		assertEquals(DataSource.toDataSource(FixValue.LOG_PATH + "bell3.wav"), shadowOf(bell).getDataSource());
		assertTrue(bell.isPlaying());
		Device.run("tap btnOptSave");
		assertEquals(SignInTest.string(R.string.saveSucc), SignInTest.lastToast());
		// A freshly built VoSetting must carry the saved values, so the save has to reach storage
		// and not just the shared instance.
		VoSetting stored = new VoSetting();
		assertEquals(900, stored.expireTime);
		assertEquals("1", stored.optDtmfType);
		assertEquals("bell3", stored.bellType);
		assertEquals(!ulaw, stored.codecG711U);
		// Leaving the tab and coming back pauses and resumes its content, after which the field
		// must still show 900.
		Device.run("tab dial");
		Device.run("tab setting");
		Device.run("tap btnInfoDtl");
		assertEquals("900", ((EditText) Device.find("expireTime")).getText().toString());

		// Saving an empty new-account form must be refused with the form-check toast.
		Device.run("tap btnNewAccount");
		Device.run("tap btnInfoSave");
		assertEquals(SignInTest.string(R.string.validFormChk), SignInTest.lastToast());
		account("Office", "23456");
		assertEquals(1, ListsTest.items("accList"));
		Device.run("tap expandChk");
		assertEquals("23456", RegistrationTest.text("setAccountId"));
		assertEquals("Office", RegistrationTest.text("setAccountNm"));
		// Deleting the only account empties the list; it is then added again so it can be put to
		// use.
		Device.run("tap btnInfoDel");
		assertEquals(0, ListsTest.items("accList"));
		account("Office", "23456");
		// Putting the account to use must, within 1.5 s, make the SIP server record a register for
		// 23456 with the 900 expiry saved above, and make it the shared current account.
		Device.run("tap useChkImg");
		Device.pump(1500);
		assertTrue(Servers.sip().registers.contains("23456 900"));
		assertEquals("23456", DataWarehouse.voAccount.sipId);

		Device.run("tap btnInfoDtl");
		Device.run("tap settingVol");
		assertTrue(Device.top() instanceof DialogVolume);
		Device.run("tap volumeClose");
		Device.run("tap openFaq");
		assertTrue(Device.top() instanceof WebActivity);
		String url = shadowOf((WebView) Device.find("webViewFrame")).getLastLoadedUrl();
		assertTrue(url.endsWith("/FmcManagerNEO/jsp_notice/v_notice.jsp?noticeType=NEO"));
		Device.run("back");
		assertTrue(Device.top() instanceof Setting);

		Device.run("tap logSend");
		// The app's share goes out as a chooser, which the host records as another app's screen;
		// the wrapped ACTION_SEND must carry a non-empty file under LOG_PATH whose name starts
		// with LOG.
		Intent chooser = Device.otherApps.get(Device.otherApps.size() - 1);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(zip.getPath()).length() > 0);
		assertTrue(zip.getPath().startsWith(FixValue.LOG_PATH + "LOG"));

		Device.run("tap modPasswd");
		assertTrue(Device.top() instanceof Login);
		assertTrue(Device.find("passwdPanel").isShown());
		// After the change the app may come back to either the dial pad or the Setting tab; the
		// sign-in server must now hold the new password.
		PasswordChangeTest.change("hong1234!", "hongNew12!", "hongNew12!");
		Device.pump(2000);
		assertTrue(Device.top() instanceof DialPad || Device.top() instanceof Setting);
		assertEquals("hongNew12!", Servers.signIn().accounts.get("hong").password);

		Device.run("tab setting");
		Device.run("tap btnInfoDtl");
		// Logout must end the process with status 1, leave logoff.ini behind and mark no stored
		// account as in use.
		Device.run("tap btnOptLogout");
		assertEquals(Integer.valueOf(1), Device.exitStatus);
		assertTrue(new File(FixValue.LOG_PATH + "logoff.ini").exists());
		SQLiteDatabase db = SignInTest.appDb();
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM TBL_ACCOUNT WHERE USE_CHK != '0'", null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
		db.close();
	}
}
