/*
 * Lets the user assign a name, phone number and optional address-book contact to each of twelve
 * keypad slots (0 to 9, * and #) and keeps them in the TBL_SPEEDNO table. The screen switches
 * between three overlapping panels: the key grid, a manager form for one key, and a searchable
 * contact list. Data moves through view tags rather than fields. Each key button carries its saved
 * SpeedInfoVO, each contact row carries its ContactVO, and the form's photo view carries the
 * chosen contact id. The address book is loaded in onResume into contactTmp and filtered into
 * contactArr, which the adapter reads directly.
 */
package com.talradex.view;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.DBUtil;
import com.talradex.util.KoreanUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.TableInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Speeded Dial Class
 */
public class SpeedDial extends TimerActivity {
	
	/**
	 * The three panels below are switched together, and each transition sets all three so that one
	 * of them is VISIBLE.
	 */
	private ViewGroup listArrPanel;
	private ViewGroup managerPanel;
	private ViewGroup contactPanel;
	/**
	 * Photo in the manager form. Its tag also holds the selected contact id as a string, empty
	 * when no contact is linked, and saveManagerData stores it as SP_DIAL_NO.
	 */
	private ImageView mngPhoto;
	private EditText mngDialId;
	private EditText mngDialNm;
	private EditText mngDialTel;
	private EditText contactSearchTxt;
	/**
	 * contactArr is the filtered list the adapter shows; contactTmp holds every loaded contact and
	 * is the source for each filter pass.
	 */
	private ContactAdapter contactAdt = null;
	private ArrayList<ContactVO> contactArr = null;
	private ContactVO[] contactTmp = null;
	
	private SpeedDialEvtListener speedDialEvtListener = null; // 화면과 연결된 리스너
	
