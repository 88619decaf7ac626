package com.talradex.util;

import android.util.Log;

import com.talradex.warehouse.FixValue;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * CommonUtil.java
 * <pre>
 * General-purpose methods
 * </pre>
 */
public class CommonUtil {
	/** STX Code for use when separating messages */
	public static final String SEPARATE_STX = String.valueOf((char) 0x02);
	/** ETX Code for use when separating messages */
	public static final String SEPARATE_ETX = String.valueOf((char) 0x03);

	private static FileWriter fw = null;

	/**
	 * Writes a log line to logcat and to the log file
	 * @param div
	 *            Debug Level
	 * @param log
	 *            output Message
	 */
	public static void printLog(String div, String log) {
		try {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			// Index 1 is the method that called printLog, so this line must stay directly in
			// printLog for the caller tag to be right.
			String caller = stacks[1].getClassName() + "." + stacks[1].getMethodName() + "." + stacks[1].getLineNumber();

			if (div.equals("VER")) {
				Log.v("NetDial", log + " <" + caller + ">");
			} else if (div.equals("INFO")) {
				Log.i("NetDial", log + " <" + caller + ">");
			} else if (div.equals("DEBUG")) {
				Log.d("NetDial", log + " <" + caller + ">");
			} else if (div.equals("WARN")) {
				Log.w("NetDial", log + " <" + caller + ">");
			} else if (div.equals("ERR")) {
				// Error lines omit the caller tag because print() already writes the exception and
				// its stack frames.
				Log.e("NetDial", log);
			}
			File logFile = new File(FixValue.LOG_PATH + "NetDial" + ".log");
			// The writer opens once in append mode and stays open for the whole process; the
			// directory is created only on that first open.
			if (fw == null) {
				File dir = new File(FixValue.LOG_PATH);
				if (!dir.isDirectory()) {
					dir.mkdirs();
				}
				fw = new FileWriter(logFile, true);
			}
			GregorianCalendar gc = new GregorianCalendar();
			// Calendar months run from zero, hence the +1; this gives a stamp such as 2024-03-05
			// 09:07:02.
			String logtime = String.format("%04d", gc.get(Calendar.YEAR)) + "-" + String.format("%02d", gc.get(Calendar.MONTH) + 1) + "-"
					+ String.format("%02d", gc.get(Calendar.DAY_OF_MONTH)) + " " + String.format("%02d", gc.get(Calendar.HOUR_OF_DAY))
					+ ":" + String.format("%02d", gc.get(Calendar.MINUTE)) + ":" + String.format("%02d", gc.get(Calendar.SECOND));

			// Rotate the log file once it exceeds 2 MB
			if (logFile.length() > 1024 * 1024 * 2) {
				// The writer is closed before the rename and reopened on the same path, so writing
				// resumes in a fresh, empty file. Any older backup may block the rename, and then
				// the current file keeps growing.
				fw.close();
				logFile.renameTo(new File(FixValue.LOG_PATH + "NetDial" + "_Bak.log"));
				fw = new FileWriter(logFile, true);
			}
			if (!div.equals("ERR")) {
				fw.write("[" + logtime + "] [" + div + "] " + log + " <" + caller + ">" + "\r\n");
			} else {
				fw.write("[" + logtime + "] [" + div + "] " + log + "\r\n");
			}
			fw.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Exception Print Method
	 * @param e
	 *            Exception class
	 */
	public final static void print(Exception e) {
		try {
			printLog("ERR", "[" + e.getLocalizedMessage() + "] " + e.toString());
		} catch (Exception ie) {
		}
		// Writes at most 16 frames: the break runs after the frame where i is 15.
		for (int i = 0; i < e.getStackTrace().length; i++) {
			printLog("ERR", e.getStackTrace()[i].toString());
			if (i > 14) {
				break;
			}
		}
	}

	/**
	 * Returns "" for null, "NULL" and "null", otherwise the trimmed value
	 */
	public static String nullConverter(String returnValue) {
		// The comparison with "NULL" and "null" is case-sensitive and made on the trimmed value,
		// so " null " also gives "".
		return returnValue == null ? "" : returnValue.trim().equals("NULL") ? "" : returnValue.trim().equals("null") ? "" : returnValue
				.trim();
	}

	/**
	 * Replacement of keyword of International Call
	 * @param telNo
	 *            Telephone number about changing
	 * @return Changed Tel Number
	 */
	public static String replaceInternationalTelNo(String telNo) {
		// Every "+82" in the string becomes "0", wherever it occurs, e.g. "+821012345678" becomes
		// "01012345678".
		return nullConverter(telNo).replace("+82", "0");
	}

	/**
	 * Number Format about tel number 
	 * @param telNo
	 *            Tel number
	 * @return Formatted tel number
	 */
	public static String strTelNoFormat(String telNo) {
		String rtValue = "";

		try {
			// Dashes are stripped first, so input that is already formatted is formatted again the
			// same way.
			String telNum = CommonUtil.nullConverter(telNo).replaceAll("[-]", "");
			int telLen = telNum.length();
			if (telNum.equals("")) {
				rtValue = "";
			} else if (telLen == 5) { // 5 digits
				rtValue = telNum.substring(0, 1) + "-" + telNum.substring(1);
			} else if (telLen < 7) { // fewer than 7 digits
				rtValue = telNum;
			} else if (telNum.substring(0, 2).equals("15") && telLen == 8) {
				rtValue = telNum.substring(0, 4) + "-" + telNum.substring(4);
			} else if (telLen == 7) { // local number
				rtValue = telNum.substring(0, 3) + "-" + telNum.substring(3);
			} else if (telLen == 8 && !telNum.substring(0, 1).equals("2")) { // representative number
				rtValue = telNum.substring(0, 4) + "-" + telNum.substring(4);
			} else {
				// A missing leading zero is added, which changes telLen for the length checks
				// below.
				if (!telNum.substring(0, 1).equals("0")) {
					telNum = "0" + telNum;
					telLen = telNum.length();
				}
				if (telNum.substring(0, 2).equals("02") && telLen == 9) { // 02 area code, 9 digits
					rtValue = telNum.substring(0, 2) + "-" + telNum.substring(2, 5) + "-" + telNum.substring(5);
				} else if (telNum.substring(0, 2).equals("02") && telLen == 10) { // 02 area code, 10 digits
					rtValue = telNum.substring(0, 2) + "-" + telNum.substring(2, 6) + "-" + telNum.substring(6);
				} else if (telNum.substring(0, 4).equals("0505") && telLen == 11) { // Virtual phone number
					rtValue = telNum.substring(0, 4) + "-" + telNum.substring(4, 7) + "-" + telNum.substring(7); // 11 digits
				} else if (telNum.substring(0, 4).equals("0505") && telLen == 12) { // Virtual phone number
					rtValue = telNum.substring(0, 4) + "-" + telNum.substring(4, 8) + "-" + telNum.substring(8); // 12 digits
				} else if (telLen == 10) { // 10 digits
					// For example "0311234567" becomes "031-123-4567".
					rtValue = telNum.substring(0, 3) + "-" + telNum.substring(3, 6) + "-" + telNum.substring(6);
				} else if (telLen == 11) { // 11 digits
					rtValue = telNum.substring(0, 3) + "-" + telNum.substring(3, 7) + "-" + telNum.substring(7);
				} else if (telLen == 12) { // 12 digits
					rtValue = telNum.substring(0, 4) + "-" + telNum.substring(4, 8) + "-" + telNum.substring(8);
				} else {
					rtValue = telNum;
				}
			}

		} catch (Exception e) {
			// On an exception rtValue keeps what it held, which is "" unless a branch already
			// assigned it.
			print(e);
		}
		return rtValue;
	}
}
