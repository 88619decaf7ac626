package com.talradex.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talradex.warehouse.DataWarehouse;
import com.talradex.warehouse.FixValue;
import com.talradex.warehouse.TableInfo;

import java.util.Map;
import java.util.Set;

/**
 * DBAdapter.java
 * <pre>
 *  Main Database processing class
 *  Table creation, Open, Close, select, Update, Insert, Delete
 * </pre>
 */
public class DBAdapter
{
	private SQLiteDatabase sqlLiteDB;	
	/**
	 * Counts open requests made through connectMng; the database closes only when this count
	 * returns to zero.
	 */
	private int connectionCnt; 
	private DatabaseHelper dbHelper;

	/** Constructor */
	public DBAdapter()
	{
		try {
			connectionCnt = 0; 
			dbHelper = new DatabaseHelper();
	        sqlLiteDB = dbHelper.getWritableDatabase();
		} catch(SQLException e) {
			CommonUtil.print(e);
		} catch (Exception e) {
			CommonUtil.print(e);
		} finally {
			// The helper is closed right after creation; this only forces onCreate or onUpgrade to
			// run now. Callers reopen the database through connectMng(true).
			if(sqlLiteDB != null && sqlLiteDB.isOpen()) {
				dbHelper.close();
			}
		}
	}
	
