package de.ixvavan.savedatalite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	 
    //The Android's default system path of your application database.
    private static String TAG = "TAG";
    private static String DB_PATH = "/data/data/de.ixvavan.soundeditor/databases/";
    private static String DB_NAME = "songs.dat";
    private static String VIEW_TEXT ="name";
    private static String CHANNEL = "channel";
    private static String INSTRUMENT_ID = "instrumentid";
    private static String PITCH = "pitch";
    private static String LENGTH = "length";
    private static String VELOCITY = "velocity";
    private static String BPM = "bpm";
    
    private SQLiteDatabase mDataBase; 
    private final Context mContext;
    private static String tableName;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DatabaseHelper(Context context) {
 
    	super(context, DB_NAME, null, 1);
    	DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        mContext = context;
    }	
 
    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{
 
    	boolean mDataBaseExist = doesDatabaseExist();
    	Log.d("sound","create DB in Helper. Data exists?"+mDataBaseExist);
    	if(!mDataBaseExist) {
    		Log.d("sound","get Writable in DatabaseHelper");
    		this.getWritableDatabase();
    		try {
    			Log.d("sound","copy Database");
    			copyDataBase();
    		} catch (IOException mIOException) {
    			Log.d("sound", "copy not succeed");
    			throw new Error("ErrorCopyingDataBase");
    		}
        }
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
 
    	SQLiteDatabase mCheckDataBase = null;
 
    	try{
    		String mPath = DB_PATH + DB_NAME;
    		mCheckDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	}catch(SQLiteException mSQLiteException){
    		Log.e("sound", "DatabaseNotFound "+mSQLiteException.toString());
    	}
 
    	if(mCheckDataBase != null){
 
    		mCheckDataBase.close();
 
    	}
 
    	return mCheckDataBase != null ? true : false;
    }
 
    //Check database already exist or not

    private boolean doesDatabaseExist() {
        String myPath = DB_PATH + DB_NAME;
        File dbFile = new File(myPath);
        return dbFile.exists();
    }
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException{
    	Log.d("sound","kopieren");
    	InputStream mInput = mContext.getResources().getAssets().open(DB_NAME);
    	Log.d("sound", "Input:"+mInput);
    	String outFileName = DB_PATH + DB_NAME;
    	Log.d("sound", "Output:" + outFileName);
    	File createOutFile = new File(outFileName);
    	if(!createOutFile.exists()) {
    		createOutFile.mkdir();
    	}
    	OutputStream mOutput = null;
    	try {
    		mOutput = new FileOutputStream(outFileName);
    		byte[] mBuffer = new byte[1024];

    		int mLength;

    		while ((mLength = mInput.read(mBuffer)) > 0)
    		{
    			mOutput.write(mBuffer, 0, mLength);
    		}

    		mOutput.flush();
    	} finally {
    		// Both streams are closed also when the copy fails.
    		if (mOutput != null)
    			mOutput.close();
    		mInput.close();
    	}
 
    }
 
    public boolean openDataBase() throws SQLException{
 
    	String mPath = DB_PATH + DB_NAME;
    	mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	return mDataBase != null;
 
    }
    
    public SQLiteDatabase getDatabase() {
    	return mDataBase;
    }
    @Override
    public synchronized void close() {
 
    	    if(mDataBase != null)
    		    mDataBase.close();
 
    	    super.close();
 
    }
 
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
	}
        // Add your public helper methods to access and get content from the database.
       // You could return cursors by doing "return myDataBase.query(....)" so it'd be easy
       // to you to create adapters for your views.
 
        public Cursor getAllSoundData() {
        	Cursor cursor = mDataBase.query(tableName, new String[] {
        			VIEW_TEXT, CHANNEL, INSTRUMENT_ID, PITCH, LENGTH, VELOCITY, BPM },
                	null,null, null, null,null);

        	if (cursor!=null) {
        		cursor.moveToFirst();
        	}
        	return cursor;
        }
        public Cursor getTableNames() {
        	Cursor c = null;
        	try{
        		String sql = "SELECT name FROM sqlite_master where type = " + "'" +"table"+"'";
        		c= mDataBase.rawQuery(sql,null);
        	} catch(Exception e) {};
        	return c;
        }
        public static void setTableName(String tablename) {
        	tableName = tablename;
        }
        public String getTableName() {
        	return tableName;
        }
}
