/*
 * Runs the in-call screen: when created it either places an outgoing call or shows answer and
 * reject controls for an incoming one, fills the caller card from the device contacts, and then
 * redraws itself as call progress arrives. Two handlers published through DataWarehouse receive
 * messages. The state handler reads the call states of voLine[0] and voLine[1], reduces them to
 * one screen state and relabels buttons; the action handler closes the screen, shows end-of-call
 * text or updates the network indicators. Every option button goes through one click listener that
 * branches on the view's tag string, and tags are rewritten as the call moves between single-line,
 * consult, conference and transfer modes, so a button's action is whatever tag was last written to
 * it. finish() is only called from finishEx, which first clears the shared handlers and stops the
 * helper threads.
 */
package com.talradex.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.assist.RoundTripTimeThread;
import com.talradex.c.SIPControl;
import com.talradex.media.RtpAudioSender;
import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.DBUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.TableInfo;

import java.io.InputStream;

/**
 * Screen state lives partly in its own views (tags, selection, visibility) and partly in static
 * DataWarehouse fields shared with other screens; the view fields are assigned only in setLayout,
 * so they are null until onCreate has run it.
 */
public class CallScreen extends Activity{
	
	/**
	 * Set to this activity in setLayout so the inner listener and handler classes can build Toasts
	 * and Intents.
	 */
	private Context context;
	
	/**
	 * Root view that the proximity sensor callback hides and shows as a whole.
	 */
	private ViewGroup allGroupPanel;
	/**
	 * The click listener switches these two panels together, making one visible and the other
	 * invisible, so call info and the keypad share the same space.
	 */
	private ViewGroup upperInfoPanel;
	private ViewGroup upperDialPanel;
	/**
	 * Holds the in-call controls; it is swapped with underBtn2Panel, the answer/reject pair that
	 * the swipe code moves and redraws.
	 */
	private ViewGroup underBtn1Panel;
	private ViewGroup underBtn2Panel;
	
	/**
	 * elapsedTime times the first line and elapsedTimeSub the second; when one of two calls ends,
	 * their bases can be swapped so the surviving call keeps its running time in the top timer.
	 */
	private Chronometer elapsedTime;
	private Chronometer elapsedTimeSub;
	private ImageView networkState;
	private TextView conNameText;
	private TextView conDestText;
	private TextView subNameText;
	private TextView stateText;
	private TextView stateTextSub;
	private TextView codecType;
	/**
	 * Public static, so code outside this activity can reach it through the class; setLayout
	 * reassigns it to the current layout's view.
	 */
	public static TextView networkType;
	/**
	 * Collects keypad digits; its trimmed text is the destination used by the single-step transfer
	 * and consult commands.
	 */
	private TextView dialText;
	
	private Button callOptDtmf;
	private Button callOptMute;
	private Button callOptSpk;
	private Button callOptVol;
	private Button callOptTran;
	private Button callOptHold;
	private Button callOptRec;
	private Button callOptAlter;
	private Button callBtnAnswer;
	private Button callBtnReject;
	private Button callBtnDiscon;
	
	/**
	 * True while the second-line timer is running; it is set when a consult or conference connects
	 * and cleared when either line ends, which is how NOW_CONNECT_ED tells that a two-line call
	 * has dropped to one.
	 */
	private boolean elapsedTimeSubState = false;

	/**
	 * Started by the action handler on arg1 2038 and interrupted by finishEx so its delayed
	 * disconnect is not sent after the screen closes.
	 */
	private InCallScreenDisconnectThread inCallScreenDisconnectThread;
	
	private CallScreenMotionEvtListener callScreenMotionEvtListener;
	
	private SensorManager sensorManager;
	
	/**
	 * Compared against view tags in CallScreenEvtListener; only callOptTran, callOptHold and
	 * callBtnDiscon have their tags rewritten here, which is how the same three buttons take on
	 * different actions in each call mode.
	 */
	private final String TAG_MUTE = "MUTE";
	private final String TAG_DTMF = "DTMF";
	private final String TAG_SPK = "SPK";
	private final String TAG_REC = "REC";
	private final String TAG_VOL = "VOL";
	private final String TAG_DEL = "DEL";
	private final String TAG_KPD = "KPD";
	private final String TAG_TRAN1 = "TRAN1";
	private final String TAG_TRAN2 = "TRAN2";
	private final String TAG_EMPTY = "EMPTY";
	private final String TAG_HOLD = "HOLD";
	private final String TAG_MAKE = "MAKE";
	private final String TAG_CONF = "CONF";
	private final String TAG_ALTER = "ALTER";
	private final String TAG_CALLEND = "CALLEND";
	private final String TAG_HIDDEN = "HIDDEN";
	private final String TAG_CANCEL = "CANCEL";

	/**
	 * Screen states returned by getNowState and switched on in CallScreenStateHandler; a state
	 * pair with no mapping yields 0, which falls to the default case and is only logged.
	 */
	private final int NOW_MAKECALL_ING = 110;
	private final int NOW_MAKECALL_RING = 111;
	private final int NOW_OFFER_ING = 120;
	private final int NOW_CONNECT_ED = 130;
	private final int NOW_HOLD_ING = 140;
	private final int NOW_HOLD_ED = 141;
	private final int NOW_HOLD_ALL = 142;
	private final int NOW_RETRIBUTE_ING = 150;
	private final int NOW_CONSULT_ING = 160;
	private final int NOW_CONSULT_ED = 161;
	private final int NOW_WAIT_OFFER_ING = 170;
	private final int NOW_WAIT_CONNECT_ED = 171;
	private final int NOW_ALTERNATE_ING = 180;
	private final int NOW_CONFERENCE_ING = 190;
	private final int NOW_CONFERENCE_ED = 191;
	private final int NOW_TRANSFER_ING = 210;
	private final int NOW_DISCONNECT_ING = 220;
	private final int NOW_DISCONNECT_ED = 221;
	
	
	/**
	 * Exceptions from setup are printed rather than rethrown, so a failure part way through leaves
	 * the activity open with whatever had been set up so far.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			
			super.onCreate(savedInstanceState);
			
			// setLayout must run first because initialCallScreen uses the panels and text views it
			// assigns.
			setLayout();
			initialCallScreen();
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}

	@Override
	protected void onResume() {
		try{
			super.onResume();
			
			// The shared call lock is acquired only if not already held, so repeated resumes do
			// not stack acquisitions; onStop releases it only if held.
			if(DataWarehouse.powerManagerCallLock != null 
					&& !DataWarehouse.powerManagerCallLock.isHeld()){
				DataWarehouse.powerManagerCallLock.acquire();
			}
			// sensorManager is assigned in initialCallScreen only when the call is still live; if
			// it is null here, the resulting exception is caught and printed.
			sensorManager.registerListener(callScreenMotionEvtListener,
			                               sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
			                               SensorManager.SENSOR_DELAY_NORMAL);
		
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}

	@Override
	protected void onStop() {
		try{
			super.onStop();
			
			// Mirrors onResume, so the lock and the proximity listener are held only between
			// resume and stop.
			if(DataWarehouse.powerManagerCallLock != null 
					&& DataWarehouse.powerManagerCallLock.isHeld()){
				DataWarehouse.powerManagerCallLock.release();
			}
			sensorManager.unregisterListener(callScreenMotionEvtListener, 
			                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
		
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}

	/**
	 * With the back key swallowed, the screen leaves only through finishEx.
	 */
	@Override
	public void onBackPressed() {
		// CallScreen에서는 Back Key를 막음
	}

