package com.talradex.util;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.TableInfo;

/**
 * DBUtil.java
 * <pre>
 * Database-related general-purpose classes
 * </pre>
 */
public class DBUtil {

	/**
	 * Returns a String value that corresponds to the column name from cursor <br>
	 * In the case of blank, null, "null", "NULL", return "" <br>
	 * Trim() process it work
	 * @param cursor   : select result set
	 * @param coluumn  : column name
	 * @return column value as String
	 */
	public static String getString(Cursor cursor, String coluumn) {
		String rtStr = "";
		try {
			// An unknown column gives index -1; the getString call then throws, and the exception
			// is logged and "" returned.
			int columnIdx = cursor.getColumnIndex(coluumn);
			String columnData = cursor.getString(columnIdx);
			rtStr = CommonUtil.nullConverter(columnData).trim();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return rtStr;
	}

	/**
	 * Returns an Integer value that corresponds to the column name from cursor
	 * @param cursor   : select result set
	 * @param coluumn  : column name
	 * @return column value as int
	 */
	public static int getInt(Cursor cursor, String coluumn) {
		// A SQL NULL or a read failure both give 0, so the caller cannot tell them apart from a
		// stored zero.
		int rtInt = 0;
		try {
			int columnIdx = cursor.getColumnIndex(coluumn);
			rtInt = cursor.getInt(columnIdx);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return rtInt;
	}

	/**
	 * Returns a Long value that corresponds to the column name from cursor
	 * @param cursor   : select result set
	 * @param coluumn  : column name
	 * @return column value as long
	 */
	public static long getLong(Cursor cursor, String coluumn) {
		long rtLong = 0;
		try {
			int columnIdx = cursor.getColumnIndex(coluumn);
			rtLong = cursor.getLong(columnIdx);
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return rtLong;
	}

	/**
	 * Looks up the contact name for a phone number. 
	 * <pre>
	 * If no name is found, the number itself is returned
	 * </pre>
	 * @param number   : phone number
	 * @return contact name or the number
	 */
	public static String getNumberToName(String number) {
		String name = "";
		try {
			String query = Phone.NUMBER + " = ?";
			String[] projection = new String[] { Phone.DISPLAY_NAME };
			Cursor cursor = DataWarehouse.mainCtx.getContentResolver().query(TableInfo.TBLPhones.NAME, projection, query, new String[] { String.valueOf(number) }, null);
			// Takes the first match only when several contacts share the number.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			} else {
				name = number;
			}
			// A null cursor throws here; the exception is logged, and the number has already been
			// assigned to name, so it is returned. When no match is found the number itself is
			// returned, and a failed query makes name hold the input.
			cursor.close();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return name;
	}
}
