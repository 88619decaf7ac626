/*
 * Describes the app's own tables and the platform providers it reads. Each nested class pairs a
 * table name or provider Uri with a column list and one constant per column, so queries and
 * ContentValues use the same spellings. Classes for local tables also build their CREATE TABLE
 * text in getCreateSchema, which must stay in step with the constants. The three provider classes
 * alias platform column names and have no schema. TblSetting also builds the default key/value
 * rows for the settings table, reading two gain values from DataWarehouse.voClient at the moment
 * it is called.
 */
package com.talradex.warehouse;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

/**
 * Acts only as a namespace. Classes nested in an interface are implicitly public and static, so
 * code reaches them as TableInfo.TblAccount and so on without implementing the interface.
 */
public interface TableInfo
{
	/**
	 * Local table whose column constants match the five columns created by getCreateSchema.
	 */
	static class TblCallRec
	{
		public static final String NAME = "TBL_CALL_REC";
		/**
		 * COLS is the projection passed along with NAME to selects, as VoAccount does with
		 * TblAccount.COLS, so a column left out here never appears in the cursor.
		 */
		public static final String [] COLS = {
			"LOG_START", "LOG_CALLER", "LOG_CALLED", "START_DATE", "FILE_PATH"
		};

		public static final String LOG_START = "LOG_START";
		public static final String LOG_CALLER = "LOG_CALLER";
		public static final String LOG_CALLED = "LOG_CALLED";
		public static final String START_DATE = "START_DATE";
		public static final String FILE_PATH = "FILE_PATH";

		/**
		 * This is an instance method, so callers need new TableInfo.TblCallRec() to get the
		 * statement. The tabs are only padding, since SQL treats them as whitespace. The statement
		 * has no IF NOT EXISTS, so running it against a database that already has the table fails.
		 */
		public String getCreateSchema()
		{
			StringBuffer sqlStr = new StringBuffer ( );
			sqlStr.append ( "\tCREATE TABLE TBL_CALL_REC (\t\t\t\t\t\t\t" );
			sqlStr.append ( "\t\tLOG_START LONG,\t\t\t\t" );
			sqlStr.append ( "\t\tLOG_CALLER TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tLOG_CALLED TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tSTART_DATE LONG,\t\t\t\t" );
			sqlStr.append ( "\t\tFILE_PATH TEXT\t\t\t\t" );
			sqlStr.append ( "\t);\t\t\t\t\t\t\t\t\t\t\t\t\t" );
			return sqlStr.toString ( );
		}
	}

	static class TblCallLog
	{
		public static final String NAME = "TBL_CALL_LOG";
		/**
		 * The order of COLS differs from the column order in getCreateSchema (CALLER_NO is second
		 * there, but eighth here). A cursor built with this projection follows COLS, so read its
		 * values by column name, not by index.
		 */
		public static final String [] COLS = {
			"START_DATE", "CONN_DATE", "END_DATE", "DURATION", "CALL_TYPE", "DEST_NO", "DEST_NM", "CALLER_NO", "CALLED_NO", "SEND_FLAG"
		};

		public static final String START_DATE = "START_DATE";
		public static final String CONN_DATE = "CONN_DATE";
		public static final String END_DATE = "END_DATE";
		public static final String DURATION = "DURATION";
		public static final String CALL_TYPE = "CALL_TYPE";
		public static final String DEST_NO = "DEST_NO";
		public static final String DEST_NM = "DEST_NM";
		public static final String CALLER_NO = "CALLER_NO";
		public static final String CALLED_NO = "CALLED_NO";
		public static final String SEND_FLAG = "SEND_FLAG";

