/*
 * Writes the stored state of an earlier signed-in run into the app's database by filling a
 * VoSetting with the login and a VoAccount with the SIP details and flushing each through the
 * app's own classes, with DataWarehouse's shared statics set only for the duration of the write.
 */
package com.talradex.host;

import com.talradex.util.DBAdapter;
import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.VoAccount;
import com.talradex.warehouse.VoClient;
import com.talradex.warehouse.VoSetting;

import org.robolectric.RuntimeEnvironment;

/** What an earlier run of the app left behind after signing in, written through the app's own classes. */
class SavedLogin {
	/**
	 * The warehouse statics are filled before either flush and emptied at the end, so nothing from
	 * this write stays shared with the app a test boots afterwards.
	 */
	static void write(String loginId, String loginPw, String sipId) {
		DataWarehouse.mainCtx = RuntimeEnvironment.getApplication();
		DataWarehouse.voClient = new VoClient();
		DataWarehouse.dbAdt = new DBAdapter();
		VoSetting setting = new VoSetting();
		setting.loginId = loginId;
		setting.loginPw = loginPw;
		setting.flush();
		DataWarehouse.voSetting = setting;
		VoAccount account = new VoAccount();
		account.title = "NetDial";
		account.sipId = sipId;
		// The SIP password follows the id, so id 12345 gives sippw12345, the same rule
		// SettingsTest.account types.
		account.sipPw = "sippw" + sipId;
		account.sipDomain = "voip-customer.example";
		account.sipPort = "5070";
		account.flush();
		DataWarehouse.mainCtx = null;
		DataWarehouse.dbAdt = null;
		DataWarehouse.voSetting = null;
		DataWarehouse.voClient = null;
	}
}
