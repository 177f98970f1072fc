/*
 * Stores marker rows, each a position string and a selected string, in one table of a database
 * file under the external storage directory. The constructor builds that path and creates its
 * folder. open() then hands the path to the inner SQLiteOpenHelper and keeps the writable
 * database, which every other method uses, so open() must come first and onClose() last.
 * deleteTable() and createNewTable() together empty the table by dropping it and creating it
 * again.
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

public class MarkerDatabase {
	
	private Context mContext=null;
	private DatabaseHelper markerDatabaseHelper;
	private SQLiteDatabase markerDatabase;
	private String externalDir = "";
	private String DATABASE_NAME="";
	private int DATABASE_VERSION=1;
	private static String tableName = "markertemp";
	private static final String POSITION = "position";
	private static final String SELECTED = "selected";

	
	public class DatabaseHelper extends SQLiteOpenHelper {
	
		public DatabaseHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}
		
			@Override
			public void onCreate(SQLiteDatabase db) {
				// IF NOT EXISTS lets createNewTable() rerun this through onUpgrade without failing
				// while the table still exists.
				String CREATE_MARKER_TABLE= "CREATE TABLE IF NOT EXISTS " + tableName + "(" + POSITION +" TEXT," + SELECTED + " TEXT" + ");";
			 db.execSQL(CREATE_MARKER_TABLE);
			}
	
	@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}
	public MarkerDatabase(Context context) {
			mContext=context;
			externalDir = Environment.getExternalStorageDirectory().toString();
			File markerDbDir = null;
			markerDbDir = new File(externalDir+"/omdsoundeditor/markerdatabase/");
			if(!markerDbDir.exists()) {
				markerDbDir.mkdirs();
			}
			// The helper reads this field when open() constructs it, so it holds the full file
			// path rather than a bare name.
			DATABASE_NAME = externalDir+"/omdsoundeditor/markerdatabase/markers.dat";
		}
		
		public MarkerDatabase open() throws SQLException {
		       markerDatabaseHelper = new DatabaseHelper(mContext);
		        markerDatabase = markerDatabaseHelper.getWritableDatabase();
		        return this;
		    }

		public void onClose() {
			markerDatabase.close();
		    markerDatabaseHelper.close();
		}
		public long CreateMarkerDatabase(String position, String selected) {
			ContentValues initValues = new ContentValues();
			
			initValues.put(POSITION, position);
			initValues.put(SELECTED, selected);
			
		return markerDatabase.insert(tableName, null, initValues);
		}
		public Cursor getMarkerDatas() {
	    Cursor cursor = markerDatabase.query(tableName, new String[] {
	    		POSITION, SELECTED },
	    		null,null, null, null,null);

	    if (cursor!=null) {
	    		cursor.moveToFirst();
			}
			return cursor;
		}
		public void createNewTable() {
			DATABASE_VERSION = markerDatabase.getVersion();
			// onUpgrade ignores both version numbers and only runs onCreate, so passing the file's
			// own version twice is enough to bring back a table dropped by deleteTable().
			markerDatabaseHelper.onUpgrade(markerDatabase, DATABASE_VERSION, DATABASE_VERSION);
		}
		public void deleteTable() {
			String deleteTable="DROP TABLE IF EXISTS "+ tableName;
			markerDatabase.execSQL(deleteTable);
		}
		public long UpdateMarkerDatabase(String position, String selected) {
			ContentValues updateValues = new ContentValues();
			
			updateValues.put(POSITION,position);
			updateValues.put(SELECTED, selected);
			
		// With no where clause, every row receives the same position and selected values; the
		// number of changed rows is returned.
		return markerDatabase.update(tableName, updateValues, null, null);
	}
		public boolean isOpen() {
			return markerDatabase.isOpen();
		}
}
