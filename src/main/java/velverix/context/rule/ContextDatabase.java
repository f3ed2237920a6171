package velverix.context.rule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import common.log.AppLogger;
import velverix.model.Types;

/**
 * The SDK's SQLite cache: one table per CacheTable constant, all with the UsageRecord columns.
 */
public class ContextDatabase extends SQLiteOpenHelper {

    public enum CacheTable {
        ELocationCachedTbl,
        ELocationFrequentTbl,
        EWifiFrequentTbl,
        EEventsFrequentTbl,
        EGeoFrequentTbl,
        EGenderFrequentTbl,
        EInterestFrequentTbl,
        EUserProfileTbl,
        ECachedApiCallsTbl,
        ECampaignHistoryTbl,
        EAppPushCmpTbl,
        EAppAtRiskCmpTbl,
        EAppFunnelCmpTbl
    }

    private static final String DB_NAME = "velverix_context.db";
    private static final int DB_VERSION = 1;
    private static final String COLUMNS = "id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, key TEXT, tag TEXT, "
            + "createdAt INTEGER, lastUpdated INTEGER, showCount INTEGER, lastRunTime INTEGER, "
            + "lastShownTime INTEGER, receivedTime INTEGER, urlType INTEGER, callType INTEGER";

    private static ContextDatabase instance = null;
    private static boolean debug = false;

    private ContextDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized ContextDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ContextDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static void setDebug(boolean yes) {
        debug = yes;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (CacheTable table : CacheTable.values()) {
            db.execSQL("CREATE TABLE " + table + " (" + COLUMNS + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Rows of the table in insertion order. A positive createdAfter keeps the rows created at or
     * after it, a non-empty key the rows with that key; 0 and "" filter nothing.
     */
    public synchronized List<UsageRecord> getRecords(CacheTable table, long createdAfter, String key) {
        List<UsageRecord> records = new ArrayList<UsageRecord>();
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        if (createdAfter > 0) {
            where.append("createdAt >= ?");
            args.add(String.valueOf(createdAfter));
        }
        if (key != null && key.length() > 0) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("key = ?");
            args.add(key);
        }
        Cursor cursor = getReadableDatabase().query(table.toString(), null,
                where.length() > 0 ? where.toString() : null, args.toArray(new String[0]), null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                records.add(read(cursor, table));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * The general campaign table, every type in it.
     */
    public List<UsageRecord> getCampaigns() {
        return getRecords(CacheTable.EAppPushCmpTbl, 0, "");
    }

    /**
     * Adds the record to the table its tableName names and gives it the new row id.
     */
    public synchronized long insertRecord(UsageRecord record) {
        long id = getWritableDatabase().insert(record.getTableName(), null, values(record));
        record.setId(id);
        if (debug) {
            AppLogger.log("ContextDatabase insert " + record);
        }
        return id;
    }

    /**
     * Keeps a failed GET call (its query) in ECachedApiCallsTbl for DataSyncReceiver's replay.
     */
    public long queueApiCall(Types.ApiTypes.ApiType callType, String query) {
        UsageRecord record = new UsageRecord();
        record.setTableName(CacheTable.ECachedApiCallsTbl.toString());
        record.setUrlType(Types.UrlTypes.UrlType.GET_UrlType.getCode());
        record.setCallType(callType.getCode());
        record.setCreatedAt(System.currentTimeMillis() / 1000);
        record.setData(query);
        return insertRecord(record);
    }

    /**
     * Writes the record over its row; returns the number of rows changed.
     */
    public synchronized int update(UsageRecord record) {
        return getWritableDatabase().update(record.getTableName(), values(record), "id = ?",
                new String[]{String.valueOf(record.getId())});
    }

    public synchronized int deleteRecord(UsageRecord record) {
        return getWritableDatabase().delete(record.getTableName(), "id = ?",
                new String[]{String.valueOf(record.getId())});
    }

    private static ContentValues values(UsageRecord record) {
        ContentValues values = new ContentValues();
        values.put("data", record.getData());
        values.put("key", record.getKey());
        values.put("tag", record.getTag());
        values.put("createdAt", record.getCreatedAt());
        values.put("lastUpdated", record.getLastUpdated());
        values.put("showCount", record.getShowCount());
        values.put("lastRunTime", record.getLastRunTime());
        values.put("lastShownTime", record.getLastShownTime());
        values.put("receivedTime", record.getReceivedTime());
        values.put("urlType", record.getUrlType());
        values.put("callType", record.getCallType());
        return values;
    }

    private static UsageRecord read(Cursor cursor, CacheTable table) {
        UsageRecord record = new UsageRecord();
        record.setTableName(table.toString());
        record.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        record.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
        record.setKey(cursor.getString(cursor.getColumnIndexOrThrow("key")));
        record.setTag(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
        record.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("createdAt")));
        record.setLastUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdated")));
        record.setShowCount(cursor.getInt(cursor.getColumnIndexOrThrow("showCount")));
        record.setLastRunTime(cursor.getLong(cursor.getColumnIndexOrThrow("lastRunTime")));
        record.setLastShownTime(cursor.getLong(cursor.getColumnIndexOrThrow("lastShownTime")));
        record.setReceivedTime(cursor.getLong(cursor.getColumnIndexOrThrow("receivedTime")));
        record.setUrlType(cursor.getLong(cursor.getColumnIndexOrThrow("urlType")));
        record.setCallType(cursor.getLong(cursor.getColumnIndexOrThrow("callType")));
        return record;
    }
}
