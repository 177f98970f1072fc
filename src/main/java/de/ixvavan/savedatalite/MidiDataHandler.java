/*
 * Keeps per-sample MIDI note settings (instrument name and id, pitch, length and velocity) as text
 * columns in one table of a database file on external storage, with an integer key per row. The
 * constructor creates the folder and writes the full path into the static DATABASE_NAME, which the
 * nested helper reads when open() builds it. open() must therefore follow construction and come
 * before every query, insert, update or delete, since they all use the stored mDb. Rows are found
 * either by sample name, which is not unique, or by the integer key.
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

public class MidiDataHandler {
       
		private String sdPath;
		private static String DATABASE = "MidiDatabase.dat";
		String path = "/omdsoundeditor/tonedatabase/";
        /**
         * Static, so the most recently constructed handler decides the path that any later helper
         * opens.
         */
        private static String DATABASE_NAME = "";
        private static String TABLE_NAME = "midiDatabase";
        private static final int DATABASE_VERSION = 1;
       
        private static final String KEY_ID = "_id";						//primary key of the row
        private static final String SAMPLE_NAME="samplename";
        private static final String INSTRUMENT_NAME = "instrumentname";
        private static final String INSTRUMENT_ID="instrumentid";
        private static final String PITCH="pitch";
        private static final String LENGTH="length";
        private static final String VELOCITY="velocity";
       
        private SQLiteDatabase mDb;
        private DatabaseHelper mDbHelper;
        private final Context mContext;
       
        private static class DatabaseHelper extends SQLiteOpenHelper {
       
                public DatabaseHelper(Context context) {
                        super(context, DATABASE_NAME, null, DATABASE_VERSION);
                }
       
                @Override
                public void onCreate(SQLiteDatabase db) {
            
                        // KEY_ID as INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that
                        // leaves it out gets the next free integer, the same value insert()
                        // returns.
                        String CREATE_MIDI_SAMPLE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME 
                        		+ "(" + SAMPLE_NAME + " TEXT," + INSTRUMENT_NAME +" TEXT," + INSTRUMENT_ID +" TEXT," + PITCH +" TEXT," + LENGTH+ " TEXT," + VELOCITY + " TEXT," + KEY_ID + " INTEGER PRIMARY KEY);";
                 db.execSQL(CREATE_MIDI_SAMPLE_TABLE);
                }
       
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                        // Dropping before recreating means a version change discards all stored
                        // rows.
                        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                        onCreate(db);
                }
        }
       
        public MidiDataHandler(Context context) {
                this.mContext =context;
            	sdPath = Environment.getExternalStorageDirectory().toString();
            	File dbFolder = null;
            	dbFolder = new File(sdPath + path);
            	if (dbFolder.exists() == false) {
            		dbFolder.mkdirs();
            }
            		DATABASE_NAME = sdPath+path+DATABASE;
        }
   
        public MidiDataHandler open() throws SQLException {
                mDbHelper = new DatabaseHelper(mContext);
                mDb = mDbHelper.getWritableDatabase();
                return this;
        }
        public void onClose() {
                mDb.close();
                mDbHelper.close();
        }
       
        public long CreateMidiData(String samplename,String instrumentName, String instrumentId, String pitch, String length, String velocity) {
                ContentValues initValues = new ContentValues();
   
                initValues.put(SAMPLE_NAME,samplename);
                initValues.put(INSTRUMENT_NAME, instrumentName);
                initValues.put(INSTRUMENT_ID, instrumentId);
                initValues.put(PITCH, pitch);
                initValues.put(LENGTH, length);
                initValues.put(VELOCITY, velocity);
               
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
                return mDb.insert(TABLE_NAME, null, initValues);
        }
        public boolean deleteMidiData(String samplename) {
                // Every row whose sample name matches is removed; the result is true if at least
                // one row was deleted.
                return mDb.delete(TABLE_NAME, SAMPLE_NAME + "=?", new String[] { samplename }) > 0;
        }
        public Cursor getAllMidiData() {
                Cursor cursor = mDb.query(TABLE_NAME, new String[] {
                        SAMPLE_NAME, INSTRUMENT_NAME,INSTRUMENT_ID, PITCH, LENGTH, VELOCITY, KEY_ID },
                null,null, null, null, null);
               
                if (cursor != null) {
                       
                        // The cursor already sits on the first row, so a caller reading it with a
                        // plain moveToNext() loop would skip that row. On an empty table
                        // moveToFirst() returns false and the cursor is still returned.
                        cursor.moveToFirst();
                }
                return cursor;
        }
 
        public boolean updateMidiData(String samplename, String instrumentName, String instrumentId, String pitch, String length, String velocity) {
        	ContentValues updateDatas = new ContentValues();
        	
            updateDatas.put(SAMPLE_NAME,samplename);
            updateDatas.put(INSTRUMENT_NAME, instrumentName);
            updateDatas.put(INSTRUMENT_ID, instrumentId);
            updateDatas.put(PITCH, pitch);
            updateDatas.put(LENGTH, length);
            updateDatas.put(VELOCITY, velocity);
            
            // The sample name is both the match key and a written value, so it stays unchanged;
            // all other columns of every row with that name are overwritten.
            return mDb.update(TABLE_NAME, updateDatas, SAMPLE_NAME + "=?", new String[] { samplename }) >0;
        }   
        public boolean isDatabaseOpen() {
        	return mDb.isOpen();
        }
        /**
         * key is used as a column name, so it has to be one of the column constants; for example,
         * PITCH changes only the pitch of all rows named sampleName.
         */
        public boolean editCell(String sampleName, String key, String value) {
        	ContentValues updateDatas = new ContentValues();
        	updateDatas.put(key, value);
        	return mDb.update(TABLE_NAME, updateDatas, SAMPLE_NAME + "=?", new String[] { sampleName }) >0;
        }
        public boolean deleteCell(String keyID) {
        	// Integer.parseInt throws NumberFormatException for text such as "12a" or an empty
        	// string before any delete runs; only the parsed number goes into the where clause.
        	int _id = Integer.parseInt(keyID);
        	return mDb.delete(TABLE_NAME, KEY_ID + "=" + _id, null) > 0;
        }
        public void deleteTable() {
        	String deleteTable="DROP TABLE IF EXISTS "+ TABLE_NAME;
			mDb.execSQL(deleteTable);
        }
}
