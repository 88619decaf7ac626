/*
 * Holds the build-wide constants: a site switch, SIP, SDP and RTP event codes, message action
 * codes, layout and resource choices, server endpoints, broadcast action names and device model
 * codes. Every field that depends on SITE_CODE is computed once, in declaration order, when the
 * class is first loaded. After that, nothing here changes except the non-final fields. The integer
 * codes within each group are distinct, so they can be told apart when compared. Changing the
 * initializer of SITE_CODE selects the build, and that one change switches the resource IDs,
 * server host, log folder, database name and broadcast prefix together.
 */
package com.talradex.warehouse;

import android.os.Environment;

import com.talradex.netdialsip.R;

public class FixValue {
	/*-------------------------------------------------------------------------; < 2 > preference ; { : } {
	------------------------------------------------------------------------- */
	public final static String	CRYPTO_SEED		= "YOUR_CRYPTO_SEED";

	/**
	 * The SIP state codes are hexadecimal, so 0x30010 comes 7 after 0x30009, not 1. REGISTER
	 * (0x30004) sits out of numeric order in the list, and REFER_ERROR uses 0x30020. When adding a
	 * code, check the whole list for a collision, not just its neighbours.
	 */
	public final static short	SIP_LOG_LEVEL		= 2;
	public final static int	SIP_STATE_ONINCOMING	= 0x30000;
	public final static int	SIP_STATE_PROVISIONAL	= 0x30001;
	public final static int	SIP_STATE_FINAL		= 0x30002;
	public final static int	SIP_STATE_DISCONNECT	= 0x30003;
	public final static int	SIP_STATE_CHANGE_MEDIA	= 0x30005;
	public final static int	SIP_STATE_CONFIRM		= 0x30006;
	public final static int	SIP_STATE_REGISTER	= 0x30004;
	public final static int	SIP_STATE_INVITE_ORDER	= 0x30007;
	public final static int	SIP_STATE_REFER_OK	= 0x30008;
	public final static int	SIP_STATE_REFER_ERROR	= 0x30020;
	public final static int	SIP_STATE_REPLACES	= 0x30009;
	public final static int	SIP_STATE_QUERY_INFO	= 0x30010;
	public final static int	SIP_STATE_MESSAGE		= 0x30011;
	public final static int	SIP_STATE_MESSAGE_ERROR	= 0x30012;
	public final static int	SIP_STATE_3PCC_DIAL	= 0x30014;
	public final static int	SIP_STATE_DLG_TIMEOUT	= 0x30015;
	public final static int	SIP_STATE_INVITE_WWW_AUTH	= 0x30016;
	public final static int	SIP_STATE_INVITE_PROXY_AUTH	= 0x30017;
	public final static int	SIP_STATE_INFO		= 0x30018;
	public final static int	SIP_STATE_FORWARDED	= 0x30019;



	public final static short RTP_LOG_LEVEL 		=	5;
	public final static boolean IS_RTP_WRITE     	= 	false;
	public final static int RTP_MODE_NORMAL     	= 	1;

	/**
	 * SDP event codes run 0 to 4 and are numbered separately from the SIP state codes. They lie
	 * far below the 0x30000 range, so a value from one group never equals a value from the other.
	 */
	public final static int SDP_EVT_FINAL			= 0;
	public final static int SDP_EVT_ANSWER			= 1;
	public final static int SDP_EVT_PROVISIONAL		= 2;
	public final static int SDP_EVT_MEDIA_CHANGE	= 3;
	public final static int SDP_EVT_INCOMMING		= 4;

	/**
	 * These are the lower and upper bounds of one range, 6 to 12, kept as a pair. Changing one
	 * without the other can invert the range.
	 */
	public final static int MIN_JITTER 				= 	6;
	public final static int MAX_JITTER     			= 	12;


	/**
	 * These are site identifiers tested against SITE_CODE. Every ternary below compares only with
	 * SITE_HD, so any SITE_CODE other than 2 takes the non-HD branch.
	 */
	public final static int SITE_NEO				= 1;
	public final static int SITE_HD 				= 2;
	
	/**
	 * This build switch is read by every site-dependent initializer below. It is not final, but
	 * the fields that use it are final and computed once at class load. Assigning SITE_CODE at run
	 * time therefore changes none of them; only this initializer value selects the build. It must
	 * stay declared above its users, because Java rejects reading a static field by simple name
	 * before its declaration.
	 */
	public static int SITE_CODE    = SITE_HD;

