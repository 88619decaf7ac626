/*
 * Counts idle seconds while the activity is resumed and, after a run of them, posts message 2013
 * to the main activity handler. onResume starts a fresh TimerThread and onPause interrupts it.
 * dispatchTouchEvent resets the shared visibleTime counter, and subclasses can also reset it
 * through setVisibleTimerZero.
 */
package com.talradex.view;

import android.app.Activity;
import android.view.MotionEvent;

import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;

/**
 * 일정 시간 동안 터치 입력이 없으면 메인 액티비티 핸들러에 메시지를 보내는 Activity
 */
public class TimerActivity extends Activity {
	
	private TimerThread timer;
	/**
	 * Seconds since the last reset, shared by the UI thread and the timer thread.
	 */
	protected int visibleTime;
	
	protected void setVisibleTimerZero() {
		visibleTime = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		visibleTime = 0;
		timer = new TimerThread();
		timer.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		visibleTime = 0;
		try {
			if (timer != null && timer.isAlive()) {
				timer.interrupt();
				timer = null;
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		visibleTime = 0;
		return super.dispatchTouchEvent(ev);
	}

	private class TimerThread extends Thread {
		@Override
		public void run() {
			// A second is counted unless registerDialog exists while registeredSip is empty, which
			// pauses the countdown. The loop ends once the count reaches 13 without a reset.
			while (visibleTime < 13) {
				try {
					sleep(1000L);
				} catch (InterruptedException e) {
					// An interrupt from onPause ends the thread without sending a message.
					visibleTime = 0;
					return;
				}
				if (DataWarehouse.registerDialog != null) {
					if (!DataWarehouse.registeredSip.equals("")) visibleTime++;
				} else {
					visibleTime++;
				}
			}
			// When the loop ends normally the count is 13, so only a missing handler stops the
			// message.
			if (visibleTime >= 12 
					&& DataWarehouse.mainActivityHandler != null) {
				CommonUtil.printLog("INFO", "[TimerActivity] MainActivityDistroyThread destroy mainactivity");
				DataWarehouse.mainActivityHandler
					.obtainMessage(2013)
					.sendToTarget();
			}
		}
	} // end class TimerThread
} // end class TimerActivity
