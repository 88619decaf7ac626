/*
 * The host program (stand-in for the Android device and its launcher): runs the app inside
 * Robolectric and does the device's part. It starts the stand-in servers, launches MainActivity
 * as the launcher would, keeps the main looper running in step with real time, starts the
 * activities, services and tab contents the app asks for (Robolectric only records them), fires
 * due alarms, grants the manifest's permissions, and observes System.exit as the end of the
 * process. It registers the system providers the app uses (call log, contacts) and the app's
 * sounds and the phone's default ringtone with the media player, feeds the microphone a steady
 * tone and listens to the earpiece. It is the display, status bar and touch screen too: screen()
 * prints the app's notification, the ringer and vibrator, and the shown views; run() takes one
 * command a line (see COMMANDS), and a touch reaches only views that are shown. Start and the tests
 * drive the app through this class.
 */
package com.talradex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.view.MainActivity;
import com.talradex.warehouse.FixValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device {
	public static final String COMMANDS = "screen | tap ID | longtap ID | type ID TEXT | item ID N | slide ID DX | tab TAG | back | launch | wait SECONDS | ring NUMBER | hold | hangup | network wifi|mobile|none | boot | cellular idle|ringing|offhook | shot FILE.png | quit";

	/** The status the app passed to System.exit, or null while the process runs. */
	public static volatile Integer exitStatus = null;
	/** Every toast shown so far, oldest first. */
	public static final List<String> toasts = new ArrayList<>();
	/** Intents for other apps' screens (share chooser, mail), oldest first. */
	public static final List<Intent> otherApps = new ArrayList<>();
	/** Frames the earpiece played that were not silent. */
	public static volatile int loudFrames = 0;

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
	/** An activity started for a result -> {the activity that asked, its request code}. */
	private static final Map<Activity, Object[]> resultTo = new HashMap<>();
	private static final java.util.Set<ActivityController<? extends Activity>> paused = new java.util.HashSet<>();
	private static int toastsSeen = 0;
	/** The media players made so far: the status bar tells when one plays the ringtone. */
	private static final List<MediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
	private static final DataSource RINGTONE = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI);

	/** Thrown in place of ending the JVM when the app calls System.exit. */
	public static class ProcessExit extends SecurityException {
		public final int status;
		ProcessExit(int status) { super("System.exit(" + status + ")"); this.status = status; }
	}

	/** True when the app's own code (not the host or the test runner) asks to end the process. */
	private static boolean fromApp() {
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (e.getClassName().startsWith("com.talradex.") && !e.getClassName().startsWith("com.talradex.host.")) return true;
		}
		return false;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device comes up: servers, network, phone number, permissions; then the launcher starts the app. */
	public static void boot() throws Exception {
		Servers.start();
		// On a device System.exit ends the process, but here an exit asked by the app throws
		// ProcessExit and only the first status is kept, while exits from the host or the runner
		// go through.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) {
				if (!fromApp()) return;
				if (exitStatus == null) exitStatus = status;
				throw new ProcessExit(status);
			}
		});
		Application app = app();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(networkInfo("wifi"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");
		Robolectric.setupContentProvider(SystemProviders.CallLogProvider.class, CallLog.AUTHORITY);
		SystemProviders.ContactsProvider contacts = Robolectric.setupContentProvider(SystemProviders.ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts.load(Servers.data("contacts"), Servers.data("photo.png"));
		for (String sound : new String[] {"ringback", "busytone", "bell1", "bell2", "bell3", "bell4"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FixValue.LOG_PATH + sound + ".wav"), new ShadowMediaPlayer.MediaInfo(500, 0));
			int raw = app.getResources().getIdentifier(sound, "raw", app.getPackageName());
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw)), new ShadowMediaPlayer.MediaInfo(500, 0));
		}
		// the phone's own ringtone, a minute long, at the ringer volume a phone comes with
		ShadowMediaPlayer.addMediaInfo(RINGTONE, new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample = 0, start = 0;
			@Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// a microphone delivers 8000 samples a second: wait until these would have been spoken
				if (start == 0) start = System.nanoTime();
				// Unlike a real microphone this one always gives a 440 Hz tone at amplitude 8000,
				// 16-bit little-endian. A 320-byte read is 160 samples and is held until 160 × 125
				// µs = 20 ms after the previous one.
				long due = start + (sample + size / 2) * 125000L - System.nanoTime();
				if (blocking && due > 0) {
					try { Thread.sleep(due / 1000000, (int) (due % 1000000)); } catch (InterruptedException e) { return 0; }
				}
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for (int i = 0; i + 1 < data.length; i += 2) {
				// The earpiece only counts: a buffer with any sample above 500 in magnitude adds
				// one to loudFrames.
				if (Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))) > 500) { loudFrames++; return; }
			}
		});

		launch();
		pump(1500);
	}

	/** The launcher icon: starts MainActivity unless the app is already on the screen. */
	private static void launch() {
		if (!stack.isEmpty()) return;
		startActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class));
	}

	/** Runs the device for ms of real time: main looper, started components, alarms, toasts. */
	public static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		do {
			if (exitStatus != null) return;
			try {
				long now = System.currentTimeMillis();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - last)));
				last = now;
				serviceStarts();
				activityStarts();
				fireAlarms();
				settleStack();
				collectToasts();
				Thread.sleep(10);
			} catch (ProcessExit e) {
				return;
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				if (e.getCause() instanceof ProcessExit || exitStatus != null) return;
				throw e;
			}
		} while (System.currentTimeMillis() < end);
	}

	private static void serviceStarts() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = componentClass(intent);
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	private static void activityStarts() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
				// another app's screen (a share chooser, a mail app): the device hands it over
				if (!stack.isEmpty()) shadowOf(stack.get(0).get()).getNextStartedActivityForResult();
				otherApps.add(intent);
				System.out.println("(handed to another app: " + intent + ")");
				continue;
			}
			// the same start, as recorded with its request code; the asker is the screen in front
			ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(stack.get(0).get()).getNextStartedActivityForResult();
			Activity caller = top();
			startActivity(componentClass(intent), intent);
			if (forResult != null && forResult.requestCode >= 0 && caller != null) {
				resultTo.put(stack.get(stack.size() - 1).get(), new Object[] {caller, forResult.requestCode});
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> componentClass(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void startActivity(Class<? extends Activity> cls, Intent intent) {
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.pause();
			if (below.get() instanceof MainActivity) pauseTab();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
	}

	/** Finished activities leave the screen; the one beneath comes back to the front. */
	private static void settleStack() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				stack.remove(i);
				c.pause().stop().destroy();
				if (c.get() instanceof MainActivity) closeTabs();
				Object[] caller = resultTo.remove(c.get());
				if (caller != null) {
					shadowOf((Activity) caller[0]).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
				}
				changed = true;
			}
		}
		if (changed && !stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			top.resume();
			if (top.get() instanceof MainActivity) resumeTab();
		}
		startTabContent();
	}

	/** The current tab's content goes to the background with the tabs (another screen covers them). */
	private static void pauseTab() {
		ActivityController<? extends Activity> c = currentTab();
		if (c != null && !paused.contains(c)) {
			c.pause();
			paused.add(c);
		}
	}

	private static void resumeTab() {
		ActivityController<? extends Activity> c = currentTab();
		if (c != null && paused.remove(c)) c.resume();
	}

	/** The tabs' contents end with the tabs. */
	private static void closeTabs() {
		for (ActivityController<? extends Activity> c : tabs.values()) {
			if (!paused.remove(c)) c.pause();
			c.stop().destroy();
		}
		tabs.clear();
	}

	private static ActivityController<? extends Activity> currentTab() {
		MainActivity main = mainActivity();
		return main == null ? null : tabs.get(main.getTabHost().getCurrentTabTag());
	}

	/** TabHost only records its tabs: the current tab's activity is started by the host. */
	private static void startTabContent() {
		MainActivity main = mainActivity();
		if (main == null) return;
		TabHost host = main.getTabHost();
		String tag = host.getCurrentTabTag();
		if (tag == null || tabs.containsKey(tag)) return;
		Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(componentClass(intent), intent);
		tabs.put(tag, c);
		c.setup();
	}

	private static MainActivity mainActivity() {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() instanceof MainActivity && !c.get().isFinishing()) return (MainActivity) c.get();
		}
		return null;
	}

	private static void fireAlarms() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// Only one due alarm fires per pass, and any others fire on the following passes, about 10
		// ms apart.
		if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
			try {
				shadowOf(am).fireAlarm(alarm);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void collectToasts() {
		List<Toast> shown = shadowOf(app()).getShownToasts();
		for (; toastsSeen < shown.size(); toastsSeen++) {
			String text = ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text");
			toasts.add(text);
			System.out.println("toast: " + text);
		}
	}

	/** The activity on top of the screen; for the tabs, the current tab's content. */
	public static Activity top() {
		if (stack.isEmpty()) return null;
		Activity a = stack.get(stack.size() - 1).get();
		if (a instanceof MainActivity && ((MainActivity) a).getTabHost().getCurrentTabTag() != null) {
			ActivityController<? extends Activity> c = tabs.get(((MainActivity) a).getTabHost().getCurrentTabTag());
			if (c != null) return c.get();
		}
		return a;
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog d = dialog();
		if (d != null) roots.add(d.getWindow().getDecorView());
		Activity a = top();
		if (a != null) roots.add(a.getWindow().getDecorView());
		return roots;
	}

	/** The shown view with resource id name ID on the dialog or the top screen, or null. */
	public static View find(String id) {
		for (View root : roots()) {
			int resId = root.getResources().getIdentifier(id, "id", "com.talradex.netdialsip");
			if (resId == 0) resId = root.getResources().getIdentifier(id, "id", "android");
			View v = resId == 0 ? null : root.findViewById(resId);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}

	private static View need(String id) {
		View v = find(id);
		if (v == null) throw new IllegalArgumentException("no view " + id + " on screen");
		return v;
	}

	/** The status bar (the app's notification, ringing, vibrating), then each shown view of the dialog and the top screen: id name, class, text, state. */
	public static String screen() {
		StringBuilder out = new StringBuilder();
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			out.append("-- status bar --\n");
			if (n.contentView != null) describe(n.contentView.apply(app(), null), out, 1);
		}
		for (MediaPlayer p : players) {
			if (RINGTONE.equals(shadowOf(p).getDataSource()) && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) out.append("(the phone rings)\n");
		}
		if (shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating()) out.append("(the phone vibrates)\n");
		Activity a = top();
		out.append("== ").append(a == null ? "(nothing)" : a.getClass().getSimpleName());
		if (a != null && currentTab() != null && a == currentTab().get()) out.append(" [tab ").append(mainActivity().getTabHost().getCurrentTabTag()).append("]");
		out.append(" ==\n");
		for (View root : roots()) describe(root, out, 0);
		if (exitStatus != null) out.append("(process ended, status ").append(exitStatus).append(")\n");
		return out.toString();
	}

	private static void describe(View v, StringBuilder out, int depth) {
		if (v.getVisibility() != View.VISIBLE) return;
		String name = null;
		if (v.getId() > 0) {
			try { name = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { name = null; }
		}
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		if (v instanceof ImageView && v.getContentDescription() != null) text = v.getContentDescription().toString();
		if (name != null || (text != null && !text.isEmpty())) {
			out.append("  ".repeat(Math.min(depth, 8))).append(name == null ? "-" : name)
					.append(" <").append(v.getClass().getSimpleName()).append(">");
			if (text != null) out.append(" \"").append(text).append('"');
			if (text != null && text.isEmpty() && ((TextView) v).getHint() != null) out.append(" hint=\"").append(((TextView) v).getHint()).append('"');
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
				int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
				if (res > 0) out.append(" img=").append(v.getResources().getResourceEntryName(res));
			}
			if (v instanceof Checkable) out.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
			if (v.isSelected()) out.append(" [selected]");
			if (!v.isEnabled()) out.append(" [disabled]");
			if (v instanceof WebView) out.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
			if (v.getTag() != null) out.append(" tag=").append(v.getTag());
			if (v instanceof AdapterView) out.append(" items=").append(((AdapterView<?>) v).getCount());
			out.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), out, depth + 1);
		}
	}

	/** A finger on the screen at v: the window sees the touch begin and end without a gesture. */
	private static View touch(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long now = android.os.SystemClock.uptimeMillis();
		Activity a = top();
		// A real tap ends with ACTION_UP, but here the touch is cancelled and run() calls
		// performClick itself, so a view that clicks on ACTION_UP gets no click from the touch
		// alone.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
			MotionEvent ev = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
			if (a != null) a.dispatchTouchEvent(ev);
			ev.recycle();
		}
		return v;
	}

	/** The screen as a PNG picture (meaningful under native graphics, as the start runs). */
	private static String shot(String file) throws Exception {
		View root = top().getWindow().getDecorView();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return "saved " + file + "\n";
	}

	/** A connected network as a phone reports it: wi-fi, or mobile on LTE; none is null. */
	private static NetworkInfo networkInfo(String kind) {
		if (kind.equals("none")) return null;
		boolean mobile = kind.equals("mobile");
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, mobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI,
				mobile ? TelephonyManager.NETWORK_TYPE_LTE : 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", mobile ? "MOBILE" : "WIFI");
		ReflectionHelpers.setField(info, "mSubtypeName", mobile ? "LTE" : "");
		return info;
	}

	/** The device's network changes to wifi, mobile or none, and the system announces it. */
	private static void network(String kind) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(networkInfo(kind));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** A finger drags v sideways by dx pixels, as on the answer and reject sliders (a seek bar moves by dx steps). */
	private static void slide(View v, float dx) {
		// Unlike a finger, setProgress reports the change with fromUser false and starts or stops
		// no tracking.
		if (v instanceof SeekBar) {
			((SeekBar) v).setProgress(((SeekBar) v).getProgress() + (int) dx);
			return;
		}
		long now = android.os.SystemClock.uptimeMillis();
		float[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, dx / 2}, {MotionEvent.ACTION_MOVE, dx}, {MotionEvent.ACTION_UP, dx}};
		for (float[] m : moves) {
			MotionEvent ev = MotionEvent.obtain(now, now, (int) m[0], 10 + m[1], 10, 0);
			v.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	/** One command line as the user would give it; returns what the screen shows afterwards. */
	public static String run(String line) throws Exception {
		String[] w = line.trim().split("\\s+", 3);
		switch (w[0]) {
			case "screen": break;
			case "tap": touch(need(w[1])).performClick(); break;
			case "longtap": touch(need(w[1])).performLongClick(); break;
			case "type": {
				View v = touch(need(w[1]));
				((EditText) v).setText(w.length > 2 ? w[2] : "");
				break;
			}
			case "item": {
				AdapterView<?> list = (AdapterView<?>) touch(need(w[1]));
				int n = Integer.parseInt(w[2]);
				list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
				break;
			}
			case "tab": {
				MainActivity main = mainActivity();
				if (main == null) throw new IllegalArgumentException("no tabs on screen");
				pauseTab();
				main.getTabHost().setCurrentTabByTag(w[1]);
				resumeTab();
				break;
			}
			case "back": top().onBackPressed(); break;
			case "launch": launch(); break;
			case "slide": slide(need(w[1]), Float.parseFloat(w[2])); break;
			case "ring": Servers.sip().ring(w[1]); break;
			case "hangup": Servers.sip().hangup(); break;
			case "hold": Servers.sip().hold(); break;
			case "network": network(w[1]); break;
			case "shot": return shot(w[1]);
			case "boot": app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
			case "cellular": {
				int state = w[1].equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK : w[1].equals("ringing") ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE;
				shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
				break;
			}
			case "wait": pump((long) (Double.parseDouble(w[1]) * 1000)); return screen();
			default: throw new IllegalArgumentException("commands: " + COMMANDS);
		}
		pump(300);
		return screen();
	}
}
