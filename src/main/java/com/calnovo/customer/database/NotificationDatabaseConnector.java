/*
 * Keeps notification messages in their own SQLite database, with one messages table whose columns
 * are all TEXT. Insert, update and delete each open the database, write and close it again.
 * getOneMess and getAllMess query the database field directly, so open() must be called before
 * them, and the returned Cursor needs the database to stay open.
 */
package com.calnovo.customer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDatabaseConnector {

    // database name
    private static final String DATABASE_NAME = "NotifMessages";

    // table name
    private static final String TABLE_NAME = "messages";

    // database private object
    private SQLiteDatabase database;

    // inner private class that creates the database
    private DatabaseOpenHelper databaseOpenHelper;

    /**
     * ORDER_ID maps to the column "id", while ID is the autoincrement key "_id".
     */
    public static final String ID = "_id", TITLE = "title", MESSAGE = "message", TYPE = "type", ACTION = "action", URL = "url", ORDER_ID = "id", STATUS = "status", MILLISEC = "millisec";

    // Constructor
    public NotificationDatabaseConnector(Context context) {
        // The schema is version 1; onCreate builds the table on the first open.
        databaseOpenHelper = new DatabaseOpenHelper(context, DATABASE_NAME, null, 1);
    }

    // open the databse
    public void open() throws SQLException {
        // The first call creates the database file and table through DatabaseOpenHelper.onCreate.
        database = databaseOpenHelper.getWritableDatabase();
    }

    // close the database
    public void close() {
        // The null check lets close() be called before any open().
        if (database != null)
            database.close();
    }

    // insert a new mess in the database
    public void insertMess(String title, String message, String type, String action, String url, String orderId, String status, String millisec) {
        ContentValues newMess = new ContentValues();
        newMess.put(TITLE, title);
        newMess.put(MESSAGE, message);
        newMess.put(TYPE, type);
        newMess.put(ACTION, action);
        newMess.put(URL, url);
        newMess.put(ORDER_ID, orderId);
        newMess.put(STATUS, status);
        newMess.put(MILLISEC, millisec);

        open(); // open the database
        // The new row id returned by insert is ignored.
        database.insert(TABLE_NAME, null, newMess);
        close(); // close the database
    }

    // update a mess in the database
    public void updateMess(long id, String title, String message, String type, String action, String url, String orderId, String status, String millisec) {
        ContentValues editMess = new ContentValues();
        editMess.put(TITLE, title);
        editMess.put(MESSAGE, message);
        editMess.put(TYPE, type);
        editMess.put(ACTION, action);
        editMess.put(URL, url);
        editMess.put(ORDER_ID, orderId);
        editMess.put(STATUS, status);
        editMess.put(MILLISEC, millisec);

        open(); // open the database
        // Only the row whose _id equals id is changed, and every column is overwritten with the
        // given values, including nulls.
        database.update(TABLE_NAME, editMess, "_id=" + id, null);
        close(); // close the database
    }

    // get a mess
    public Cursor getOneMess(long id) {
        return database.query(TABLE_NAME, null, "_id=" + id, null, null, null, null);
    }

    // delete a mess
    public void deleteMess(long id) {
        open(); // open the database
        database.delete(TABLE_NAME, "_id=" + id, null);
        close(); // close the database
    }

    // get a cursor containing all messes
    public Cursor getAllMess() {
        // Newest first by MILLISEC. Since the column is TEXT, the sort compares strings, which
        // matches numeric order only when the values have the same number of digits.
        return database.query(TABLE_NAME, new String[]{ID, TITLE, MESSAGE, TYPE, ACTION, URL, ORDER_ID, STATUS, MILLISEC}, null, null, null, null, MILLISEC + " DESC");
    }

    public void deleteAllMess() {
        open(); // open the database
        // Removes every row but keeps the table.
        database.delete(TABLE_NAME, null, null);
        close(); // close the database
    }

    // inner private class that creates the messages table
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        public void onCreate(SQLiteDatabase db) {
            String createQuery = "CREATE TABLE " + TABLE_NAME + "(" +
                    "_id integer primary key autoincrement, " +
                    TITLE + " TEXT, " +
                    MESSAGE + " TEXT, " +
                    TYPE + " TEXT, " +
                    ACTION + " TEXT, " +
                    URL + " TEXT, " +
                    ORDER_ID + " TEXT, " +
                    STATUS + " TEXT, " +
                    MILLISEC + " TEXT" +
                    ");";
            db.execSQL(createQuery);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        }
    }
}
