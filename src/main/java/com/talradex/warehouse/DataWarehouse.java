/*
 * Holds the app's process-wide shared state in static fields: contexts, UI handlers, dialogs, the
 * SIP, interface, telephony and media controllers, value objects, wake locks, and the alarm and
 * notification objects. initialize() builds each object only when its field is still null, so
 * repeated calls keep existing instances and fill in only what is missing. It is synchronized on
 * the class, so concurrent callers run it one at a time. The isStarted flag limits the start log
 * and the network-type detection to the first call that gets that far.
 */
package com.talradex.warehouse;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.talradex.assist.MainService;
import com.talradex.assist.RoundTripTimeThread;
import com.talradex.assist.TelephoneMng;
import com.talradex.c.IFControl;
import com.talradex.c.SIPControl;
import com.talradex.media.MediaLauncher;
import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.DBAdapter;
import com.talradex.util.NetworkUtil;
import com.talradex.view.MainActivity;

public class DataWarehouse {
	public static Context mainCtx 					= null;
	public static Context mainActCtx 				= null;
	public static Handler mainHandler 				= null;
	public static Handler mainActivityHandler 		= null;
	public static Handler callHandler 	 			= null;
	public static Handler callScreenActHandler 	 	= null;
	public static Handler dialpadHandler 	 		= null;
	public static Dialog mainAlertDialog 			= null;
	public static Dialog registerDialog 			= null;
	public static DBAdapter 	dbAdt 				= null;
	public static SIPControl 	sipCtr 				= null;
	public static IFControl 	ifCtr 				= null;
	public static MediaLauncher media 				= null;
	public static TelephoneMng 	telMng 				= null;
	public static PowerManager.WakeLock powerManagerWakeLock = null;
	public static PowerManager.WakeLock powerManagerCallLock = null;
	public static PowerManager.WakeLock powerManagerConnLock = null;
	public static AudioTrack track 					= null;
	public static RoundTripTimeThread rttThreadDial = null;
	public static RoundTripTimeThread rttThreadCall = null;
	
	public static VoClient 		voClient 			= null;
	public static VoSetting    	voSetting 			= null;
	public static VoAccount	   	voAccount 			= null;
	public static VoDialpad     voDialpad 			= null;
	/**
	 * Fixed array of two line slots, indexes 0 and 1; initialize() fills both with new
	 * VoLine(true).
	 */
	public static VoLine		voLine[] 			= new VoLine[2];
	
	/**
	 * Set true only near the end of initialize(), after every object above has been built, so a
	 * call that throws earlier leaves it false.
	 */
	public static boolean		isStarted  			= false;
	public static String 		registeredSip 		= "";
	public static long			registeredTime 		= 0;
	public static int			registeredTerm 		= 0;
	public static boolean		isLogin 			= false;	
	
	public static String		exDialTelNo 		= "";
	
	public static AlarmManager 	alarmManager		= null;
	public static PendingIntent alarmIntent 		= null;
	
