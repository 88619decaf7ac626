/*
 * Logs in automatically with the ID and password saved in voSetting behind an animated splash,
 * without showing a form. onCreate starts a thread that calls ifCtr.SetLoginAccount, and
 * AutoLoginHandler receives the result. On success the main activity gets 2022 and the screen
 * closes. Account-level failures reset stored account data, post 2041/2045 to mainHandler, show a
 * toast, send 2011 and close. Other failures reveal a bar with retry and close buttons.
 */
package com.talradex.view;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.VoAccount;

public class LoginBackground extends Activity {
	private AutoLoginHandler autoLoginHandler;
	private AnimationDrawable animation = null;
	private View btnBarLoginFail;
	private Button btnRetryLogin, btnCloseLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.win_bklogin_hd);
			LoginBackgroundEvtListener evtListener = new LoginBackgroundEvtListener();
			autoLoginHandler = new AutoLoginHandler();
			LinearLayout introLayout = (LinearLayout) findViewById(R.id.introView);

			btnBarLoginFail = (View) findViewById(R.id.btnBarLoginFail);
			btnRetryLogin = (Button) findViewById(R.id.btnRetryLogin);
			btnCloseLogin = (Button) findViewById(R.id.btnCloseLogin);
			// The win_bklogin_hd background must be an AnimationDrawable; a failed cast lands in
			// the catch below and leaves the rest of setup undone.
			animation = (AnimationDrawable) introLayout.getBackground();
			btnRetryLogin.setOnClickListener(evtListener);
			btnCloseLogin.setOnClickListener(evtListener);

			// The first login attempt runs off the UI thread; its result still arrives on the UI
			// thread through autoLoginHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					CommonUtil.printLog("INFO", "[LoginBackground] autologin start!!");
					DataWarehouse.ifCtr.SetLoginAccount(autoLoginHandler, DataWarehouse.voSetting.loginId, DataWarehouse.voSetting.loginPw);
					CommonUtil.printLog("INFO", "[LoginBackground] autologin end!!");
				}
			}).start();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (animation != null) {
			animation.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (animation != null) {
			animation.stop();
		}
	}

	@Override
	public void onBackPressed() {}

	private class AutoLoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				CommonUtil.printLog("INFO", "[LoginBackground] AutoLoginHandler handleMessage!! what[" + msg.what + "] arg1[" + msg.arg1 + "] arg2["
						+ msg.arg2 + "]");
				if (msg.what == 2000) {
					if (msg.arg1 == 2022) { // 성공시
						DataWarehouse.mainActivityHandler.obtainMessage(2022).sendToTarget();
						LoginBackground.this.finish();
					} else {
						// isResetAccount clears the server-side account data, and isRemoveUserid
						// clears the locally saved ID and password; only MISSED_DEVICE sets both.
						boolean isResetAccount = false;
						boolean isRemoveUserid = false;
						String alertMsg = "";

						switch (msg.arg2) {
							case Login.MISSMATCH_ID:
								isResetAccount = true;
								alertMsg = "[LOGIN ID] 해당 로그인 정보가 존재하지 않아 종료 합니다.";
								break;

							case Login.MISSMATCH_PW:
								isResetAccount = true;
								alertMsg = "[LOGIN PW] 저장된 비밀번호 정보가 상이하여 종료 합니다.";
								break;

							case Login.BLOCK_ID:
								isResetAccount = true;
								alertMsg = "[LOGIN] 해당 로그인 정보가 차단되어 종료 합니다.";
								break;

							case Login.CHANGE_PW:
								isResetAccount = true;
								alertMsg = "[LOGIN] 해당 로그인 정보는 비밀번호 변경이 필요하여 종료 합니다.";
								break;

							case Login.MISSED_DEVICE: // 분실기기
								isResetAccount = true;
								isRemoveUserid = true;
								alertMsg = "!! [ID] 사용중지 등록된 ID 입니다.\n관련 정보를 모두 제거합니다.";
								break;
							case Login.INVALID_DEVICEID: // 디바이스 아이디 불일치
								isResetAccount = true;
								alertMsg = "[LOGIN] 해당 로그인 정보는 비밀번호 변경이 필요하여 종료 합니다.";
								break;
							// These codes and any unknown code leave alertMsg empty, so the screen
							// stays open with the retry bar. For example, UNKNOWN_ERR shows
							// failLoginSvr, resets nothing and reveals btnBarLoginFail.
							case Login.OVER_PASSWD_MOD:
							case Login.UNKNOWN_ERR:
							case Login.IF_OPEN_ERR:
							case Login.INVALID_RT:
								// Toasts go through DataWarehouse.mainCtx, the same as the alert
								// toast below.
								Toast.makeText(DataWarehouse.mainCtx, R.string.failLoginSvr, Toast.LENGTH_LONG).show();
								break;
							default:
								Toast.makeText(DataWarehouse.mainCtx, R.string.failLoginSvr, Toast.LENGTH_LONG).show();
								break;
						}

						if (isResetAccount) {
							// 서버에서 받은 계정정보를 모두 초기화한다.
							DataWarehouse.voAccount = new VoAccount();
							DataWarehouse.voAccount.flush();
							DataWarehouse.mainHandler.obtainMessage(2041, 2045, 0)
									.sendToTarget();
						}

						if (isRemoveUserid) {
							// 로컬 설정에 저장했던 계정정보를 모두 초기화한다.
							DataWarehouse.voSetting.loginId = "";
							DataWarehouse.voSetting.loginPw = "";
							DataWarehouse.voSetting.flush();
						}

						// A non-empty alertMsg marks an account-level failure: the user is told,
						// the main activity gets 2011, and this screen closes instead of offering
						// a retry.
						if (!alertMsg.equals("")) {
							// 팝업을 생성한다.
							Toast.makeText(DataWarehouse.mainCtx, alertMsg, Toast.LENGTH_LONG).show();
							DataWarehouse.mainActivityHandler.obtainMessage(2011).sendToTarget();
							LoginBackground.this.finish();
						} else {
							btnBarLoginFail.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
				CommonUtil.print(e);
			}
		}
	}

	private class LoginBackgroundEvtListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.btnRetryLogin) {
					btnBarLoginFail.setVisibility(View.INVISIBLE);
					// The retry calls SetLoginAccount directly in the click handler, and its
					// result again arrives through autoLoginHandler.
					DataWarehouse.ifCtr.SetLoginAccount(autoLoginHandler, DataWarehouse.voSetting.loginId, DataWarehouse.voSetting.loginPw);
				} else if (v.getId() == R.id.btnCloseLogin) {
					// Close sends 2013, the same code Login sends when back is pressed.
					DataWarehouse.mainActivityHandler.obtainMessage(2013).sendToTarget();
					LoginBackground.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
