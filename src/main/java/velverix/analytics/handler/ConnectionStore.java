/*
 * Callers add text with insertConnection, read the head row with getLastConnection, and remove it
 * by id with deleteConnection, so the same row is returned until it is deleted. Every public
 * method is synchronized on the instance, which orders calls through one store but not calls
 * through separate stores on the same file.
 */
package velverix.analytics.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The analytics request queue, kept in SQLite so it outlives the process. Rows come out oldest
 * first and leave only through deleteConnection.
 */
public class ConnectionStore extends SQLiteOpenHelper {

    private static final String TABLE = "connections";

    public ConnectionStore(Context context) {
        super(context, "velverix_analytics.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes ids keep growing and never reuses a deleted one, so sorting by id
        // gives insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insertConnection(String requestData) {
        ContentValues values = new ContentValues();
        values.put("data", requestData);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The oldest row as {id, data}; both are null when the queue is empty.
     */
    public synchronized String[] getLastConnection() {
        String[] connection = new String[]{null, null};
        // A null column list returns the columns in table order, so index 0 is id and index 1 is
        // data. The limit of one with id ASC picks the lowest id.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id ASC", "1");
        try {
            if (cursor.moveToFirst()) {
                // The id is returned as text so it can go straight into deleteConnection's
                // selection argument.
                connection[0] = String.valueOf(cursor.getLong(0));
                connection[1] = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }
        return connection;
    }

    public synchronized void deleteConnection(String id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    public synchronized boolean isConnectionTableEmpty() {
        // Reads at most one id, and an empty cursor means there are no rows.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id"}, null, null, null, null, null, "1");
        try {
            return !cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
