/*
 * Lists the contact matches passed in by DialPad and returns the number the user picks. Each
 * incoming string holds a name and a number joined by CommonUtil.SEPARATE_STX, and the adapter
 * splits it, shows both parts and stores the number as the row view's tag. Tapping a row sends
 * that tag back as the "choice" extra with result code 1, which DialPad's onActivityResult places
 * in the dial field.
 */
package com.talradex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;

public class DialogQuickChoice extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      try {
	    	  super.onCreate(savedInstanceState);
	    	 
	    	  setLayout();
		
		} catch (Exception e) {
			CommonUtil.print(e);
		
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// DialPad ignores result code 0, since it acts only on result 1.
		this.setResult(0);
		finish();
	}

	private void setLayout() throws Exception {
		/* 타이틀을 화면에 나타나게 하지 않음 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* Layout 설정 */
		this.setContentView(R.layout.pop_quickchoice_list);
		
		/* Intent 정보 받기 */
		String[] quickStrArr = this.getIntent().getStringArrayExtra("quickStrArr");
		// Without the extra, a one-entry array in the same name-STX-number form is used instead of
		// null, so getCount and getView always have an array to read.
		if (quickStrArr == null) quickStrArr = new String[]{"0000" + CommonUtil.SEPARATE_STX + "0000"};
		
		/* 컴포넌트 생성 */
		ListView quickChoiceList = (ListView) findViewById(R.id.quickChoiceList);
		QuickChoiceAdapter quickChoiceAdt = new QuickChoiceAdapter(this, quickStrArr);
		quickChoiceList.setAdapter(quickChoiceAdt);
		
		/* 이벤트 핸들러 설정 */
		QuickChoiceEvtListener quickChoiceEvtListener = new QuickChoiceEvtListener();
		quickChoiceList.setOnItemClickListener(quickChoiceEvtListener);
	}

	
	/**
	 * Event
	 *
	 */
	private class QuickChoiceEvtListener implements  AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			try {
				// A row with a missing or empty tag sets no result and keeps the dialog open.
				if ((view.getTag() != null) && (!view.getTag().toString().equals(""))) {
					Intent rtIntent = new Intent();
					rtIntent.putExtra("choice", view.getTag().toString());
					DialogQuickChoice.this.setResult(1, rtIntent);
					finish();
				}
				
			} catch (Exception e) {
				CommonUtil.print(e);
			
			}
		}
	}
	
	/**
	 * ListView의 Adapter
	 */
	private class QuickChoiceAdapter extends BaseAdapter {
		
		private Context context;
		private String[] quickStrArr;
		
		private QuickChoiceAdapter(Context context, String[] quickStrArr) {
			this.context = context;
			this.quickStrArr = quickStrArr;
		}
		
		public int getCount() {
			return this.quickStrArr.length;
		}
		
		public Object getItem(int position) {
			return this.quickStrArr[position];
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View rtView = null;
			try {
				rtView = LayoutInflater.from(context).inflate(R.layout.pop_quickchoice_listitem, parent, false);
				
				// The limit of 2 splits only at the first separator: part 0 is the name and part 1
				// is the rest, used as the number.
				String[] quickStrArrItem = quickStrArr[position].split(CommonUtil.SEPARATE_STX, 2);
				
				/* Набираемый телефона */
				rtView.setTag(quickStrArrItem[1]);
				
				/* Установка вызывает информация */
				((TextView) rtView.findViewById(R.id.quickChoiceView)).setText(quickStrArrItem[0] + "\n" + quickStrArrItem[1]);
			} catch (Exception e) {
				CommonUtil.print(e);
			}
			return rtView;
		}
	}
}
