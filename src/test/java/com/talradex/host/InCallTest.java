/*
 * Drives one outgoing call through every in-call control and checks each effect on what the SIP
 * server's far side hears or sees. The helpers decode the A-law frames the server captured into
 * PCM, measure their peak or the Goertzel power at one frequency, and read button colours and
 * tags. The steps run in order on shared call state: mute, speaker, the volume dialog, DTMF sent
 * as signalling and as tone, a WAV recording, hold, a second call that is cancelled, a third
 * merged into a conference, and a fourth held by the far side. At the end it checks that the gain
 * and the recording path persisted in the app database.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;

import com.talradex.netdialsip.R;
import com.talradex.view.CallScreen;
import com.talradex.view.DialogVolume;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Mute, speaker, volume, DTMF, record, hold, a second call with cancel and conference, the far side's hold. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
	/**
	 * Expands one G.711 A-law byte to a 16-bit sample: undo the 0x55 inversion, split out the
	 * 3-bit segment and 4-bit mantissa, add the half-step bias (8 or 0x108) and shift by segment;
	 * a set top bit means positive. Example: 0xD5 gives a=0x80, t=0, seg=0, so t=8 and the result
	 * is +8.
	 */
	static short alaw(byte b) {
		int a = (b ^ 0x55) & 0xFF, t = (a & 0x0F) << 4, seg = (a & 0x70) >> 4;
		t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : (t + 0x108) << (seg - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	/** What the far side heard of the call over the last second, decoded. */
	static short[] heard(SipServer.Call call) {
		List<byte[]> frames;
		// Copies the list under the lock on call.heard, so the decode loop works on a fixed
		// snapshot while frames may still be appended.
		synchronized (call.heard) { frames = new ArrayList<>(call.heard); }
		// Sizes the buffer for 160 samples per frame, 20 ms at 8 kHz; the n < pcm.length guard
		// drops any bytes beyond that.
		short[] pcm = new short[frames.size() * 160];
		int n = 0;
		for (byte[] f : frames) for (byte b : f) if (n < pcm.length) pcm[n++] = alaw(b);
		return pcm;
	}

	static int peak(short[] pcm, int from) {
		int max = 0;
		for (int i = from; i < pcm.length; i++) max = Math.max(max, Math.abs(pcm[i]));
		return max;
	}

	/** Goertzel power of hz in pcm, per sample. */
	static double power(short[] pcm, double hz) {
		// Goertzel recurrence with k = 2cos(2πf/8000); the closing expression is the squared
		// magnitude at hz, divided by the length so runs of different size compare. An empty array
		// gives 0/0, which is NaN.
		double k = 2 * Math.cos(2 * Math.PI * hz / 8000), s1 = 0, s2 = 0;
		for (short v : pcm) { double s = v + k * s1 - s2; s2 = s1; s1 = s; }
		return (s1 * s1 + s2 * s2 - k * s1 * s2) / pcm.length;
	}

	/** The colour a call option button shows now. */
	static int color(String id) {
		// getCurrent returns the drawable for the button's present state, so a toggled option
		// shows a different colour from an untoggled one such as callOptDtmf.
		return ((ColorDrawable) Device.find(id).getBackground().getCurrent()).getColor();
	}

	static String tag(String id) {
		return String.valueOf(Device.find(id).getTag());
	}

	/** Keypad, the number 0298765432 on the call screen's keys, then make. */
	static void secondCall() throws Exception {
		// callOptTran opens the keypad for a new number; the field is cleared one key at a time
		// before the ten digits go in, and callOptHold then places the call.
		Device.run("tap callOptTran");
		while (!RegistrationTest.text("txtDial").isEmpty()) Device.run("tap del");
		for (String key : new String[] {"zero", "two", "nine", "eight", "seven", "six", "five", "four", "three", "two"}) Device.run("tap " + key);
		Device.run("tap callOptHold");
	}

	@Test
	public void inCallFeatures() throws Exception {
		SignInTest.signedIn();
		OutgoingCallTest.dial("0212345678");
		Device.pump(2500);
		SipServer.Call first = Servers.sip().call;
		// A peak above 4000 means the far side hears loud audio; once muted, the peak must fall
		// below 100.
		assertTrue(peak(heard(first), 0) > 4000);

		Device.run("tap callOptMute");
		Device.pump(1200);
		assertTrue(peak(heard(first), 0) < 100);
		assertNotEquals(color("callOptMute"), color("callOptDtmf"));
		Device.run("tap callOptMute");
		Device.pump(1200);
		assertTrue(peak(heard(first), 0) > 4000);
		assertEquals(color("callOptMute"), color("callOptDtmf"));

		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		Device.run("tap callOptSpk");
		assertTrue(audio.isSpeakerphoneOn());
		Device.run("tap callOptSpk");
		assertFalse(audio.isSpeakerphoneOn());

		// Reading the gain before the slide lets the check expect exactly 20 more, and the same
		// value is later found persisted as SETTING04.
		int txGain = DataWarehouse.voSetting.txGain;
		Device.run("tap callOptVol");
		assertTrue(Device.top() instanceof DialogVolume);
		Device.run("slide txGainContol 20");
		assertEquals(txGain + 20, DataWarehouse.voSetting.txGain);
		assertEquals(String.valueOf(txGain + 20), RegistrationTest.text("txGainValue"));
		Device.run("tap volumeClose");
		assertTrue(Device.top() instanceof CallScreen);

		// Type 1 sends keys as signalling, collected in the server's dtmf buffer. Type 2 plays the
		// tone into the audio: key 3 is 697 Hz + 1477 Hz, so 1477 Hz must carry over 20 times the
		// power at 1209 Hz.
		DataWarehouse.voSetting.optDtmfType = "1";
		Device.run("tap callOptDtmf");
		Device.run("tap one");
		Device.run("tap five");
		Device.pump(300);
		assertEquals("15", Servers.sip().dtmf.toString());
		DataWarehouse.voSetting.optDtmfType = "2";
		Device.run("tap three");
		Device.pump(100);
		short[] tone = heard(first);
		assertTrue(power(tone, 1477) > 20 * power(tone, 1209));
		Device.run("tap callOptDtmf");

		Device.run("tap callOptRec");
		Device.pump(1000);
		Device.run("tap callOptRec");
		// Recordings are REC_*.wav files in LOG_PATH; exactly one must exist after one start and
		// stop.
		File[] recs = new File(FixValue.LOG_PATH).listFiles((d, name) -> name.startsWith("REC_") && name.endsWith(".wav"));
		assertEquals(1, recs.length);
		byte[] wav = Files.readAllBytes(recs[0].toPath());
		assertEquals("RIFF", new String(wav, 0, 4));
		assertTrue(wav.length > 44 + 8000);
		int loud = 0;
		// Reads 16-bit little-endian samples after the 44-byte header; more than 1000 loud samples
		// shows audio was recorded rather than silence.
		for (int i = 44; i + 1 < wav.length; i += 2) if (Math.abs((short) ((wav[i] & 0xFF) | (wav[i + 1] << 8))) > 4000) loud++;
		assertTrue(loud > 1000);

		Device.run("tap callOptHold");
		Device.pump(800);
		assertEquals(SignInTest.string(R.string.hold), RegistrationTest.text("upperTitle"));
		// While the call is held, the far side's echo stops; resuming restores it.
		assertFalse(first.echo);
		Device.run("tap callOptHold");
		Device.pump(800);
		assertEquals(SignInTest.string(R.string.connected), RegistrationTest.text("upperTitle"));
		assertTrue(first.echo);

		secondCall();
		Device.pump(4500);
		SipServer.Call second = Servers.sip().call;
		assertTrue(Servers.sip().log.contains("INVITE 0298765432"));
		// While the second call rings, the end button is tagged CANCEL and the subtitle shows the
		// first call still connected; ending then cancels only the second call.
		assertEquals("CANCEL", tag("btnEndCall"));
		assertEquals(SignInTest.string(R.string.connected), RegistrationTest.text("upperTitleSub"));
		Device.run("tap btnEndCall");
		Device.pump(1000);
		assertTrue(second.ended);
		assertTrue(first.echo);
		assertEquals(SignInTest.string(R.string.connected), RegistrationTest.text("upperTitle"));

		secondCall();
		Device.pump(4500);
		SipServer.Call third = Servers.sip().call;
		// Once the third call answers, callOptHold is tagged CONF. Tapping it puts both lines in
		// state 12, and both far sides hear loud audio.
		assertEquals("CONF", tag("callOptHold"));
		Device.run("tap callOptHold");
		Device.pump(1500);
		assertEquals(12, DataWarehouse.voLine[0].getCallState());
		assertEquals(12, DataWarehouse.voLine[1].getCallState());
		assertTrue(peak(heard(first), 0) > 4000 && peak(heard(third), 0) > 4000);
		Device.run("tap btnEndCall");
		Device.pump(2000);

		OutgoingCallTest.dial("0212345678");
		Device.pump(2500);
		SipServer.Call fourth = Servers.sip().call;
		// When the far side puts the call on hold, the app answers 200 and sends fewer than 5
		// packets in the following second.
		Device.run("hold");
		Device.pump(500);
		assertTrue(Servers.sip().log.contains("200"));
		int packets = fourth.packets;
		Device.pump(1000);
		assertTrue(fourth.packets - packets < 5);
		Device.run("hangup");
		Device.pump(5000);
		assertFalse(Device.top() instanceof CallScreen);

		SQLiteDatabase db = SignInTest.appDb();
		// The gain set through the volume dialog and the recording's path both outlive the calls
		// in the app database.
		assertEquals(String.valueOf(txGain + 20), SignInTest.setting(db, "SETTING04"));
		try (Cursor c = db.rawQuery("SELECT FILE_PATH FROM TBL_CALL_REC", null)) {
			assertTrue(c.moveToFirst());
			assertEquals(recs[0].getPath(), c.getString(0));
		}
		db.close();
	}
}