	/** < 앱 이름 > */
	public final static int TEXT_SITENAME     		= (SITE_CODE == SITE_HD) ? R.string.app_name_hd : R.string.app_name;

	/** < 앱 아이콘 > */
	public final static int ICON_DRAWABLE 		= (SITE_CODE == SITE_HD) ? R.drawable.icon_hd : R.drawable.icon;

	/** < 메인 창 > */
	public final static int LOADING_LAYOUT 		= (SITE_CODE == SITE_HD) ? R.layout.win_main_hd : R.layout.win_main;

	/** < 로그인 창 > */
	public static final int LOGIN_LAYOUT    	= R.layout.win_login;
	
	/** < Dialpad창 > */
	public final static int DIALPAD_LAYOUT     	= (SITE_CODE == SITE_HD) ? R.layout.tab_dialpad_galaxy_hd : R.layout.tab_dialpad_galaxy;

	/** < 설정 창 > */
	public final static int SETTING_LAYOUT 		= (SITE_CODE == SITE_HD) ? R.layout.tab_setting_list_hd : R.layout.tab_setting_list_mk;

	/** < CallScreen 창 > */
	public final static int CALLING_LAYOUT		= (SITE_CODE == SITE_HD) ? R.layout.win_callscreen_galaxy_hd : R.layout.win_callscreen_galaxy;

	/////////////////////////////////////////////////
	/** < 공지사항 > */
	public static final String	NOTICE_WEB_URL 	= "http://sip-server.example:8080/FmcManagerNEO/jsp_notice/v_notice.jsp?noticeType=NEO";

	// //////////////////////////////////////////
	public final static String	IFLIB_REG_SVR_IP = (SITE_CODE == SITE_HD) ? "voip-customer.example"		: "sip-server.example";
	/**
	 * Both branches give 13001, so the registration port is the same for either site. The same
	 * holds for the STUN address, the FTP address and the FTP port below.
	 */
	public final static int    	IFLIB_REG_SVR_PORT   = (SITE_CODE == SITE_HD) ? 13001                : 13001                  ;
	public final static String  STUNSVR_IPADDR       = (SITE_CODE == SITE_HD) ? "203.0.113.14"     : "203.0.113.14"     	;
	public final static String  FTP_ADDR             = (SITE_CODE == SITE_HD) ? "203.0.113.7"      : "203.0.113.7"         ;
	public final static int    	FTP_PORT             = (SITE_CODE == SITE_HD) ? 28                  : 28                     ;

	/**
	 * The call-log port is fixed at 13002, one above the registration port, and does not depend on
	 * SITE_CODE.
	 */
	public final static int    	IFLIB_CALLLOG_PORT   = 13002                                                                 ;

	public final static String	IFLIB_USER_KEY = "YOUR_USER_KEY";


	/*-------------------------------------------------------------------------; < 2 > Message, Action ; { : } {
	------------------------------------------------------------------------- */
	public final static int ACT                  = 2000;

	/**
	 * Action codes are offsets from ACT, for example ACT_CLOSE_EXIT = 2000 + 11 = 2011. The tens
	 * digit marks the group: 201x closing, 202x loading and login, 203x call, 204x registration,
	 * 205x dial pad and 206x notification. Every offset in the class is distinct.
	 */
	public final static int	ACT_CLOSE_EXIT          = ACT+11  ; // 프로그램 종료
	public final static int	ACT_CLOSE_HOME          = ACT+12  ; // HomeActivity 종료
	public final static int	ACT_CLOSE_FINISH        = ACT+13  ; // 현재 실행중인 Activity의 finish()
	public final static int	ACT_LOADING_END         = ACT+21  ; 
	public final static int	ACT_LOGIN_SUCC          = ACT+22  ;
	public final static int	ACT_LOGIN_FAIL          = ACT+23  ; 
	public final static int ACT_MOVE_TABHOME        = ACT+24  ; // TabHome으로 이동

	/**
	 * ACT_CALL_MAKE takes 2031. The call-screen and state codes further down fill the same block
	 * up to 2038, so a new call code must pick an offset not already used there.
	 */
	public final static int	ACT_CALL_MAKE           = ACT+31  ;




	
	public final static int  ACT_DIALPAD_INFO      = ACT+51  ;
	public final static int  ACT_DIALPAD_NET       = ACT+52  ;
	public final static int  ACT_DIALPAD_STATE     = ACT+53  ;
	public final static int  ACT_DIALNET_STATE     = ACT+54  ;
	
	public final static int  ACT_NOTI_STATE_VIEW   = ACT+61  ;
	public final static int  ACT_NOTI_CALL_VIEW    = ACT+62  ;
	public final static int  ACT_NOTI_MSG_VIEW     = ACT+63  ;