		/**
		 * Creates the same ten columns that COLS names. A column added to COLS needs a matching
		 * line here, or selects that use COLS will fail on a fresh database.
		 */
		public String getCreateSchema()
		{
			StringBuffer sqlStr = new StringBuffer ( );
			sqlStr.append ( "\tCREATE TABLE TBL_CALL_LOG (\t\t\t\t\t\t\t" );
			sqlStr.append ( "\t\tSTART_DATE LONG,\t\t\t\t" );
			sqlStr.append ( "\t\tCALLER_NO TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tCALLED_NO TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tCONN_DATE LONG,\t\t\t\t" );
			sqlStr.append ( "\t\tEND_DATE LONG,\t\t\t\t" );
			sqlStr.append ( "\t\tDURATION LONG,\t\t\t\t" );
			sqlStr.append ( "\t\tCALL_TYPE INT,\t\t\t\t" );
			sqlStr.append ( "\t\tDEST_NO TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tDEST_NM TEXT,\t\t\t\t" );
			// SEND_FLAG is declared TEXT, so whatever flag value is written comes back as a
			// string.
			sqlStr.append ( "\t\tSEND_FLAG TEXT\t\t\t\t" );
			sqlStr.append ( "\t);\t\t\t\t\t\t\t\t\t\t\t\t\t" );
			return sqlStr.toString ( );
		}
	}

	/**
	 * Points at the platform call log instead of a local table. NAME is therefore a Uri rather
	 * than a String, and there is no getCreateSchema; each constant aliases a CallLog.Calls column
	 * name.
	 */
	static class TBLRecent
	{
		public static final Uri NAME = CallLog.Calls.CONTENT_URI;

		public static final String [] COLS = {
			CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE
			, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.NEW
		};

		public static final String ID = CallLog.Calls._ID;
		public static final String NUMBER = CallLog.Calls.NUMBER;
		public static final String DATE = CallLog.Calls.DATE;
		public static final String TYPE = CallLog.Calls.TYPE;
		public static final String CACHED_NAME = CallLog.Calls.CACHED_NAME;
		public static final String DURATION = CallLog.Calls.DURATION;
		/**
		 * Named IS_NEW because it maps to CallLog.Calls.NEW.
		 */
		public static final String IS_NEW = CallLog.Calls.NEW;
	}

	/**
	 * Reads the platform contacts table. CONTACT_ID is Contacts._ID, the value that
	 * TBLPhones.CONTACT_ID refers back to, so a contact's numbers are found by matching the two.
	 */
	static class TBLContacts
	{
		public static final Uri NAME = ContactsContract.Contacts.CONTENT_URI;

		public static final String [] COLS =
		{
		    ContactsContract.Contacts.DISPLAY_NAME
		    , ContactsContract.Contacts._ID
		    , ContactsContract.Contacts.HAS_PHONE_NUMBER
		};

		public static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
		public static final String CONTACT_ID = ContactsContract.Contacts._ID;
		public static final String HAS_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
	}

	/**
	 * Reads phone data rows, one row per number. A contact with several numbers appears several
	 * times with the same CONTACT_ID, and SUPER_PRIMARY marks the number chosen as the default.
	 */
	static class TBLPhones
	{
		public static final Uri NAME = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		public static final String [] COLS =
		{
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID
			, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
			, ContactsContract.CommonDataKinds.Phone.NUMBER
			, ContactsContract.CommonDataKinds.Phone.TYPE
			, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
		};

		public static final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		public static final String SUPER_PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY;
		public static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		public static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
		public static final String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	}

	static class TblDomains
	{
		/**
		 * DOMAIN is the primary key, so the table holds at most one IPADDR per domain.
		 */
		public static final String NAME = "TBL_DOMAIN_MAP";
		public static final String [] COLS = { "DOMAIN", "IPADDR" };

		public static final String DOMAIN = "DOMAIN";
		public static final String IPADDR = "IPADDR";

		public String getCreateSchema()
		{
			StringBuffer sqlStr = new StringBuffer ( );
			sqlStr.append ( "\tCREATE TABLE TBL_DOMAIN_MAP (\t\t\t\t\t\t" );
			sqlStr.append ( "\t\tDOMAIN TEXT PRIMARY KEY,\t" );
			sqlStr.append ( "\t\tIPADDR TEXT\t\t\t\t" );
			sqlStr.append ( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
			return sqlStr.toString ( );
		}
	}

