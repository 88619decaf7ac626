/*
 * An Android screen that lists the device's contacts that have a phone number, filters them as the
 * user types, and shows one contact's photo, name and numbers in a second panel. onCreate builds
 * both lists through setLayout. Each onResume reloads contactTmp and phonesTmp from the contacts
 * provider with getContactList, then getMatchContactList copies the matching contacts into
 * contactArr. Tapping a contact fills phonesArr from phonesTmp and swaps the panels. Tapping a
 * call button or a number sends that number to DataWarehouse.mainHandler.
 */
package com.talradex.view;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

/**
 * listPanel and infoPanel live in one layout, and only one of them is visible at a time;
 * onItemClick shows the details and onBackPressed returns to the list.
 */
public class Contact extends TimerActivity{

	private ViewGroup listPanel;
	private ViewGroup infoPanel;
	
	private EditText contactSearchTxt		= null;
	
	/**
	 * contactArr is the filtered list that contactAdt draws, and contactTmp holds every loaded
	 * contact; phonesArr is what phonesAdt draws for the chosen contact, and phonesTmp holds every
	 * phone row.
	 */
	private ContactAdapter contactAdt		= null;
	private PhonesAdapter phonesAdt			= null;
	private ArrayList<ContactVO> contactArr	= null;
	private ArrayList<PhonesVO> phonesArr	= null;
	
	private PhonesVO[] phonesTmp			= null;
	private ContactVO[] contactTmp			= null;
	
	/**
	 * Both drawables are loaded once in onCreate and reused by every row that ContactAdapter
	 * builds.
	 */
	private Drawable nonameImage = null;
	private Drawable btnPhoneImage = null;
	
	private ContactEvtListener contactEvtListener	= null;
	
