/*
 * Exercises ContextDatabase's record storage on a reset SDK: rows inserted through a helper are
 * read back with getRecords, whose second argument drops rows created before it and whose third,
 * when not empty, keeps only that key. Update and delete are checked by their returned row counts
 * and by reading the table again.
 */
package velverix.context.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.testsupport.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ContextDatabaseTest {

    private ContextDatabase db;

    @Before
    public void setUp() {
        SdkTestSupport.resetSdkState();
        db = ContextDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a record for the given table, key and creation time, inserts it and returns the same
     * object so the test can later update or delete it.
     */
    private UsageRecord record(CacheTable table, String key, long createdAt, String data) {
        UsageRecord record = new UsageRecord();
        record.setTableName(table.toString());
        record.setKey(key);
        record.setCreatedAt(createdAt);
        record.setData(data);
        db.insertRecord(record);
        return record;
    }

    @Test
    public void insertUpdateDeleteAndFilteredReads() {
        UsageRecord first = record(CacheTable.EAppPushCmpTbl, "c1", 100, "{\"_id\":\"c1\"}");
        record(CacheTable.EAppPushCmpTbl, "c2", 200, "{\"_id\":\"c2\"}");
        // The same key c1 in another table shows that reads and deletes stay within one table.
        record(CacheTable.EAppFunnelCmpTbl, "c1", 300, "{}");

        List<UsageRecord> all = db.getRecords(CacheTable.EAppPushCmpTbl, 0, "");
        assertEquals(2, all.size());
        assertEquals("c1", all.get(0).getKey());
        assertEquals(all.size(), db.getCampaigns().size());
        // 150 lies between the creation times 100 and 200, so only c2 remains.
        assertEquals("c2", db.getRecords(CacheTable.EAppPushCmpTbl, 150, "").get(0).getKey());
        assertEquals(1, db.getRecords(CacheTable.EAppPushCmpTbl, 0, "c1").size());
        // Both filters apply together: c1 was created at 100, before 150, so nothing matches.
        assertTrue(db.getRecords(CacheTable.EAppPushCmpTbl, 150, "c1").isEmpty());

        first.setShowCount(3);
        first.setReceivedTime(1);
        // update returns 1 for the one row changed; the read-back keeps the new counts and the
        // original createdAt of 100.
        assertEquals(1, db.update(first));
        UsageRecord read = db.getRecords(CacheTable.EAppPushCmpTbl, 0, "c1").get(0);
        assertEquals(3, read.getShowCount());
        assertEquals(1, read.getReceivedTime());
        assertEquals(100, read.getCreatedAt());

        // Deleting c1 from the push table leaves c2 there and the funnel table's c1 untouched.
        assertEquals(1, db.deleteRecord(read));
        assertEquals(1, db.getRecords(CacheTable.EAppPushCmpTbl, 0, "").size());
        assertEquals(1, db.getRecords(CacheTable.EAppFunnelCmpTbl, 0, "c1").size());
    }
}