	public static NotificationManager 	notifyMng 	= null;
	public static RemoteViews 			notiView 	= null;
	public static Notification 			notification= null;
	
	
	/**
	 * If a constructor or system-service lookup throws partway through, the fields already
	 * assigned are kept and the rest stay null. A later call then creates only those still null.
	 */
	public static synchronized void initialize() throws Exception{
		if (!isStarted) {
			CommonUtil.printLog("INFO", "[DataWarehouse] initialize start!!");
		}

		if( voClient == null ){ voClient = new VoClient(); }
		if( dbAdt == null ){ dbAdt = new DBAdapter(); }
		if( voSetting == null ){ voSetting = new VoSetting(); }
		if( voDialpad == null ){ voDialpad = new VoDialpad(); }
		if( voAccount == null ){ voAccount = new VoAccount(null); }
		if( voLine[0] == null ){ voLine[0] = new VoLine(true); }
		if( voLine[1] == null ){ voLine[1] = new VoLine(true); }
		// TelephoneMng receives whatever mainHandler holds at the moment it is first built;
		// setting mainHandler afterwards does not reach this instance.
		if( telMng == null ){ telMng = new TelephoneMng(mainHandler); }
		if( media == null ){ media = new MediaLauncher(); }
		if( NetworkUtil.localIpAddress.equals("127.0.0.1") ){ NetworkUtil.setLocalIpAddress(); }
		if( sipCtr == null ){ sipCtr = new SIPControl(); }
		if( ifCtr == null ){ ifCtr = new IFControl(); }
		
		// mainCtx must be set before initialize() runs; otherwise this line throws
		// NullPointerException after the objects above have already been stored.
		PowerManager pm = (PowerManager) mainCtx.getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running with the screen off, while the Call and View locks
		// keep the screen bright. The name suffixes tell the three locks apart.
		if( powerManagerConnLock == null ){ powerManagerConnLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FixValue.POWER_LOCK_STR+"Conn"); }
		if( powerManagerCallLock == null ){ powerManagerCallLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, FixValue.POWER_LOCK_STR+"Call"); }
		// No View lock is created when SITE_CODE equals SITE_HD, so on that site
		// powerManagerWakeLock stays null and every user of it must check for null.
		if( powerManagerWakeLock == null && FixValue.SITE_CODE != FixValue.SITE_HD  ){ powerManagerWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, FixValue.POWER_LOCK_STR+"View"); }
		
		if( alarmIntent == null ){ // for regtimer
			Intent intent = new Intent(mainCtx,MainService.class);
			intent.setAction(FixValue.IFILTER_REGISTER_TIMER);
			// A service PendingIntent that, when fired, delivers the register-timer action to
			// MainService. It uses request code 0.
			alarmIntent = PendingIntent.getService(mainCtx, 0, intent, 0);
		}
		
		if( alarmManager == null ){ alarmManager = (AlarmManager)mainCtx.getSystemService(Context.ALARM_SERVICE); } // for alarm Service
		
		if( notifyMng == null ){ notifyMng = (NotificationManager)mainCtx.getSystemService(Context.NOTIFICATION_SERVICE); } // for notification
		
		if( notiView ==  null ){ notiView = new RemoteViews(mainCtx.getPackageName(), R.layout.pop_notification); }
		
		// The notification is only built here, not posted. Tapping it relaunches MainActivity as a
		// launcher main entry, and FLAG_UPDATE_CURRENT replaces the extras of any matching
		// PendingIntent that already exists.
		if( notification == null ){
			Intent notiIntent = new Intent(mainCtx, MainActivity.class);
			notiIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			notiIntent.setAction(Intent.ACTION_MAIN);
			
			PendingIntent contentIntent = PendingIntent.getActivity(mainCtx, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification = new Notification(FixValue.ICON_DRAWABLE, mainCtx.getText(FixValue.TEXT_SITENAME), System.currentTimeMillis());  
			notification.contentView = notiView;
			notification.contentIntent = contentIntent;
		}
		
		if( !isStarted ){
			isStarted = true;
			
			ConnectivityManager cm = (ConnectivityManager)mainCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, NET_TYPE is left as it was and the end log is not written.
			// Because isStarted is already true, later calls never retry this detection.
			if( cm.getActiveNetworkInfo() != null ){
				int networkType = cm.getActiveNetworkInfo().getType();
				// Any other network type, for example ethernet, keeps -1, and that -1 is stored in
				// SIPControl.NET_TYPE.
				int netStatus = -1;
				
				// map the SDK network type to the SIP stack's network type
				if( networkType == ConnectivityManager.TYPE_MOBILE ){
					netStatus = FixValue.NET_TYPE_3G;
				}else if( networkType == ConnectivityManager.TYPE_WIFI ){
					netStatus = FixValue.NET_TYPE_WIFI;
				}
				
				SIPControl.NET_TYPE = netStatus;
				
				CommonUtil.printLog("INFO", "[DataWarehouse] initialize end!!");
			}
		}
	}
}
