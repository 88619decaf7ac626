/*
 * Runs the dialing screen of a SIP phone: digit buttons build a number in a text field, and each
 * change reruns a substring search over the device's phone contacts to offer matches. Contacts are
 * loaded into an in-memory array on create and again on every resume, and a long press on a digit
 * looks up a speed-dial number in a local table. Calls are not placed here: the number is handed
 * as a message to a shared main handler, and only when the shared warehouse records a registered
 * SIP account. Display updates arrive as messages to a handler this activity installs in that
 * warehouse.
 */
package com.talradex.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.c.SIPControl;
import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.DBUtil;
import com.talradex.util.KoreanUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.TableInfo;

public class DialPad extends TimerActivity {
	
	/**
	 * Set to this activity in setLayout and used for toasts and for the intent that opens the
	 * match chooser.
	 */
	private Context context;
	
	/** Vibrate для обратной связи */
	private Vibrator vibe;
	private TextView txtDial;
	private TextView txtIsReg;
	private ImageView imgIsReg;
	private ImageView dialNetState;
	private TextView accountId;
	private TextView accountView;
	private TextView accountTitle;
	private TextView networkType;
	
	/**
	 * Shown only while the current input matches at least one contact; quickSearch switches it
	 * between visible and invisible.
	 */
	private ViewGroup quickSearchPanel;
	/**
	 * Shows the first match as name and number, with the number kept as its tag so a tap can copy
	 * it into the dial field.
	 */
	private Button quickSearchTop;
	/**
	 * Its text is the match count, which the click handler reads back to decide whether to open
	 * the chooser.
	 */
	private Button quickSearchMulti;
	
	/**
	 * One entry per phone row, rebuilt by setQuickArr; while it is null, quickSearch does nothing.
	 */
	private QuickVO[] quickVoArr;
	/**
	 * Holds one name-SEPARATE_STX-number string per current match, or null when nothing matches;
	 * it is passed whole to DialogQuickChoice.
	 */
	private String[] quickStrArr;
	
    public DialPad(){
    }
    
