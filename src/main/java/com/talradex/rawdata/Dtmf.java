/*
 * Maps one keypad symbol to the byte array from a matching per-key class, building a new instance
 * on each call.
 */
package com.talradex.rawdata;

import com.talradex.util.CommonUtil;

public class Dtmf {

	public byte[] getByte(String dtmfNo){
		byte[] dtmfData = null;
		
		try {
			// Matching is exact on the whole string, so "12" or " 1" match nothing; a null
			// argument throws here and is logged.
			if(dtmfNo.equals("0")){				
				dtmfData = new Dtmf0().getByte();
			}else if(dtmfNo.equals("1")){				
				dtmfData = new Dtmf1().getByte();
			}else if(dtmfNo.equals("2")){				
				dtmfData = new Dtmf2().getByte();
			}else if(dtmfNo.equals("3")){				
				dtmfData = new Dtmf3().getByte();
			}else if(dtmfNo.equals("4")){				
				dtmfData = new Dtmf4().getByte();
			}else if(dtmfNo.equals("5")){				
				dtmfData = new Dtmf5().getByte();
			}else if(dtmfNo.equals("6")){				
				dtmfData = new Dtmf6().getByte();
			}else if(dtmfNo.equals("7")){				
				dtmfData = new Dtmf7().getByte();
			}else if(dtmfNo.equals("8")){				
				dtmfData = new Dtmf8().getByte();
			}else if(dtmfNo.equals("9")){				
				dtmfData = new Dtmf9().getByte();
			}else if(dtmfNo.equals("*")){				
				// "*" goes to Dtmfa and "#" to Dtmfs.
				dtmfData = new Dtmfa().getByte();
			}else if(dtmfNo.equals("#")){				
				dtmfData = new Dtmfs().getByte();
			}
		} catch(Exception e) {
			CommonUtil.print(e);
		}
		// Null comes back for unmatched symbols or any caught exception.
		return dtmfData;
	}
}
