package com.jallania.reader.util.file;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jallania.reader.util.logs.PubliLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper {

	// The Android's default system path of your application database.
	private String db_path = "";
	private String db_name = "(datbasename).sqlite";
	private SQLiteDatabase myDataBase;
	private String fileLocation = "";

	/**
	 * Constructor. Resolves the database directory from the passed context and
	 * keeps the location of the file the database is copied from.
	 * 
	 * @param context
	 */
	public DataBaseHelper(Context context, String name, String fileLocation) {

		super(context, name, null, 1);
		this.db_name = name;
		this.fileLocation = fileLocation;
	
		String path = context.getDatabasePath(name).getPath();
		// Keeps everything up to and including the last "/", so db_path + db_name rebuilds the
		// full database file path.
		this.db_path = path.substring(0, path.lastIndexOf("/") + 1);
		
	}

	/**
	 * Copies the database if it doesn't exist yet, then opens and returns it.
	 * */
	public SQLiteDatabase getDatabase() {

		// A failed copy is only logged, and opendatabase still runs; it throws SQLException if no
		// file exists at the path.
		if (!checkdatabase()) {

			try {
				this.createdatabase();
			} catch (IOException e) {
				PubliLog.d("jallaniaReader", "" + e.getMessage(), e);
			}

		}

		this.opendatabase();
		return this.myDataBase;

	}

	public void createdatabase() throws IOException {

		boolean dbexist = checkdatabase();
		if (!dbexist) {
			// Creates an empty database file at the target path, which copydatabase then
			// overwrites byte for byte.
			this.getReadableDatabase();
			try {

				this.copydatabase();

			} catch (IOException e) {

				PubliLog.d("zuzuzu", "" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Check if the database exists to avoid re-copying the file each time you
	 * open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	public boolean checkdatabase() {

		boolean checkdb = false;

		String myPath = db_path + db_name;
		File dbfile = new File(myPath);
		// Any file at the path counts, whatever its contents, so a present file is never copied
		// again.
		checkdb = dbfile.exists();

		return checkdb;
	}

	/**
	 * Copies the database from the file at fileLocation to the database
	 * path in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copydatabase() throws IOException {

		// Open the source db file as the input stream

		InputStream myinput = new FileInputStream(new File(fileLocation));

		// Path to the just created empty db
		String outfilename = db_path + db_name;

		// Open the empty db as the output stream
		OutputStream myoutput = new FileOutputStream(outfilename);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[4096];
		int length;
		// read returns -1 at end of stream, so the loop ends when there is nothing left to read.
		while ((length = myinput.read(buffer)) > 0) {
			myoutput.write(buffer, 0, length);
		}

		// Close the streams
		myoutput.flush();
		myoutput.close();
		myinput.close();

	}

	public void opendatabase() throws SQLException {

		// Open the database
		String mypath = db_path + db_name;
		myDataBase = SQLiteDatabase.openDatabase(mypath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	@Override
	public synchronized void close() {

		// myDataBase stays null until opendatabase has run.
		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getMyDataBase() {

		return myDataBase;
	}
	
	/**
	 * Removes only the file, so the next getDatabase copies it again from fileLocation.
	 */
	public void deleteDatabase(){
		
		File database = new File(db_path + db_name);
		
		database.delete();
	}
}
