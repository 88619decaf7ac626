package com.talradex.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;

public class DialogCallWaiting extends Activity {
	
	/**
	 * Static so code outside this activity can reach it; it is set in setLayout and cleared when
	 * either button is pressed.
	 */
	public static DialogCallWaitingHandler dialogCallWaitingHandler;
	private DialogCallWaitingEvtListener dialogCallWaitingEvtListener; 
	
	//__________________________________________________________________________
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      try {
	    	  super.onCreate(savedInstanceState);
	    	 
	    	  setLayout();
		
		} catch (Exception e) {
			CommonUtil.print(e);
		
		}
	}

	//__________________________________________________________________________
	/**
	 * Пустой нет действий на нажатие кнопки Back
	 */
	@Override
	public void onBackPressed() { }
	
	/**
	 * requestWindowFeature has to come before setContentView, because Android rejects window
	 * feature requests once content has been set.
	 */
	private void setLayout() throws Exception {
		/* Заголовок не отображается на экране */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* Установка Layout */
		this.setContentView(R.layout.pop_callwaiting);
		
		dialogCallWaitingHandler = new DialogCallWaitingHandler();
		dialogCallWaitingEvtListener = new DialogCallWaitingEvtListener();
		
		((TextView) findViewById(R.id.callWaitCardName)).setText(DataWarehouse.voLine[1].getCallerId());
		((Button) findViewById(R.id.callWaitBtnAnswer)).setOnClickListener(dialogCallWaitingEvtListener);
		((Button) findViewById(R.id.callWaitBtnReject)).setOnClickListener(dialogCallWaitingEvtListener);
	}

	//__________________________________________________________________________
	public class DialogCallWaitingHandler extends Handler {
		
		@Override
		public void dispatchMessage(Message msg) {
			// Only message 2035 closes the screen; every other message gets only the default
			// dispatch.
			super.dispatchMessage(msg);
			
			/* Закрыть */
			if (msg.what == 2035) {
				DialogCallWaiting.this.finish();
				
			}
		}
	}
	
	//__________________________________________________________________________
	private class DialogCallWaitingEvtListener implements View.OnClickListener {
		
		public void onClick(View view) {
			/* кнопка Answer */
			if (view.getId() == R.id.callWaitBtnAnswer) {
				DataWarehouse.sipCtr.sipCmdWaitAnswer();
				
				DialogCallWaiting.this.dialogCallWaitingHandler = null;
				DialogCallWaiting.this.finish();
				
			/* кнопка Reject	 */
			} else if (view.getId() == R.id.callWaitBtnReject) {
				DataWarehouse.sipCtr.sipCmdWaitReject();
				
				DialogCallWaiting.this.dialogCallWaitingHandler = null;
				DialogCallWaiting.this.finish();
				
			}
		}
	}
}
