/*
 * Keeps songs as rows of note data (name, channel, instrument id, pitch, length, velocity and bpm,
 * all text) in a database file on external storage, one table per song chosen by the static
 * tableName. A constructor fixes the file path and may set the table name. open() builds the
 * nested helper and keeps the writable database, and the query, insert and update methods read the
 * table name at call time. Because tableName is static, setTableName() or the two-argument
 * constructor changes the table for every instance.
 */
package de.ixvavan.savedatalite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

	public class SoundDataBase {
		
		private Context mContext=null;
		private DatabaseHelper soundDatabaseHelper;
		private SQLiteDatabase soundDatabase;
		private String externalDir = "";
		private String DATABASE_NAME="";
		private int DATABASE_VERSION=1;
		/**
		 * Null until a table name is set; the one-argument constructor keeps whatever value an
		 * earlier call stored.
		 */
		private static String tableName;
		private static final String VIEW_TEXT ="name";
	    private static final String CHANNEL = "channel";
	    private static final String INSTRUMENT_ID = "instrumentid";
	    private static final String PITCH = "pitch";
	    private static final String LENGTH = "length";
	    private static final String VELOCITY = "velocity";
	    private static final String BPM = "bpm";
		
		private class DatabaseHelper extends SQLiteOpenHelper {
		
			public DatabaseHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}
			
				@Override
				public void onCreate(SQLiteDatabase db) {
				// Runs on first creation of the file and from createNewTable(), so it makes a
				// table named after the current tableName; IF NOT EXISTS leaves an existing one
				// untouched.
				String CREATE_MIDI_SONG_TABLE= "CREATE TABLE IF NOT EXISTS " + tableName + "(" + VIEW_TEXT +" TEXT," + CHANNEL + " TEXT," + INSTRUMENT_ID +" TEXT," + PITCH +" TEXT," + LENGTH+" TEXT," + VELOCITY + " TEXT," + BPM + " TEXT" + ");";
				 db.execSQL(CREATE_MIDI_SONG_TABLE);
				}
		
		@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				onCreate(db);
			}
		}
		
		public SoundDataBase(Context context) {
			mContext=context;
			externalDir = Environment.getExternalStorageDirectory().toString();
			File songDbDir = null;
			songDbDir = new File(externalDir+"/omdsoundeditor/songdatabase/");
			if(!songDbDir.exists()) {
				songDbDir.mkdirs();
			}
			DATABASE_NAME = externalDir+"/omdsoundeditor/songdatabase/songs.dat";
		}
		public SoundDataBase(Context context, String tablename) {
			mContext=context;
			tableName = tablename;
			externalDir = Environment.getExternalStorageDirectory().toString();
			File songDbDir = null;
			songDbDir = new File(externalDir+"/omdsoundeditor/songdatabase/");
			if(!songDbDir.exists()) {
				songDbDir.mkdirs();
			}
			DATABASE_NAME = externalDir+"/omdsoundeditor/songdatabase/songs.dat";
			
		}
		/**
		 * The helper reads DATABASE_NAME and DATABASE_VERSION when it is built here, so the
		 * constructor must set the path first; every other method needs the soundDatabase kept
		 * here.
		 */
		public SoundDataBase open() throws SQLException {
		    	soundDatabaseHelper = new DatabaseHelper(mContext);
		        soundDatabase = soundDatabaseHelper.getWritableDatabase();
		        return this;
		    }

		public void onClose() {
			soundDatabase.close();
		    soundDatabaseHelper.close();
		}
		public long CreateSongDatabase(String viewText, String channel, String instrumentId, String pitch, String length, String velocity, String bpm) {
			ContentValues initValues = new ContentValues();
			
			initValues.put(VIEW_TEXT, viewText);
			initValues.put(CHANNEL, channel);
			initValues.put(INSTRUMENT_ID, instrumentId);
	   	    initValues.put(PITCH, pitch);
	   	    initValues.put(LENGTH, length);
	   	    initValues.put(VELOCITY, velocity);
	   	    initValues.put(BPM, bpm);
	   	    
	    return soundDatabase.insert(tableName, null, initValues);
			
		}
		public Cursor getAllSoundData() {
			Cursor cursor = soundDatabase.query(tableName, new String[] {
					VIEW_TEXT, CHANNEL, INSTRUMENT_ID, PITCH, LENGTH, VELOCITY, BPM },
	    	null,null, null, null,null);
	
		    if (cursor!=null) {
		    	cursor.moveToFirst();
		    }
		    return cursor;
		}
		public boolean isDatabaseOpen() {
	    	return soundDatabase.isOpen();
	    	}
		public void createNewTable() {
			// The version read from the file only affects helpers built later. onUpgrade ignores
			// it and just creates the current table, so after setTableName("song2") a new empty
			// song2 table appears.
			DATABASE_VERSION = soundDatabase.getVersion();
			soundDatabaseHelper.onUpgrade(soundDatabase, DATABASE_VERSION, DATABASE_VERSION);
		}
		public String getTableName() {
	    	return tableName;
	    }
	    public static void setTableName(String tablename) {
	    	tableName = tablename;
	    }
	    public Cursor getTableNames() {
	    	Cursor c = null;
        	try{
        		// Lists every table in the file, not only song tables; any exception is swallowed
        		// and null is returned instead of a cursor.
        		String sql = "SELECT name FROM sqlite_master where type = " + "'" +"table"+"'";
        		c= soundDatabase.rawQuery(sql,null);
        	} catch(Exception e) {};
        	return c;
	    }
	    public void deleteTable(String tablename) {
			String deleteTable="DROP TABLE IF EXISTS "+ tablename;
			soundDatabase.execSQL(deleteTable);
		}
	    public long updateTable(String viewText, String channel, String instrumentId, String pitch, String length, String velocity, String bpm) {
	    	ContentValues updateValues = new ContentValues();
		
	    	updateValues.put(VIEW_TEXT, viewText);
			updateValues.put(CHANNEL, channel);
		    updateValues.put(INSTRUMENT_ID, instrumentId);
		   	updateValues.put(PITCH, pitch);
		   	updateValues.put(LENGTH, length);
		   	updateValues.put(VELOCITY, velocity);
		   	updateValues.put(BPM, bpm);
			
		// No where clause is given, so every row of the current table is set to these seven
		// values; the returned long is the number of rows changed.
		return soundDatabase.update(tableName, updateValues, null, null);
	    }
	}
