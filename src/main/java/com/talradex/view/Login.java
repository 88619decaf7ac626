/*
 * Lets the user log in, or change the password, after local form checks. The remote call to
 * DataWarehouse.ifCtr runs on LoginThread, and ifCtr reports back through LoginHandler with what
 * 2000. The "act" intent extra picks the visible panel. On success the submitted credentials are
 * saved and flushed to voSetting, and the main activity gets 2022. On failure the arg2 code
 * becomes a toast, or for CHANGE_PW a switch to the password panel. Back sends 2013 to the main
 * activity and closes the screen.
 */
package com.talradex.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.VoAccount;

import java.util.regex.Pattern;

public class Login extends Activity {
	/**
	 * Reason codes carried in arg2 of a failed what 2000 result; LoginBackground switches on the
	 * same constants.
	 */
	public static final int BLOCK_ID = 4, MISSMATCH_ID = 2, MISSMATCH_PW = 3, CHANGE_PW = 6, MISSED_DEVICE = 8,
			OVER_PASSWD_MOD = 9, UNKNOWN_ERR = 10, IF_OPEN_ERR = 11, INVALID_RT = 12, INVALID_DEVICEID = 13;
	/**
	 * Static so that both the submit path and the handler reach the same dialog; a new one is
	 * built on each submit that passes validation.
	 */
	public static ProgressDialog progress;

	private Context ctx;
	private LoginHandler loginHandler;
	private ViewGroup loginPanel, passwdPanel;
	private EditText textLoginId, textLoginPw, textOldPw, textNewPw, textCfmPw;
	/**
	 * Values from the last submit that passed validation, kept so the handler can save exactly
	 * what was sent, not whatever the fields hold now.
	 */
	private String loginId = "", loginPw = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			ctx = this;
			// With no "act" extra the default true shows the login panel.
			setLayout(getIntent().getBooleanExtra("act", true));
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			DataWarehouse.mainActivityHandler.obtainMessage(2013).sendToTarget();
			finish();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	private void setLayout(boolean isLogin) throws Exception {
		setContentView(R.layout.win_login);

		loginHandler = new LoginHandler();
		LoginEvtListener loginEvtListener = new LoginEvtListener();
		((ImageView) findViewById(R.id.btnConfirm)).setOnClickListener(loginEvtListener);
		((ImageView) findViewById(R.id.btnChgConfirm)).setOnClickListener(loginEvtListener);

		loginPanel = (ViewGroup) findViewById(R.id.loginPanel);
		passwdPanel = (ViewGroup) findViewById(R.id.passwdPanel);

		textLoginId = (EditText) findViewById(R.id.textLoginId);
		textLoginPw = (EditText) findViewById(R.id.textLoginPw);
		textOldPw = (EditText) findViewById(R.id.oldPasswd);
		textNewPw = (EditText) findViewById(R.id.newPasswd);
		textCfmPw = (EditText) findViewById(R.id.cfmPasswd);

		textLoginId.setText(DataWarehouse.voSetting.loginId);
		textLoginPw.setText(DataWarehouse.voSetting.loginPw);

		loginPanel.setVisibility(isLogin ? View.VISIBLE : View.INVISIBLE);
		passwdPanel.setVisibility(isLogin ? View.INVISIBLE : View.VISIBLE);
	}

	private class LoginEvtListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {

