package velverix.context.rule;

/**
 * One row of a ContextDatabase table. Every table has the same columns; tableName says which
 * table the row belongs to, and id is 0 until the row is inserted.
 */
public class UsageRecord {
    private long id = 0;
    private String tableName = "";
    private String data = "";
    private String key = "";
    private String tag = "";
    private long createdAt = 0;
    private long lastUpdated = 0;
    private int showCount = 0;
    private long lastRunTime = 0;
    private long lastShownTime = 0;
    private long receivedTime = 0;
    private long urlType = 0;
    private long callType = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public long getLastShownTime() {
        return lastShownTime;
    }

    public void setLastShownTime(long lastShownTime) {
        this.lastShownTime = lastShownTime;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getUrlType() {
        return urlType;
    }

    public void setUrlType(long urlType) {
        this.urlType = urlType;
    }

    public long getCallType() {
        return callType;
    }

    public void setCallType(long callType) {
        this.callType = callType;
    }

    @Override
    public String toString() {
        return tableName + "#" + id + " key=" + key + " shows=" + showCount + " data=" + data;
    }
}
