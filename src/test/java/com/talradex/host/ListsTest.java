/*
 * Seeds three call-log rows, then walks the recent-calls, contacts and speed-dial tabs and the
 * dial pad's quick search, placing and ending a call from each list. history writes rows through
 * the platform call-log provider with a date offset in minutes, items counts the rows of any
 * adapter view, and endCall hangs up from the call screen. The steps depend on each other: the
 * speed-dial slot saved midway is what the long press on key two dials later.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.widget.AdapterView;

import com.talradex.netdialsip.R;
import com.talradex.view.CallScreen;
import com.talradex.view.DialogQuickChoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10-12 and the dial pad's quick search: recent calls, contacts, speed dial. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/** A call the device made or took before: number, type, when, and the name it cached. */
	static void history(String number, int type, long minutesAgo, String name) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("name", name);
		v.put("type", type);
		// minutesAgo 10 gives a date 600000 ms before now, so the missed call is the newest row
		// and item 0 of the unfiltered list.
		v.put("date", System.currentTimeMillis() - minutesAgo * 60000);
		v.put("duration", 30);
		v.put("new", 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	static int items(String id) {
		return ((AdapterView<?>) Device.find(id)).getCount();
	}

	static void endCall() throws Exception {
		assertTrue(Device.top() instanceof CallScreen);
		Device.run("tap btnEndCall");
		Device.pump(1500);
	}

	@Test
	public void recentContactsSpeedDialAndQuickSearch() throws Exception {
		SignInTest.signedIn();
		history("0298765432", CallLog.Calls.INCOMING_TYPE, 30, "김철수");
		history("0212345678", CallLog.Calls.OUTGOING_TYPE, 20, "홍길동");
		history("0422223333", CallLog.Calls.MISSED_TYPE, 10, "Alice Kim");

		Device.run("tab log");
		// Each filter leaves one of the three seeded rows, and the all filter brings back three.
		assertEquals(3, items("recentList"));
		Device.run("tap recentRecv");
		assertEquals(1, items("recentList"));
		Device.run("tap recentSend");
		assertEquals(1, items("recentList"));
		Device.run("tap recentMissed");
		assertEquals(1, items("recentList"));
		Device.run("tap recentAll");
		assertEquals(3, items("recentList"));
		Device.run("item recentList 0");
		assertTrue(Device.find("infoPanel").isShown());
		assertEquals("Alice Kim", RegistrationTest.text("recentDtlName"));
		assertEquals(1, items("recentDtlList"));
		Device.run("tap recentDtlCall");
		assertTrue(Servers.sip().log.contains("INVITE 0422223333"));
		endCall();

		Device.run("tab contact");
		// Four contacts are listed before filtering; a search by Hangul initial consonants or by a
		// Latin prefix each narrows the list to one.
		assertEquals(4, items("contactList"));
		Device.run("type contactSearchTxt ㅎㄱ");
		assertEquals(1, items("contactList"));
		Device.run("type contactSearchTxt Ali");
		assertEquals(1, items("contactList"));
		Device.run("type contactSearchTxt 홍");
		Device.run("item contactList 0");
		assertEquals("홍길동", RegistrationTest.text("contactDtlName"));
		// The matched contact has two numbers, and item 1 dials the second.
		assertEquals(2, items("contactPhonesList"));
		Device.run("item contactPhonesList 1");
		assertTrue(Servers.sip().log.contains("INVITE 01011112222"));
		endCall();

		Device.run("tab speed");
		Device.run("tap speedDial2");
		assertEquals("2", RegistrationTest.text("spInfoDialNo"));
		// Saving with no number chosen is refused with the validFormChk toast. Picking contact
		// item 1 fills the name and number, and the next save writes the row checked in
		// TBL_SPEEDNO.
		Device.run("tap btnSpSave");
		assertEquals(SignInTest.string(R.string.validFormChk), SignInTest.lastToast());
		Device.run("tap btnSpContact");
		Device.run("item spDialContactList 1");
		assertEquals("김철수", RegistrationTest.text("spInfoContactNm"));
		assertEquals("0298765432", RegistrationTest.text("spSaveTelNo"));
		Device.run("tap btnSpSave");
		SQLiteDatabase db = SignInTest.appDb();
		try (Cursor c = db.rawQuery("SELECT SP_DIAL_TEL FROM TBL_SPEEDNO WHERE SP_DIAL_ID = ?", new String[] {"2"})) {
			assertTrue(c.moveToFirst());
			assertEquals("0298765432", c.getString(0));
		}
		db.close();

		Device.run("tab dial");
		// A long press on a digit key dials that speed-dial slot; slot 3 is empty and gives
		// noTelNo.
		Device.run("longtap two");
		assertTrue(Servers.sip().log.contains("INVITE 0298765432"));
		endCall();
		Device.run("longtap three");
		assertEquals(SignInTest.string(R.string.noTelNo), SignInTest.lastToast());

		Device.run("tap zero");
		Device.run("tap two");
		Device.run("tap one");
		// Typing 021 shows the best match in quickSearchTop and the match count in
		// quickSearchMulti. Deleting the 1 widens the prefix to 02 and the count to 2, and tapping
		// the count opens the choice dialog, whose item 1 fills txtDial.
		assertEquals("홍길동\n0212345678", RegistrationTest.text("quickSearchTop"));
		assertEquals("1", RegistrationTest.text("quickSearchMulti"));
		Device.run("tap del");
		assertEquals("2", RegistrationTest.text("quickSearchMulti"));
		Device.run("tap quickSearchMulti");
		assertTrue(Device.top() instanceof DialogQuickChoice);
		Device.run("item quickChoiceList 1");
		Device.pump(300);
		assertEquals("0298765432", RegistrationTest.text("txtDial"));
	}
}