	/**
	 * Exceptions are logged and not rethrown, so a failure here leaves the activity open without
	 * its lists.
	 */
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.nonameImage = this.getResources().getDrawable( R.drawable.noname );
			this.btnPhoneImage = this.getResources().getDrawable( R.drawable.btn_call );
			this.setLayout();
		} catch( Exception e ){
			CommonUtil.print(e);
		}
	}
	/**
	 * When the details panel is showing, back only returns to the list and calls
	 * setVisibleTimerZero. Otherwise message 2024 goes to the main activity handler and
	 * super.onBackPressed is not called.
	 */
	public void onBackPressed() {
		try {
			if( this.listPanel.getVisibility() == View.INVISIBLE && this.infoPanel.getVisibility() == View.VISIBLE ){
				super.setVisibleTimerZero();
				listPanel.setVisibility( View.VISIBLE );
				infoPanel.setVisibility( View.INVISIBLE );
			} else {
				// let the main activity handle the back key
				DataWarehouse.mainActivityHandler.obtainMessage( 2024 ).sendToTarget();
			}
		} catch( Exception e ){
			CommonUtil.print(e);
		}
	}
	/**
	 * Reloads on every resume so that contact edits made elsewhere show up. getContactList must
	 * run first because getMatchContactList reads contactTmp, and the text already in the search
	 * box is applied again.
	 */
	protected void onResume(){
		super.onResume();
		try {
			getContactList();
			getMatchContactList();
		} catch( Exception e ){
			CommonUtil.print(e);
		}
	}
	/**
	 * Only logs the call; no result is handled.
	 */
	protected void onActivityResult( int requestCode, int resultCode,  Intent data ){
		CommonUtil.printLog( "INFO", "[Contact] onActivityResult( "+requestCode+", "+resultCode+", data )" );
	}
	/**
	 * Must run before onResume, which reads contactSearchTxt and contactArr. One
	 * ContactEvtListener handles search typing, row clicks in both lists and the call buttons.
	 */
	private void setLayout() throws Exception {
		this.setContentView( R.layout.tab_contact_list );

		this.listPanel = (ViewGroup)this.findViewById( R.id.listPanel );
		this.infoPanel = (ViewGroup)this.findViewById( R.id.infoPanel );
		
		ListView contactList = (ListView)this.findViewById( R.id.contactList );
		this.contactArr = new ArrayList<ContactVO>();
		this.contactAdt = new ContactAdapter( this );
		contactList.setAdapter( this.contactAdt );
		
		ListView contactPhonesList = (ListView)this.findViewById( R.id.contactPhonesList );
		this.phonesArr = new ArrayList<PhonesVO>();
		this.phonesAdt = new PhonesAdapter( this );
		contactPhonesList.setAdapter( this.phonesAdt );
		
		this.contactEvtListener = new ContactEvtListener();
		
		this.contactSearchTxt = (EditText)this.findViewById( R.id.contactSearchTxt );
		this.contactSearchTxt.addTextChangedListener( this.contactEvtListener );
		
		contactList.setOnItemClickListener( this.contactEvtListener );
		contactPhonesList.setOnItemClickListener( this.contactEvtListener );
	}
	/**
	 * Reads the contact cursor twice. The first pass counts the rows whose HAS_PHONE_NUMBER is
	 * above zero to size contactTmp, and the second pass fills it. For example, 5 rows of which 3
	 * have numbers give an array of length 3.
	 */
	private void getContactList(){
		try {
			// COLLATE LOCALIZED sorts names by the device locale's rules, so contactArr keeps this
			// order after filtering.
			String sorter 	= ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
			Cursor cursor 	= this.managedQuery( TableInfo.TBLContacts.NAME, TableInfo.TBLContacts.COLS, null, null, sorter );
			
			if( cursor.getCount() > 0 ){
				int contectCount=0;
				int contactNumCnt=0;
				
				cursor.moveToFirst();
				try {
					for( int i=0;i<cursor.getCount();i++ ){
						contactNumCnt = DBUtil.getInt(cursor, Phone.HAS_PHONE_NUMBER );
						if(contactNumCnt>0) contectCount++;
						cursor.moveToNext();
					}
				} catch( Exception e ){
					CommonUtil.print(e);
				}
				
				this.contactTmp = new ContactVO[contectCount];

				cursor.moveToFirst();
				String contactNm = null;
				long contactId = 0;
				
				contectCount=0;
				
				try {
					for( int i=0;i<cursor.getCount();i++ ){
						contactId = DBUtil.getLong(cursor, Phone._ID );
						contactNumCnt = DBUtil.getInt(cursor, Phone.HAS_PHONE_NUMBER );
						contactNm = DBUtil.getString(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME );
						// The length check keeps the second pass inside the array sized by the
						// first pass.
						if(contactNumCnt>0 && contectCount<this.contactTmp.length){
							this.contactTmp[contectCount] = new ContactVO(contactId,contactNm);
							contectCount++;
						}
						cursor.moveToNext();
					}
				} catch( Exception e ){
					CommonUtil.print(e);
				}
			} else {
				this.contactTmp = new ContactVO[0];
			}
			
			//contactInit
			ContactVO contactVO = null;
			// contactInit holds KoreanUtil.convertStringToInitial of the name, upper-cased with
			// Locale.ENGLISH so the result does not depend on the device locale; the search text
			// is converted the same way before comparing.
			for( int i=0;i<this.contactTmp.length;i++ ){
				contactVO = (ContactVO)this.contactTmp[i];
				contactVO.contactInit = KoreanUtil.convertStringToInitial( contactVO.contactName ).toUpperCase(java.util.Locale.ENGLISH);
			}
			
			// The phone rows are read by the column names contact_id, data2 and data1, in provider
			// order, so a contact's numbers keep that order in phonesTmp.
			cursor = this.managedQuery( TableInfo.TBLPhones.NAME, TableInfo.TBLPhones.COLS, null, null, null);
			if( cursor.getCount() > 0 ){
				this.phonesTmp = new PhonesVO[cursor.getCount()];
				cursor.moveToFirst();
				String phoneNumber = null;
				long contactId = 0;
				int phoneType = 0;
				
				for( int i=0;i<cursor.getCount();i++ ){
					contactId = DBUtil.getLong( cursor, "contact_id" );
					phoneType = DBUtil.getInt( cursor, "data2" );
					phoneNumber = DBUtil.getString( cursor, "data1" );
					
					this.phonesTmp[i] = new PhonesVO(contactId,phoneType,phoneNumber);
					cursor.moveToNext();
				}
			}
			
		} catch( Exception e ){
			CommonUtil.print(e);
		}
	}
	/**
	 * An empty search copies all of contactTmp. Otherwise it keeps the names that contain the
	 * text, case-sensitive, so "Ki" matches "Kim" but "ki" does not. Only when no name matches
	 * does it compare searchInit against each contactInit.
	 */
	private void getMatchContactList(){
		try {
			String searchText = this.contactSearchTxt.getText().toString();
			String searchInit = KoreanUtil.convertStringToInitial(searchText).toUpperCase(java.util.Locale.ENGLISH);
			
			// contactArr is emptied in place, and notifyDataSetChanged at the end redraws the list
			// from its new contents.
			while(this.contactArr.size()>0){
				this.contactArr.remove(0);
			}
			
			if(searchText.equals("") ) {
				for( int i=0;i<this.contactTmp.length;i++ ){
					this.contactArr.add( this.contactTmp[i] );
				}
			} else {
				for( int i=0;i<this.contactTmp.length;i++ ){
					if( this.contactTmp[i].contactName.indexOf(searchText) > -1 )	this.contactArr.add( this.contactTmp[i] );
				}
				// The initials pass runs only when the name pass found nothing, so the two kinds
				// of match never mix in one result.
				if(this.contactArr.size()<1) {
					for( int i=0;i<this.contactTmp.length;i++ ){
						if( this.contactTmp[i].contactInit.indexOf(searchInit) > -1 )	this.contactArr.add( this.contactTmp[i] );
					}
				}
			}

			this.contactAdt.notifyDataSetChanged();
		} catch( Exception e ){
			CommonUtil.print(e);
		}
	}
	/**
	 * Rows come straight from contactArr, and a recycled convertView is reused through the
	 * ViewHolder kept in its tag.
	 */
	private class ContactAdapter extends BaseAdapter {
		private Context context;
		private ContentResolver contentResolver;
	    
	    public ContactAdapter( Context context ){
	        this.context = context;
	        this.contentResolver = context.getContentResolver();
	    }
	    public int getCount(){
	        return contactArr.size();
	    }
	    public Object getItem(int position){
	        return contactArr.get(position);
	    }
	    public long getItemId(int position){
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent){
	    	View rtView = convertView;
	        ContactVO contactVO = null;
	        ViewHolder holder;
	        
	        try {
		    	contactVO = (ContactVO)contactArr.get(position);
		    	
		    	if( rtView == null ){
		    		LayoutInflater inflate = LayoutInflater.from(context);
		    		rtView = inflate.inflate(R.layout.tab_contact_listitem, parent, false);
					rtView.setTag(contactVO);
					
					TextView contactName 		= (TextView)rtView.findViewById(R.id.contactName);
					ImageView makeCall	 		= (ImageView)rtView.findViewById(R.id.contactMakeCall);
					ImageView contactPhoto 		= (ImageView)rtView.findViewById(R.id.contactPhoto);
					
					holder = new ViewHolder();
					holder.contactName = contactName;
					holder.contactPhoto = contactPhoto;
					holder.makeCall = makeCall;
					// This replaces the tag set a few steps earlier, so a recycled row's tag is
					// always a ViewHolder, which the else branch casts.
					rtView.setTag(holder);
					
		    	} else {
		    		holder = (ViewHolder)rtView.getTag();
		    	}
		    	
		    	// The default image is set first so that a recycled row does not keep the previous
		    	// contact's photo when this contact has none.
		    	if(holder.contactPhoto != null) {
					holder.contactPhoto.setImageDrawable( nonameImage );
				}
				
				if(holder.contactName != null) {
					holder.contactName.setText( contactVO.contactName );
				}
				
				if(holder.contactPhoto != null) {
					// The photo is opened and decoded on the calling thread each time a row is
					// bound.
					Uri contactPhotoUri = ContentUris.withAppendedId( TableInfo.TBLContacts.NAME, contactVO.contactId);
					Bitmap contactphoto = BitmapFactory.decodeStream( ContactsContract.Contacts.openContactPhotoInputStream(this.contentResolver, contactPhotoUri ));
					if (contactphoto != null )holder.contactPhoto.setImageBitmap(contactphoto);
				}
				
				if(holder.makeCall != null) {
					holder.makeCall.setImageDrawable(btnPhoneImage);
					// The tag is the contactId, a Long; onClick parses its string form back into a
					// long to find the number.
					holder.makeCall.setTag( contactVO.contactId );
					holder.makeCall.setOnClickListener( contactEvtListener );
				}
	        } catch( Exception e ){
	        	CommonUtil.print(e);
	        }
	        
	    	return rtView;
	    }
	    private class ViewHolder {
			TextView contactName;
			ImageView contactPhoto;
			ImageView makeCall;
		}
	}
	/**
	 * Inflates a new row on every call without reusing convertView. The row's tag is the raw phone
	 * number, which onItemClick dials, while the text shows CommonUtil.strTelNoFormat's formatted
	 * version.
	 */
	private class PhonesAdapter extends BaseAdapter {
		private Context context;
		
		public PhonesAdapter( Context context ){ 
			this.context = context;
		}
		public int getCount() {
			return phonesArr.size();
		}

		public Object getItem(int position) {
			return phonesArr.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rtView = null;
			PhonesVO phonesVO = null;
			try {
				
				phonesVO = (PhonesVO)phonesArr.get(position);
				LayoutInflater inflate = LayoutInflater.from(context);
				rtView = inflate.inflate(R.layout.tab_contact_phonesitem, parent, false);
				rtView.setTag( phonesVO.phoneNumber );
				
				TextView contactPhonesNumber = (TextView) rtView.findViewById(R.id.contactPhonesNumber);
				contactPhonesNumber.setText( CommonUtil.strTelNoFormat(phonesVO.phoneNumber) );
				
			} catch( Exception e ){
				CommonUtil.print(e);
			}
			return rtView;
		}
	}
	/**
	 * contactInit is not set by the constructor; getContactList fills it after all contacts are
	 * loaded.
	 */
	private class ContactVO  {
		protected long contactId;
		protected String contactName, contactInit;	 
		private ContactVO( long contactId, String contactName ){
			this.contactId = contactId;
			this.contactName = contactName;
		}
	}

	/**
	 * phoneType is accepted but not stored; only contactId and phoneNumber are kept for matching
	 * and dialing.
	 */
	private class PhonesVO  {
		protected long contactId;
		protected String phoneNumber;	 
		private PhonesVO( long contactId, int phoneType, String phoneNumber ){
			this.contactId = contactId;
			this.phoneNumber = phoneNumber;
		}
	}
	/**
	 * Dispatches by view id: the call button in onClick, the two lists in onItemClick, and any
	 * search edit in onTextChanged.
	 */
	private class ContactEvtListener implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {
		public void onClick(View view) {
			try{
				String dialNumber = "";
				switch(view.getId()){
					case R.id.contactMakeCall :
						// An empty or missing tag shows the invalidNo toast instead of dialing.
						if( view != null && view.getTag() != null && !view.getTag().equals("") ){
							long contactId = Long.parseLong(view.getTag().toString().trim());
							PhonesVO phonesVO = null;
							// dial the first number found for this contact
							for( int i=0;i<phonesTmp.length;i++ ){
								phonesVO = phonesTmp[i];
								if(phonesVO.contactId == contactId ){
									dialNumber = phonesVO.phoneNumber;
									break;
								}
							}
							// If no phone row in phonesTmp matches the contact, dialNumber stays
							// "" and is still sent.
							DataWarehouse.mainHandler.obtainMessage( 2032 , 2, 0, dialNumber).sendToTarget();
						} else {
							Toast.makeText( view.getContext(), getString(R.string.invalidNo), Toast.LENGTH_SHORT).show();
						}
						break;
					default :
						break;
				}
			} catch( Exception e ){
				CommonUtil.print(e);
			}
		}
		/**
		 * arg0 is the list clicked, arg1 the row and arg2 its position. For contactList the
		 * position indexes contactArr directly, because ContactAdapter draws from that same list.
		 */
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			try {
				if( arg1.getTag() == null ){
					Toast.makeText( arg1.getContext(), getString(R.string.invalidNo), Toast.LENGTH_SHORT).show();
				} else {
					switch(arg0.getId()){
						case R.id.contactList :
							ContactVO contactVO = contactArr.get(arg2);

							ImageView contactPhoto = (ImageView) findViewById(R.id.contactDtlPhoto);
							contactPhoto.setImageResource( R.drawable.noname );

							Uri contactPhotoUri = ContentUris.withAppendedId(TableInfo.TBLContacts.NAME, contactVO.contactId );
							InputStream contactphotoIS = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactPhotoUri);
							Bitmap contactphoto = BitmapFactory.decodeStream(contactphotoIS);
							// keep the default image when the contact has no photo
							if (contactphoto != null)contactPhoto.setImageBitmap(contactphoto);

							TextView contactDtlName = (TextView) findViewById(R.id.contactDtlName);
							contactDtlName.setText( contactVO.contactName );

							// phonesArr is rebuilt from phonesTmp for this contact only, keeping
							// phonesTmp's order.
							while(phonesArr.size()>0){
								phonesArr.remove(0);
							}
							PhonesVO phonesVO = null;
							for( int i=0;i<phonesTmp.length;i++ ){
								phonesVO = phonesTmp[i];
								if(phonesVO.contactId == contactVO.contactId )	phonesArr.add( phonesVO );
							}
							phonesAdt.notifyDataSetChanged();
							// onBackPressed checks for exactly this state, list invisible and
							// details visible, to swap back.
							listPanel.setVisibility( View.INVISIBLE );
							infoPanel.setVisibility( View.VISIBLE );

							break;
						case R.id.contactPhonesList :

							// The row tag is the unformatted number that PhonesAdapter.getView
							// set, trimmed before sending.
							DataWarehouse.mainHandler.obtainMessage( 2032, 2, 0, arg1.getTag().toString().trim()).sendToTarget();

							break;
						default :
							break;
					}
				}
			} catch( Exception e ){
				CommonUtil.print(e);
			}
		}
		public void afterTextChanged(Editable arg0) { }
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
		/**
		 * Every edit refilters the whole contactTmp array; the other two TextWatcher methods are
		 * empty.
		 */
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			getMatchContactList();
		}
		
	}

}
