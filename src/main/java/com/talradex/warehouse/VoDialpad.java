package com.talradex.warehouse;

import com.talradex.netdialsip.R;

/**
 * Holds the dialpad screen state. It starts as not registered, using the notreg image and the
 * reg000Even text, until the fields are replaced.
 */
public class VoDialpad {
	public String evenDialTelNo = "";
	/**
	 * These hold Android resource ids, not literal values. They are resolved through R of
	 * com.talradex.netdialsip.
	 */
	public int registerImg = R.drawable.notreg;
	public int registerTxt = R.string.reg000Even;
	
	public String accountId = "";
	public String accountView = "";
	public String accountTitle = "";
}
