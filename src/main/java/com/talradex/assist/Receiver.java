/*
 * Receives broadcasts and sends them on: the call-screen action opens the CallScreen activity, and
 * every other action starts MainService with that same action, which MainService turns into a
 * registration type. A connectivity change also updates SIPControl.NET_TYPE, the local IP and the
 * network label on screen before the service starts.
 */
package com.talradex.assist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talradex.c.SIPControl;
import com.talradex.util.CommonUtil;
import com.talradex.util.NetworkUtil;
import com.talradex.view.CallScreen;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;

/**<pre>
 * 설명     : MainService를 기동해주도록 한다.
 * </pre>
 */
public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String intentAction = "";
			if (intent != null && intent.getAction() != null) {
				intentAction = intent.getAction();
			}
			CommonUtil.printLog("INFO", "[Receiver] onReceive action[" + intentAction + "]");

			// This action comes from MainHandler.openCallScreen, and only this branch skips
			// starting the service.
			if (intentAction.equals(FixValue.IFILTER_START_CALL_SCREEN)) {
				actionCallScreenOpen(context);
			} else {
				// The network type is updated before the service starts, so a connectivity event
				// also leads to a 2045 registration.
				if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					actionNetworkChange(context);
				}

				//서비스 기동.
				startService(context, intentAction);
			}

		} catch (Exception e) {
			CommonUtil.print(e);
		}

	}

	private void actionCallScreenOpen(Context context) {
		try {
	            Intent callIntent = new Intent(context, CallScreen.class);
	            // The new-task flag is needed because the activity is started from a receiver's
	            // context, not from an activity.
	            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(callIntent);
	     } catch (Exception e) {
	            CommonUtil.print(e);
	     }
	}

	/**
	 * Maps the active network to a SIP network type and, once the app has started, updates
	 * NET_TYPE, the local IP and the network label. With no active network nothing here changes,
	 * and NET_TYPE keeps its previous value.
	 */
	private void actionNetworkChange(Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connManager != null && connManager.getActiveNetworkInfo() != null) {
				int sdkNetType = connManager.getActiveNetworkInfo().getType();
				int sipNetType = -1;
				if (sdkNetType == ConnectivityManager.TYPE_MOBILE) {
					sipNetType = FixValue.NET_TYPE_3G;
				} else if (sdkNetType == ConnectivityManager.TYPE_WIFI) {
					sipNetType = FixValue.NET_TYPE_WIFI;
				}

				CommonUtil.printLog("INFO", "[Receiver] actionNetworkChange sdkNetType[" + sdkNetType + "] sipNetType[" + sipNetType + "]");

				// Before isStarted is set, only the log line above runs.
				if (DataWarehouse.isStarted) {
					SIPControl.NET_TYPE = sipNetType;
					if (sipNetType > -1) {
						// The local IP is refreshed only for mobile or Wi-Fi; other types leave it
						// as it was.
						NetworkUtil.setLocalIpAddress();
					}

					// The label is "wi-fi", "LTE" when the mobile subtype name is exactly "LTE",
					// "3G" for any other mobile subtype, and empty otherwise.
					String networkType = "";
					if (SIPControl.NET_TYPE == FixValue.NET_TYPE_WIFI) {
						networkType = "wi-fi";
					}
					if (SIPControl.NET_TYPE == FixValue.NET_TYPE_3G) {
						//LTE 망인지 아닌지 체크(LTE망이 아니면 3G로 표시)
						if (connManager.getActiveNetworkInfo().getSubtypeName().equals("LTE")) {
							networkType = "LTE";
						} else {
							networkType = "3G";
						}
					}

					// The static label exists only while a call screen has set it, so it is
					// checked for null.
					if (CallScreen.networkType != null) {
						CallScreen.networkType.setText(networkType);
					}

					if (DataWarehouse.dialpadHandler != null) {
						DataWarehouse.dialpadHandler.obtainMessage(2052).sendToTarget();
					}
				}

			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	private void startService(Context context, String svcAct) {
		try {
			Intent svcIntent = new Intent(context, MainService.class);
			// The original action is kept, so MainService can pick the registration type from it.
			svcIntent.setAction(svcAct);
			context.startService(svcIntent);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

}