	static class TBLSpeedNo
	{
		/**
		 * SP_DIAL_ID is the primary key, so each id has at most one speed-dial entry.
		 */
		public static final String NAME = "TBL_SPEEDNO";
		public static final String [] COLS = {
			"SP_DIAL_ID", "SP_DIAL_NM", "SP_DIAL_NO", "SP_DIAL_TEL"
		};

		public static final String SP_DIAL_ID = "SP_DIAL_ID";
		public static final String SP_DIAL_NM = "SP_DIAL_NM";
		public static final String SP_DIAL_NO = "SP_DIAL_NO";
		public static final String SP_DIAL_TEL = "SP_DIAL_TEL";

		public String getCreateSchema()
		{
			StringBuffer sqlStr = new StringBuffer ( );
			sqlStr.append ( "\tCREATE TABLE TBL_SPEEDNO (\t\t\t\t\t\t" );
			sqlStr.append ( "\t\tSP_DIAL_ID TEXT PRIMARY KEY,\t" );
			sqlStr.append ( "\t\tSP_DIAL_NM TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tSP_DIAL_NO TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tSP_DIAL_TEL TEXT\t\t\t\t" );
			sqlStr.append ( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
			return sqlStr.toString ( );
		}
	}

	/**
	 * Key/value table for settings. Every key is one of the codes SETTING01 to SETTING25 below,
	 * and the constant names carry their meaning in code. Values are stored as TEXT, so numbers
	 * such as the expiry time are strings.
	 */
	static class TblSetting
	{
		public static final String NAME = "TBL_SETTING";
		public static final String [] COLS = { "SETTING_KEY", "SETTING_VALUE" };

		public static final String SETTING_KEY = "SETTING_KEY";
		public static final String SETTING_VALUE = "SETTING_VALUE";

		// 전송방식
		public static final String OPT_IS_TRANTYPE	= "SETTING01";
		/**
		 * Code nn sits at index nn-1 in getSettings; for example, OPT_EXPIRE_TIME is SETTING02 and
		 * fills index 1.
		 */
		public static final String OPT_EXPIRE_TIME	= "SETTING02";
		public static final String USE_STUN			= "SETTING03";
		public static final String TX_GAIN			= "SETTING04";
		public static final String RX_GAIN			= "SETTING05";
		public static final String LOGIN_ID			= "SETTING06";
		public static final String LOGIN_PW			= "SETTING07";

		public static final String BELL_TYPE		= "SETTING08";
		public static final String CODEC_G711A		= "SETTING09";
		public static final String CODEC_G711U		= "SETTING10";
		public static final String CODEC_GSM		= "SETTING11";
		public static final String CODEC_G729		= "SETTING12";
		public static final String OPT_OUTBOUND		= "SETTING13";
		public static final String OPT_3G			= "SETTING14";
		public static final String OPT_DTMF_TYPE	= "SETTING15";

		public static final String OPT_PREFIX		= "SETTING16";
		public static final String AUTH_TYPE1		= "SETTING17";
		public static final String AUTH_TYPE2		= "SETTING18";
		public static final String AUTH_TYPE3		= "SETTING19";
		public static final String AUTH_TYPE4		= "SETTING20";
		public static final String AUTH_TYPE5		= "SETTING21";
		public static final String NETWORK_IP		= "SETTING22";
		public static final String CODEC_ETC		= "SETTING23";

		public static final String IS_HAPTIC		= "SETTING24";
		/**
		 * This constant's name is the same as its key code.
		 */
		public static final String SETTING25		= "SETTING25";


		public String getCreateSchema()
		{
			StringBuffer sqlStr = new StringBuffer ( );
			sqlStr.append ( "\tCREATE TABLE TBL_SETTING (\t\t\t\t\t" );
			sqlStr.append ( "\t\tSETTING_KEY TEXT PRIMARY KEY,\t" );
			sqlStr.append ( "\t\tSETTING_VALUE TEXT\t\t\t\t" );
			sqlStr.append ( "\t);\t\t\t\t\t\t\t\t\t\t\t" );
			return sqlStr.toString ( );
		}