	/*-------------------------------------------------------------------------; < 2 > Registrer ; { : } {
	------------------------------------------------------------------------- */
	public final static int  ACT_REGIST_ACCOUNT      = ACT+41;

	/**
	 * Registration codes run 2041 to 2045. ACT_REGI_TIMER, ACT_REGI_RESET and ACT_REGI_FORCE share
	 * their suffixes with the IFILTER_REGISTER_* action strings further down.
	 */
	public final static int  ACT_REGI_NORMAL         = ACT+42;
	public final static int  ACT_REGI_TIMER          = ACT+43;
	public final static int  ACT_REGI_RESET          = ACT+44;
	public final static int  ACT_REGI_FORCE          = ACT+45;

	/*-------------------------------------------------------------------------; < 2 > CallScreen ; { : } {
	------------------------------------------------------------------------- */

	public final static int  ACT_CALL_CLOSE          = ACT+33;
	/**
	 * ACT_CALL_OPEN (2032) is listed after ACT_CALL_CLOSE (2033). Only the values matter; the
	 * order in the source has no effect.
	 */
	public final static int  ACT_CALL_OPEN           = ACT+32;
	public final static int  ACT_CALL_SCREEN         = ACT+34;
	public final static int  ACT_CALL_SUB_CLOSE      = ACT+35;
	public final static int  ACT_CALL_NETWORK        = ACT+36;

	/*-------------------------------------------------------------------------; < 2 > State ; { : } {
	------------------------------------------------------------------------- */

	public final static int ACT_DISCONNECTING       = ACT+37;
	public final static int ACT_DISCONNECTED        = ACT+38;


	/*-------------------------------------------------------------------------; < 2 > Call Filter ; { : } {
	------------------------------------------------------------------------- */
	public final static int  NET_TYPE_WIFI     = 1;
	public final static int  NET_TYPE_3G       = 2;
	/**
	 * NET_TYPE is -1, outside the 1 and 2 used by the two network kinds above, so it cannot be
	 * mistaken for either.
	 */
	public final static int  NET_TYPE          = -1;

	public final static String LOG_TAG          = "NetDial";
	/**
	 * The external storage path is read once, when FixValue is first loaded. The trailing slash
	 * lets a file name be appended directly, giving the storage root + /NetDial/ + the name under
	 * SITE_HD.
	 */
	public final static String LOG_PATH         = (SITE_CODE == SITE_HD) ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/NetDial/" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/NetDialNEO/";

	public final static String DATABASE_NAME    = (SITE_CODE == SITE_HD) ? "sipdial.db" : "sipdialneo.db";

	public static final String POWER_LOCK_STR	= (SITE_CODE == SITE_HD) ? "NetDial" : "NetDialNeo";
	
	/**
	 * IFILTER is inserted between "com.talradex." and "netdialsip." in the action strings below.
	 * It is empty for SITE_HD and ends in a dot otherwise, so neither build gets a doubled or
	 * missing dot.
	 */
	public static final String IFILTER 			= (SITE_CODE == SITE_HD) ? "" : "neo.";

	/**
	 * These two are platform action strings with no IFILTER prefix, so both builds match them
	 * alike.
	 */
	public static final String IFILTER_BOOT_COMPLETED       = "android.intent.action.BOOT_COMPLETED";
	public static final String IFILTER_CONNECTIVITY_CHANGE  = "android.net.conn.CONNECTIVITY_CHANGE";
	
