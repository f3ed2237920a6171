// Stand-in for the host app's launcher activity (the host's game and engine are not part of this
// project): it does the host's part of the SDK's start and no more.
package com.selnevan.commandomission2;

import android.app.Activity;
import android.os.Bundle;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;

public class HostLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        Api.startContext(this, config);
    }
}
