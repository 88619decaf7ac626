/*
 * Hosts the app's tabbed main screen and coordinates startup, shutdown and a server-connection
 * alert through shared static state in DataWarehouse. onCreate turns away a second instance and
 * keeps any number from a tel: URI for 30 seconds. It then registers this activity and its handler
 * in DataWarehouse and either continues with onInitialEnd or starts Loading. Other components
 * drive it by posting numeric codes to MainActivityHandler, which can route to login, build the
 * five tabs, select the first tab, move to the background or close. onClose and the unexpected
 * branch of onDestroy release the same shared resources, and isReservedDestroy tells those two
 * destroy paths apart.
 */
package com.talradex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.talradex.assist.RoundTripTimeThread;
import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

import java.io.File;

public class MainActivity extends TabActivity {
	
	/**
	 * Set before every finish() this class calls itself, so onDestroy treats the teardown as
	 * expected; if it is left false, onDestroy cleans up the shared state and ends the process.
	 */
	private boolean				isReservedDestroy	= false;
	/**
	 * Stays null until openTabWindow first runs; that null check keeps the tabs from being added
	 * twice, and handler code 2024 skips tab selection while it is null.
	 */
	private TabHost				tabHost				= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			// A non-null mainActCtx means another instance is already registered, so this one
			// finishes at once without touching shared state, and the reserved flag keeps its
			// onDestroy from exiting the process.
			if (DataWarehouse.mainActCtx != null) {
				CommonUtil.printLog("ERR", "[MainActivity] onDupCreate!!");
				
				isReservedDestroy = true;
				finish();
			} else {
				Uri exDialUri = getIntent().getData();
				String exDialNum = "";
				
				if (exDialUri != null && exDialUri.toString().indexOf("tel:") > -1) {
					// Splitting on "tel:" gives exactly two parts only when the marker appears
					// once; for example "tel:0101234" yields ["", "0101234"]. Any other shape
					// leaves exDialNum empty.
					String[] exDialArr = exDialUri.toString().split("tel:");
					
					if (exDialArr.length == 2) {
						exDialNum = exDialArr[1].trim();
						
						DataWarehouse.exDialTelNo = exDialNum;
						
						// The background thread clears the stored number again after 30 seconds,
						// so only a screen that reads it within that window sees it.
						new RemoveExDialTelNoThread().start();
					}
				}
				
				// Clear the logoff flag left by a previous logout
				File flagFile = new File(FixValue.LOG_PATH + "logoff.ini");
				if (flagFile.exists()) {
					flagFile.delete();
				}
				
				CommonUtil.printLog("INFO", "[MainActivity] onCreate!! exDialNum[" + exDialNum + "]");
				
				// Registered before the branch below so that later screens can reach this activity
				// and post codes to its handler.
				DataWarehouse.mainActCtx = this;
				DataWarehouse.mainActivityHandler = new MainActivityHandler();
				
				// Both values being present means loading was already done; otherwise Loading is
				// started, and handler code 2021 later runs the same onInitialEnd step taken
				// directly here.
				if (DataWarehouse.mainCtx != null && DataWarehouse.mainHandler != null) {
					onInitialEnd();
				} else {
					startActivity(new Intent(this, Loading.class));
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (isReservedDestroy) {
			CommonUtil.printLog("INFO", "[MainActivity] onDestroy!! Reserved Destroy!!");
			isReservedDestroy = false;
		} else {
			// Any destroy this class did not schedule releases audio, both wake locks, the
			// round-trip thread, both handlers and the dialog, then ends the process with status
			// 1.
			CommonUtil.printLog("ERR", "[MainActivity] onDestroy!! Unsuspected Destroy!!");
			
			try {
				if (DataWarehouse.media != null) {
					DataWarehouse.media.stopRtpAudio();
				}
				
				if (DataWarehouse.powerManagerWakeLock != null && DataWarehouse.powerManagerWakeLock.isHeld()) {
					DataWarehouse.powerManagerWakeLock.release();
				}
				
				if (DataWarehouse.powerManagerCallLock != null && DataWarehouse.powerManagerCallLock.isHeld()) {
					DataWarehouse.powerManagerCallLock.release();
				}
				
				if (DataWarehouse.rttThreadDial != null) {
					DataWarehouse.rttThreadDial.interrupt();
					DataWarehouse.rttThreadDial = null;
				}
				
				DataWarehouse.mainActivityHandler = null;
				DataWarehouse.dialpadHandler = null;
				
				if (DataWarehouse.registerDialog != null) {
					DataWarehouse.registerDialog.cancel();
					DataWarehouse.registerDialog = null;
				}
				
				DataWarehouse.mainActCtx = null;
			} catch (Exception e) {
				CommonUtil.print(e);
			}
			
			System.exit(1);
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			// The wake lock is held only while the activity is visible: it is taken here and
			// released in onStop.
			if (DataWarehouse.powerManagerWakeLock != null && !DataWarehouse.powerManagerWakeLock.isHeld()) {
				DataWarehouse.powerManagerWakeLock.acquire();
			}
			
			// Hiding and then showing brings a dialog that was already visible back in front when
			// the activity returns.
			if (DataWarehouse.mainAlertDialog != null) {
				if (DataWarehouse.mainAlertDialog.isShowing()) {
					DataWarehouse.mainAlertDialog.hide();
				}
				DataWarehouse.mainAlertDialog.show();
			}
			
			if (DataWarehouse.registerDialog != null) {
				if (DataWarehouse.registerDialog.isShowing()) {
					DataWarehouse.registerDialog.hide();
				}
				// The connection alert is shown again only while registeredSip is empty, meaning
				// no SIP registration is recorded.
				if (DataWarehouse.registeredSip.equals("")) {
					DataWarehouse.registerDialog.show();
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (DataWarehouse.powerManagerWakeLock != null && DataWarehouse.powerManagerWakeLock.isHeld()) {
			DataWarehouse.powerManagerWakeLock.release();
		}
	}
	
	/**
	 * Overridden only to log, so Back never finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		CommonUtil.printLog("ERR", "[MainActivity] onBackPressed!!");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CommonUtil.printLog("ERR", "[MainActivity] onActivityResult( " + requestCode + ", " + resultCode + ", data )");
		
	}
	
	private void onInitialEnd() {
		try {
			// An empty SIP id or login id sends the user to Login with the extra "act" set to
			// true. Otherwise the registration dialog is built, and the tabs open only when
			// isLogin is already true; if it is not, LoginBackground is started instead.
			if (DataWarehouse.voAccount.sipId.equals("") || DataWarehouse.voSetting.loginId.equals("")) {
				Intent loginIntent = new Intent(this, Login.class);
				loginIntent.putExtra("act", true);
				startActivity(loginIntent);
			} else {
				makeRegiDialog();
				
				if (DataWarehouse.isLogin) {
					openTabWindow();
				} else {
					Intent loginBackgroundIntent = new Intent(this, LoginBackground.class);
					startActivity(loginBackgroundIntent);
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * With isExit true, this also unregisters the SIP proxy when a registration is recorded and
	 * then exits the process; with false it only finishes. Both paths broadcast
	 * IFILTER_START_SERVICE.
	 */
	private void onClose(boolean isExit) {
		try {
			CommonUtil.printLog("INFO", "[MainActivity] onFinish!!");
			
			if (DataWarehouse.media != null) {
				DataWarehouse.media.stopRtpAudio();
			}
			
			if (DataWarehouse.powerManagerWakeLock != null && DataWarehouse.powerManagerWakeLock.isHeld()) {
				DataWarehouse.powerManagerWakeLock.release();
			}
			
			if (DataWarehouse.powerManagerCallLock != null && DataWarehouse.powerManagerCallLock.isHeld()) {
				DataWarehouse.powerManagerCallLock.release();
			}
			
			if (DataWarehouse.rttThreadDial != null) {
				DataWarehouse.rttThreadDial.interrupt();
				DataWarehouse.rttThreadDial = null;
			}
			
			DataWarehouse.mainActivityHandler = null;
			DataWarehouse.dialpadHandler = null;
			
			if (DataWarehouse.registerDialog != null) {
				DataWarehouse.registerDialog.cancel();
				DataWarehouse.registerDialog = null;
			}
			
			DataWarehouse.mainActCtx = null;
			
			if (isExit && !DataWarehouse.registeredSip.equals("")) {
				DataWarehouse.sipCtr.unregisterProxy(DataWarehouse.registeredSip);
			}
			
			sendBroadcast(new Intent(FixValue.IFILTER_START_SERVICE));
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		
		// Set outside the try so that a failure during cleanup still leaves onDestroy on the
		// reserved path.
		isReservedDestroy = true;
		
		if (isExit) {
			finish();
			System.exit(1);
		} else {
			finish();
		}
	}
	
	private void openTabWindow() throws Exception {
		if (tabHost == null) {
			// In the SITE_HD build a round-trip-time thread is started once; rttThreadDial is
			// interrupted and cleared again in onClose and onDestroy.
			if (FixValue.SITE_CODE == FixValue.SITE_HD && DataWarehouse.rttThreadDial == null) {
				DataWarehouse.rttThreadDial = new RoundTripTimeThread(true);
				DataWarehouse.rttThreadDial.start();
			}
			
			// The tab order is fixed: dial pad at index 0 (the target of code 2024), then call
			// log, contacts, settings and speed dial.
			tabHost = getTabHost();
			
			TabHost.TabSpec dialTab = tabHost.newTabSpec("dial");
			dialTab.setIndicator(getString(R.string.dialPad), getResources().getDrawable(R.drawable.dialpad));
			dialTab.setContent(new Intent(this, DialPad.class));
			tabHost.addTab(dialTab);
			
			TabHost.TabSpec logTab = tabHost.newTabSpec("log");
			logTab.setIndicator(getString(R.string.callLog), getResources().getDrawable(R.drawable.recent));
			// SITE_HD shows Recent in the log tab, and every other site shows CallLog.
			logTab.setContent(new Intent(this, FixValue.SITE_CODE == FixValue.SITE_HD ? Recent.class : CallLog.class));
			tabHost.addTab(logTab);
			
			TabHost.TabSpec contactTab = tabHost.newTabSpec("contact");
			contactTab.setIndicator(getString(R.string.contacts), getResources().getDrawable(R.drawable.contact));
			contactTab.setContent(new Intent(this, Contact.class));
			tabHost.addTab(contactTab);
			
			TabHost.TabSpec settingTab = tabHost.newTabSpec("setting");
			settingTab.setIndicator(getString(R.string.setting), getResources().getDrawable(R.drawable.setting));
			settingTab.setContent(new Intent(this, Setting.class));
			tabHost.addTab(settingTab);
			
			TabHost.TabSpec speedTab = tabHost.newTabSpec("speed");
			speedTab.setIndicator(getString(R.string.speedDial), getResources().getDrawable(R.drawable.speeddial));
			speedTab.setContent(new Intent(this, SpeedDial.class));
			tabHost.addTab(speedTab);
			
			tabHost.setOnTabChangedListener(new TabChangeKeyHiddenEvtListener());
		}
	}
	
	/**
	 * Hides the soft keyboard on every tab switch so a keyboard opened in one tab does not stay
	 * over the next.
	 */
	private class TabChangeKeyHiddenEvtListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class MainActivityHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try {
				CommonUtil.printLog("INFO", "[MainActivityHandler] handleMessage!! what[" + msg.what + "] arg1[" + msg.arg1 + "] arg2[" + msg.arg2 + "]");
				
				// Codes: 2011 closes and exits, 2012 moves the task to the back without finishing,
				// 2013 closes without exiting, 2021 reruns the post-loading check, 2022 builds the
				// tabs, and 2024 selects the dial tab. Any other code is only logged.
				switch (msg.what) {
					case 2011 :
						onClose(true);
						break;
					case 2012 :
						moveTaskToBack(true);
						break;
					case 2013 :
						onClose(false);
						break;
					case 2021 :
						onInitialEnd();
						break;
					case 2022 :
						openTabWindow();
						break;
					case 2024 :
						if (tabHost != null) {
							tabHost.setCurrentTab(0);
						}
						break;
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}
	
	// Forgets the externally dialed number after 30 seconds
	private class RemoveExDialTelNoThread extends Thread {
		@Override
		public void run() {
			try {
				super.run();
				
				sleep(1000 * 30);
				
				// Runs 30 seconds after onCreate stored the number, unless the thread was
				// interrupted during its sleep.
				DataWarehouse.exDialTelNo = "";
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}
	
	/**
	 * Built only for SITE_HD and only while registerDialog is null; onResume shows it while no SIP
	 * registration is recorded, and onClose cancels and clears it.
	 */
	private void makeRegiDialog() {
		try {
			if (FixValue.SITE_CODE == FixValue.SITE_HD && DataWarehouse.registerDialog == null) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				
				alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				alertBuilder.setTitle("사용불가");
				alertBuilder.setMessage("서버에 접속중 입니다. 잠시만 기다려 주세요.");
				// Logout creates the logoff.ini flag file, which onCreate deletes on the next
				// start. It then writes USE_CHK "0" to TBL_ACCOUNT with no selection between
				// opening and closing the database connection, and posts 2011 to close and exit.
				alertBuilder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							File flagFile = new File(FixValue.LOG_PATH + "logoff.ini");
							if (!flagFile.exists()) {
								flagFile.createNewFile();
							}
						} catch (Exception e) {
							CommonUtil.print(e);
						}
						
						ContentValues diableValue = new ContentValues();
						diableValue.put("USE_CHK", "0");
						
						DataWarehouse.dbAdt.connectMng(true);
						DataWarehouse.dbAdt.dataUpdate("TBL_ACCOUNT", diableValue, null);
						DataWarehouse.dbAdt.connectMng(false);
						
						DataWarehouse.mainActivityHandler.obtainMessage(2011).sendToTarget();
					}
				});
				// Cancelling the dialog posts 2013, which closes this activity without ending the
				// process; the null check covers a handler already cleared by onClose or
				// onDestroy.
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (DataWarehouse.mainActivityHandler != null) {
							DataWarehouse.mainActivityHandler.obtainMessage(2013).sendToTarget();
						}
					}
				});
				DataWarehouse.registerDialog = alertBuilder.create();
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
}
