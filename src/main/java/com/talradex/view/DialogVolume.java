/*
 * Shows a title-less dialog with two seek bars that edit the transmit and receive gain stored in
 * DataWarehouse.voSetting. Each bar starts at the stored value. Every progress change is written
 * straight back into voSetting and echoed in the matching text view, so there is no separate save
 * step. The dialog closes through its close button, or when a message with what 2035 reaches the
 * static handler that other code can post to while the dialog is open.
 */
package com.talradex.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;

public class DialogVolume extends Activity {
	/**
	 * Static so that code outside this activity can post to the current dialog; it is replaced
	 * each time setLayout runs.
	 */
	public static DialogVolumeHandler dialogVolumeHandler;
	private DialogVolumeEvtListener dialogVolumeEvtListener;
	private TextView txGainValue, rxGainValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setLayout();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	/**
	 * Back is swallowed, so the close button and message 2035 are the only ways to leave the
	 * dialog.
	 */
	@Override
	public void onBackPressed() {}

	private void setLayout() throws Exception {
		// Must come before setContentView, because Android refuses window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pop_volume);
		dialogVolumeHandler = new DialogVolumeHandler();
		dialogVolumeEvtListener = new DialogVolumeEvtListener();
		txGainValue = (TextView) findViewById(R.id.txGainValue);
		rxGainValue = (TextView) findViewById(R.id.rxGainValue);

		SeekBar txGainControl = (SeekBar) findViewById(R.id.txGainContol);
		SeekBar rxGainControl = (SeekBar) findViewById(R.id.rxGainContol);

		txGainValue.setText(String.valueOf(DataWarehouse.voSetting.txGain));
		rxGainValue.setText(String.valueOf(DataWarehouse.voSetting.rxGain));

		// Progress is set before the listener is attached on the next lines, so these initial
		// values do not trigger onProgressChanged or write back into voSetting.
		txGainControl.setProgress(DataWarehouse.voSetting.txGain);
		rxGainControl.setProgress(DataWarehouse.voSetting.rxGain);
		txGainControl.setOnSeekBarChangeListener(dialogVolumeEvtListener);
		rxGainControl.setOnSeekBarChangeListener(dialogVolumeEvtListener);
		((Button) findViewById(R.id.volumeClose)).setOnClickListener(dialogVolumeEvtListener);
	}

	private class DialogVolumeEvtListener implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.volumeClose) {
				DialogVolume.this.finish();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (seekBar.getId() == R.id.txGainContol) {
				DataWarehouse.voSetting.txGain = progress;
				txGainValue.setText(String.valueOf(progress));
			} else if (seekBar.getId() == R.id.rxGainContol) {
				DataWarehouse.voSetting.rxGain = progress;
				rxGainValue.setText(String.valueOf(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

	public class DialogVolumeHandler extends Handler {
		/**
		 * The super call runs the normal message handling first; the what check only decides
		 * whether the dialog also finishes.
		 */
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			if (msg.what == 2035) {
				DialogVolume.this.finish();
			}
		}
	}
}
