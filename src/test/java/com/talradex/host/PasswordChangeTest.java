/*
 * Signs in an account whose answer opens the password panel, then tries four invalid changes: a
 * wrong old password, a mismatched confirmation, Hangul characters, and fewer than 8 characters.
 * Each one must be refused with its own toast and with no request sent to the sign-in server. A
 * valid change then opens the dial pad, and the server's answers show the new password accepted
 * and the old one refused.
 */
package com.talradex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talradex.netdialsip.R;
import com.talradex.view.DialPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An account that must change its password gets the password panel; its rules, then the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
	static void change(String oldPw, String newPw, String confirm) throws Exception {
		Device.run("type oldPasswd " + oldPw);
		Device.run("type newPasswd " + newPw);
		Device.run("type cfmPasswd " + confirm);
		Device.run("tap btnChgConfirm");
	}

	@Test
	public void passwordPanelRulesThenChange() throws Exception {
		Device.boot();
		SignInTest.signIn("park", "park3456!");
		Device.pump(1500);
		assertTrue(Device.find("passwdPanel").isShown());

		int sent = Servers.signIn().requests.size();
		change("wrong-old", "newpass12!", "newpass12!");
		assertEquals(SignInTest.string(R.string.missmatchLoginPw), SignInTest.lastToast());
		change("park3456!", "newpass12!", "newpass13!");
		assertEquals("새로운 비밀번호가 서로 다릅니다.", SignInTest.lastToast());
		change("park3456!", "새비밀번호1234", "새비밀번호1234");
		assertEquals("한글 또는 공통되지 않은 특수문자는 사용 불가능 합니다.", SignInTest.lastToast());
		change("park3456!", "short1!", "short1!");
		assertEquals("비밀번호는 8자리 이상 입력해 주세요.", SignInTest.lastToast());
		// An unchanged request count proves that all four refusals were decided on the device.
		assertEquals(sent, Servers.signIn().requests.size());

		change("park3456!", "newpass12!", "newpass12!");
		Device.pump(2000);
		assertTrue(Device.top() instanceof DialPad);
		// substring(9) skips the first nine characters of the answer; a leading 1 here marks the
		// new password accepted and a 3 the old one refused.
		assertTrue(Servers.signIn().answer("0001|park|newpass12!|01012345678").substring(9).startsWith("1"));
		assertTrue(Servers.signIn().answer("0001|park|park3456!|01012345678").substring(9).startsWith("3"));
	}
}
