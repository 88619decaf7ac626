/*
 * Checks that a signed-in phone shows itself registered on the dial pad and in the notification,
 * and that the keys edit the dialled number. The other tests share two helpers: text reads any
 * TextView by id, and alarmIn scans every alarm the platform has scheduled.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talradex.netdialsip.R;
import com.talradex.warehouse.FixValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 5, 6 and 14: after sign-in the phone registers, the dial pad and the notification show it; the keys edit the number. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	static String text(String id) {
		return ((TextView) Device.find(id)).getText().toString();
	}

	/** True when the register alarm is set at about seconds from now. */
	static boolean alarmIn(long seconds) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Matches an alarm that triggers within 10 seconds of now plus the given seconds; for
			// 1620, any trigger strictly between 1610 and 1630 seconds ahead counts.
			if (Math.abs(a.getTriggerAtMs() - System.currentTimeMillis() - seconds * 1000) < 10000) return true;
		}
		return false;
	}

	@Test
	public void signedInPhoneRegistersAndDialPadEdits() throws Exception {
		SignInTest.signedIn();

		assertEquals(SignInTest.string(R.string.reg200Ready), text("txtIsReg"));
		assertEquals("1-2345", text("accountNm"));
		assertTrue(Device.screen().contains("imgIsReg <ImageView> img=regok"));
		assertTrue(Servers.sip().registers.contains("12345 1800"));
		// Registering with expiry 1800 sets the re-register alarm at 1620 seconds, nine tenths of
		// the expiry.
		assertTrue(alarmIn(1620));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		View bar = shadowOf(nm).getNotification(FixValue.LOADING_LAYOUT).contentView.apply(RuntimeEnvironment.getApplication(), null);
		assertEquals(SignInTest.string(R.string.reg200Ready), ((TextView) bar.findViewById(R.id.notiStateText)).getText().toString());
		assertEquals("1-2345", ((TextView) bar.findViewById(R.id.notiSipId)).getText().toString());

		Device.run("tap one");
		Device.run("tap two");
		Device.run("tap star");
		Device.run("tap sharp");
		assertEquals("12*#", text("txtDial"));
		Device.run("tap del");
		assertEquals("12*", text("txtDial"));
		// A long press on del clears the whole field, where a tap removes one character.
		Device.run("longtap del");
		assertEquals("", text("txtDial"));

		Device.run("tap call");
		assertEquals(SignInTest.string(R.string.noTelNo), SignInTest.lastToast());
		// With the field empty, call gives noTelNo; once evenDialTelNo holds a number, call puts
		// that number in the field.
		com.talradex.warehouse.DataWarehouse.voDialpad.evenDialTelNo = "0212345678";
		Device.run("tap call");
		assertEquals("0212345678", text("txtDial"));
	}
}
