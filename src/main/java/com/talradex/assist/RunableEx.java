/*
 * Builds a Runnable that shows one of three prompts, picked by which constructor made it: a long
 * toast from a string resource, a non-cancellable alert with a close button, or a non-cancellable
 * exit prompt whose confirm button sends message 2011 to DataWarehouse.mainActivityHandler. Each
 * shown dialog is kept in DataWarehouse.mainAlertDialog, and the button listeners set that back to
 * null. Callers post instances to a Handler, as IFControl does for its version notice.
 */
package com.talradex.assist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;

public class RunableEx implements Runnable{
	public final static int TYPE = 0;
	public final static int POP_TOAST = 1;
	public final static int POP_ALERT = 2;
	public final static int POP_EXIT_ALERT = 3;
	
	int type;
	int argsInt1;
	int argsInt2;
	CharSequence argsChar1;
	CharSequence argsChar2;
	
	/**
	 * The int goes straight to Toast.makeText, so it must be a string resource id.
	 */
	public RunableEx(int resourceStr){
		type = POP_TOAST;
		argsInt1 = resourceStr;
	}
	
	public RunableEx(CharSequence title, CharSequence msg){
		type = POP_ALERT;
		argsChar1 = title;
		argsChar2 = msg;
	}
	
	public RunableEx(CharSequence msg){
		type = POP_EXIT_ALERT;
		argsChar1 = msg;
	}
	
	@Override
	public void run() {
		
		try{
			
			// Exceptions from building or showing a prompt are logged and not rethrown, so the
			// posting thread carries on.
			if(type==POP_TOAST){
				Toast.makeText(DataWarehouse.mainCtx, argsInt1, Toast.LENGTH_LONG).show();
			}else if(type==POP_ALERT && DataWarehouse.mainActCtx!=null){
				AlertDialog.Builder errDialog = new AlertDialog.Builder(DataWarehouse.mainActCtx);
				errDialog.setIcon(android.R.drawable.ic_dialog_alert);
				errDialog.setTitle(argsChar1);
				if(argsChar2!=null)
					errDialog.setMessage(argsChar2);
				errDialog.setPositiveButton(R.string.close, new REDigListener());
	            errDialog.setCancelable(false);
	            DataWarehouse.mainAlertDialog = errDialog.create();
	            DataWarehouse.mainAlertDialog.show();
			}else if(type==POP_EXIT_ALERT){
				if(DataWarehouse.mainActCtx!=null){
					AlertDialog.Builder errDialog = new AlertDialog.Builder(DataWarehouse.mainActCtx);
					errDialog.setIcon(android.R.drawable.ic_dialog_alert);
					errDialog.setTitle(R.string.exit);
					errDialog.setMessage(argsChar1);
					errDialog.setPositiveButton(R.string.confirm, new REExitDigListener());
		            errDialog.setCancelable(false);
		            DataWarehouse.mainAlertDialog = errDialog.create();
		            DataWarehouse.mainAlertDialog.show();
				}else{
					DataWarehouse.mainActivityHandler.obtainMessage(2011).sendToTarget();
				}
			}
			
		}catch(Exception e){CommonUtil.print(e);}
		
	}
	
	private class REDigListener implements android.content.DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE){
				try{
					DataWarehouse.mainAlertDialog = null;
				}catch(Exception e){CommonUtil.print(e);}
			}
		}
	}
	
	private class REExitDigListener implements android.content.DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE){
				try{
					DataWarehouse.mainAlertDialog = null;
					DataWarehouse.mainActivityHandler.obtainMessage(2011).sendToTarget();
				}catch(Exception e){CommonUtil.print(e);}
			}
		}
	}
}
