/*
 * Watches the phone's call state and passes each change to
 * DataWarehouse.sipCtr.sipCmdAllHoldByMobileTell when sipCtr is set. The listener is built and
 * registered in a Runnable posted to the given Handler, so that work runs on the handler's thread.
 */
package com.talradex.assist;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;

public class TelephoneMng  {
	
	private TelephonyManager telMng=null;
	
	public TelephoneMng(Handler handler){
		try{
			telMng = (TelephonyManager)DataWarehouse.mainCtx.getSystemService(Context.TELEPHONY_SERVICE);
			handler.post(new TelephoneRun());
		}catch(Exception e){CommonUtil.print(e);}
	}
	
	public int getState(){
		// Returned when the lookup throws, for example when the service was never obtained.
		int rtState = 2;
		try{
			rtState = telMng.getCallState();
		}catch(Exception e){CommonUtil.print(e);}
		return rtState;
	}
	
	private class TelephoneRun implements Runnable{
		@Override
		public void run() {
			telMng.listen(new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	
	private class StateListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged (int state, String incomingNumber){
			super.onCallStateChanged(state, incomingNumber);
			try{
				if(DataWarehouse.sipCtr!=null)
					DataWarehouse.sipCtr.sipCmdAllHoldByMobileTell(state);
			}catch(Exception e){CommonUtil.print(e);}
		}
	}

}