	//__________________________________________________________________________
	/**
	 * супер -> Интерфейс -> обновление экрана
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
    		super.onCreate(savedInstanceState);
			// setLayout must run before the posts below, because it installs the DialpadHandler
			// they target and binds the views its cases write to.
			setLayout();
			setQuickArr();
			
			// sendToTarget only queues these messages, so the handler refreshes account text
			// (2051), network type (2052) and registration state (2053) after onCreate has
			// returned.
			DataWarehouse.dialpadHandler.obtainMessage(2051).sendToTarget();
			DataWarehouse.dialpadHandler.obtainMessage(2052).sendToTarget();
			DataWarehouse.dialpadHandler.obtainMessage(2053).sendToTarget();
			
		} catch (Exception e) {
			CommonUtil.print(e);
		
		}
    }

	//__________________________________________________________________________
	/**
	 * при нажатии кнопки Back
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so Back does not finish this activity here; it only notifies the
		// main activity's handler when one is set.
		try {
			/* Отправить событие в MainActivity */
			if (DataWarehouse.mainActivityHandler != null)
				DataWarehouse.mainActivityHandler.obtainMessage(2013).sendToTarget();
			
		} catch (Exception e) {
			CommonUtil.print(e);
		
		}
	}
	
	/**
	 * результат работы чужой активности
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			CommonUtil.printLog("INFO", "[DialPad] onActivityResult( " + requestCode + ", " + resultCode + ", data )");
			
			/* номер, выбранный в списке быстрого поиска */
			if ((requestCode == R.layout.pop_quickchoice_list)
					&& (resultCode == 1)) {
				// The request code matches because the match-list click starts DialogQuickChoice
				// with R.layout.pop_quickchoice_list as its code, and result 1 is what that dialog
				// sets on a row tap; the chosen number replaces the input and the match panel is
				// recomputed.
				if (data != null) {
					String rtChoice = data.getStringExtra("choice");
					if ((rtChoice != null) && (!rtChoice.equals(""))) {
						txtDial.setText(rtChoice);
						quickSearch();
					}
				}
			}
		
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads contacts on each resume so entries changed while this screen was hidden become
		// searchable; on first start both onCreate and onResume load them.
		setQuickArr();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	//__________________________________________________________________________
	private void setLayout() throws Exception {
		/* Задать шаблон Layout */
		this.setContentView(FixValue.DIALPAD_LAYOUT);
		
		context = this;
		vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		
		/* 컨포넌트 생성 */
		txtDial = (TextView) findViewById(R.id.txtDial);
		txtIsReg = (TextView) findViewById(R.id.txtIsReg);
		imgIsReg = (ImageView) findViewById(R.id.imgIsReg);
		dialNetState = (ImageView) findViewById(R.id.dialNetworkState);
		accountId = (TextView) findViewById(R.id.accountNm);
		accountView = (TextView) findViewById(R.id.accountView);
		accountTitle = (TextView) findViewById(R.id.accountTitle);
		networkType = (TextView) findViewById(R.id.networkType);
		
		quickSearchPanel = (ViewGroup) findViewById(R.id.quickSearchPanel);
		quickSearchTop = (Button) findViewById(R.id.quickSearchTop);
		quickSearchMulti = (Button) findViewById(R.id.quickSearchMulti);
		
		// The click handler appends each of these buttons' tags to the input, and the long-click
		// handler uses the same tag as a speed-dial id; a button without a tag does neither.
		Button one = (Button) findViewById(R.id.one);
		Button two = (Button) findViewById(R.id.two);
		Button three = (Button) findViewById(R.id.three);
		Button four = (Button) findViewById(R.id.four);
		Button five = (Button) findViewById(R.id.five);
		Button six = (Button) findViewById(R.id.six);
		Button seven = (Button) findViewById(R.id.seven);
		Button eight = (Button) findViewById(R.id.eight);
		Button nine = (Button) findViewById(R.id.nine);
		Button zero = (Button) findViewById(R.id.zero);
		Button star = (Button) findViewById(R.id.star);
		Button sharp = (Button) findViewById(R.id.sharp);
		Button del = (Button) findViewById(R.id.del);
		Button call = (Button) findViewById(R.id.call);
		
		/* 이벤트 핸들러 설정 */
		
		DataWarehouse.dialpadHandler = new DialpadHandler();
		
		// One listener serves every button and dispatches by view id; any id it does not test
		// explicitly is handled as a digit.
		DialPadEvtListener dialPadEvtListener = new DialPadEvtListener();
		quickSearchTop.setOnClickListener(dialPadEvtListener);
		quickSearchMulti.setOnClickListener(dialPadEvtListener);
		one.setOnClickListener(dialPadEvtListener);
		two.setOnClickListener(dialPadEvtListener);
		three.setOnClickListener(dialPadEvtListener);
		four.setOnClickListener(dialPadEvtListener);
		five.setOnClickListener(dialPadEvtListener);
		six.setOnClickListener(dialPadEvtListener);
		seven.setOnClickListener(dialPadEvtListener);
		eight.setOnClickListener(dialPadEvtListener);
		nine.setOnClickListener(dialPadEvtListener);
		zero.setOnClickListener(dialPadEvtListener);
		star.setOnClickListener(dialPadEvtListener);
		sharp.setOnClickListener(dialPadEvtListener);
		del.setOnClickListener(dialPadEvtListener);
		call.setOnClickListener(dialPadEvtListener);
		
		// call gets no long-click listener, while imgIsReg gets one so that holding the
		// registration icon can request SIP registration.
		one.setOnLongClickListener(dialPadEvtListener);
		two.setOnLongClickListener(dialPadEvtListener);
		three.setOnLongClickListener(dialPadEvtListener);
		four.setOnLongClickListener(dialPadEvtListener);
		five.setOnLongClickListener(dialPadEvtListener);
		six.setOnLongClickListener(dialPadEvtListener);
		seven.setOnLongClickListener(dialPadEvtListener);
		eight.setOnLongClickListener(dialPadEvtListener);
		nine.setOnLongClickListener(dialPadEvtListener);
		zero.setOnLongClickListener(dialPadEvtListener);
		star.setOnLongClickListener(dialPadEvtListener);
		sharp.setOnLongClickListener(dialPadEvtListener);
		del.setOnLongClickListener(dialPadEvtListener);
		imgIsReg.setOnLongClickListener(dialPadEvtListener);
	}
	
	//__________________________________________________________________________
	/**
	 * звонок номер 
	 * @param telNo	номер телефона 
	 */
	private void makeCall(String telNo) {
		// An empty registeredSip means no account is registered, so nothing is dialed and a toast
		// is shown instead.
		if (!DataWarehouse.registeredSip.equals("")) {
			if (!telNo.equals("")) {
				// The number is stored as the redial value before the field is cleared, so a later
				// call press on an empty field restores it.
				DataWarehouse.voDialpad.evenDialTelNo = telNo;
				
				/* Очистить поле набора */
				txtDial.setText("");
				// Rerunning the search on the now empty input hides the match panel.
				quickSearch();
				/* Отправить событие в основную логику  */
				DataWarehouse.mainHandler.obtainMessage(2032, 2, 0,  telNo).sendToTarget();
				
			} else {
				/* Есть последний набранный номер */
				if (!DataWarehouse.voDialpad.evenDialTelNo.equals("")) {
					/* Подставить последний набранный номер  */
					txtDial.setText(DataWarehouse.voDialpad.evenDialTelNo);
					// A call press on an empty field only fills in the last dialed number; a
					// second press dials it.
					quickSearch();
				} else {
					Toast.makeText(context, R.string.noTelNo, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(context, R.string.notRegistered, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Быстрый набор
	 * @param spDialId 단축키
	 */
	private void makeCallSpeedDial(String spDialId) {
		try {
			
			String spDialNo = "";
			
			String whereStr = "SP_DIAL_ID='" + spDialId + "'";
			
			DataWarehouse.dbAdt.connectMng(true);
			Cursor cursor = DataWarehouse.dbAdt.dataSelect("TBL_SPEEDNO", TableInfo.TBLSpeedNo.COLS
																		  , whereStr
																		  , null);
			// Only a query returning exactly one row yields a number; zero or several rows leave
			// spDialNo empty and end in the no-number toast.
			if (cursor.getCount() == 1) {
				spDialNo = DBUtil.getString(cursor, "SP_DIAL_TEL");
			}
			if (cursor != null) cursor.close();
			DataWarehouse.dbAdt.connectMng(false);
			
			if (spDialNo.equals("")) {
				/* Нет номера */
				Toast.makeText(context, R.string.noTelNo, Toast.LENGTH_LONG).show();
			} else {
				// Dialing goes through makeCall, so the registration check and the redial
				// bookkeeping apply to speed dials as well.
				makeCall(spDialNo);
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		
	}
	
	
	/**
	 * поиск в телефонной книге в режиме реального времени
	 */
	private void quickSearch() {
		try {
			// Skipped until setQuickArr has built the contact array.
			if (quickVoArr != null) {
				String inqStr = txtDial.getText().toString();
				String displayName = "";
				String number = "";
				
				StringBuffer quickStrTemp = new StringBuffer();
				int matchCnt = 0;
				/* Поиск набранной строки в сохранённых данных быстрого поиска */
				if (!inqStr.equals("")) {
					// Each contact's inqData is tested for the typed text as a substring. Example:
					// input "12" matching two contacts gives matchCnt 2, the first contact's name
					// and number on the top button, "2" on the multi button, and two entries in
					// quickStrArr.
					for (int i = 0; i < quickVoArr.length; i++) {
						/* Совпадения накапливаются в строковом буфере */
						if (quickVoArr[i].inqData.indexOf(inqStr) > -1) {
							/* Найден первый номер */
							if (matchCnt == 0) {
								displayName = quickVoArr[i].displayName;
								number = quickVoArr[i].number;
								quickStrTemp.append(quickVoArr[i].displayName + CommonUtil.SEPARATE_STX + quickVoArr[i].number);
							} else {
								// Entries after the first are prefixed with SEPARATE_ETX, so the
								// split below yields exactly one name-STX-number string per match.
								quickStrTemp.append(CommonUtil.SEPARATE_ETX + quickVoArr[i].displayName + CommonUtil.SEPARATE_STX + quickVoArr[i].number);
							}
							matchCnt++;
						}
					}
				}
				
				/* установить значение */
				if (matchCnt == 0) {
					quickStrArr = null;
					quickSearchPanel.setVisibility(View.INVISIBLE);
				} else {
					quickStrArr = quickStrTemp.toString().split(CommonUtil.SEPARATE_ETX);
					quickSearchPanel.setVisibility(View.VISIBLE);
				}
				
				// With no match, displayName and number stay empty, so the top button's tag
				// becomes "" and its click handler ignores it.
				quickSearchTop.setText(displayName + "\n" + number);
				quickSearchTop.setTag(number);
				quickSearchMulti.setText(String.valueOf(matchCnt));
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * задание телефонной книги
	 */
	private void setQuickArr() {
		try {
			
			// The number is read from data1 and the name from display_name, one pair per row of
			// the phones table.
			String[] cols = {
								"display_name"
								, "data1"
							};
			
			Cursor cursor = this.getContentResolver().query(TableInfo.TBLPhones.NAME
															, cols 
															, null 
															, null
															, null);
			
			// The array length equals the row count, and rows are copied into it in cursor order,
			// one per slot.
			quickVoArr = new QuickVO[cursor.getCount()];
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				try {
					
					for (int i = 0; i < cursor.getCount(); i++) {
						String displayName = DBUtil.getString(cursor, "display_name");
						String number = DBUtil.getString(cursor, "data1");
						
						quickVoArr[i] = new QuickVO(displayName, number);
						
						cursor.moveToNext();
					}
				} catch(Exception e) {
					CommonUtil.print(e);
				}
			}
			/* 조회 커서 종료 */
			if (cursor != null) cursor.close();
			
			/* 한글 검색을 위해 이름을 숫자로 변환 */
			for (int i = 0; i < quickVoArr.length; i++) {
				QuickVO quickVO = quickVoArr[i];
				// inqData joins the raw number and the name as converted by KoreanUtil, with "||"
				// between them, so typed input is searched against both parts.
				quickVO.inqData = quickVO.number + "||" + KoreanUtil.convertStringToNumber(quickVO.displayName);
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	//__________________________________________________________________________

	/**
	 * Обработчик нажатий кнопок
	 */
	private class DialPadEvtListener implements View.OnClickListener, View.OnLongClickListener {

		/**
		 * Handles call, delete, the top match, the match list and, for any other id, a digit;
		 * every change to the input reruns quickSearch so the panel follows it.
		 */
		public void onClick(View view) {
			try {
				/* Call */
				if (view.getId() == R.id.call) {
					makeCall(txtDial.getText().toString());
				}
				/* Del */
				else if (view.getId() == R.id.del) {
					if (txtDial.getText().length() > 0) {
						// Removes only the last character; an empty field is left as it is.
						txtDial.setText(txtDial.getText().subSequence(0, txtDial.getText().length() - 1));
						quickSearch();
					}
				}
				/* Quick Search Top */
				else if (view.getId() == R.id.quickSearchTop) {
					if ((quickSearchTop.getTag() != null) 
							&& (!quickSearchTop.getTag().toString().equals(""))) {
						// Tapping the top match replaces the whole input with that contact's
						// number.
						txtDial.setText(quickSearchTop.getTag().toString());
						quickSearch();
					}
				}
				/* Quick Search Multi */
				else if (view.getId() == R.id.quickSearchMulti) {
					String quickCnt = quickSearchMulti.getText().toString();
					// The chooser opens only when the shown count is nonzero and matches are
					// stored; the chosen number comes back through onActivityResult.
					if (!quickCnt.equals("") 
							&& !quickCnt.equals("0")
							&& quickStrArr != null
							&& quickStrArr.length >= 1) {
						Intent quickIntent = new Intent(context, DialogQuickChoice.class);
						quickIntent.putExtra("quickStrArr", quickStrArr);
						startActivityForResult(quickIntent, R.layout.pop_quickchoice_list);
					}
				}
				/* Number */
				else {
					// Buttons without a tag are ignored; the 10 ms vibration runs only when the
					// haptic setting is on and a vibrator service was obtained.
					if (view.getTag() != null) {
						/* вибрация */
						if (vibe != null && DataWarehouse.voSetting.isHaptic) 
							vibe.vibrate(10);
						
						txtDial.append(view.getTag().toString());
						
						quickSearch();
					}
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}

		/**
		 * Returning true consumes the long press, so the button's click is not also delivered and
		 * a held digit is not appended as well.
		 */
		public boolean onLongClick(View view) {
			try {
				/* Del */
				if (view.getId() == R.id.del) {
					/* 전체 삭제 */
					txtDial.setText("");
					
					quickSearch();
				}
				else if (view.getId() == R.id.imgIsReg) {
					/* Зарегистрироваться в SIP при нажатии на не зарегистрированный SIP-сервер */
					if (DataWarehouse.registeredSip.equals(""))
						DataWarehouse.mainHandler.obtainMessage(2041, 2042, 0).sendToTarget();
				}
				/* 단축번호 */
				else {
					if (view.getTag() != null) {
						// The held digit's tag becomes SP_DIAL_ID, so holding a digit dials the
						// speed-dial number stored for it.
						makeCallSpeedDial(view.getTag().toString());
					}
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
			return true;
		}
	}
	
	//__________________________________________________________________________

	/**
	 * Интерфейс событие
	 */
	private class DialpadHandler extends Handler {
		
		/**
		 * Runs on the thread that created it in setLayout; each case null-checks its views and
		 * reads from the shared warehouse, and only 2054 takes its input from the message (arg1).
		 */
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				CommonUtil.printLog("INFO", "[DialpadHandler] handleMessage!! what[" + msg.what + "] arg1[" + msg.arg1 + "] arg2[" + msg.arg2 + "]");
				
				switch (msg.what) {
					/* Данные учётной записи */
					case 2051: {
						if (accountId != null) {
							accountId.setText(DataWarehouse.voDialpad.accountId);
						}
						
						if (accountTitle != null) {
							accountTitle.setText(DataWarehouse.voDialpad.accountTitle);
						}
						
						if (accountView != null) {
							accountView.setText(DataWarehouse.voDialpad.accountView);
						}
						
						break;
					}
					/* Тип сети */
					case 2052: {
						if (networkType != null) {
							if (SIPControl.NET_TYPE == FixValue.NET_TYPE_WIFI) {
								networkType.setText("wi-fi");
							
							} else if (SIPControl.NET_TYPE == FixValue.NET_TYPE_3G) {
								networkType.setText("3G");
							
							} else {
								networkType.setText("");
							}
						}
						
						break;
					}
					/* Регистрация */
					case 2053: {
						
						if (DataWarehouse.registerDialog != null) {
							if (DataWarehouse.registerDialog.isShowing()) {
								DataWarehouse.registerDialog.hide();
							}
							if (DataWarehouse.registeredSip.equals("")
									&& (DataWarehouse.voLine[0].getCallState() == SIPControl.CALL_IDLE)) {
								DataWarehouse.registerDialog.show();
							}
						}
						
						/* Показать состояние регистрации */
						if (txtIsReg != null) {
							txtIsReg.setText(DataWarehouse.voDialpad.registerTxt);
						}
						
						if (imgIsReg != null) {
							imgIsReg.setImageResource(DataWarehouse.voDialpad.registerImg);
						}
						
						/* Если успешно зарегистрирована и есть данные для набора номера, */
						if ((!DataWarehouse.registeredSip.equals("")) && (!DataWarehouse.exDialTelNo.equals(""))) {
							/* Позвонить номер данных для набора телефона, после попытки */
							makeCall(DataWarehouse.exDialTelNo);
							// Cleared after dialing so a later registration message does not dial
							// the same pending number again.
							DataWarehouse.exDialTelNo = "";
						}
						
						break;
					}
					/* Состояние сети */
					case 2054: {
						if (dialNetState != null) {
							// arg1 values 0 to 3 select the bar icon from bar4 down to bar1; any
							// other value leaves the icon unchanged.
							if (msg.arg1 == 0) {
								dialNetState.setImageResource(R.drawable.callscreen_icon_bar4);
							
							} else if (msg.arg1 == 1) {
								dialNetState.setImageResource(R.drawable.callscreen_icon_bar3);
							
							} else if (msg.arg1 == 2) {
								dialNetState.setImageResource(R.drawable.callscreen_icon_bar2);
							
							} else if (msg.arg1 == 3) {
								dialNetState.setImageResource(R.drawable.callscreen_icon_bar1);
							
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
	
	//__________________________________________________________________________
	/**
	 * 객체 QuickSearch
	 *
	 */
	private class QuickVO {
		private String displayName;
		private String number;
		private String inqData;
		
		/**
		 * All fields start empty; inqData stays empty until setQuickArr fills it after the cursor
		 * is closed.
		 */
		private QuickVO(String displayName, String number) {
			this.displayName = "";
			this.number = "";
			this.inqData = "";
			
			this.displayName = displayName;
			this.number = number;
		}
	}
}
