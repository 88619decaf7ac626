/*
 * Shows the call log as a list that can be filtered by call type, and opens a detail panel for one
 * number with its name, contact photo and the history of calls to that number. getCallLog fills
 * one of two shared lists from a managed query and then tells the matching adapter to redraw.
 * RecentEvtListener handles the filter buttons, the row clicks and the call buttons. The two
 * panels sit in one layout and are switched by visibility, so the Back button first returns from
 * the detail panel to the list. Call requests are not placed here; they are sent as messages to a
 * handler held in DataWarehouse.
 */
package com.talradex.view;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.util.DBUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.TableInfo;

import java.io.InputStream;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

public class Recent extends TimerActivity {
	private ViewGroup listPanel, infoPanel;
	
	/**
	 * Current filter: 0 means every type, and any positive value is used as a "type=" condition.
	 * It survives reloads in onResume, which pass -1.
	 */
	private int recentType = 0;
	
	private RecentAdapter recentAdt = null;
	private RecentDtlAdapter recentDtlAdt = null;
	/**
	 * The adapters read these lists directly, so they must be filled before notifyDataSetChanged
	 * is called.
	 */
	private ArrayList<RecentVO> recentArr = null;
	private ArrayList<RecentVO> recentDtlArr = null;
	
	private RecentEvtListener recentEvtListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setLayout();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	public void onBackPressed(){
		try {
			// The detail panel counts as open only when the list is hidden and the info panel is
			// shown. Any other state passes the key on as message 2024 to the main activity's
			// handler.
			if(this.listPanel.getVisibility() == View.INVISIBLE &&
										this.infoPanel.getVisibility() == View.VISIBLE){
				super.setVisibleTimerZero();
				
				this.listPanel.setVisibility(View.VISIBLE);
				this.infoPanel.setVisibility(View.INVISIBLE);
			}else{
				DataWarehouse.mainActivityHandler
						.obtainMessage(2024)
						.sendToTarget();
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		try {
			// Passing -1 reloads the list with the last chosen filter instead of resetting it.
			this.getCallLog(-1, "");
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent intent){
		CommonUtil.printLog("INFO", "[Recent] onActivityResult requestCode["+requestCode+"] resultCode["+resultCode+"]");
	}
	
	private void setLayout() throws Exception {
		this.setContentView(R.layout.tab_recent_list);
		this.listPanel = (ViewGroup)this.findViewById(R.id.listPanel);
		this.infoPanel = (ViewGroup)this.findViewById(R.id.infoPanel);
		
		ListView recentList = (ListView)this.findViewById(R.id.recentList);
		this.recentArr = new ArrayList<RecentVO>();
		this.recentAdt = new RecentAdapter(this);
		recentList.setAdapter(this.recentAdt);
		
		ListView recentDtlList = (ListView)this.findViewById(R.id.recentDtlList);
		this.recentDtlArr = new ArrayList<RecentVO>();
		this.recentDtlAdt = new RecentDtlAdapter(this);					
		recentDtlList.setAdapter(this.recentDtlAdt);
		
		this.recentEvtListener = new RecentEvtListener();
		recentList.setOnItemClickListener(this.recentEvtListener);
		((Button)this.findViewById(R.id.recentAll)).setOnClickListener(this.recentEvtListener);
		((Button)this.findViewById(R.id.recentSend)).setOnClickListener(this.recentEvtListener);
		((Button)this.findViewById(R.id.recentRecv)).setOnClickListener(this.recentEvtListener);
		((Button)this.findViewById(R.id.recentMissed)).setOnClickListener(this.recentEvtListener);
		((Button)this.findViewById(R.id.recentDtlCall)).setOnClickListener(this.recentEvtListener);
		
		// Message 2063 is posted only when the main handler already exists.
		if(DataWarehouse.mainHandler != null)
			DataWarehouse.mainHandler.obtainMessage(2063).sendToTarget();
	}
	
	/**
	 * callType -2 loads the detail list for telNo. Zero and positive values set the list filter,
	 * and -1 keeps the current filter. The target list is emptied first and then refilled in order
	 * from newest to oldest.
	 */
	private void getCallLog(int callType, String telNo){
		try {
			String str_where = "";
			String[] str_args = null;
			ArrayList<RecentVO> arr = null; BaseAdapter adt = null;
			
			if(callType == -2){
				// With an empty telNo no condition is set, so the detail list would get every row.
				if(!telNo.equals("")) {
					str_where = "number=?";
					str_args = new String[]{telNo};
				}
				
				arr = this.recentDtlArr;
				adt = this.recentDtlAdt;
			}else{
				if(callType > -1) this.recentType = callType;
				
				// For example, a callType of 3 stores 3 and queries "type=3", while a callType of
				// 0 leaves the where clause empty and loads all rows.
				if(this.recentType > 0) str_where = "type="+this.recentType;
				
				arr = this.recentArr;
				adt = this.recentAdt;
			}
			
			while(arr.size() > 0) arr.remove(0);
			
			String str_sort = "date desc";
			
			Cursor c = this.managedQuery(TableInfo.TBLRecent.NAME, 
										TableInfo.TBLRecent.COLS, 
										str_where, 
										str_args, 
										str_sort);
			
			// If the cursor is empty, getCount is 0 and the loop body never runs, so the list
			// stays empty. Otherwise each row is read once, and the loop ends when moveToNext
			// fails after the last row.
			c.moveToFirst();
			while(c.getCount() >= 1){
				String number = DBUtil.getString(c, "number");
				String name = DBUtil.getString(c, "name");
				long duration = DBUtil.getLong(c, "duration");
				long date = DBUtil.getLong(c, "date");
				int type = DBUtil.getInt(c, "type");
				
				RecentVO vo = new RecentVO(number, date, type, name, duration);
				arr.add(vo);
				
				if(!c.moveToNext()) break;
			}
			
			adt.notifyDataSetChanged();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	/**
	 * Builds a "month day hour minute" label from the string forms of java.sql.Date (yyyy-mm-dd)
	 * and java.sql.Time (hh:mm:ss), adding a localized suffix after each part. For example, a time
	 * part of "09:05:30" contributes "09" and "05". If an error is thrown, the text built so far
	 * is returned.
	 */
	private String getDateNm(long dt){
		StringBuffer result = new StringBuffer();
		
		try {
			// yyyy-mm-dd and hh:mm:ss
			String[] date = (new Date(dt)).toString().split("-");
			String[] time = (new Time(dt)).toString().split(":");
			
			result.append(date[1]);
			result.append(this.getString(R.string.month));
			result.append(date[2]);
			result.append(this.getString(R.string.day));
			result.append(" ");
			result.append(time[0]);
			result.append(this.getString(R.string.hour));
			result.append(time[1]);
			result.append(this.getString(R.string.min));
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		
		return result.toString();
	}
	
	/**
	 * Picks the icon for a log type. Above 10, 13 and 14 map to the message icons. At 10 or below,
	 * 1, 2 and 3 map to received, sent and missed calls. Any other value falls back to the
	 * sent-call icon.
	 */
	private int getCallTypeResource(int type){
		int rtIcon = R.drawable.icon_sendcall;
		
		// SMS
		if(type > 10)
			switch(type){
				case 13:
					rtIcon = R.drawable.icon_recvmsg;
					break;
				case 14:
					rtIcon = R.drawable.icon_sendmsg;
					break;	
			}
		else	// Call
			switch(type){
				case 2:
					rtIcon = R.drawable.icon_sendcall;
					break;
				case 1:
					rtIcon = R.drawable.icon_recvcall;
					break;
				case 3:
					rtIcon = R.drawable.icon_misscall;
					break;
					
			}
				
		return rtIcon;
	}
	
	/**
	 * Binds recentArr rows to list items and reuses recycled views through a ViewHolder kept in
	 * the view's tag.
	 */
	private class RecentAdapter extends BaseAdapter {
		private Context context;
		
		public RecentAdapter(Context ctx) {
			this.context = ctx;
		}
		
		@Override
		public int getCount() { return Recent.this.recentArr.size(); }
		
		@Override
		public Object getItem(int position) { return Recent.this.recentArr.get(position); }
		
		@Override
		public long getItemId(int position) { return position; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rtView = convertView;;
			
			try {
				RecentVO recentVO = Recent.this.recentArr.get(position);
				
				String telNo = CommonUtil.strTelNoFormat(recentVO.number);
				String telNm = recentVO.name;
				// A row with no stored name shows the formatted number as its title.
				if(telNm.equals("")) telNm = telNo;
				
				ViewHolder holder;
				
				if(rtView == null){
					LayoutInflater inflate = 
								LayoutInflater.from(this.context);
					rtView = inflate
							.inflate(R.layout.tab_recent_listitem, 
									parent, 
									false);
					
					// This tag is replaced by the holder a few lines later. onItemClick only
					// checks that the clicked row's tag is non-null.
					rtView.setTag(recentVO);
					
					ImageView icon = 
							(ImageView)rtView.findViewById(R.id.recentIcon);
					TextView recentNm = 
							(TextView)rtView.findViewById(R.id.recentNm);
					TextView recentTelNo = 
							(TextView)rtView.findViewById(R.id.recentTelNo);
					TextView recentDate = 
							(TextView)rtView.findViewById(R.id.recentDate);
					ImageView makeCall = 
							(ImageView)rtView.findViewById(R.id.makeCall);
					
					holder = new ViewHolder();
					
					holder.icon = icon;
					holder.recentNm = recentNm;
					holder.recentTelNo = recentTelNo;
					holder.recentDate = recentDate;
					holder.makeCall = makeCall;
					
					rtView.setTag(holder);
				}else{
					holder = (ViewHolder)rtView.getTag();
				}
				
				if(holder.icon != null)
					holder.icon.setImageResource(getCallTypeResource(recentVO.type));
				
				if(holder.recentNm != null)
					holder.recentNm.setText(telNm);
				
				if(holder.recentTelNo != null)
					holder.recentTelNo.setText(telNo);
				
				if(holder.recentDate != null)
					holder.recentDate.setText(getDateNm(recentVO.date));
				
				// The call icon is hidden when the formatted number is empty. Otherwise it carries
				// the formatted number as its tag, which onClick forwards with message 2032.
				if(telNo.equals("")){
					holder.makeCall.setVisibility(View.INVISIBLE);
				}else{
					holder.makeCall.setVisibility(View.VISIBLE);
					holder.makeCall.setTag(telNo);
					holder.makeCall.setOnClickListener(recentEvtListener);
				}
				
			} catch (Exception e) {
				CommonUtil.print(e);
			}
			
			return rtView;
		}
		
		private class ViewHolder {
			ImageView icon;
			TextView recentNm;
			TextView recentTelNo;
			TextView recentDate;
			ImageView makeCall;
		}
	}
	
	/**
	 * Binds recentDtlArr, which holds the calls for one number, showing the type icon, the date
	 * and a h:mm:ss duration.
	 */
	private class RecentDtlAdapter extends BaseAdapter {
		private Context context;
		
		public RecentDtlAdapter(Context ctx) {
			this.context = ctx;
		}
		
		@Override
		public int getCount() { return Recent.this.recentDtlArr.size(); }
		
		@Override
		public long getItemId(int position) { return position; }
		
		@Override
		public Object getItem(int position) { return Recent.this.recentDtlArr.get(position); }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rtView = convertView;
			
			try {
				RecentVO recentVO = Recent.this.recentDtlArr.get(position);
				
				// The duration is in whole seconds. For example, 3725 gives hour 1, min (3725 %
				// 3600 = 125) / 60 = 2 and sec 5, which is shown as "1:02:05". A duration of 59 is
				// shown as "0:00:59".
				int hour = recentVO.duration == 0 ? 0 : (int)recentVO.duration / 3600;
				int min = (recentVO.duration == 0 || recentVO.duration % 3600 == 0) ? 0 :  (int)recentVO.duration % 3600 / 60;
				int sec = recentVO.duration == 0 ?   0 :  (int)recentVO.duration % 60;
				
				// Hours are not padded, while minutes and seconds are padded to two digits.
				String duration = hour == 0 ? "0:" : hour+":";
			    duration += min < 10 ? "0"+min+":" : min+":";
			    duration += sec < 10 ? "0"+sec : sec;
				
				DtlHolder holder;
				
				if(rtView == null){
					LayoutInflater inflate = 
								LayoutInflater.from(this.context);
					rtView = inflate.inflate(R.layout.tab_recent_infoitem, 
											parent, 
											false);
					
					holder = new DtlHolder();
					
					holder.recentDtlIcon = (ImageView)rtView.findViewById(R.id.recentDtlIcon);
					holder.recentDtlDate = (TextView)rtView.findViewById(R.id.recentDtlDate);
					holder.recentDtlDuration = (TextView)rtView.findViewById(R.id.recentDtlDuration);
					
					rtView.setTag(holder);
				}else{
					holder = (DtlHolder)rtView.getTag();
				}
				
				if(holder.recentDtlIcon != null)
					holder.recentDtlIcon.setImageResource(getCallTypeResource(recentVO.type));
				
				if(holder.recentDtlDate != null)
					holder.recentDtlDate.setText(getDateNm(recentVO.date));
				
				if(holder.recentDtlDuration != null)
					holder.recentDtlDuration.setText(String.valueOf(duration));
			} catch (Exception e) {
				CommonUtil.print(e);
			}
			
			return rtView;
		}
		
		private class DtlHolder {
			ImageView recentDtlIcon;
			TextView recentDtlDate;
			TextView recentDtlDuration;
		}
	}
	
	/**
	 * One listener serves the filter buttons, both call buttons and the row clicks of the main
	 * list.
	 */
	private class RecentEvtListener implements View.OnClickListener,
											   AdapterView.OnItemClickListener {
		
		@Override
		public void onClick(View v) {
			try {
				switch(v.getId()){
				// The four filter buttons reload the main list with types 0 (all), 1, 2 and 3.
				case R.id.recentAll:
					Recent.this.getCallLog(0, "");
					break;
				case R.id.recentRecv:
					Recent.this.getCallLog(1, "");
					break;
				case R.id.recentSend:
					Recent.this.getCallLog(2, "");
					break;
				case R.id.recentMissed:
					Recent.this.getCallLog(3, "");
					break;
				case R.id.recentDtlCall:
				case R.id.makeCall:
					// The detail call button's tag is the raw number set in onItemClick, while the
					// row icon's tag is the formatted number. With no tag, an empty string is
					// sent.
					String telNo = v != null && v.getTag() != null ? v.getTag().toString() : "";
					
					// Asks the main handler to place the call as message 2032, with arg1 2, arg2 0
					// and the number as obj.
					DataWarehouse.mainHandler
                    .obtainMessage(2032, 
                    		2, 
                    		0, 
                    		telNo)
                    .sendToTarget();
						
					break;
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if(view.getTag() == null) {
					Toast.makeText(view.getContext(), 
								   Recent.this.getString(R.string.invalidNo), 
								   Toast.LENGTH_SHORT).show();
				}else{
					RecentVO recentVO = Recent.this.recentArr.get(position);
					
					String telNo = CommonUtil.strTelNoFormat(recentVO.number);
					String telNm = recentVO.name;
					// With no stored name, the formatted number becomes the title and the number
					// line is left blank so it is not shown twice.
					if(telNm.equals("")) {
						telNm = telNo;
						telNo = "";
					}
					
					long _id = -1;
					
					try {
						// Finds a contact id by matching the raw stored number against data1. The
						// first match wins, and -1 means no contact.
						String select = "data1 = ?";   
						
	                    String[] projection = new String[]{"contact_id"};
	                     
	                    Cursor cursor = Recent.this.getContentResolver()
	                    						  .query(TableInfo.TBLPhones.NAME, 
	                    						 		 projection, 
	                    						 		 select, 
	                    						 		 new String[]{recentVO.number}, 
	                    						 		 null);
	                    
	                    if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){ 
	                        _id = cursor.getLong(cursor.getColumnIndex("contact_id"));
	                    }
	                    
	                    cursor.close();
					} catch (Exception e) {
						CommonUtil.print(e);
					}
                    
                    ImageView recentDtlPhoto = (ImageView)findViewById(R.id.recentDtlPhoto);
                    // The default picture is set first, so a missing contact or a photo that fails
                    // to decode still replaces any photo left from an earlier row.
                    recentDtlPhoto.setImageResource(R.drawable.noname);
                    
                    if(_id != -1) {
                    	Uri contactPhotoUri = ContentUris.withAppendedId(TableInfo.TBLContacts.NAME, _id);
	                    InputStream contactphotoIS = ContactsContract.Contacts.openContactPhotoInputStream(Recent.this.getContentResolver(), contactPhotoUri);
	
	                    Bitmap contactphoto = BitmapFactory.decodeStream(contactphotoIS);
	                    
	                    if(contactphoto != null) recentDtlPhoto.setImageBitmap(contactphoto);
                    }
					
					((TextView)findViewById(R.id.recentDtlName)).setText(telNm);
					((TextView)findViewById(R.id.recentDtlTel)).setText(telNo);
					((Button)findViewById(R.id.recentDtlCall)).setTag(recentVO.number);
					
					// The detail list is reloaded only after the header views are set, and both
					// happen before the panels are swapped.
					Recent.this.getCallLog(-2, recentVO.number);
					
					Recent.this.listPanel.setVisibility(View.INVISIBLE);
					Recent.this.infoPanel.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}
	
	/**
	 * Holds one call log row: number and name as stored, duration in seconds, date in epoch
	 * milliseconds as passed to java.sql.Date, and the type code mapped by getCallTypeResource.
	 */
	private class RecentVO {
		protected String number;
		protected String name;
		protected long duration;
		protected long date;
		protected int type;
		
		private RecentVO(String number, long date, int type, String name, long duration){
			this.duration = duration;
			this.number = number;
			this.date = date;
			this.type = type;
			this.name = name;
		}
	}
}
