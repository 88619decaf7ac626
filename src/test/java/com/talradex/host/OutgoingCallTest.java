/*
 * Places a call to a known number and follows it from dialling to connected. It checks the caller
 * name, the elapsed time, audio both ways and the call notification, then ends the call and finds
 * it at the top of the call log as outgoing. A second number gets a busy answer: the 486 title and
 * the busytone player are checked before the pad returns. Dialling the account's own number is
 * refused with a toast. The other tests share dial, which taps one digit key per character, and
 * calls, which reads the call log newest first.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.talradex.netdialsip.R;
import com.talradex.view.CallScreen;
import com.talradex.view.DialPad;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** An outgoing call rings, connects with audio both ways, ends and is logged; a busy number; the guards. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
	static void dial(String number) throws Exception {
		// Each character maps to its key by c - '0', so only the digits 0-9 work; any other
		// character indexes outside the array and throws.
		for (char c : number.toCharArray()) {
			String[] keys = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
			Device.run("tap " + keys[c - '0']);
		}
		Device.run("tap call");
	}

	static Cursor calls() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] {"number", "type"}, null, null, "_id DESC");
	}

	@Test
	public void callConnectsWithAudioEndsAndIsLogged() throws Exception {
		SignInTest.signedIn();

		dial("0212345678");
		assertTrue(Device.top() instanceof CallScreen);
		assertEquals(SignInTest.string(R.string.dialing), RegistrationTest.text("upperTitle"));
		Device.pump(3000);
		assertEquals(SignInTest.string(R.string.connected), RegistrationTest.text("upperTitle"));
		assertEquals("홍길동", RegistrationTest.text("callCardName"));
		assertTrue(Device.find("elapsedTime").isShown());
		assertTrue(Servers.sip().log.contains("INVITE 0212345678"));
		assertTrue(Servers.sip().call.packets > 20);
		assertTrue(Device.loudFrames > 20);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Renders the notification's remote view so its call row can be read; the number shows
		// grouped as 02-1234-5678.
		View bar = shadowOf(nm).getNotification(FixValue.LOADING_LAYOUT).contentView.apply(RuntimeEnvironment.getApplication(), null);
		assertEquals(View.VISIBLE, bar.findViewById(R.id.notiCallView).getVisibility());
		assertEquals("02-1234-5678", ((TextView) bar.findViewById(R.id.notiCallDest)).getText().toString());

		Device.run("tap btnEndCall");
		Device.pump(2000);
		assertTrue(Device.top() instanceof DialPad);
		assertTrue(Servers.sip().log.contains("BYE"));
		try (Cursor c = calls()) {
			assertTrue(c.moveToFirst());
			assertEquals("0212345678", c.getString(0));
			assertEquals(CallLog.Calls.OUTGOING_TYPE, c.getInt(1));
		}

		dial("0311112222");
		Device.pump(1000);
		assertTrue(RegistrationTest.text("upperTitle").startsWith("486"));
		// busytone is a private field read by reflection; its source must be busytone.wav under
		// LOG_PATH, and it must have started or already finished.
		MediaPlayer busy = ReflectionHelpers.getField(DataWarehouse.media, "busytone");
		assertNotNull(busy);
		assertEquals(DataSource.toDataSource(FixValue.LOG_PATH + "busytone.wav"), shadowOf(busy).getDataSource());
		assertTrue(shadowOf(busy).getState() == ShadowMediaPlayer.State.STARTED || shadowOf(busy).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		Device.pump(4000);
		assertTrue(Device.top() instanceof DialPad);

		// Recording the toast count first picks out the toast this dial produces; 12345 is the id
		// the account registers with.
		int toasts = Device.toasts.size();
		dial("12345");
		assertEquals("자기 자신에게 전화를 걸 수 없습니다.", Device.toasts.get(toasts));
		assertTrue(Device.top() instanceof DialPad);
	}
}
