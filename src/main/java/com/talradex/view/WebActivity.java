/*
 * Shows a fixed remote notice page in a WebView with JavaScript enabled; any setup failure is only
 * logged, and the activity stays open.
 */
package com.talradex.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.talradex.netdialsip.R;
import com.talradex.util.CommonUtil;

/**
 * 공지사항 웹 페이지를 표시하는 Activity
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.win_webview);
			WebView webFrame = (WebView)findViewById(R.id.webViewFrame);
			webFrame.getSettings().setJavaScriptEnabled(true); // Script 실행여부 설정
			webFrame.loadUrl("http://sip1.notice-host.example:8080/FmcManagerNEO/jsp_notice/v_notice.jsp?noticeType=NEO");
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
}
