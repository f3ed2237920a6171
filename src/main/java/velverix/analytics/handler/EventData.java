package velverix.analytics.handler;

import java.util.Map;

/**
 * One analytics event before EventRecorder queues it.
 */
public class EventData {
    public String key = null;
    public String childAppId = null;
    public String campaignId = null;
    public Map<String, String> segmentation = null;
    public int duration = 0;
    public long timestamp = 0;
}