	/**
	 * Increasing / decreasing when opening connections, closing the connection 
	 * @param type : true(open) / false(close) 
	 */	
	public synchronized void connectMng(boolean type) {
		try {
			// Read before the count changes, so the open test and close test use the state at
			// entry.
			boolean isCon = sqlLiteDB.isOpen();
			if(type) {
				connectionCnt++;
			} else {
				connectionCnt--;
			}
			
			// A closed database is reopened with a new helper on open requests only; an open that
			// finds it already open only raises the count.
			if(type && !isCon) {  
				dbHelper = new DatabaseHelper();
				sqlLiteDB = dbHelper.getWritableDatabase();
			} else {
				if(!type) { // close
					if(connectionCnt == 0 && isCon) {  // close connection
						dbHelper.close();
					}
				}
			}
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	}
	
	// Schema version
	private static final int DATABASE_VERSION = 20;
	
	/** 
	 * Database management class
	 * <pre>
     * Creates and upgrades the database schema <br>
     * Inheritance SqlLiteOpenHelper
     * </pre>
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
	    
        /** Constructor */
		DatabaseHelper() {
	        super(DataWarehouse.mainCtx, FixValue.DATABASE_NAME, null, DATABASE_VERSION);
	    }
	   
		/**
		 * Called when the database file is created for the first time
		 * Create a database and initialization work 
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override    
		public void onCreate(SQLiteDatabase db) {
	    	TableInfo.TblAccount tblAccount     = new TableInfo.TblAccount();
	    	TableInfo.TBLSpeedNo tblSpeedno     = new TableInfo.TBLSpeedNo();
	    	TableInfo.TblSetting tblSetting     = new TableInfo.TblSetting();
	    	TableInfo.TblDomains tblDomains     = new TableInfo.TblDomains();
	    	TableInfo.TblCallLog tblCallLog     = new TableInfo.TblCallLog();
	    	TableInfo.TblCallRec tblCallrec     = new TableInfo.TblCallRec();
	    	
	    	// Each create statement runs outside the transaction below; only the default setting
	    	// rows are inserted atomically.
	    	db.execSQL(tblSpeedno.getCreateSchema());
	    	db.execSQL(tblAccount.getCreateSchema());
	    	db.execSQL(tblSetting.getCreateSchema());
	    	db.execSQL(tblDomains.getCreateSchema());
	    	db.execSQL(tblCallLog.getCreateSchema());
	    	db.execSQL(tblCallrec.getCreateSchema());
	    	
	    	// Add to default TBL_SETTING data
	    	try {
	    		// If any default setting insert fails, none of the rows are kept.
	    		db.beginTransaction();
	    		ContentValues[] settings = tblSetting.getSettings();
	    		for (int i =0; i < settings.length; i++) {
					db.insert("TBL_SETTING", null, settings[i]);
		    	}
	    		db.setTransactionSuccessful();
	    	} catch(Exception e) {
	    		CommonUtil.print(e);
	    	} finally {
	    		db.endTransaction();
	    	}
	    }
	    
		/**
		 * Called when the stored DB version is lower than the current one
		 * @param db                  : SQLiteDatabase
		 * @param oldVersion          : Your current version of DB
		 * @param newVersion          : Current file version DB
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override    
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Steps run in version order and every step whose condition holds runs, so a database
			// at version 7 receives all of them. Each step applies only to databases older than
			// that version.
			String sqlStr;
			try {
		    	if(oldVersion < 8) {
					// A failure in any step is logged and rethrown, so the upgrade rolls back and
					// the version stays where it was until the next open retries it.
					sqlStr = new TableInfo.TblDomains().getCreateSchema();
					db.execSQL(sqlStr);
		    	}
		    	if(oldVersion < 11) {
					sqlStr = new TableInfo.TblCallLog().getCreateSchema();
					db.execSQL(sqlStr);
					sqlStr = new TableInfo.TblCallRec().getCreateSchema();
					db.execSQL(sqlStr);
					sqlStr = "ALTER TABLE TBL_ACCOUNT ADD COLUMN VIEW_NAME TEXT";
					db.execSQL(sqlStr);
		    	}
		    	
		    	if(oldVersion < 12) {
		    		ContentValues dtmfValue = new ContentValues(); 
		    		dtmfValue.put("SETTING_VALUE", "2");
					String whereStr = "SETTING_KEY='SETTING15'";
					db.update("TBL_SETTING", dtmfValue, whereStr, null);
				}

		    	if(oldVersion < 18) {
		    		ContentValues tranCdValue = new ContentValues(); 
		    		ContentValues expireValue = new ContentValues(); 

		    		tranCdValue.put("SETTING_VALUE", "TCP");
		    		expireValue.put("SETTING_VALUE", "1800");

					String whereStr = "SETTING_KEY='SETTING01'";
					db.update("TBL_SETTING", tranCdValue, whereStr, null);
					
					whereStr = "SETTING_KEY='SETTING02'";
					db.update("TBL_SETTING", expireValue, whereStr, null);
				}	

		    	if(oldVersion < 19) {
		    		ContentValues txValue = new ContentValues(); 
		    		ContentValues rxValue = new ContentValues(); 

		    		// Takes the gain values from the running client at upgrade time, not from
		    		// fixed constants.
		    		txValue.put("SETTING_VALUE", DataWarehouse.voClient.txGain);
		    		rxValue.put("SETTING_VALUE", DataWarehouse.voClient.rxGain);

					String whereStr = "SETTING_KEY='SETTING04'";
					db.update("TBL_SETTING", txValue, whereStr, null);
					
					whereStr = "SETTING_KEY='SETTING05'";
					db.update("TBL_SETTING", rxValue, whereStr, null);
				}
		    	
		    	if(oldVersion < 20) {
		    		ContentValues codec = new ContentValues(); 

		    		codec.put("SETTING_VALUE", "1");
		    		
					String whereStr = "SETTING_KEY='SETTING23'";
					db.update("TBL_SETTING", codec, whereStr, null);
					
				}		    	
		    	
			} catch (Exception e) {
				CommonUtil.print(e);
				throw new RuntimeException(e);
			}
	    }
	} 
	
	/**
	 * Execute Insert Statement
	 * @param tableNm     : Table name
	 * @param contentValue: Data To perform the Insert ContentValues
	 * @return Number of Processing Results (number of rows Insert)
	 */
	public int dataInsert(String tableNm, ContentValues contentValue) {
		int insCnt = 0;
		
		try {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			String caller = stacks[1].getFileName() + "-" + stacks[1].getMethodName() + "." + stacks[1].getLineNumber();
			CommonUtil.printLog("DEBUG", "[DBAdapter.Insert] table[" + tableNm + "] caller[" + caller + "]");
			Set<Map.Entry<String, Object> > set = contentValue.valueSet();
			for (Map.Entry<String, Object> entry : set) {
				CommonUtil.printLog("DEBUG", "[DBAdapter.Insert] " + entry.getKey()+ "[" + entry.getValue() + "]");
			}
			
   			// insert returns the new row ID, or -1 on failure, not a count of rows; the cast
   			// narrows it to int.
   			insCnt = (int) sqlLiteDB.insert(tableNm, null, contentValue);
   			CommonUtil.printLog("DEBUG", "[DBAdapter.Insert] insCnt[" + insCnt + "]");
            return insCnt;
        } catch (Exception e) {
        	CommonUtil.print(e);
        }
        return insCnt;
	}
	
	/**
	 * Execute Update Statement
	 * @param tableNm     : Table name
	 * @param contentValue: Data To perform the Update ContentValues
	 * @param whereStr    : Where
	 * @return Number of Processing Results (number of rows Update)
	 */
	public int dataUpdate(String tableNm, ContentValues contentValue, String whereStr) {
		int updCnt = 0;
	
		try {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			String caller = stacks[1].getFileName() + "-" + stacks[1].getMethodName() + "." + stacks[1].getLineNumber();
			CommonUtil.printLog("DEBUG", "[DBAdapter.Update] table[" + tableNm + "] caller[" + caller + "]");
	        Set<Map.Entry<String, Object> > set = contentValue.valueSet();
	        for (Map.Entry<String, Object> entry : set) {
	        	CommonUtil.printLog("DEBUG", "[DBAdapter.Update] " + entry.getKey()+ "[" + entry.getValue() + "]");
	        }
			
			updCnt = sqlLiteDB.update(tableNm, contentValue, whereStr, null);
			CommonUtil.printLog("DEBUG", "[DBAdapter.Update] updCnt[" + updCnt + "] where[" + (whereStr == null ? "null" : whereStr) + "]");
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	        
		return updCnt;
	}

	/**
	 * Execute Update Statements in one transaction
	 * @param tableNm     : Table name
	 * @param conteArray  : Data To perform the Update ContentValues
	 * @param whereArray  : Where per ContentValues
	 * @return Number of Processing Results (number of rows Update)
	 */
	public int dataUpdate(String tableNm, ContentValues[] conteArray, String[] whereArray) {
		int updCnt = 0;
	
		// Holds a connection for the whole batch so the database cannot close between
		// beginTransaction and endTransaction.
		connectMng(true);
		sqlLiteDB.beginTransaction();
		try {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			String caller = stacks[1].getFileName() + "-" + stacks[1].getMethodName() + "." + stacks[1].getLineNumber();
			// whereArray must be at least as long as conteArray. If any update throws, the batch
			// is not marked successful, so it rolls back, yet the partial updCnt is still
			// returned.
			for (int i=0; i<conteArray.length; i++) {
				CommonUtil.printLog("DEBUG", "[DBAdapter.Update] table[" + tableNm + "] caller[" + caller + "]");
		        Set<Map.Entry<String, Object> > set = conteArray[i].valueSet();
		        for (Map.Entry<String, Object> entry : set) {
		        	CommonUtil.printLog("DEBUG", "[DBAdapter.Update] " + entry.getKey()+ "[" + entry.getValue() + "]");
		        }
				
				updCnt += sqlLiteDB.update(tableNm, conteArray[i], whereArray[i], null);
				CommonUtil.printLog("DEBUG", "[DBAdapter.Update] updCnt[" + updCnt + "] where[" + (whereArray[i] == null ? "null" : whereArray[i]) + "]");
			}
			sqlLiteDB.setTransactionSuccessful();
		} catch (Exception e) {
			CommonUtil.print(e);
		}
	    // Runs even after an exception, which ends the transaction and balances the counter.
	    sqlLiteDB.endTransaction();
	    connectMng(false);
		return updCnt;
	}
	
	/**
	 * Execute Delete Statement
	 * @param tableNm  : Table name
	 * @param whereStr : Where
	 * @return Number of Processing Results (number of rows DELETE)
	 */
	public int dataDelete(String tableNm, String whereStr) {
		int delCnt = 0;
		try {
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			String caller = stacks[1].getFileName() + "-" + stacks[1].getMethodName() + "." + stacks[1].getLineNumber();
			CommonUtil.printLog("DEBUG", "[DBAdapter.Delete] table[" + tableNm + "] caller[" + caller + "]");
			delCnt = sqlLiteDB.delete(tableNm, whereStr, null);
			CommonUtil.printLog("DEBUG", "[DBAdapter.Delete] delCnt[" + delCnt + "] where[" + (whereStr == null ? "null" : whereStr) + "]");
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return delCnt;
	}
	
	/**
	 * Execute Select Statement
	 * @param tableNm  : Table name
	 * @param column   : the columns to query
	 * @param whereStr : Where
	 * @param orderBy  : sort order 
	 * @return Cursor : select result set
	 */
	public Cursor dataSelect(String tableNm, String[] column, String whereStr, String orderBy) {
		Cursor rtCursor = null;
		
		try {			
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			String caller = stacks[1].getFileName() + "-" + stacks[1].getMethodName() + "." + stacks[1].getLineNumber();
			CommonUtil.printLog("DEBUG", "[DBAdapter.Select] table[" + tableNm + "] caller[" + caller + "]");
          	
          	// The cursor is returned to the caller, who must close it. It is null if the query
          	// threw.
          	rtCursor = sqlLiteDB.query(tableNm, column, whereStr, null, null, null, orderBy);
            // The cursor is positioned on its first row, so callers read row one without calling
            // moveToFirst.
            rtCursor.moveToFirst();
			CommonUtil.printLog("DEBUG", "[DBAdapter.Select] selCnt[" + rtCursor.getCount() + "] where[" + (whereStr == null ? "null" : whereStr) + "]");
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return rtCursor;
	}

	/**
	 * Execute Select Statement
	 * @param sqlStr  : Select Statement (Advanced Select)
	 * @return Cursor : select result set
	 */
	public Cursor dataSelect(String sqlStr) {
		Cursor rtCursor = null;
		
		try {
			CommonUtil.printLog("DEBUG", "[DBAdapter.Select] sqlStr=================================\n" + sqlStr + "\n=================================");
          	
          	// The statement runs as written with no bound arguments, so every value must already
          	// be inside sqlStr.
          	rtCursor = sqlLiteDB.rawQuery(sqlStr, null);
			rtCursor.moveToFirst();
			CommonUtil.printLog("DEBUG", "[DBAdapter.Select] selCnt[" + rtCursor.getCount() + "]");
		} catch (Exception e) {
			CommonUtil.print(e);
		}
		return rtCursor;
	}
}