	/** Speed Dial 관련된 화면에 대한 이벤트들을 처리하기 위한 클래스 */
	private class SpeedDialEvtListener implements 
		View.OnClickListener,
		TextWatcher, 
		AdapterView.OnItemClickListener {
		
		/** Speed Dial 관련된 Button Click 처리 */
		@Override
		public void onClick(View v) {
			try {
				// Each key id maps to the character saved as SP_DIAL_ID; setListArrPanelData
				// applies the same mapping in reverse, so both must change together.
				switch (v.getId()) {
				case (R.id.speedDial1): mngr(v, "1");  break;
				case (R.id.speedDial2): mngr(v, "2");  break;
				case (R.id.speedDial3): mngr(v, "3");  break;
				case (R.id.speedDial4): mngr(v, "4");  break;
				case (R.id.speedDial5): mngr(v, "5");  break;
				case (R.id.speedDial6): mngr(v, "6");  break;
				case (R.id.speedDial7): mngr(v, "7");  break;
				case (R.id.speedDial8): mngr(v, "8");  break;
				case (R.id.speedDial9): mngr(v, "9");  break;
				case (R.id.speedDial0): mngr(v, "0");  break;
				case (R.id.speedDiala): mngr(v, "*");  break;
				case (R.id.speedDials): mngr(v, "#");  break;
				// Opens the contact picker in place of the form; picking a contact returns to the
				// form through onItemClick.
				case (R.id.btnSpContact): 
					listArrPanel.setVisibility(View.INVISIBLE);
					managerPanel.setVisibility(View.INVISIBLE);
					contactPanel.setVisibility(View.VISIBLE); break;
				case (R.id.btnSpSave):
					saveManagerData(); break;
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}

		/** Contact Search text에 대한 text 변경 이벤트 무시 */
		@Override
		public void afterTextChanged(Editable s) {}

		/** Contact Search text에 대한 text 변경 이벤트 무시 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

		/** Contact Search text 에 대한 text 변경 이벤트 처리 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Refilters on every change, reading the whole search box text rather than the changed
			// range.
			getMatchContactList();
		}

		/** Contact List 에서의 Click Item 처리 */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			try {
				// 연락처에 데이터가 없을경우에 대한 예외처리
				if (v.getTag() == null) {
					Toast.makeText(SpeedDial.this, 
							R.string.invalidContact, Toast.LENGTH_LONG).show(); 
				} else {
					// The tag is the ContactVO set by ContactAdapter.getView for this row.
					ContactVO vo = (ContactVO) v.getTag();
					mngDialNm.setText(vo.contactName);
					// Prefills the number with the contact's first phone row, or an empty string
					// when the contact has none.
					mngDialTel.setText(getContactTelno(vo.contactId));
					// Stores the contact id as a string so saveManagerData links this slot to the
					// contact.
					mngPhoto.setTag(String.valueOf(vo.contactId));
					ContentResolver cr = getContentResolver();
					// Cast because getPhoto takes an int id.
					Bitmap photo = getPhoto(cr, (int)vo.contactId);
					if (photo != null) {
						mngPhoto.setImageBitmap(photo);
					} else {
						mngPhoto.setImageResource(R.drawable.noname);
					}
					listArrPanel.setVisibility(View.INVISIBLE);
					managerPanel.setVisibility(View.VISIBLE);
					contactPanel.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	} // end class SpeedDialEvtListener
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// setLayout must run first, because setListArrPanelData looks up the key views it
			// attaches to.
			setLayout();
			setListArrPanelData();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// getContactList fills contactTmp before getMatchContactList filters it; repeating
			// this on each resume reloads the address book and reapplies the current search text.
			getContactList();
			getMatchContactList();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are only logged; nothing on this screen acts on them.
		CommonUtil.printLog("INFO", "[SpeedDial] onActivityResult( "+ requestCode +", "+ resultCode +", data )");
	}
	
	/**
	 * Speed Dial 화면을 초기화하는 함수
	 * @throws Exception
	 */
	private void setLayout() throws Exception {
		// The content view must be set before any findViewById call below.
		this.setContentView(R.layout.tab_speeddial_map);
		listArrPanel = (ViewGroup)findViewById(R.id.speedDialListArrPanel);
		managerPanel = (ViewGroup)findViewById(R.id.speedDialManagerPanel);
		contactPanel = (ViewGroup)findViewById(R.id.speedDialContactPanel);
		listArrPanel.setVisibility(View.VISIBLE);
		managerPanel.setVisibility(View.INVISIBLE);
		contactPanel.setVisibility(View.INVISIBLE);
		
		// Listener 가 적용될 View들과 리스너 객체 생성
		speedDialEvtListener = new SpeedDialEvtListener();
		// All twelve keys and both buttons share one listener, which dispatches on view id in
		// onClick.
		findViewById(R.id.speedDial1).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial2).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial3).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial4).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial5).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial6).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial7).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial8).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial9).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDial0).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDiala).setOnClickListener(speedDialEvtListener);
		findViewById(R.id.speedDials).setOnClickListener(speedDialEvtListener);
		((Button)findViewById(R.id.btnSpContact)).setOnClickListener(speedDialEvtListener);
		((Button)findViewById(R.id.btnSpSave)).setOnClickListener(speedDialEvtListener);
		mngPhoto = (ImageView)findViewById(R.id.spInfoPhoto);
		mngDialId = (EditText)findViewById(R.id.spInfoDialNo);
		mngDialNm = (EditText)findViewById(R.id.spInfoContactNm);
		mngDialTel = (EditText)findViewById(R.id.spSaveTelNo);
		
		// 연락처 검색 UI 초기화
		ListView contactList = (ListView)findViewById(R.id.spDialContactList);
		// contactArr must exist before the adapter is attached, since getCount reads it as soon as
		// the list lays out.
		contactArr = new ArrayList<ContactVO>();
		contactAdt = new ContactAdapter(this);
		contactList.setAdapter(contactAdt);
		contactList.setOnItemClickListener(speedDialEvtListener);
		contactSearchTxt = (EditText)findViewById(R.id.spDialSearchTxt);
		contactSearchTxt.addTextChangedListener(speedDialEvtListener);
	}
	
	/**
	 * Speed Dial 정보를 DB에서 읽어와 화면에 적용함.
	 */
	private void setListArrPanelData() {
		// Reads every TBL_SPEEDNO row into memory, then tags and labels the matching key buttons.
		ArrayList<SpeedInfoVO> SpeedInfoArr = new ArrayList<SpeedInfoVO>();
		// Each DB access in this class is bracketed by connectMng(true) before and
		// connectMng(false) after.
		DataWarehouse.dbAdt.connectMng(true);
		Cursor c = DataWarehouse.dbAdt.dataSelect(
				"TBL_SPEEDNO", 
				TableInfo.TBLSpeedNo.COLS,
				null,null);
		try {
			// The do-while reads the current row before advancing, and the count check leaves the
			// loop at once on an empty table.
			do {
				if (c.getCount() < 1) break;
				String spDialId = DBUtil.getString(c, "SP_DIAL_ID");
				String spDialNm = DBUtil.getString(c, "SP_DIAL_NM");
				String spDialNo = DBUtil.getString(c, "SP_DIAL_NO");
				String spDialTel = DBUtil.getString(c, "SP_DIAL_TEL");
				SpeedInfoArr.add(
						new SpeedInfoVO(spDialId, spDialNm, spDialNo, spDialTel));
			} while(c.moveToNext());
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		if (c != null) c.close();
		DataWarehouse.dbAdt.connectMng(false);
		
		// DB데이터를 화면에 적용
		try {
			// A row whose id is not one of the twelve key characters is skipped by the continue.
			for (int i=0; i<SpeedInfoArr.size(); i++) {
				SpeedInfoVO vo = SpeedInfoArr.get(i);
				View v = null;
				if (vo.spDialId.equals("1")) v = findViewById(R.id.speedDial1);
				else if (vo.spDialId.equals("2")) v = findViewById(R.id.speedDial2);
				else if (vo.spDialId.equals("3")) v = findViewById(R.id.speedDial3);
				else if (vo.spDialId.equals("4")) v = findViewById(R.id.speedDial4);
				else if (vo.spDialId.equals("5")) v = findViewById(R.id.speedDial5);
				else if (vo.spDialId.equals("6")) v = findViewById(R.id.speedDial6);
				else if (vo.spDialId.equals("7")) v = findViewById(R.id.speedDial7);
				else if (vo.spDialId.equals("8")) v = findViewById(R.id.speedDial8);
				else if (vo.spDialId.equals("9")) v = findViewById(R.id.speedDial9);
				else if (vo.spDialId.equals("0")) v = findViewById(R.id.speedDial0);
				else if (vo.spDialId.equals("*")) v = findViewById(R.id.speedDiala);
				else if (vo.spDialId.equals("#")) v = findViewById(R.id.speedDials);
				else continue;
				// mngr reads this tag to prefill the form when the key is pressed.
				v.setTag(vo);
				TextView spName= (TextView)v.findViewById(R.id.spName);
				spName.setText(vo.spDialNm);
				ImageView spPhoto= (ImageView)v.findViewById(R.id.spPhoto);
				// SP_DIAL_NO holds a decimal contact id or is empty; empty shows the default
				// image. A non-numeric value makes parseInt throw, and the catch below then ends
				// the loop, so later keys are not updated.
				if (!vo.spDialNo.equals("")) {
					ContentResolver cr = getContentResolver();
					Bitmap photo = getPhoto(cr, Integer.parseInt(vo.spDialNo));
					if (photo != null) {
						spPhoto.setImageBitmap(photo);
					} else {
						spPhoto.setImageResource(R.drawable.noname);
					}
				} else {
					spPhoto.setImageResource(R.drawable.noname);
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Speed Dial 정보를 관리하는 화면을 초기화하는 함수
	 * @param v	선택된 버튼의 View
	 * @param spId	선택된 버튼의 ID 값.(0~9,*,#)
	 */
	private void mngr(View v, String spId) {
		try {
			// 선택된 버튼의 Tag 에 저장된 SpeedInfoVO 값으로 관리 화면을 채운다.
			mngDialId.setText(spId);
			// An untagged key has never been saved: the form is cleared and the empty photo tag
			// means no linked contact.
			if (v.getTag() == null) {
				mngDialNm.setText("");
				mngDialTel.setText("");
				mngPhoto.setTag("");
				mngPhoto.setImageResource(R.drawable.noname);
			} else {
				SpeedInfoVO vo = (SpeedInfoVO) v.getTag();
				mngDialNm.setText(vo.spDialNm);
				mngDialTel.setText(vo.spDialTel);
				mngPhoto.setTag(vo.spDialNo);
				if (!vo.spDialNo.equals("")) {
					ContentResolver cr = getContentResolver();
					Bitmap photo = getPhoto(cr, Integer.parseInt(vo.spDialNo));
					if (photo != null) {
						mngPhoto.setImageBitmap(photo);
					} else {
						mngPhoto.setImageResource(R.drawable.noname);
					}
				} else {
					mngPhoto.setImageResource(R.drawable.noname);
				}
			}
			listArrPanel.setVisibility(View.INVISIBLE);
			managerPanel.setVisibility(View.VISIBLE);
			contactPanel.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Speed Dial 정보를 관리 화면에 입력된 정보를 DB에 저장
	 */
	private void saveManagerData() {
		try {
			String spId 	= mngDialId.getText().toString();
			String spNm 	= mngDialNm.getText().toString();
			// The tag is null only if it was never set; after mngr or a contact pick it is a
			// string.
			String spNo 	= (mngPhoto.getTag()==null) ? "" : mngPhoto.getTag().toString();
			String spTel 	= mngDialTel.getText().toString();
			
			// 유효성 체크
			if (spId.equals("") || spNm.equals("") || spTel.equals("")) {
				Toast.makeText(this, R.string.validFormChk, Toast.LENGTH_LONG).show();
				return;
			}
			
			int updCnt		= 0;
			// Single quotes are doubled for the SQL literal: the key # gives SP_DIAL_ID='#', and a
			// value a'b would give SP_DIAL_ID='a''b'.
			String where 	= "SP_DIAL_ID='"+ spId.replace("'", "''") +"'";
			ContentValues argVal = new ContentValues();
			argVal.put("SP_DIAL_NM", spNm);
			argVal.put("SP_DIAL_NO", spNo);
			argVal.put("SP_DIAL_TEL", spTel);
			
			// UPDATE 하되 건수가 1이 아닐 경우 INSERT 한다.
			DataWarehouse.dbAdt.connectMng(true);
			// Update, then insert if needed. An existing row gives a count of 1. Any other count,
			// such as 0 for a new key, inserts a new row with the id column added.
			updCnt = DataWarehouse.dbAdt.dataUpdate("TBL_SPEEDNO", argVal, where);
			if (updCnt != 1) {
				argVal.put("SP_DIAL_ID", spId);
				DataWarehouse.dbAdt.dataInsert("TBL_SPEEDNO", argVal);
			}
			DataWarehouse.dbAdt.connectMng(false);
			// Reloads the grid so the button tags and labels reflect the saved row.
			setListArrPanelData();
			listArrPanel.setVisibility(View.VISIBLE);
			managerPanel.setVisibility(View.INVISIBLE);
			contactPanel.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/** Android OS의 DB에서 연락처 정보를 가져와 VO객체로 생성하여, 배열로 구성한다. */
	private void getContactList() {
		try {
			// 연락처 이름을 기준으로 오름차순 정렬한다.
			String sorter = "display_name COLLATE LOCALIZED ASC";
			Cursor c = getContentResolver().query(
					TableInfo.TBLContacts.NAME, 
					TableInfo.TBLContacts.COLS,
					null, null, sorter);
			// The array is sized from the cursor count; an empty result gives a zero-length array,
			// so later filter loops simply find nothing.
			if (c.getCount() > 0) {
				contactTmp = new ContactVO[c.getCount()];
				c.moveToFirst();
				try {
					for (int i=0; i<c.getCount(); i++) {
						long contactId = DBUtil.getLong(c, "_id");
						String contactNm = DBUtil.getString(c, "display_name");
						contactTmp[i] = new ContactVO(contactId, contactNm);
						c.moveToNext();
					}
				} catch (Exception e) {
					CommonUtil.print(e);
				}
			} else {
				contactTmp = new ContactVO[0];
			}
			if(c != null) c.close();
			
			// 초성검색을 위한 준비작업
			for (int cnt=0; cnt<contactTmp.length; cnt++) {
				ContactVO vo = contactTmp[cnt];
				vo.contactInit = KoreanUtil.convertStringToInitial(vo.contactName).
									toUpperCase(Locale.ENGLISH); // 소문자를 대문자로 구성
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/** 입력된 검색문자열을 기준으로, 연락처 리스트를 재구성한다. */
	private void getMatchContactList() {
		try {
			String txt = contactSearchTxt.getText().toString();
			String initTxt = KoreanUtil.convertStringToInitial(txt).
								toUpperCase(Locale.ENGLISH);
			// The list is emptied in place and refilled; the adapter is notified once at the end.
			while (contactArr.size() > 0) {
				contactArr.remove(0);
			}
			// 입력된 텍스트가 없을 경우 모든 연락처 정보를 표시, 있을경우에 대한 필터링(초성검색지원)
			if (!txt.equals("")) {
				for (int i=0; i<contactTmp.length; i++) {
					if (contactTmp[i].contactName.indexOf(txt) > -1) {
						contactArr.add(contactTmp[i]);
					}
				}
				if (contactArr.size() < 1) {
					for (int i=0; i<contactTmp.length; i++) {
						if (contactTmp[i].contactInit.indexOf(initTxt) > -1) {
							contactArr.add(contactTmp[i]);
						}
					}
				}
			} else {
				for (int i=0; i<contactTmp.length; i++) {
					contactArr.add(contactTmp[i]);
				}
			}
			contactAdt.notifyDataSetChanged();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/** Contact ID 값을 이용해 Android OS의 DB로 부터 PhotoUri로 변환한 Bitmap 객체 리턴 */
	private Bitmap getPhoto(ContentResolver cr, int contactId) {
		Bitmap rtBitmap = null;
		try {
			// Builds the contact's URI by appending the id to the contacts table URI.
			Uri personUri = ContentUris.withAppendedId(
					TableInfo.TBLContacts.NAME, contactId);
			InputStream input = ContactsContract.Contacts.
					openContactPhotoInputStream(cr, personUri);
			// The result may be null; every caller then shows the default image.
			rtBitmap = BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return rtBitmap;
	}
	
	/** Contact Id 값을 이용하여, 해당 사용자의 전화번호 값 조회 */
	private String getContactTelno(long contactId) {
		String rtStr = "";
		try {
			// The contact id is numeric, so it is concatenated into the selection directly.
			String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+ "=" + contactId;
			// Super-primary rows sort first, so the contact's default number is taken when one is
			// set.
			String sorter = ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY +" DESC"; 
			ContentResolver cr = getContentResolver();
			Cursor phones = cr.query(
					TableInfo.TBLPhones.NAME,
					TableInfo.TBLPhones.COLS, where, null, sorter);
			// With no phone rows, the empty string from above is returned.
			if(phones.getCount() > 0) {
				phones.moveToFirst();
				rtStr = DBUtil.getString(phones, ContactsContract.CommonDataKinds.Phone.NUMBER);
			}
			phones.close();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return rtStr;
	}
	
	/** 뒤로가기 버튼 처리: 연락처 화면 → 관리 화면 → 목록 화면 순으로 전환하고, 목록 화면에서는 메인 핸들러에 메시지를 보낸다. */
	@Override
	public void onBackPressed() {
		try {
			// Back moves from picker to form and from form to grid, restarting the idle countdown.
			// On the grid it sends message 2024 to the main handler instead of the default back
			// action.
			if (contactPanel.getVisibility() == View.VISIBLE) {
				super.setVisibleTimerZero();
				listArrPanel.setVisibility(View.INVISIBLE);
				contactPanel.setVisibility(View.INVISIBLE);
				managerPanel.setVisibility(View.VISIBLE);
			} else if (managerPanel.getVisibility() == View.VISIBLE) {
				super.setVisibleTimerZero();
				listArrPanel.setVisibility(View.VISIBLE);
				managerPanel.setVisibility(View.INVISIBLE);
				contactPanel.setVisibility(View.INVISIBLE);
			} else {
				DataWarehouse.mainActivityHandler.obtainMessage(2024).sendToTarget();
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * 광속발신 정보를 표현하기 위한 VO 객체
	 */
	private class SpeedInfoVO {
		/**
		 * spDialNo holds a contact id string or is empty; spDialTel is the number to dial.
		 */
		protected String spDialId;
		protected String spDialNm;
		protected String spDialNo;
		protected String spDialTel;
		
		private SpeedInfoVO(String spDialId, String spDialNm, String spDialNo, String spDialTel) {
			this.spDialId = spDialId;
			this.spDialNm = spDialNm;
			this.spDialNo = spDialNo;
			this.spDialTel = spDialTel;
		}
	}
	
	/**
	 * 연락처 정보를 표현하기 위한 VO 객체
	 */
	private class ContactVO {
		protected long contactId;
		protected String contactName;
		/**
		 * Stays null until getContactList fills it after construction.
		 */
		protected String contactInit; // 초성검색을 위한 속성 값
		
		private ContactVO(long contactId, String contactName) {
			this.contactId = contactId;
			this.contactName = contactName;
		}
	} // end class ContactVO
	
	/**
	 * 연락처 정보를 ListView에서 표현하기 위한 Adapter 클래스
	 */
	private class ContactAdapter extends BaseAdapter {
		private Context context;
		private ContentResolver contentResolver;
		 
	    public ContactAdapter(Context context) {
	        this.context = context;
	        this.contentResolver = this.context.getContentResolver();
	    }

		/** ListView에 출력될 아이템의 개수를 전달 */
		@Override
		public int getCount() {
			// Reads the outer contactArr, so the count follows the current filter.
			return contactArr.size();
		}

		/** ListView의 특정 위치에 있는 아이템의 데이터 전달 */
		@Override
		public Object getItem(int position) {
			return contactArr.get(position);
		}

		/** ListView의 아이템의 고유키 값 전달 (위치 값 사용) */
		@Override
		public long getItemId(int position) {
			// The position serves as the id; onItemClick uses the row's tag instead.
			return position;
		}

		/** ListView에 출력될 아이템에 대한 View 작성을 위한 함수 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rtView = null;
			try {
				ContactVO vo = contactArr.get(position);
		        LayoutInflater inflater = LayoutInflater.from(this.context);
		        // A new row is inflated on each call, and tagging it with the ContactVO lets
		        // onItemClick recover the contact.
		        rtView = inflater.inflate(R.layout.tab_contact_listitem, parent, false);
		        rtView.setTag(vo);
		        TextView nameView = (TextView)rtView.findViewById(R.id.contactName);
		        ImageView makeCallView = (ImageView)rtView.findViewById(R.id.contactMakeCall);
		        ImageView photoView = (ImageView)rtView.findViewById(R.id.contactPhoto);     
		        
		        // 화면에 레이아웃 되어 있는 View에 값을 적용한다.
		        if (nameView != null) {
		            nameView.setText(vo.contactName);
		        }
		        if (makeCallView != null) {
		        	// The call icon is hidden because picking a row fills the form instead of
		        	// dialing.
		        	makeCallView.setVisibility(View.INVISIBLE); // 발신 아이콘은 숨김
		        }
		        if (photoView != null) {
		        	
			        // The photo is read and decoded on the calling thread for every row shown.
			        Uri contactUri = ContentUris.withAppendedId(TableInfo.TBLContacts.NAME, vo.contactId);
			        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri);
		        	Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
		            if (photo != null) {
		            	photoView.setImageBitmap(photo);
		            } else {
		            	photoView.setImageResource(R.drawable.noname);
		            }
		        }
			} catch (Exception e) {
				CommonUtil.print(e);
			}
			return rtView;
		}
	} // end class ContactAdapter
} // end class SpeedDial