		/**
		 * Builds 25 new ContentValues, one per key, in key order SETTING01 to SETTING25 at indices
		 * 0 to 24. It does not touch the database. A new key needs both a constant and one more
		 * array element; otherwise its put goes past the end and throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public ContentValues [] getSettings()
		{
			ContentValues [] insertArray = new ContentValues [] {
					new ContentValues( ), new ContentValues( ), new ContentValues( ),
					new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ),
					new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ),
					new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ),
					new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ), new ContentValues( ),
					new ContentValues( ), new ContentValues( )
			};

			// 전송방식
			insertArray [ 0 ].put ( SETTING_KEY, OPT_IS_TRANTYPE );
			insertArray [ 0 ].put ( SETTING_VALUE, "TCP" );
			insertArray [ 1 ].put ( SETTING_KEY, OPT_EXPIRE_TIME );
			// The expiry default is stored as the string "1800".
			insertArray [ 1 ].put ( SETTING_VALUE, "1800" );
			insertArray [ 2 ].put ( SETTING_KEY, USE_STUN );
			insertArray [ 2 ].put ( SETTING_VALUE, "1" );
			insertArray [ 3 ].put ( SETTING_KEY, TX_GAIN );
			// The gain defaults are read from DataWarehouse.voClient each time this runs, so
			// voClient must already be set, or this line throws NullPointerException. The seeded
			// value is whatever gain the client holds at that moment.
			insertArray [ 3 ].put ( SETTING_VALUE, DataWarehouse.voClient.txGain );
			insertArray [ 4 ].put ( SETTING_KEY, RX_GAIN );
			insertArray [ 4 ].put ( SETTING_VALUE, DataWarehouse.voClient.rxGain );
			insertArray [ 5 ].put ( SETTING_KEY, LOGIN_ID );
			// Login, password and bell start as empty strings rather than null, so these rows
			// always have a SETTING_VALUE.
			insertArray [ 5 ].put ( SETTING_VALUE, "" );
			insertArray [ 6 ].put ( SETTING_KEY, LOGIN_PW );
			insertArray [ 6 ].put ( SETTING_VALUE, "" );
			insertArray [ 7 ].put ( SETTING_KEY, BELL_TYPE );
			insertArray [ 7 ].put ( SETTING_VALUE, "" );

			// 코덱설정
			insertArray [ 8 ].put ( SETTING_KEY, CODEC_G711A );
			// Of the four named codecs, only G711A starts at "1"; the other three start at "0".
			insertArray [ 8 ].put ( SETTING_VALUE, "1" );
			insertArray [ 9 ].put ( SETTING_KEY, CODEC_G711U );
			insertArray [ 9 ].put ( SETTING_VALUE, "0" );
			insertArray [ 10 ].put ( SETTING_KEY, CODEC_GSM );
			insertArray [ 10 ].put ( SETTING_VALUE, "0" );
			insertArray [ 11 ].put ( SETTING_KEY, CODEC_G729 );
			insertArray [ 11 ].put ( SETTING_VALUE, "0" );

			// 단말설정
			insertArray [ 12 ].put ( SETTING_KEY, OPT_OUTBOUND );
			insertArray [ 12 ].put ( SETTING_VALUE, "1" );
			insertArray [ 13 ].put ( SETTING_KEY, OPT_3G );
			insertArray [ 13 ].put ( SETTING_VALUE, "1" );
			insertArray [ 14 ].put ( SETTING_KEY, OPT_DTMF_TYPE );
			// The DTMF default is "2", or "1" when FixValue.SITE_CODE equals FixValue.SITE_NEO.
			// The choice is made on every call, so it follows the site constant in the build.
			String dtmfType = "2";
			if ( FixValue.SITE_CODE == FixValue.SITE_NEO )
				dtmfType = "1";
			insertArray [ 14 ].put ( SETTING_VALUE, dtmfType );
			insertArray [ 15 ].put ( SETTING_KEY, OPT_PREFIX );
			insertArray [ 15 ].put ( SETTING_VALUE, "" );
			insertArray [ 16 ].put ( SETTING_KEY, AUTH_TYPE1 );
			insertArray [ 16 ].put ( SETTING_VALUE, "" );
			insertArray [ 17 ].put ( SETTING_KEY, AUTH_TYPE2 );
			insertArray [ 17 ].put ( SETTING_VALUE, "" );
			insertArray [ 18 ].put ( SETTING_KEY, AUTH_TYPE3 );
			insertArray [ 18 ].put ( SETTING_VALUE, "" );
			insertArray [ 19 ].put ( SETTING_KEY, AUTH_TYPE4 );
			insertArray [ 19 ].put ( SETTING_VALUE, "" );
			insertArray [ 20 ].put ( SETTING_KEY, AUTH_TYPE5 );
			insertArray [ 20 ].put ( SETTING_VALUE, "" );
			insertArray [ 21 ].put ( SETTING_KEY, NETWORK_IP );
			insertArray [ 21 ].put ( SETTING_VALUE, "" );
			insertArray [ 22 ].put ( SETTING_KEY, CODEC_ETC );
			// CODEC_ETC starts at "1", unlike the G711U, GSM and G729 flags.
			insertArray [ 22 ].put ( SETTING_VALUE, "1" );
			insertArray [ 23 ].put ( SETTING_KEY, IS_HAPTIC );
			insertArray [ 23 ].put ( SETTING_VALUE, "" );
			insertArray [ 24 ].put ( SETTING_KEY, SETTING25 );
			insertArray [ 24 ].put ( SETTING_VALUE, "" );

			// Each call returns new objects, so a caller that changes the returned values does not
			// affect later calls.
			return insertArray;
		}
	}

	/**
	 * TITLE is the primary key. VoAccount writes SIP_ID, SIP_PW, CERT_DOMAIN and CERT_ID
	 * encrypted, so those TEXT columns hold ciphertext; the other columns hold plain values.
	 */
	static class TblAccount
	{
		public static final String NAME = "TBL_ACCOUNT";
		public static final String [] COLS = {
					"TITLE", "VIEW_NAME", "SIP_DOMAIN", "SIP_PORT", "SIP_ID", "SIP_PW",
					"CERT_DOMAIN", "CERT_ID", "USE_CHK"
				};