	/**
	 * The device model codes are mutable static ints, not constants, so any code can reassign
	 * them. Values are grouped in blocks by hundreds, with leading digits 1 to 9, and each value
	 * is unique.
	 */
	public static int		MODEL_GalaxyA   		= 111;
	public static int		MODEL_GalaxyS   		= 112;
	public static int		MODEL_GalaxyU   		= 113;
	public static int		MODEL_GalaxyTab 		= 121;
	public static int		MODEL_GalaxyShoppin = 131;
	public static int		MODEL_GalaxyNeo 		= 132;
	public static int		MODEL_GalaxyAce 		= 133;
	public static int		MODEL_GalaxySTwo		= 141;
	public static int		MODEL_GalaxyGio		= 151;
	public static int		MODEL_GalaxyTabTen	= 161;
	public static int		MODEL_GalaxySTwoLte	= 171;
	public static int		MODEL_GalaxySTwoLteHd = 172;
	public static int		MODEL_GalaxyS3		= 180;
	public static int		MODEL_VegaNoFive		= 201;
	public static int		MODEL_Mirach			= 202;
	public static int		MODEL_VegaX				= 203;
	public static int		MODEL_Vega2XPlus		= 204;
	public static int		MODEL_VegaS				= 205;
	public static int		MODEL_MirachA			= 206;
	public static int		MODEL_VegaRacer		= 207;
	public static int		MODEL_VegaLte			= 208;
	public static int		MODEL_Sirius			= 209;
	public static int		MODEL_Izar				= 210;
	public static int		MODEL_Vega				= 211;
	public static int		MODEL_OptimusMaha		= 301;
	public static int		MODEL_OptimusOne		= 302;
	public static int		MODEL_OptimusLte		= 303;
	public static int		MODEL_OptimusQTwo		= 304;
	public static int		MODEL_OptimusBig		= 305;
	public static int		MODEL_OptimusBlack	= 306;
	public static int		MODEL_OptimusEx			= 307;
	public static int		MODEL_OptimusTwoX		= 308;
	public static int		MODEL_Optimus3D		= 309;
	public static int		MODEL_OptimusQ			= 310;
	public static int		MODEL_OptimusZ			= 311;
	public static int		MODEL_DesireHD			= 401;
	public static int		MODEL_IncredibleS		= 402;
	public static int		MODEL_Desire			= 403;
	public static int		MODEL_Evo4GPlus		= 404;
	public static int		MODEL_Sensation		= 405;
	public static int		MODEL_NexusS			= 501;
	public static int		MODEL_NexusOne			= 502;
	public static int		MODEL_Reaction			= 601;
	public static int		MODEL_Take				= 602;
	public static int		MODEL_TakeSpider		= 603;
	public static int		MODEL_TakeTachy		= 604;
	public static int		MODEL_TakeJanus		= 605;
	public static int		MODEL_TakeLte			= 606;
	public static int		MODEL_MotoGram			= 701;
	public static int		MODEL_MotoQwerty		= 702;
	public static int		MODEL_MotoRoi			= 703;
	public static int		MODEL_XperiaArc		= 801;
	public static int		MODEL_XperiaXTenI		= 802;
	public static int		MODEL_Defy				= 901;
	public static int		MODEL_Atrix				= 902;

	/*-------------------------------------------------------------------------; < 2 > Intent Filter setting ; { : } {
	------------------------------------------------------------------------- */

	public final static short  THREAD_CNT               = 1;

	/**
	 * With SITE_HD this is "com.talradex.netdialsip.START_CALL_SCREEN", otherwise
	 * "com.talradex.neo.netdialsip.START_CALL_SCREEN", so both builds can be installed without
	 * catching each other's broadcasts.
	 */
	public static final String IFILTER_START_CALL_SCREEN = "com.talradex." + IFILTER + "netdialsip.START_CALL_SCREEN";

	/**
	 * This follows the same prefix rule as IFILTER_START_CALL_SCREEN. Because IFILTER depends on
	 * SITE_CODE, these strings are not compile-time constants and are built during class
	 * initialization, after IFILTER.
	 */
	public static final String IFILTER_START_SERVICE     = "com.talradex." + IFILTER + "netdialsip.START_SERVICE";

	/**
	 * Under a non-HD build, IFILTER_REGISTER_TIMER becomes
	 * com.talradex.neo.netdialsip.REGISTER_TIMER, and the reset and force strings follow the same
	 * pattern.
	 */
	public static final String IFILTER_REGISTER_TIMER    = "com.talradex." + IFILTER + "netdialsip.REGISTER_TIMER";
	public static final String IFILTER_REGISTER_RESET    = "com.talradex." + IFILTER + "netdialsip.REGISTER_RESET";
	public static final String IFILTER_REGISTER_FORCE    = "com.talradex." + IFILTER + "netdialsip.REGISTER_FORCE";
	
	/**
	 * Each of these flags equals SITE_CODE != SITE_HD. With the default SITE_HD all three are
	 * false, and with SITE_NEO all three are true.
	 */
	public final static boolean ISUSE_TRAN1   = (SITE_CODE == SITE_HD) ? false : true;
	public final static boolean ISUSE_TRAN2   = (SITE_CODE == SITE_HD) ? false : true;
	public final static boolean ISUSE_CALL_WAIT   = (SITE_CODE == SITE_HD) ? false : true;
	/**
	 * Only the array reference is final. Any code holding the array can still change its two
	 * elements, and that change would affect every later user.
	 */
	public final static long[] VIB_PATTERN_CALL  = {2000, 2000};
}
