/*
 * Shows a loading screen while a broadcast asks for the service to start, then hands control back
 * to the main activity. onCreate publishes a static handler and starts a thread that sends the
 * IFILTER_START_SERVICE broadcast. When a message with what 2021 arrives on that handler, it
 * clears the static reference, forwards 2021 to DataWarehouse.mainActivityHandler and finishes. On
 * the SITE_HD site the layout background animates while the window has focus and stops in onStop.
 */
package com.talradex.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

public class Loading extends Activity {
	/**
	 * Static entry point for whatever reports loading completion; it is null before onCreate and
	 * again after 2021 has been handled.
	 */
	public static Handler loadingHandler = null;
	private AnimationDrawable animation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(FixValue.LOADING_LAYOUT);

		// Only the SITE_HD layout background is cast to an AnimationDrawable; on other sites
		// animation stays null, which the focus and stop callbacks check for.
		if (FixValue.SITE_CODE == FixValue.SITE_HD) {
			LinearLayout introLayout = (LinearLayout) findViewById(R.id.introView);
			animation = (AnimationDrawable) introLayout.getBackground();
		}

		loadingHandler = new LoadingHandler();
		new InitialThread().start();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (animation != null) {
			animation.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (animation != null) {
			animation.stop();
		}
	}

	@Override
	public void onBackPressed() {}

	private class LoadingHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			try {
				CommonUtil.printLog("INFO", "[LoginHandler] handleMessage!! what[" + msg.what + "] arg1[" + msg.arg1 + "] arg2[" + msg.arg2 + "]");
				if (msg.what == 2021) { // 서비스로딩 완료
					// Cleared before forwarding, so later senders find null instead of a handler
					// whose activity is finishing.
					loadingHandler = null;
					DataWarehouse.mainActivityHandler.obtainMessage(2021).sendToTarget();

					Loading.this.finish();
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}

	private class InitialThread extends Thread {
		@Override
		public void run() {
			// Only the broadcast is sent from this worker thread; completion comes back later as
			// message 2021 on loadingHandler.
			Loading.this.sendBroadcast(new Intent(FixValue.IFILTER_START_SERVICE));
		}
	}
}
