/*
 * Holds four settings as plain mutable fields with a getter and setter for each. Nothing is
 * validated, and every flag starts false until its setter is called.
 */
package velverix.activitysdk;

/**
 * The host app's settings for the SDK, handed to Api.startContext.
 */
public class SdkConfig {
    /**
     * Read by getAnalyticsTrackingStateAllowed and written by setAnalyticsTrackingAllowedState,
     * whose word order differs from the getter's.
     */
    private boolean analyticsTrackingAllowed = false;
    private boolean ruleEngineEventAllowed = false;
    private boolean debuggingAllowed = false;
    /**
     * Starts as an empty string rather than null, and the setter stores whatever it is given.
     */
    private String gcmSenderId = "";

    public boolean getAnalyticsTrackingStateAllowed() {
        return analyticsTrackingAllowed;
    }

    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        this.analyticsTrackingAllowed = allowed;
    }

    public boolean getRuleEngineEventAllowedState() {
        return ruleEngineEventAllowed;
    }

    public void setRuleEngineEventStateAllowed(boolean allowed) {
        this.ruleEngineEventAllowed = allowed;
    }

    public boolean getDebuggingStateAllowed() {
        return debuggingAllowed;
    }

    public void setDebuggingStateAllowed(boolean allowed) {
        this.debuggingAllowed = allowed;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }
}