		public static final String TITLE = "TITLE";
		public static final String VIEW_NAME = "VIEW_NAME";
		public static final String SIP_DOMAIN = "SIP_DOMAIN";
		public static final String SIP_PORT = "SIP_PORT";
		public static final String SIP_ID = "SIP_ID";
		public static final String SIP_PW = "SIP_PW";
		public static final String CERT_DOMAIN = "CERT_DOMAIN";
		public static final String CERT_ID = "CERT_ID";
		/**
		 * VoAccount.flush sets this column to "2", and the VoAccount constructor given a null
		 * title selects the row where it is "2".
		 */
		public static final String USE_CHK = "USE_CHK";

		public String getCreateSchema()
		{
			StringBuffer sqlStr = new StringBuffer ( );
			sqlStr.append ( "\tCREATE TABLE TBL_ACCOUNT (\t\t\t\t\t\t" );
			sqlStr.append ( "\t\tTITLE TEXT PRIMARY KEY,\t" );
			sqlStr.append ( "\t\tVIEW_NAME TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tSIP_DOMAIN TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tSIP_PORT TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tSIP_ID TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tSIP_PW TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tCERT_DOMAIN TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tCERT_ID TEXT,\t\t\t\t" );
			sqlStr.append ( "\t\tUSE_CHK TEXT\t\t\t\t" );
			sqlStr.append ( "\t);\t\t\t\t\t\t\t\t\t\t\t\t" );
			return sqlStr.toString ( );
		}
	}
}