	/**
	 * Only logs; DialogVolume is the one activity started for a result, with R.layout.pop_volume
	 * as its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		CommonUtil.printLog("INFO", "[CallScreen] onActivityResult( " + requestCode + ", " + resultCode + ", data )");
	}

	/**
	 * Inflates the call layout, caches its views and wires the listeners; it must run before
	 * anything that touches the view fields.
	 */
	private void setLayout() throws Exception {
		
		context = this;
		setContentView(FixValue.CALLING_LAYOUT);
		
		callScreenMotionEvtListener = new CallScreenMotionEvtListener();
		// Per-screen listener instances; the motion listener is kept in a field because onResume
		// and onStop register and unregister it with the sensor manager.
		CallScreenEvtListener callScreenEvtListener = new CallScreenEvtListener();
		CallScreenDialEvtListener callScreenDialEvtListener = new CallScreenDialEvtListener();
		
		allGroupPanel = (ViewGroup) findViewById(R.id.callWin);
		upperInfoPanel = (ViewGroup) findViewById(R.id.upperInfo);
		upperDialPanel = (ViewGroup) findViewById(R.id.upperDtmf);
		underBtn1Panel = (ViewGroup) findViewById(R.id.outGoing);
		underBtn2Panel = (ViewGroup) findViewById(R.id.inComing);
		
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		elapsedTimeSub = (Chronometer) findViewById(R.id.elapsedTimeSub);
		networkState = (ImageView) findViewById(R.id.networkState);
		dialText = (TextView) findViewById(R.id.txtDial);
		stateText = (TextView) findViewById(R.id.upperTitle);
		stateTextSub = (TextView) findViewById(R.id.upperTitleSub);
		conNameText = (TextView) findViewById(R.id.callCardName);
		conDestText = (TextView) findViewById(R.id.callCardNum);
		subNameText = (TextView) findViewById(R.id.callCardNameSub);

		codecType = (TextView) findViewById(R.id.codecType);
		// Until a call connects, the codec label reflects the setting: codecETC true shows "PCMA",
		// false shows "G.729", and with no settings it stays empty; NOW_CONNECT_ED replaces it
		// with the negotiated codec.
		String strCodecType = "";
		if(DataWarehouse.voSetting != null){
			strCodecType = DataWarehouse.voSetting.codecETC ? "PCMA" : "G.729"; 
		}else{
			strCodecType = "";
		}
		codecType.setText(strCodecType);
		
		networkType = (TextView) findViewById(R.id.networkType);
		// Initial network label from SIPControl.NET_TYPE; message 2036 later refines it, for
		// example to "LTE".
		networkType.setText(SIPControl.NET_TYPE == FixValue.NET_TYPE_WIFI ? "WI-FI" : SIPControl.NET_TYPE == FixValue.NET_TYPE_3G ? "3G" : "");

		callOptDtmf = (Button) findViewById(R.id.callOptDtmf);
		callOptSpk = (Button) findViewById(R.id.callOptSpk);
		callOptMute = (Button) findViewById(R.id.callOptMute);
		callOptVol = (Button) findViewById(R.id.callOptVol);
		callOptHold = (Button) findViewById(R.id.callOptHold);
		callOptTran = (Button) findViewById(R.id.callOptTran);
		callOptRec = (Button) findViewById(R.id.callOptRec);
		callOptAlter = (Button) findViewById(R.id.callOptAlter);
		callBtnAnswer = (Button) findViewById(R.id.btnAnswer);
		callBtnReject = (Button) findViewById(R.id.btnReject);
		callBtnDiscon = (Button) findViewById(R.id.btnEndCall);
		
		// Answer and reject react to swipes through the touch listener, not to clicks.
		callBtnAnswer.setOnTouchListener(callScreenMotionEvtListener);
		callBtnReject.setOnTouchListener(callScreenMotionEvtListener);
		// End and the option buttons share one click listener that branches on the tag, so
		// retagging a button changes its action without rewiring listeners; the digit buttons go
		// to the dial listener, which reads the first character of their tag.
		callBtnDiscon.setOnClickListener(callScreenEvtListener);
		callOptDtmf.setOnClickListener(callScreenEvtListener);
		callOptSpk.setOnClickListener(callScreenEvtListener);
		callOptMute.setOnClickListener(callScreenEvtListener);
		callOptVol.setOnClickListener(callScreenEvtListener);
		callOptHold.setOnClickListener(callScreenEvtListener);
		callOptTran.setOnClickListener(callScreenEvtListener);
		callOptRec.setOnClickListener(callScreenEvtListener);
		callOptAlter.setOnClickListener(callScreenEvtListener);
		((Button) findViewById(R.id.del)).setOnClickListener(callScreenEvtListener);

		((Button) findViewById(R.id.one)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.two)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.three)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.four)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.five)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.six)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.seven)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.eight)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.nine)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.zero)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.star)).setOnClickListener(callScreenDialEvtListener);
		((Button) findViewById(R.id.sharp)).setOnClickListener(callScreenDialEvtListener);
	}

	private void initialCallScreen() throws Exception 
	{		
		// SITE_CODE 2에서는 통화 발신/착신 시 RoundTripTimeThread 기동
		if(FixValue.SITE_CODE == FixValue.SITE_HD 
				&& DataWarehouse.rttThreadCall == null){
			
			// Created only while DataWarehouse.rttThreadCall is null, so a second call screen does
			// not start a second thread; finishEx interrupts it and clears the field.
			DataWarehouse.rttThreadCall = new RoundTripTimeThread(false);
			DataWarehouse.rttThreadCall.start();
		}
		
		// The log treats this state as a dropped line: both lines are reset to CALL_IDLE before
		// closing so the next call starts from idle.
		if(DataWarehouse.voLine[0].getCallState() == SIPControl.CALL_STATUS){
			
			CommonUtil.printLog("ERR", "[CallScreen] initialCallScreen call line is disconnected!!");
			
			DataWarehouse.voLine[0].setCallState(SIPControl.CALL_IDLE);
			DataWarehouse.voLine[1].setCallState(SIPControl.CALL_IDLE);
			
			finishEx();
		}else{
			
			// The handlers are created on the UI thread, so messages posted to them from other
			// threads run their UI updates there; finishEx sets both back to null.
			DataWarehouse.callHandler = new CallScreenStateHandler();
			DataWarehouse.callScreenActHandler = new CallScreenActHandler();
			
			// Needed before onResume registers the proximity listener.
			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			
			// Pausing music and turning the speaker off sit in their own try block, so a failure
			// here does not stop call setup.
			try{
				sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", "pause"));
				DataWarehouse.media.speakerMng(false);	
			}catch(Exception e){
				CommonUtil.print(e);
			}
			
			// CALL_DIALING means the call is placed from here; CALL_OFFERING shows the incoming
			// controls; any other state only leads to the 2034 redraw below.
			if(DataWarehouse.voLine[0].getCallState() == SIPControl.CALL_DIALING){
				
				String telNo = DataWarehouse.voLine[0].getCalledId();
				
				// 052202, 052203으로 시작하는 10자리 번호는 축약하여 사용
				if(FixValue.SITE_CODE == FixValue.SITE_HD && telNo.length() == 10){
					// Worked example: a 10-digit number "0522031234" has prefix "052203", and
					// substring(5) yields "31234", which is dialed and looked up instead.
					String telTemp = telNo.substring(0, 6);
					String telLine = telNo.substring(5);
					if(telTemp.equals("052202") || telTemp.equals("052203")){
						telNo = telLine;
					}
				}
				
				// The contact lookup uses the possibly shortened number, the same one that was
				// dialed.
				sipMakeCall(telNo);
				getContactInfo(telNo);
				
			}else if(DataWarehouse.voLine[0].getCallState() == SIPControl.CALL_OFFERING){
				
				// screen wake up
				getWindow().addFlags(   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							          | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							          | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				
				// Incoming call: the answer/reject panel replaces the in-call controls until
				// NOW_CONNECT_ED swaps them back.
				underBtn1Panel.setVisibility(View.INVISIBLE);
				underBtn2Panel.setVisibility(View.VISIBLE); // Answer, Reject Button
				
				// Incoming calls are looked up by caller ID, outgoing ones by the dialed number.
				getContactInfo(DataWarehouse.voLine[0].getCallerId());
			}
			
			// Message 2034 makes the state handler read both line states and render the current
			// screen state.
			if(DataWarehouse.callHandler != null)
				DataWarehouse.callHandler.obtainMessage(2034).sendToTarget();
		}
	}
	
	/**
	 * A positive call ID from sipCmdMakeCall counts as placed and shows the in-call controls; zero
	 * or negative closes the screen, while an exception is only printed and leaves it open.
	 */
	private void sipMakeCall(String telNo){
		
		try{
			int callId = DataWarehouse.sipCtr.sipCmdMakeCall(0, telNo);
			
			if(callId > 0){
				
				CommonUtil.printLog("INFO", "[MakeCall] Call-ID Make success display change.");
				
				underBtn1Panel.setVisibility(View.VISIBLE);
				underBtn2Panel.setVisibility(View.INVISIBLE);
			}else{
				
				CommonUtil.printLog("DEBUG", "[MakeCall] MakeCall failed.");
				
				finishEx();
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	private void setDestSubText(){
		
		try{
			subNameText.setVisibility(View.VISIBLE);
			subNameText.setText(DataWarehouse.voLine[1].getCalledId());
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	private void getContactInfo(String telNo){
		
		int contactId = -1;
		String contactNm = "";
		Bitmap contactImg = null;
		
		// With no number the card keeps its layout defaults.
		if(telNo == null || telNo.equals(""))
			return;
		
		try{
			
			String filter = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
			
			// The selection matches the stored number string exactly, so a contact saved in
			// another format (with dashes or a country prefix) is not found.
			Cursor cursor = getContentResolver().query(
					TableInfo.TBLPhones.NAME, TableInfo.TBLPhones.COLS, filter, new String[]{ telNo }, null);
			
			// When several rows match, the first row's contact_id is used.
			if(cursor.getCount() > 0){
				
				cursor.moveToFirst();
				
				contactId = DBUtil.getInt(cursor, "contact_id");
			}
			
			cursor.close();
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
			
		// contactId stays -1 if the query found nothing or threw, and only then is the
		// unregistered-number branch taken.
		if(contactId != -1){
			
			try{
				
				String filter = ContactsContract.Contacts._ID + "=" + contactId;
				String sorter = ContactsContract.Contacts.DISPLAY_NAME  +"  COLLATE LOCALIZED ASC";
				
				// managedQuery ties the cursor to the activity's lifecycle, which is why it is not
				// closed here, unlike the first cursor.
				Cursor cursor = managedQuery(
						TableInfo.TBLContacts.NAME, TableInfo.TBLContacts.COLS, filter, null, sorter);
				
				if(cursor.getCount() > 0){
					
					cursor.moveToFirst();
					
					contactNm = DBUtil.getString(cursor, "display_name");
				}
				
			}catch(Exception e){
				CommonUtil.print(e);
			}
			
			// photo display
			contactImg = getPhoto(getContentResolver(), contactId);
			
		}else{
			// 미 등록 번호

			// 내선번호 4자리로 통화하는 경우 동일 시스템의 발신 시 연락처 조회 미지원으로
			// 이전 단말에 기록된 연락처의 이름을 사용한다.(DisplayId)
			if(telNo.length() == 4 && (!DataWarehouse.voLine[0].getDisplayId().equals(""))){
				// getDisplayId must return non-null here, since equals is called on it.
				contactNm = DataWarehouse.voLine[0].getDisplayId();
			}
		}
		
		try{
			
			ImageView destPhoto = (ImageView) findViewById(R.id.callCardPhoto);
			
			// set photo
			if(contactImg == null){
				// With no photo, or when decoding failed, the placeholder drawable is shown.
				destPhoto.setImageResource(R.drawable.noname);
			}else{
				// Scaled to 250 by 270 without filtering before display.
				contactImg = Bitmap.createScaledBitmap(contactImg, 250, 270, false);
				destPhoto.setImageBitmap(contactImg);
			}
			
			// set display info
			if(contactNm.equals("")){
				// Without a name, the formatted number goes into the name field and conDestText is
				// left as it was.
				conNameText.setText(CommonUtil.strTelNoFormat(telNo));
			}else{
				conNameText.setText(contactNm);
				conDestText.setText(CommonUtil.strTelNoFormat(telNo));
			}
			
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Single exit path: clears the shared handlers, silences the busy tone, stops helper threads,
	 * closes open dialogs, tells the main screen, then finishes.
	 */
	private void finishEx(){
		
		try{
			
			// Cleared first, so InCallScreenCloseThread, which checks for null, posts nothing to a
			// closing screen and other components stop reaching this instance.
			DataWarehouse.callHandler = null;
			DataWarehouse.callScreenActHandler = null;
			
			DataWarehouse.media.busytoneManager(false);
			
			// Interrupting sets the thread's flag, so its delayed disconnect is not sent after the
			// screen has closed.
			if(inCallScreenDisconnectThread != null){
				inCallScreenDisconnectThread.interrupt();
				inCallScreenDisconnectThread = null;
			}
			
			// Each open dialog's handler receives 2035 and its static reference is cleared, so a
			// later check sees no dialog.
			if(DialogVolume.dialogVolumeHandler != null){
				DialogVolume.dialogVolumeHandler.obtainMessage(2035).sendToTarget();
				DialogVolume.dialogVolumeHandler = null;
			}
			
			if(DialogCallWaiting.dialogCallWaitingHandler != null){
				DialogCallWaiting.dialogCallWaitingHandler.obtainMessage(2035).sendToTarget();
				DialogCallWaiting.dialogCallWaitingHandler = null;
			}
			
			// The round-trip thread is stopped here, matching the start in initialCallScreen.
			if(DataWarehouse.rttThreadCall != null){
				DataWarehouse.rttThreadCall.interrupt();
				DataWarehouse.rttThreadCall = null;
			}
			
			// MainScreen Call Screen 제거
			DataWarehouse.mainHandler.obtainMessage(2033).sendToTarget();
			// CallLog state update
			DataWarehouse.mainHandler.obtainMessage(2062, 1, 0).sendToTarget();
			
			// finish runs last; if any earlier step throws, it is skipped and the exception is
			// only printed.
			finish();
		}catch(Exception e){
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Opens the photo stream for the contact URI and decodes it; any exception leaves the result
	 * null, which getContactInfo shows as the placeholder.
	 */
	private Bitmap getPhoto(ContentResolver contentResolver, int contactId) {
		
        Bitmap photo = null;
        
        try{
        	
			// The photo URI is the contacts table URI with the contact ID appended.
			Uri contactPhotoUri = ContentUris.withAppendedId(TableInfo.TBLContacts.NAME, contactId);
			InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactPhotoUri);
			photo = BitmapFactory.decodeStream(photoDataStream);
	        
	    }catch(Exception e){
	    	CommonUtil.print(e);
	    }
        
        return photo;
    }
	
	/**
	 * Handles two unrelated inputs: horizontal swipes on the answer and reject buttons, and
	 * proximity readings that hide the whole screen.
	 */
	private class CallScreenMotionEvtListener implements 
		View.OnTouchListener, SensorEventListener{

		/**
		 * evtPoint is the x where the touch went down, totPoint is the total offset applied to the
		 * dragged button, and forget is the other button moved out of the way; all three are reset
		 * on ACTION_UP.
		 */
		private float evtPoint = 0;
		private int totPoint = 0;
		private Button forget = null;
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			try{
				int action = -1;
				
				action = event.getAction();
				
				if(   action == MotionEvent.ACTION_DOWN
				   || action == MotionEvent.ACTION_MOVE
				   || action == MotionEvent.ACTION_UP){
					
					// MOVE and UP are processed only after a DOWN has set forget, so stray events
					// without a preceding DOWN are ignored.
					if(action == MotionEvent.ACTION_DOWN || forget != null){
						
						switch(event.getAction()) {
					
							case MotionEvent.ACTION_DOWN:
							
								// getX is relative to the button, and the button is moved by each
								// step, so measuring from the fixed down point gives the step
								// size: down at x=40, finger +10 gives getX 50 and a shift of 10;
								// after the shift, another +10 again reads 50.
								evtPoint = event.getX();
								forget = view.getId() == R.id.btnAnswer ? callBtnReject : callBtnAnswer;
								
								// Pushes the other button 1000 px sideways during the drag; the
								// short-swipe branch moves it back by 1000.
								forget.offsetLeftAndRight(1000);
								
				                break;
				                
							case MotionEvent.ACTION_MOVE:
								
								// Each step's distance is added to totPoint so ACTION_UP knows how
								// far the button has moved in total.
								int distance = (int)(event.getX()-evtPoint);
								totPoint += distance;
								
								view.offsetLeftAndRight(distance);
								underBtn2Panel.invalidate();
									 
				                break;
				                
							case MotionEvent.ACTION_UP:
								
								// A swipe of at most 120 px either way is cancelled: a totPoint of
								// 80 shifts the button by -80 back to its start and returns the
								// other button.
								if(totPoint <= 120 && totPoint >= -120){
									
									view.offsetLeftAndRight(totPoint*-1);
									forget.offsetLeftAndRight(-1000);
									underBtn2Panel.invalidate();
									
								}else{
									
									if(view.getId() == R.id.btnAnswer){
										
										// Answer is pushed to at least 300 px right: a release at
										// 150 adds 150 more; reject below mirrors this to the
										// left.
										if(totPoint < 300){
											view.offsetLeftAndRight(300-totPoint);
										}
										
										// Only the answer command is sent; the screen stays and
										// the state handler swaps the panels once the line reports
										// connected.
										underBtn2Panel.invalidate();
										
										// 응답
										DataWarehouse.sipCtr.sipCmdAnswer();
									}else{
										
										if(totPoint > -300){
											view.offsetLeftAndRight(-300-totPoint);
										}
										
										underBtn2Panel.invalidate();
										
										// 거절
										DataWarehouse.sipCtr.sipCmdReject();
										// Rejecting stops the ringtone and closes the screen
										// immediately, without waiting for a state message.
										DataWarehouse.media.ringtoneManager(false);
										
										finishEx();
									}
								}
								
								// Reset so the next gesture has to begin with a fresh ACTION_DOWN.
								evtPoint = 0;
								totPoint = 0;
								forget = null;
				                break;
						}
					}
				}
			}catch(Exception e){
				CommonUtil.print(e);
			}
			
			// Returning false lets the button's own touch handling run as well.
			return false;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int evt) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
			// Synchronized on the listener, so sensor callbacks do not interleave their visibility
			// changes.
			synchronized (this) {
				
				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					// A reading of 0 hides the whole call view, which also stops touches on it;
					// any other reading shows it again.
					if (event.values[0] == 0) {
						//hide screen
						allGroupPanel.setVisibility(View.INVISIBLE);
					} else {
						//show screen
						allGroupPanel.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Every tagged key press is appended to dialText; it is also sent as DTMF only while the DTMF
	 * button is selected, through the SIP control when optDtmfType is "1" or through
	 * RtpAudioSender.dtmfQue when it is "2", and any other type sends nothing.
	 */
	private class CallScreenDialEvtListener 
		implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			try{
				
				// Views without a tag are ignored; a tag's first character is the key sent.
				if(view.getTag() != null){
					
					char dial = view.getTag().toString().charAt(0);
					
					if(callOptDtmf.isSelected()){
						
						if(DataWarehouse.voSetting.optDtmfType.equals("1")){
							DataWarehouse.sipCtr.rtpSendDtmf(dial);
						}else if(DataWarehouse.voSetting.optDtmfType.equals("2")){
							RtpAudioSender.dtmfQue.add(dial + "");
						}
					}
					
					dialText.append(dial + "");
				}
				
			}catch(Exception e){
				CommonUtil.print(e);
			}
		}
	}
	
	/**
	 * Reads both line states, the current tags and the typed number on every click, then runs the
	 * one branch matching the clicked view's tag; SIP commands that return 1 count as success
	 * before buttons are retagged.
	 */
	private class CallScreenEvtListener 
		implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
	
			try{
				
				// isSelect is the state before the click; the toggles below flip it and pass the
				// new value on.
				boolean isSelect = view.isSelected();
				int connState = DataWarehouse.voLine[0].getCallState();
				int tranState = DataWarehouse.voLine[1].getCallState();
				
				String viewTag = view.getTag() == null ? "" : view.getTag().toString(); 
				String tranTag = callOptTran.getTag() == null ? "" : callOptTran.getTag().toString();
				String holdTag = callOptHold.getTag() == null ? "" : callOptHold.getTag().toString();
				String destNo = dialText.getText().toString().trim();
				
				CommonUtil.printLog("INFO", "[CallScreen] onClick!!"
						+ " viewTag[" + viewTag + "]"
						+ " tranTag[" + tranTag + "]"
						+ " holdTag[" + holdTag + "]"
						+ " isSelect[" + isSelect + "]"
						+ " connState[" + connState + "]"
						+ " tranState[" + tranState + "]"
						+ " destNo[" + destNo + "]");
				
				// While the phone reports CALL_STATE_OFFHOOK for a regular call, every button
				// except the one tagged CALLEND is refused with a Toast.
				if(DataWarehouse.telMng.getState() == TelephonyManager.CALL_STATE_OFFHOOK
				   && !viewTag.equals(TAG_CALLEND)){
					
					CommonUtil.printLog("ERR", "[CallScreen] onClick error!! TelephonyManager.CALL_STATE_OFFHOOK");
					
					Toast.makeText(context, "일반전화 통화중 끊기만 가능합니다.", Toast.LENGTH_SHORT).show();
					
				}else if(viewTag.equals(TAG_SPK)){
					
					// Turning the speaker on (isSelect false) sends speexSetEC(3); turning it off
					// sends speexSetEC(2).
					view.setSelected(!isSelect);
					DataWarehouse.media.speakerMng(!isSelect);
					DataWarehouse.sipCtr.speexSetEC(isSelect ? 2 : 3);
					
				}else if(viewTag.equals(TAG_MUTE)){
					
					view.setSelected(!isSelect);
					// Mute only sets the media flag; no SIP command is sent.
					DataWarehouse.media.isMuteMode = !isSelect;
					
				}else if(viewTag.equals(TAG_DEL)){
					// Removes the last typed character and does nothing on an empty field.
					if(dialText.getText().length() > 0){
						dialText.setText(dialText.getText().subSequence(0, dialText.getText().length()-1));
					}
					
				}else if(viewTag.equals(TAG_DTMF)){
	
					boolean isValidState = false;
					
					if(tranState == 1){
						isValidState = true;
					}else if(connState == 1){
						isValidState = true;
					}else if(   connState == 5
							 && tranState == 7){
						isValidState = true;
					}else if(   connState == 7
							 && tranState == 5){
						isValidState = true;
					}else{
						
						if(tranTag.equals(TAG_KPD))
							CommonUtil.printLog("ERR", "[CallScreen] TAG_DTMF : tran btn tag miss match");
						else
							CommonUtil.printLog("ERR", "[CallScreen] TAG_DTMF : invalid state");
					}
					
					if(isValidState){
						
						view.setSelected(!isSelect);
						
						// setEnabled(isSelect) uses the old value: opening the keypad disables the
						// transfer button, closing it enables it again.
						callOptTran.setEnabled(isSelect);
						upperInfoPanel.setVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);
						upperDialPanel.setVisibility(!isSelect ? View.VISIBLE : View.INVISIBLE);
					}
					
				}else if(viewTag.equals(TAG_VOL)){
					
					Intent volIntent = new Intent(context, DialogVolume.class);
					// The request code is the layout ID; onActivityResult only logs it.
					startActivityForResult(volIntent, R.layout.pop_volume);
					
				}else if(viewTag.equals(TAG_REC)){
					
					view.setSelected(!isSelect);
					
					// The button is selected before the record command and reverted if the command
					// does not return 1, so it reflects the last accepted request.
					if(DataWarehouse.sipCtr.sipCmdRecordMng(!isSelect) != 1){
						
						view.setSelected(isSelect);
						CommonUtil.printLog("ERR", "[CallScreen] TAG_REC : record fail!! isStart[" + !isSelect + "]");
					}
					
				}else if(viewTag.equals(TAG_CALLEND)){
					
					// After disconnecting, 2000 with arg1 2033 makes the action handler run
					// finishEx on the UI thread.
					DataWarehouse.sipCtr.sipCmdDisconnect();
					DataWarehouse.callScreenActHandler.obtainMessage(2000, 2033, 0).sendToTarget();
					
				}else if(viewTag.equals(TAG_HOLD)){
					
					// Hold is sent only from line-0 state 5 while the button is unselected, and
					// retrieve only from state 7 while selected; NOW_HOLD_ED sets that selection
					// and NOW_RETRIBUTE_ING clears it.
					if(!isSelect && connState == 5){
						
						DataWarehouse.sipCtr.sipCmdHold();
						
					}else if(isSelect && connState == 7){
						
						DataWarehouse.sipCtr.sipCmdRetrieve(0);
						
					}else{
						CommonUtil.printLog("ERR", "[CallScreen] TAG_HOLD : STATE MISS MATCH");
					}
					
				}else if(viewTag.equals(TAG_KPD)){
					
					// Enters transfer-dial mode only from state pair (5,1) with the keypad hidden;
					// it disables DTMF, retags Tran to TRAN1 (or EMPTY when ISUSE_TRAN1 is off),
					// Hold to MAKE and End to HIDDEN, then shows the keypad.
					if(connState != 5){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_KPD : connState is not Connect");
					}else if(tranState != 1){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_KPD : tranState is not Idle");
					}else if(upperDialPanel.getVisibility() == View.VISIBLE){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_KPD : dialpad is Visible");
					}else{
						
						// Clearing the DTMF selection keeps keys typed for the transfer target
						// from being sent as tones.
						callOptDtmf.setSelected(false);
						callOptDtmf.setEnabled(false);
						
						if(FixValue.ISUSE_TRAN1){
							callOptTran.setText(R.string.csbtnTran);
							callOptTran.setTag(TAG_TRAN1);
						}else{
							callOptTran.setText("");
							callOptTran.setTag(TAG_EMPTY);
						}
						callOptHold.setText(R.string.csbtnMake);
						callOptHold.setTag(TAG_MAKE);
						callBtnDiscon.setText(R.string.csbtnHidden);
						callBtnDiscon.setTag(TAG_HIDDEN);
						
						upperInfoPanel.setVisibility(View.INVISIBLE);
						upperDialPanel.setVisibility(View.VISIBLE);
					}
					
				}else if(viewTag.equals(TAG_HIDDEN)){
					
					// Leaves transfer-dial mode by restoring the KPD, HOLD and CALLEND tags and
					// their labels, the inverse of the KPD branch.
					callOptDtmf.setEnabled(true);
					callOptTran.setText(R.string.csbtnKpd);
					callOptTran.setTag(TAG_KPD);
					callOptHold.setText(R.string.csbtnHold);
					callOptHold.setTag(TAG_HOLD);
					callBtnDiscon.setText(R.string.csbtnEnd);
					callBtnDiscon.setTag(TAG_CALLEND);
					
					upperInfoPanel.setVisibility(View.VISIBLE);
					upperDialPanel.setVisibility(View.INVISIBLE);
					
				}else if(viewTag.equals(TAG_TRAN1)){
					
					if(connState != 5){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_TRAN : connState is not Connect");
					}else if(destNo.equals("")){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_TRAN : destNo is null");
					}else if(DataWarehouse.sipCtr.sipCmdSingleStepTransfer(destNo) == 1){
						
						callOptDtmf.setEnabled(true);
						callOptTran.setText("");
						callOptTran.setTag(TAG_EMPTY);
						callOptHold.setText("");
						callOptHold.setTag(TAG_EMPTY);
						callBtnDiscon.setText(R.string.csbtnEnd);
						callBtnDiscon.setTag(TAG_CALLEND);
						
						upperInfoPanel.setVisibility(View.VISIBLE);
						upperDialPanel.setVisibility(View.INVISIBLE);
						
					}else{
						
						CommonUtil.printLog("ERR", "[CallScreen] TAG_TRAN : single step tran fail!!");
					}
					
				}else if(viewTag.equals(TAG_MAKE)){
					
					// Consult call to the typed number from the (5,1) pair; on success End becomes
					// CANCEL so the consult leg can be dropped.
					if(connState != 5){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_MAKE : connState is not Connect");
					}else if(tranState != 1){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_MAKE : tranState is not Idle");
					}else if(destNo.equals("")){
						CommonUtil.printLog("ERR", "[CallScreen] TAG_MAKE : destNo is null");
					}else if(DataWarehouse.sipCtr.sipCmdConsult(destNo) == 1){
						
						callOptDtmf.setEnabled(true);
						callOptTran.setText("");
						callOptTran.setTag(TAG_EMPTY);
						callOptHold.setText("");
						callOptHold.setTag(TAG_EMPTY);
						callBtnDiscon.setText(R.string.csbtnCancel);
						callBtnDiscon.setTag(TAG_CANCEL);
						
						upperInfoPanel.setVisibility(View.VISIBLE);
						upperDialPanel.setVisibility(View.INVISIBLE);
						
					}else{
						CommonUtil.printLog("ERR", "[CallScreen] TAG_MAKE : consultation fail!!");
					}
					
				}else if(viewTag.equals(TAG_CONF)){
					
					// The argument order follows which line is held: pair (7,5) passes (1,0) and
					// (5,7) passes (0,1); any other pair leaves rtConf at -1, so both error logs
					// print.
					int rtConf = -1;
					
					if(   connState == 7 
					   && tranState == 5){
						
						rtConf = DataWarehouse.sipCtr.sipCmdConference(1, 0);
						
					}else if(   connState == 5 
						     && tranState == 7){
						
						rtConf = DataWarehouse.sipCtr.sipCmdConference(0, 1);
					}else{
						CommonUtil.printLog("ERR", "[CallScreen] TAG_CONF : state miss match!!");
					}
					
					// The buttons are retagged only on a return of 1; the screen state itself is
					// redrawn when the state message arrives.
					if(rtConf == 1){
						
						callOptTran.setText("");
						callOptTran.setTag(TAG_EMPTY);
						callOptHold.setText("");
						callOptHold.setTag(TAG_EMPTY);
						callBtnDiscon.setText(R.string.csbtnEnd);
						callBtnDiscon.setTag(TAG_CALLEND);
						
					}else{
						CommonUtil.printLog("ERR", "[CallScreen] TAG_CONF : conference fail!!");
					}
					
				}else if(viewTag.equals(TAG_TRAN2)){
					
					// Same line ordering as the conference branch, but for transfer; buttons
					// change only when the command returns 1.
					int rtTran = -1;
					
					if(   connState == 7 
					   && tranState == 5){
						
						rtTran = DataWarehouse.sipCtr.sipCmdTransferCall(1, 0);
						
					}else if(   connState == 5
							 && tranState == 7){
						
						rtTran = DataWarehouse.sipCtr.sipCmdTransferCall(0, 1);
					}else{
						
						CommonUtil.printLog("ERR", "[CallScreen] TAG_TRAN2 : transfer fail!!");
					}
					
					if(rtTran == 1){
						callOptTran.setText("");
						callOptTran.setTag(TAG_EMPTY);
						callOptHold.setText("");
						callOptHold.setTag(TAG_EMPTY);
						callBtnDiscon.setText(R.string.csbtnEnd);
						callBtnDiscon.setTag(TAG_CALLEND);
					}
					
				}else if(viewTag.equals(TAG_CANCEL)){
					
					// Drops the consult leg; only a return of 1 restores End to CALLEND.
					if(DataWarehouse.sipCtr.sipCmdConsultDisconnect() == 1){
						
						callOptTran.setText("");
						callOptTran.setTag(TAG_EMPTY);
						callOptHold.setText("");
						callOptHold.setTag(TAG_EMPTY);
						callBtnDiscon.setText(R.string.csbtnEnd);
						callBtnDiscon.setTag(TAG_CALLEND);
					}else{
						CommonUtil.printLog("ERR", "[CallScreen] TAG_CANCEL : reconnect fail!!");
					}
					
				}else if(viewTag.equals(TAG_ALTER)){
					
					// Swaps which line is active using the same (5,7)/(7,5) rule; no buttons
					// change, since NOW_ALTERNATE_ING leaves the screen as is.
					if(   connState == 5
					   && tranState == 7){
						
						DataWarehouse.sipCtr.sipCmdAlternate(0, 1);
						
					}else if(   tranState == 5
							 && connState == 7){
						
						DataWarehouse.sipCtr.sipCmdAlternate(1, 0);
					}else{
						CommonUtil.printLog("ERR", "[CallScreen] TAG_ALTER : STATE MISS MATCH");
					}
					
				}else if(viewTag.equals(TAG_EMPTY)){
					
					// NULL BTN, 아무 작업도 하지 않음
					
				}else{
					
					// A tag that matches no constant, including a missing tag read as "", is only
					// logged.
					CommonUtil.printLog("ERR", "[CallScreen] TAG MISS MATCH!!"
							+ " viewTag[" + viewTag + "]");
				}
				
			}catch(Exception e){
				CommonUtil.print(e);
			}
		}
	}
	
	/**
	 * Redraws the screen for message 2034 from the two line states at the time it is handled, not
	 * from values carried in the message.
	 */
	private class CallScreenStateHandler extends Handler {

		private int getNowState(int connState, int tranState){
			
			int NOW_STATE = 0;
			
			if(connState == 0){
				
				if(tranState == 1){
					NOW_STATE = NOW_DISCONNECT_ING;
				}
			}else if(connState == 1){
				
				if(tranState == 1){
					NOW_STATE = NOW_DISCONNECT_ED;
				}
			}else if(connState == 2){
				
				if(tranState == 1){
					NOW_STATE = NOW_MAKECALL_ING;
				}
			}else if(connState == 3){
				
				if(tranState == 1){
					NOW_STATE = NOW_MAKECALL_RING;
				}
			}else if(connState == 4){
				
				if(tranState == 1){
					NOW_STATE = NOW_OFFER_ING;
				}
			}else if(connState == 5){

				if(tranState == 1){
					NOW_STATE = NOW_CONNECT_ED;
				}else if(tranState == 4){
					NOW_STATE = NOW_WAIT_OFFER_ING;
				}else if(tranState == 6){
					NOW_STATE = NOW_ALTERNATE_ING;
				}else if(tranState == 7){
					NOW_STATE = NOW_CONSULT_ED;
				}
			}else if(connState == 6){
				
				if(tranState == 1){
					NOW_STATE = NOW_HOLD_ING;
				}else if(tranState == 5){
					NOW_STATE = NOW_WAIT_CONNECT_ED;
				}else if(tranState == 6){
					NOW_STATE = NOW_HOLD_ALL;
				}else if(tranState == 7){
					NOW_STATE = NOW_HOLD_ALL;
				}else if(tranState == 8){
					NOW_STATE = NOW_ALTERNATE_ING;
				}else if(tranState == 10){
					NOW_STATE = NOW_CONSULT_ING;
				}
			}else if(connState == 7){
				
				if(tranState == 1){
					NOW_STATE = NOW_HOLD_ED;
				}else if(tranState == 2){
					NOW_STATE = NOW_CONSULT_ING;
				}else if(tranState == 3){
					NOW_STATE = NOW_CONSULT_ING;
				}else if(tranState == 5){
					NOW_STATE = NOW_CONSULT_ED;
				}else if(tranState == 6){
					NOW_STATE = NOW_HOLD_ALL;
				}else if(tranState == 7){
					NOW_STATE = NOW_HOLD_ALL;
				}else if(tranState == 8){
					NOW_STATE = NOW_ALTERNATE_ING;
				}else if(tranState == 10){
					NOW_STATE = NOW_CONSULT_ING;
				}
			}else if(connState == 8){
				
				if(tranState == 0){
					NOW_STATE = NOW_RETRIBUTE_ING;
				}else if(tranState == 1){
					NOW_STATE = NOW_RETRIBUTE_ING;
				}else if(tranState == 5){
					NOW_STATE = NOW_CONFERENCE_ING;
				}else if(tranState == 6){
					NOW_STATE = NOW_ALTERNATE_ING;
				}else if(tranState == 7){
					NOW_STATE = NOW_ALTERNATE_ING;
				}else if(tranState == 11){
					NOW_STATE = NOW_CONFERENCE_ING;
				}
			}else if(connState == 9){
				
				if(tranState == 1){
					NOW_STATE = NOW_TRANSFER_ING;
				}
			}else if(connState == 11){
				
				if(tranState == 8){
					NOW_STATE = NOW_CONFERENCE_ING;
				}
			}else if(connState == 12){
				
				if(tranState == 12){
					NOW_STATE = NOW_CONFERENCE_ED;
				}
			}
			
			return NOW_STATE;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try{
				
				// Any other message code is ignored.
				if(msg.what == 2034){
					
					int connState = DataWarehouse.voLine[0].getCallState();
					int tranState = DataWarehouse.voLine[1].getCallState();
					
					String tranTag = callOptTran.getTag() == null ? "" : callOptTran.getTag().toString();
					String holdTag = callOptHold.getTag() == null ? "" : callOptHold.getTag().toString();
					
					int NOW_STATE = getNowState(connState, tranState);
					
					CommonUtil.printLog("INFO", "[CallScreen] CallScreenStateHandler!!"
							+ " nowState[" + NOW_STATE + "]"
							+ " connState[" + connState + "]"
							+ " tranState[" + tranState + "]"
							+ " tranTag[" + tranTag + "]"
							+ " holdTag[" + holdTag + "]"
							);
					
					switch(NOW_STATE){
						
						case NOW_MAKECALL_ING:	// 연결 대기 중
							
							stateText.setText(R.string.dialing);
							
							break;
							
						case NOW_MAKECALL_RING: // 링백 서비스 받을 때

							stateText.setText(R.string.dialing);
							// Starts the ringback here; NOW_CONNECT_ED stops it.
							DataWarehouse.media.ringbackManager(true);
							
							break;
							
						case NOW_OFFER_ING:	// 착신 받을 때
							
							// Hiding the timer while ringing is what later makes NOW_CONNECT_ED
							// start it from zero.
							elapsedTime.setVisibility(View.INVISIBLE);
							stateText.setText(R.string.incoming);
							DataWarehouse.media.ringtoneManager(true);
							
							break;
							
						case NOW_CONNECT_ED:	// 통화 연결 중

							CommonUtil.printLog("ERR", "[CallScreen] outnegoCodec:" + DataWarehouse.voLine[0].getNegoCodec());
							
							String negoCodec = "";
						
							// Negotiated codec 18 is shown as "G.729" and 8 as "PCMA"; any other
							// value clears the label.
							if(DataWarehouse.voLine[0].getNegoCodec() == 18){
								negoCodec = "G.729";
							}
							if(DataWarehouse.voLine[0].getNegoCodec() == 8){
								negoCodec = "PCMA";
							}
							
							stateText.setText(R.string.connected);
							codecType.setText(negoCodec);
							
							underBtn1Panel.setVisibility(View.VISIBLE);
							underBtn2Panel.setVisibility(View.INVISIBLE);
							
							if(DialogCallWaiting.dialogCallWaitingHandler != null){
								DialogCallWaiting.dialogCallWaitingHandler.obtainMessage(2035).sendToTarget();
								DialogCallWaiting.dialogCallWaitingHandler = null;
							}
							
							if(elapsedTimeSubState){ // 2 line 통화 중 한 line 종료 시, 남은 line을 위 판넬에 표시하고 아래 판넬은 종료 표시
								
								if(subNameText.getText().toString().equals(DataWarehouse.voLine[0].getCalledId())){

									subNameText.setText(conNameText.getText());
									conNameText.setText(DataWarehouse.voLine[0].getCalledId());
									
									long connTime = elapsedTime.getBase();
									long tranTime = elapsedTimeSub.getBase();
									
									elapsedTime.setBase(tranTime);
									elapsedTimeSub.setBase(connTime);
								}
								
								stateTextSub.setText(R.string.disconnected);
								elapsedTimeSub.setTextColor(getResources().getColor(R.color.textEnded));
								elapsedTimeSub.stop();
								
								elapsedTimeSubState = false;
								
								callOptAlter.setEnabled(false);
								
							}else if(elapsedTime.getVisibility() == View.INVISIBLE){
								
								// Runs only while the timer is invisible, as NOW_OFFER_ING leaves
								// it, so later refreshes do not restart the count; it also posts
								// 2062 with arg1 5 to the main handler.
								elapsedTime.setVisibility(View.VISIBLE);
								elapsedTime.setTextColor(getResources().getColor(R.color.textConnected));
								elapsedTime.setBase(SystemClock.elapsedRealtime());
								elapsedTime.start();
								
								if(DataWarehouse.mainHandler != null){
									DataWarehouse.mainHandler.obtainMessage(2062, 5, 0).sendToTarget();
								}
								
							}else if(stateTextSub.getText().toString().equals(getString(R.string.incoming))){
								// A call-waiting leg that was shown as incoming but never
								// connected is marked disconnected.
								stateTextSub.setText(R.string.disconnected);
							}
							
							// Reapplies the speaker button's selection and stops all three tones,
							// whichever state came before.
							DataWarehouse.media.speakerMng(callOptSpk.isSelected());
							DataWarehouse.media.ringtoneManager(false);
							DataWarehouse.media.ringbackManager(false);
							DataWarehouse.media.busytoneManager(false);
							
							// If the transfer button still carries TRAN1, the user is typing a
							// transfer target, so that mode's tags are kept rather than reset.
							if(tranTag.equals(TAG_TRAN1)){
								
								callOptDtmf.setEnabled(false);
								callOptHold.setTag(TAG_MAKE);
								callOptHold.setText(R.string.csbtnMake);
								callBtnDiscon.setTag(TAG_HIDDEN);
								callBtnDiscon.setText(R.string.csbtnHidden);
							}else{
								
								callOptDtmf.setEnabled(true);
								callOptHold.setTag(TAG_HOLD);
								callOptHold.setText(R.string.csbtnHold);
								callOptTran.setTag(TAG_KPD);
								callOptTran.setText(R.string.csbtnKpd);
								callBtnDiscon.setTag(TAG_CALLEND);
								// On SITE_HD the End label is left unchanged; the tag is reset on
								// every site.
								if(FixValue.SITE_CODE != FixValue.SITE_HD){
									callBtnDiscon.setText(R.string.csbtnEnd);
								}
							}
							
							break;
							
						case NOW_HOLD_ING:	// HOLD 상태
							
							stateText.setText(R.string.hold);
							// While a hold is pending, Hold and Tran are emptied so no second
							// command can be issued.
							callOptHold.setTag(TAG_EMPTY);
							callOptHold.setText("");
							callOptTran.setTag(TAG_EMPTY);
							callOptTran.setText("");
							callOptDtmf.setEnabled(false);
							
							break;
							
						case NOW_HOLD_ED:

							stateText.setText(R.string.hold);
							// Hold stays tagged HOLD but is selected and relabelled, so the next
							// click takes the retrieve branch in the click listener.
							callOptHold.setTag(TAG_HOLD);
							callOptHold.setText(R.string.csbtnRetr);
							callOptHold.setSelected(true);
							callOptTran.setTag(TAG_EMPTY);
							callOptTran.setText("");
							callOptDtmf.setEnabled(false);
							
							break;
							
						case NOW_HOLD_ALL:
							
							stateText.setText(R.string.hold);
							stateTextSub.setText(R.string.hold);
							
							break;
							
						case NOW_RETRIBUTE_ING:	// 재연결 시

							stateText.setText(R.string.hold);
							callOptHold.setTag(TAG_EMPTY);
							callOptHold.setText("");
							callOptTran.setTag(TAG_EMPTY);
							callOptTran.setText("");
							
							// A selected Hold means a retrieve just happened, so only the
							// selection is cleared; otherwise End is restored.
							if(callOptHold.isSelected()){
								callOptHold.setSelected(false);
							}else{
								callBtnDiscon.setTag(TAG_CALLEND);
								callBtnDiscon.setText(R.string.csbtnEnd);
							}
							
							break;
							
						case NOW_CONSULT_ING:	// 상담 연결 시 - 연결중
							
							setDestSubText();
							stateText.setText(R.string.hold);
							stateTextSub.setVisibility(View.VISIBLE);
							stateTextSub.setText(R.string.dialing);
							
							break;
							
						case NOW_CONSULT_ED:	// 상담 연결 시 - 연결됨

							setDestSubText();
							
							if(tranState == 5){
								stateText.setText(R.string.hold);
								stateTextSub.setVisibility(View.VISIBLE);
								stateTextSub.setText(R.string.connected);
							}else{
								stateText.setText(R.string.connected);
								stateTextSub.setVisibility(View.VISIBLE);
								stateTextSub.setText(R.string.hold);
							}
							
							// The lower timer starts once per consult; later refreshes leave it
							// running.
							if(!elapsedTimeSubState){
								
								elapsedTimeSub.setVisibility(View.VISIBLE);
								elapsedTimeSub.setTextColor(getResources().getColor(R.color.textConnected));
								elapsedTimeSub.setBase(SystemClock.elapsedRealtime());
								elapsedTimeSub.start();
								
								elapsedTimeSubState = true;
							}
							
							// Tran becomes the two-line transfer only when ISUSE_TRAN2 is set;
							// otherwise it is emptied.
							if(FixValue.ISUSE_TRAN2){
								callOptTran.setTag(TAG_TRAN2);
								callOptTran.setText(R.string.csbtnTran);
							}else{
								callOptTran.setTag(TAG_EMPTY);
								callOptTran.setText("");
							}
							
							callBtnDiscon.setText(R.string.csbtnCancel);
							callBtnDiscon.setTag(TAG_CANCEL);
							callOptHold.setTag(TAG_CONF);
							callOptHold.setText(R.string.csbtnConf);
							
							// Alternate is enabled here and disabled again when NOW_CONNECT_ED
							// sees one line drop.
							callOptAlter.setEnabled(true);
							
							break;
							
						case NOW_WAIT_OFFER_ING:	// 상담 연결 대기
							
							// The call-waiting dialog is opened once; its static handler being
							// non-null means it is already open.
							if(DialogCallWaiting.dialogCallWaitingHandler == null){
								
								setDestSubText();
								stateTextSub.setVisibility(View.VISIBLE);
								stateTextSub.setText(R.string.incoming);
								
								startActivity(new Intent(context, DialogCallWaiting.class));
							}
							
							break;
							
						case NOW_WAIT_CONNECT_ED:	//상담 연결 올 시
							
							// Closes the call-waiting dialog the same way finishEx does.
							if(DialogCallWaiting.dialogCallWaitingHandler != null){
								DialogCallWaiting.dialogCallWaitingHandler.obtainMessage(2035).sendToTarget();
								DialogCallWaiting.dialogCallWaitingHandler = null;
							}
							
							break;
							
						case NOW_ALTERNATE_ING:	// 2 line 통신 중
							
							// 통화중에서 표시 변화 없음.
							
							break;
							
						case NOW_CONFERENCE_ING:	// 3자 통화 시작
							
							callOptHold.setTag(TAG_EMPTY);
							callOptHold.setText("");
							callOptTran.setTag(TAG_EMPTY);
							callOptTran.setText("");
							callBtnDiscon.setTag(TAG_CALLEND);
							callBtnDiscon.setText(R.string.csbtnEnd);
							
							break;
							
						case NOW_CONFERENCE_ED:	// 3자 통화 연결
							
							// Both lines are shown connected, and the lower timer starts if it was
							// not already running.
							setDestSubText();
							stateText.setText(R.string.connected);
							stateTextSub.setVisibility(View.VISIBLE);
							stateTextSub.setText(R.string.connected);
							
							if(!elapsedTimeSubState){
								
								elapsedTimeSub.setVisibility(View.VISIBLE);
								elapsedTimeSub.setTextColor(getResources().getColor(R.color.textConnected));
								elapsedTimeSub.setBase(SystemClock.elapsedRealtime());
								elapsedTimeSub.start();
								
								elapsedTimeSubState = true;
							}
							
							callOptHold.setTag(TAG_EMPTY);
							callOptHold.setText("");
							callOptTran.setTag(TAG_EMPTY);
							callOptTran.setText("");
							callBtnDiscon.setTag(TAG_CALLEND);
							callBtnDiscon.setText(R.string.csbtnEnd);
							
							break;
							
						// No screen change for these states; closing comes through the action
						// handler's messages.
						case NOW_DISCONNECT_ING:
							
							break;
							
						case NOW_DISCONNECT_ED:

							break;
							
						case NOW_TRANSFER_ING: 	// 전화 넘김
							
							break;
							
						// Includes state 0 from unmapped pairs, which is only logged.
						default:
							
							CommonUtil.printLog("ERR", "[CallScreen] CallScreenStateHandler state is missed!!"
									+ " NOW_STATE[" + NOW_STATE + "]"
									);
							
							break;
					}
				}
				
			}catch(Exception e){
				CommonUtil.print(e);
			}
		}
	}
	
	/**
	 * Acts on message 2000 only, with arg1 choosing the action: 2033 closes, 2038 and 2037 show
	 * the end of the call, and 2036 updates the network indicators.
	 */
	private class CallScreenActHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try{
				CommonUtil.printLog("INFO", "[CallScreen] CallScreenActHandler!!"
						+ " what[" + msg.what + "]"
						+ " arg1[" + msg.arg1 + "]"
						+ " arg2[" + msg.arg2 + "]");
				
				if(msg.what == 2000){
					
					switch(msg.arg1){
					
						case 2033:
							
							finishEx();
							
							break;
							
						case 2038:
							
							// The end text is prefixed with arg2, and the timer is frozen in the
							// ended colour.
							String stateMsg = "통화 종료";
							
							elapsedTime.setVisibility(View.VISIBLE);
							stateText.setText(msg.arg2 + " : " + stateMsg);
							elapsedTime.setTextColor(getResources().getColor(R.color.textEnded));
							elapsedTime.stop();
							
							// Sends a disconnect about 3 seconds later unless finishEx interrupts
							// it first.
							inCallScreenDisconnectThread = new InCallScreenDisconnectThread();
							inCallScreenDisconnectThread.start();
							
							break;
							
						case 2037:

							elapsedTime.setVisibility(View.VISIBLE);
							stateText.setText(R.string.disconnected);
							elapsedTime.setTextColor(getResources().getColor(R.color.textEnded));
							elapsedTime.stop();
							
							if(elapsedTimeSubState){
								stateTextSub.setText(R.string.disconnected);
								elapsedTimeSub.setTextColor(getResources().getColor(R.color.textEnded));
								elapsedTimeSub.stop();
								elapsedTimeSubState = false;
							}
							
							new InCallScreenCloseThread().start();
							
							break;
							
						case 2036:
							

	    					// Label for 2036: on 3G the active network's subtype name decides
	    					// between "3G" and "LTE"; Wi-Fi shows "WI-FI" and any other type shows
	    					// nothing.
	    					String netType = "WI-FI";
	    					if(SIPControl.NET_TYPE == FixValue.NET_TYPE_3G){
								String subNetType = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
	    											.getActiveNetworkInfo().getSubtypeName();
	    						
	    						netType = "3G";
	    						
	    						if(subNetType.equals("LTE")){
	    							netType = "LTE";
	    						}
	    					}else if(SIPControl.NET_TYPE == FixValue.NET_TYPE_WIFI){
	    						netType = "WI-FI";
	    					}else{
	    						netType = "";
	    					}
	    					
	    					networkType.setText(netType);
	    					
	    					if(networkState != null){
	    						
		    					// arg2 0 to 3 selects bar4 down to bar1; any other value leaves
		    					// the icon unchanged.
		    					if(msg.arg2 == 0){	

		    						networkState.setImageResource(R.drawable.callscreen_icon_bar4);
		    						
		    					}else if(msg.arg2 == 1){
		    						
		    						networkState.setImageResource(R.drawable.callscreen_icon_bar3);
		    						
		    					}else if(msg.arg2 == 2){
		    						
		    						networkState.setImageResource(R.drawable.callscreen_icon_bar2);
		    						
		    					}else if(msg.arg2 == 3){
		    						
		    						networkState.setImageResource(R.drawable.callscreen_icon_bar1);
		    					}
	    					}
	    					
	    					break;
					}
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}
	
	/**
	 * Delays closing by one second so the disconnected state stays visible.
	 */
	private class InCallScreenCloseThread extends Thread{
		
		@Override
		public void run() {
			
			try{
				super.run();
				
				// Runs off the UI thread, so it closes by posting to the handler instead of
				// calling finishEx directly.
				Thread.sleep(1000);
				
				// If finishEx has already run, the handler is null and nothing is posted.
				if(DataWarehouse.callScreenActHandler != null)
					DataWarehouse.callScreenActHandler.obtainMessage(2000, 2033, 0).sendToTarget();
		
			}catch(Exception e){
				CommonUtil.print(e);
			}
		}
	}
	
	/**
	 * Waits about 3 seconds in 100 ms steps, then sends a disconnect, unless interrupt() is called
	 * first.
	 */
	private class InCallScreenDisconnectThread extends Thread{
		
		/**
		 * Set by the overridden interrupt(); checked every 100 ms, so a stop request takes effect
		 * within one step even if sleep did not throw.
		 */
		private boolean isInterrupted = false;
		
		@Override
		public void run() {
			
			try{
				try{
				
					super.run();
					
					// 30 steps of 100 ms give the 3-second delay.
					for(int i=0; i<30; i++){
						
						if(isInterrupted)
							return;
				
						Thread.sleep(100);
					}
					
					
					// Reached only if the thread was not interrupted during the wait.
					DataWarehouse.sipCtr.sipCmdDisconnect();
					
				}catch (InterruptedException e) {
					
				}
			}catch(Exception e) {
				CommonUtil.print(e);
			}
		}
		
		/**
		 * Besides the normal interrupt, which wakes a sleeping thread with InterruptedException,
		 * sets the flag the loop checks; either way run returns without disconnecting.
		 */
		@Override
		public void interrupt() {
			
			try{
				super.interrupt();
				
				isInterrupted = true;
			
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}
}
