/*
 * Wraps a SQLite database with a license table of registration strings and a settings table of
 * text parameter and value pairs, plus per-level tables made on demand. open or openlevel must run
 * before any query, since they set the db handle the other methods use. Settings are read through
 * getValue, which adds an empty row for an unknown parameter. The typed getters and setters build
 * on it and store integers and booleans as text, booleans as 1 or 0.
 */
package selmeno.apps.comics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
    
  private static final int DATABASE_VERSION = 1;
  
  
  public static final String KEY_REG = "reg";
  public static final String KEY_ROWID = "id";
  
  
  public static final String KEY_PARAM = "param";
  public static final String KEY_VALUE = "value";
  
  private static final String TAG = "DBAdapter";
      
  private static final String DATABASE_NAME = "comicscamera";
  private static final String DATABASE_TABLE = "license";
  private static final String DATABASE_TABLE_SETS = "settings";
  
  /**
   * Both statements use if not exists, so they can run on every open without failing on an
   * existing database.
   */
  private static final String DATABASE_CREATE =
      "create table if not exists license (id integer primary key autoincrement, reg text not null" +
      ");";
  private static final String DATABASE_CREATE_SETS =
	      "create table if not exists settings (param text not null, value text not null);"  ;      
      
      
  private final Context context;
  
  private DatabaseHelper DBHelper;
  private SQLiteDatabase db;
      
  public DBAdapter(Context ctx) 
  {
      this.context = ctx;
      DBHelper = new DatabaseHelper(context);
  }
          
  private static class DatabaseHelper extends SQLiteOpenHelper 
  {
      DatabaseHelper(Context context) 
      {
          super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) 
      {
          db.execSQL(DATABASE_CREATE);
          db.execSQL(DATABASE_CREATE_SETS);}
      
      

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
      {
          Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                  + newVersion + ", which will destroy all old data");
          db.execSQL("DROP TABLE IF EXISTS score");
          onCreate(db);
      }
  }    
      
  /**
   * Returns this when no thread holds the database lock; otherwise it closes the database and
   * returns null, so callers must check the result.
   */
  public DBAdapter open() throws SQLException 
  {
      DBAdapter res = null;
	  
	  db = DBHelper.getWritableDatabase();
      if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads() )
      {
      res = this;
      db.execSQL(DATABASE_CREATE);
      db.execSQL(DATABASE_CREATE_SETS);
      }
      else db.close();
      return res;
  }
  
  public DBAdapter openlevel(int oLevel) throws SQLException 
  {

	  db = DBHelper.getWritableDatabase();
      // The table name comes from the level number, so openlevel(3) creates level3 if absent;
      // every column except the autoincrement id is text.
      String   fstr = "create table if not exists level"+ Integer.toString(oLevel) +" (id integer primary key autoincrement"+ ", "+"time"+ " text not null"+",stars text not null"+",score text not null"+",reserved1 text not null"+",reserved2 text not null"+",reserved3 text not null"+",checksum text not null"+" );";

      db.execSQL(fstr);
      return this;
  }

          
  public void close() 
  {
      DBHelper.close();
  }


  public long insertReg( String myreg)
  {
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_REG, myreg);
      long res =  db.insert(DATABASE_TABLE, null, initialValues);
      return res;
  }
  
  
  
  /**
   * True when at least one license row holds exactly myReg; the value is bound as a query
   * argument.
   */
  public  Boolean isReg(String myReg) 
  { 
	  Boolean res = false;
	  Cursor cur = null;
	  try
	  {
		  String p_query = "select * from "+DATABASE_TABLE+" where "+KEY_REG+" = ? ";
		  cur = db.rawQuery(p_query, new String[] {myReg});
		  if (cur.getCount() > 0 ) res = true;
	  }
	  catch (SQLiteException e) {
		  Log.w(TAG,e.getCause());
	  }
	  cur.close();
	  return res;
  }  

  /**
   * Accepts only what Integer.parseInt can read, so blanks, decimals and values beyond the int
   * range give false.
   */
  public  boolean checkIfNumber(String in) 
  { 
  
     boolean valid = false; 
     try
     { 
         Integer.parseInt(in);
         valid = true;  
     } 
     catch (NumberFormatException e) 
     { 
         // data isn't a number 
      } 
     return valid; 
  }

  public  boolean getBoolValue(String Param, boolean defaultValue )
  {
	  boolean result;
	  int def;
	  if (defaultValue==true) def=1; else def=0;

	  // Only a stored 1 gives true. For an unknown parameter the stored value is blank, so
	  // getIntValue returns def and getBoolValue(p, true) yields true.
	  if ( getIntValue(Param,def) == 1 ) result = true; else result = false;

	  return result;
  }  
  
  /**
   * Any stored value that is not an integer, including the blank row made for a new parameter,
   * returns defaultValue.
   */
  public  int getIntValue(String Param, int defaultValue )
  {
	  int res = defaultValue;
	  
	  String Value = getValue(Param);
	  if (checkIfNumber(Value))
	  {
		  res = Integer.parseInt(Value);
	  }
	  return res;
  }
  
  
  public  String getValue(String Param) 
  { 
	  
	  Cursor cur = null;
	  
	  String res="";
	  try
	  {
		  String p_query = "select "+KEY_VALUE+" from "+DATABASE_TABLE_SETS+" where ("+KEY_PARAM+"=?)"+";";
		  cur = db.rawQuery(p_query, new String[] {Param});
	  }
	  catch (SQLiteException e) {
		  Log.w(TAG,e.getCause());
	  }
	  
	  if (cur.getCount() != 0)
	  {
	  // If several rows share the parameter, the loop ends with the value of the last row
	  // returned.
	  while (cur.moveToNext())
	      {
		    	 res= cur.getString(0);
	      }
	  }
	  else
	  {
      // A missing parameter gets a row with an empty value, so setValue always has a row to
      // update.
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_PARAM, Param);
      initialValues.put(KEY_VALUE, "");
      db.insert(DATABASE_TABLE_SETS, null, initialValues);
	  }
	  cur.close();
	  return res;
  }
  
  
  public  boolean  setBoolValue(String Param, boolean Value)
  {
	  boolean res; 
	  if (Value == true) res = setValue(Param,"1"); else res = setValue(Param,"0");
	  return res;
  }
  
  
  public  boolean setValue(String Param,String Value) 
  { 
	  // ensures the row for Param exists before updating it
	  getValue(Param);
      try
      {
    	  String p_query = "update "+DATABASE_TABLE_SETS+" set "+ KEY_VALUE+"=? where ("+KEY_PARAM+"=?"+");";
    	  // Updates every row with this parameter; the result is true even when the update threw
    	  // and was only logged.
    	  db.execSQL(p_query, new Object[] {Value, Param});
      }
      catch (SQLiteException e) {
		  Log.w(TAG,e.getCause());
	  }
	  return true;
  }
  
 

}