			switch (view.getId()) {
				case R.id.btnConfirm:
					// true runs the login check and call; false runs the password-change check and
					// update.
					sendLoginData(true);
					break;
				case R.id.btnChgConfirm:
					sendLoginData(false);
					break;
			}
		}
	}

	private class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				CommonUtil.printLog("INFO", "[Login] handleMessage!! what[" + msg.what + "] arg1[" + msg.arg1 + "] arg2[" + msg.arg2 + "]");
				if (msg.what == 2000) {
					// Only arg1 2022 counts as success; any other arg1 is a failure whose reason
					// is read from arg2.
					if (msg.arg1 == 2022) { // 로그인 성공시
						DataWarehouse.voSetting.loginId = loginId;
						DataWarehouse.voSetting.loginPw = loginPw;
						DataWarehouse.voSetting.flush();

						if (progress != null && progress.isShowing())
							progress.cancel();
						DataWarehouse.mainActivityHandler.obtainMessage(2022).sendToTarget();

						Login.this.finish();
					} else { // 로그인 실패시
						if (progress != null && progress.isShowing())
							progress.cancel();
						int missmatchLoginInfo = 0;
						switch (msg.arg2) {
							case MISSMATCH_ID:
								missmatchLoginInfo = R.string.missmatchLoginId;
								Toast.makeText(ctx, missmatchLoginInfo, Toast.LENGTH_LONG).show();
								break;
							case MISSMATCH_PW:
								missmatchLoginInfo = R.string.missmatchLoginPw;
								Toast.makeText(ctx, missmatchLoginInfo, Toast.LENGTH_LONG).show();
								break;
							case BLOCK_ID: // 차단 ID
								missmatchLoginInfo = R.string.blockLoginId;
								Toast.makeText(ctx, missmatchLoginInfo, Toast.LENGTH_LONG).show();
								break;
							case CHANGE_PW:
								// Kept in memory without flush, so on the password panel
								// validFormChk compares the typed old password with the password
								// just submitted.
								DataWarehouse.voSetting.loginId = loginId;
								DataWarehouse.voSetting.loginPw = loginPw;
								loginPanel.setVisibility(View.INVISIBLE);
								passwdPanel.setVisibility(View.VISIBLE);
								break;
							case MISSED_DEVICE:
								Toast.makeText(ctx, R.string.missedDevice, Toast.LENGTH_LONG).show();

								// A lost device wipes both the account object and the saved ID and
								// password, and flushes each to storage.
								DataWarehouse.voAccount = new VoAccount();
								DataWarehouse.voAccount.flush();
								DataWarehouse.voSetting.loginId = "";
								DataWarehouse.voSetting.loginPw = "";
								DataWarehouse.voSetting.flush();
								break;
							case OVER_PASSWD_MOD:
								Toast.makeText(ctx, R.string.pwInvalidOverCnt, Toast.LENGTH_LONG).show();
								break;
							case UNKNOWN_ERR:
								Toast.makeText(ctx, R.string.failLoginSvr, Toast.LENGTH_LONG).show();
								break;
							case IF_OPEN_ERR:
								Toast.makeText(ctx, R.string.failLoginSvr, Toast.LENGTH_LONG).show();
								break;
							case INVALID_RT:
								Toast.makeText(ctx, R.string.failLoginSvr, Toast.LENGTH_LONG).show();
								break;
							case INVALID_DEVICEID:
								Toast.makeText(ctx, R.string.idInvalidDeviceId, Toast.LENGTH_LONG).show();
								break;
							default:
								Toast.makeText(ctx, R.string.failLoginSvr, Toast.LENGTH_LONG).show();
						}
					}
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}

	private class LoginThread extends Thread {
		/**
		 * These fields shadow the outer loginId and loginPw, so the thread sends the values
		 * captured when it was built.
		 */
		private String loginId;
		private String loginPw;
		private boolean isLogin;

		private LoginThread(String loginId, String loginPw, boolean isLogin) {
			this.loginId = loginId;
			this.loginPw = loginPw;
			this.isLogin = isLogin;
		}

		@Override
		public void run() {
			super.run();
			try {
				if (isLogin) {
					DataWarehouse.ifCtr.SetLoginAccount(loginHandler, loginId, loginPw);
				} else {
					DataWarehouse.ifCtr.SetUpdatePassword(loginHandler, loginId, loginPw);
				}
			} catch (Exception e) {
				CommonUtil.print(e);
				// arg1 0 is not 2022, so any exception from ifCtr reaches the failure branch as
				// UNKNOWN_ERR, which cancels the progress dialog and shows failLoginSvr.
				loginHandler.obtainMessage(2000, 0, UNKNOWN_ERR).sendToTarget();
			}
		}
	}

	private void sendLoginData(boolean isLogin) {
		try {
			// 로그인 정보 획득
			loginId = (isLogin) ? textLoginId.getText().toString().trim() : textLoginId.getText().toString().trim();
			loginPw = (isLogin) ? textLoginPw.getText().toString().trim() : textNewPw.getText().toString().trim();
			String oldPass = (isLogin) ? "" : textOldPw.getText().toString().trim();
			String cfmPass = (isLogin) ? "" : textCfmPw.getText().toString().trim();

			if (validFormChk(loginId, loginPw, oldPass, cfmPass, isLogin)) {
				// 대기 화면 구동
				progress = new ProgressDialog(ctx);
				progress.setMessage(getString(R.string.waiting));
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.show();

				new LoginThread(loginId, loginPw, isLogin).start();
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	/**
	 * Checks run in order, and the first failure shows a toast and returns false. Lengths are byte
	 * counts in the platform default charset, UTF-8 on Android, so seven Korean characters take 21
	 * bytes and fail the 20-byte limit.
	 */
	private boolean validFormChk(String loginId, String loginPw, String oldPass, String cfmPass, boolean isLogin) throws Exception {

		boolean result = false;
		// Each flag becomes 1 once its character class appears; only isEtc decides the outcome,
		// and the others are just logged.
		int isEng = 0, isBig = 0, isNum = 0, isSpc = 0, isEtc = 0;

		// 아이디 검사
		if (loginId.getBytes().length > 20 || loginId.getBytes().length == 0) {
			Toast.makeText(ctx, R.string.invalidLoginId, Toast.LENGTH_SHORT).show();
			return result;
		}

		// 비밀번호 검사
		if (loginPw.getBytes().length > 20 || loginPw.getBytes().length == 0) {
			Toast.makeText(ctx, "비밀번호를 확인하세요.", Toast.LENGTH_SHORT).show();
			return result;
		}

		if (!isLogin) {
			int dupleCnt = 0;
			char evenChar = ' ';
			char[] loginPwArr = loginPw.toCharArray();

			// 문자 종류 분류 및 연속 문자 계수
			for (int i = 0; i < loginPwArr.length; i++) {
				if (Pattern.matches("[a-z]", String.valueOf(loginPwArr[i]))) {
					isEng = 1;
				} else if (Pattern.matches("[A-Z]", String.valueOf(loginPwArr[i]))) {
					isBig = 1;
				} else if (Pattern.matches("[0-9]", String.valueOf(loginPwArr[i]))) {
					isNum = 1;
				} else if ("~!@#$%^&*()-=_+".indexOf(String.valueOf(loginPwArr[i])) > -1) {
					isSpc = 1;
				} else {
					isEtc = 1;
				}

				// Counts repeats of the current character, and stops resetting once a run reaches
				// 4. For "aaaaab", evenChar ends as 'a' and dupleCnt as 4.
				if (evenChar == loginPwArr[i]) {
					++dupleCnt;
				} else {
					if (dupleCnt < 4) {
						evenChar = loginPwArr[i];
						dupleCnt = 0;
					}
				}
			}

			CommonUtil.printLog("INFO", "[Login] validFormChk!! isEng[" + isEng + "] isBig[" + isBig + "] isNum[" + isNum + "] isSpc[" + isSpc + "]");

			if (isEtc != 0) {
				Toast.makeText(ctx, "한글 또는 공통되지 않은 특수문자는 사용 불가능 합니다.", Toast.LENGTH_LONG).show();
				return result;
			}

			if (!loginPw.equals(cfmPass)) {
				Toast.makeText(ctx, "새로운 비밀번호가 서로 다릅니다.", Toast.LENGTH_LONG).show();
				return result;
			}

			// Case-insensitive, so an old password of "ABC" matches a stored "abc".
			if (!oldPass.toUpperCase().equals(DataWarehouse.voSetting.loginPw.toUpperCase())) {
				Toast.makeText(ctx, R.string.missmatchLoginPw, Toast.LENGTH_LONG).show();
				return result;
			}

			// SITE_HD adds a minimum of 8 bytes to the new password.
			if (FixValue.SITE_CODE == FixValue.SITE_HD) {
				if (loginPw.getBytes().length > 20) {
					Toast.makeText(ctx, "비밀번호는 20자리를 초과할 수 없습니다.", Toast.LENGTH_LONG).show();
					return result;
				}

				if (loginPw.getBytes().length < 8) {
					Toast.makeText(ctx, "비밀번호는 8자리 이상 입력해 주세요.", Toast.LENGTH_LONG).show();
					return result;
				}
			}
		}

		result = true;
		return result;
	}
}
