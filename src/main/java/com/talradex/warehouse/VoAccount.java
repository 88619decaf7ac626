/*
 * Holds one account's SIP and certificate settings in public string fields and moves them to and
 * from TBL_ACCOUNT through DataWarehouse.dbAdt. The titled constructor loads a row and decrypts
 * four of its fields. flush encrypts the same four fields and writes them under the fixed title
 * LOGINACC46 with USE_CHK "2", which is the row the constructor picks when given a null title.
 * Each database use is enclosed by connectMng(true) and connectMng(false).
 */
package com.talradex.warehouse;

import android.content.ContentValues;
import android.database.Cursor;

import com.talradex.util.CommonUtil;
import com.talradex.util.CryptoUtil;
import com.talradex.util.DBUtil;

public class VoAccount
{
	// Key used to encrypt the stored account credentials
	private static final String CERT_KEY = "CRYPTO_KEY_PLACEHOLDER";

	/**
	 * Does not touch the database, so all fields stay "" until the caller sets them before flush.
	 */
	public VoAccount( )
	{
	}

	/**
	 * Tries an update first and inserts only if no row was changed. Because TITLE is the primary
	 * key, the update matches at most one row, so any count other than 1 means the row does not
	 * exist yet. The title field is not used; the fixed title below is always written.
	 */
	public void flush( )
	{
		DataWarehouse.dbAdt.connectMng ( true );

		try
		{
			String whereStr = TableInfo.TblAccount.TITLE + "='LOGINACC46'";

			ContentValues contentValue = new ContentValues ( );
			contentValue.put ( TableInfo.TblAccount.VIEW_NAME, viewName );
			contentValue.put ( TableInfo.TblAccount.SIP_DOMAIN, sipDomain );
			contentValue.put ( TableInfo.TblAccount.SIP_PORT, sipPort );
			// These four fields are encrypted with CERT_KEY, and the constructor decrypts the same
			// four with the same key. If the key changes, rows written under the old key no longer
			// decrypt to their original values.
			contentValue.put ( TableInfo.TblAccount.SIP_ID, CryptoUtil.encrypt ( CERT_KEY, sipId ) );
			contentValue.put ( TableInfo.TblAccount.SIP_PW, CryptoUtil.encrypt ( CERT_KEY, sipPw ) );
			contentValue.put ( TableInfo.TblAccount.CERT_DOMAIN, CryptoUtil.encrypt ( CERT_KEY, certDomain ) );
			contentValue.put ( TableInfo.TblAccount.CERT_ID, CryptoUtil.encrypt ( CERT_KEY, certId ) );
			contentValue.put ( TableInfo.TblAccount.USE_CHK, "2" );

			int updateCnt = DataWarehouse.dbAdt.dataUpdate ( TableInfo.TblAccount.NAME, contentValue, whereStr );
			if ( updateCnt != 1 )
			{
				// TITLE is added only for the insert, because on the update path it is already the
				// match condition.
				contentValue.put ( TableInfo.TblAccount.TITLE, "LOGINACC46" );
				DataWarehouse.dbAdt.dataInsert ( TableInfo.TblAccount.NAME, contentValue );
			}
		}
		catch ( Exception e )
		{
			// The exception is logged and swallowed, so connectMng(false) below still runs, but
			// callers get no sign that the write failed.
			CommonUtil.print ( e );
		}

		DataWarehouse.dbAdt.connectMng ( false );
	}

	/**
	 * Loads the row with the given title, or for a null title the row marked USE_CHK='2'. Fields
	 * are filled only when exactly one row matches. With
	 * zero or several matches they keep the empty defaults.
	 */
	public VoAccount( String accountTitle )
	{
		DataWarehouse.dbAdt.connectMng ( true );

		// With a null title, the row marked USE_CHK "2" is selected; otherwise the title is placed
		// between quotes in the clause as it is.
		String whereStr = TableInfo.TblAccount.USE_CHK + "='2'";
		if ( accountTitle != null )
		{
			whereStr = TableInfo.TblAccount.TITLE + "='" + accountTitle + "'";
		}
		Cursor cursor = DataWarehouse.dbAdt.dataSelect ( TableInfo.TblAccount.NAME, TableInfo.TblAccount.COLS, whereStr, null );

		try
		{
			if ( cursor.getCount ( ) == 1 )
			{
				title = DBUtil.getString ( cursor, TableInfo.TblAccount.TITLE );
				viewName = DBUtil.getString ( cursor, TableInfo.TblAccount.VIEW_NAME );
				sipDomain = DBUtil.getString ( cursor, TableInfo.TblAccount.SIP_DOMAIN );
				sipPort = DBUtil.getString ( cursor, TableInfo.TblAccount.SIP_PORT );
				sipId = CryptoUtil.decrypt ( CERT_KEY, DBUtil.getString ( cursor, TableInfo.TblAccount.SIP_ID ) );
				sipPw = CryptoUtil.decrypt ( CERT_KEY, DBUtil.getString ( cursor, TableInfo.TblAccount.SIP_PW ) );
				certDomain = CryptoUtil.decrypt ( CERT_KEY, DBUtil.getString ( cursor, TableInfo.TblAccount.CERT_DOMAIN ) );
				certId = CryptoUtil.decrypt ( CERT_KEY, DBUtil.getString ( cursor, TableInfo.TblAccount.CERT_ID ) );
			}
		}
		catch ( Exception e )
		{
			CommonUtil.print ( e );
		}

		// The cursor is closed before the connection is released, including when reading it threw.
		if ( cursor != null )
			cursor.close ( );

		DataWarehouse.dbAdt.connectMng ( false );
	}

	public String title;
	public String viewName;
	public String sipDomain;
	public String sipPort;
	public String sipId;
	public String sipPw;
	public String certDomain;
	public String certId;

	{
		// An instance initializer runs before either constructor's body, even though it is written
		// after them, so every field is "" rather than null whenever nothing is loaded.
		title = "";
		viewName = "";
		sipDomain = "";
		sipPort = "";
		sipId = "";
		sipPw = "";
		certDomain = "";
		certId = "";
	}
}
