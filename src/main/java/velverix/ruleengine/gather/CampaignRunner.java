/*
 * Picks which stored campaigns to show after a context change and then shows them.
 * handleContextChangeEvent starts one background pass at a time, guarded by the static inProgress
 * flag that onPostExecute clears. Each pass runs checkRuleConditions, which loads the per-day show
 * counts from the campaign history record and the force, funnel, push and main campaign lists from
 * ContextDatabase. Force and funnel campaigns go straight to runCampaign; main-list campaigns must
 * first pass show-limit, trigger, push-spacing or session, and dimension filters. runCampaign
 * downloads images, updates SessionTracker counters and the stored record, tags events and opens
 * the notification or view, returning updated day stats that are passed to the next call and saved
 * back at the end.
 */
package velverix.ruleengine.gather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.SessionTracker;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.TargetRule;
import velverix.context.rule.UsageRecord;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.utility.Notifications;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.context.utility.UIEeventsHandler;
import velverix.model.Types.CampaignTypes;
import velverix.model.Types.ProfileFields.ProfileField;
import velverix.a.net.HttpRequester;

public class CampaignRunner {

    /**
     * Used for database access, preferences, HTTP requests and the display helpers, so it must
     * stay valid for the whole background pass.
     */
    private Context context = null;
    public static boolean running = false;
    public static String tag = "";
    public static String lastEvent = "";
    /**
     * Static, so it is shared by every CampaignRunner instance; it is set before a task starts and
     * cleared only when that task's post-execute runs, so at most one pass runs at a time from
     * this class.
     */
    private static boolean inProgress = false;

    public CampaignRunner(Context context) {
        this.context = context;
    }

    public void reset() {
    }

    public void setRunning(boolean status) {
        running = status;
    }

    /**
     * doInBackground runs the whole rule pass on a worker thread, including the network image
     * downloads, so none of the blocking work below touches the main thread; onPostExecute then
     * runs on the main thread and reopens the gate for the next event.
     */
    class ContextChangeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Selects which of the who, what, where and when checks checkRuleConditions turns on for
         * the main campaign list.
         */
        private String eventType = "";

        public ContextChangeTask(String eventType) {
            this.eventType = eventType;
        }

        @Override
        protected void onPreExecute() {
            System.out.println("dev check : contextChange ruleconditions pre-execute : #####################");
        }

        @Override
        protected Void doInBackground(Void... p) {
            System.out.println("dev check : contextChange ruleconditions do-inbackground : $$$$$$$$$$$$$$$$$$$$$");

            checkRuleConditions(eventType);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared only after the full pass, including downloads and the history write, so
            // context events that arrive in the meantime are dropped rather than queued.
            inProgress = false;
            System.out.println("dev check : contextChange ruleconditions post-execute : $$$$$$$$$$$$$$$$$$$$$");
        }

        /**
         * Gives the minimum gap, in milliseconds, that must pass since the last push before this
         * rule's push may run. A rule with the same target as the last push uses its own interval;
         * any other target uses the stored global gap. For example, last target A and rule target
         * A with interval 60000 gives 60000, while rule target B with a stored value of -1 gives
         * 300000.
         */
        private long getNextDelay(TargetRule targetRule) {
            boolean isSameTid = isSameAsLastTid(targetRule.getTargetId());
            long timediff = SharedPrefs.getLong("pushGlobalDiffTime", context);
            System.out.println("dev check : contextChange getglobaltimediff : " + isSameTid + " , " + timediff + " , " + targetRule.getIntervalMillis());
            if (isSameTid) {
                timediff = targetRule.getIntervalMillis();
            } else {
                if (timediff == -1) {
                    timediff = 300000;// 5 mins
                }
            }
            return timediff;
        }

        /**
         * Shows one campaign if it is still allowed and its trigger matches, and returns the
         * day-stats object, which may be newly created. canShow is checked against the stored show
         * count and the day stats passed in, then matchAll against the context snapshot. Then the
         * images the campaign type needs are downloaded, and only when status ends true are
         * counters, the record, the day stats and events updated and the display opened. Non-push
         * types return the day stats unchanged if the session has ended by the time the downloads
         * finish.
         */
        private JSONObject runCampaign(TargetRule targetRule, UsageRecord cmpObj, ContextData contextData, JSONObject dayStatsObj) {

            // Kept so the stored count can be written back as this value plus one after a
            // successful show.
            int dbFetchedCount = cmpObj.getShowCount();
            int maxCount = targetRule.getShowLimit();
            boolean isAllowedToRun = targetRule.canShow(targetRule.getType(), context, dbFetchedCount, dayStatsObj);
            System.out.println("dev check : contextChange isAllowedToRun : " + isAllowedToRun + ", " + dbFetchedCount + "," + maxCount);

            if (isAllowedToRun) {
                boolean checkTriggerStatus = targetRule.matchAll(contextData);
                System.out.println("dev check : contextChange triggerRule : " + checkTriggerStatus);
                if (checkTriggerStatus) {

                    String campaignText = cmpObj.getData();
                    String campaignType = targetRule.getType();
                    // icon, image and gifBytes are what the display helpers receive; status and
                    // imageOk start false, so a download that throws or returns nothing leaves the
                    // campaign unshown.
                    Bitmap icon = null, image = null;
                    byte[] gifBytes = null;
                    boolean status = false, imageOk = false;
                    System.out.println("dev check url a0 : " + campaignType + " , " + campaignText);

                    // A push needs two optional images: the icon under "ni" and the expanded image
                    // under "eni"; both must succeed, or be absent, for the push to show.
                    if (campaignType.equalsIgnoreCase("PUSH")) {

                        JSONObject pushObj = null;
                        try {
                            // A parse failure leaves pushObj null, so both URLs stay empty and
                            // both images count as absent, which lets a text-only push show.
                            pushObj = (new JSONObject(campaignText)).getJSONObject("data");
                        } catch (Exception e) {
                        }

                        try {
                            //icon
                            String url = "";
                            if (pushObj != null) {
                                try {
                                    url = pushObj.getString("ni");
                                } catch (Exception e) {
                                }
                            }
                            // An empty URL means no icon is needed, so status is set true without
                            // any request.
                            if (url != null && url.length() > 0) {//has icon url value
                                String file_url = url;
                                if (!file_url.startsWith("http")) {
                                    // Relative paths are appended to the campaign host base with
                                    // its trailing slash cut off, so a path that begins with a
                                    // slash does not produce a doubled slash.
                                    String url_base = "https://a.campaign-host.example/".substring(0, "https://a.campaign-host.example/".length() - 1);
                                    file_url = url_base + file_url;
                                }
                                String imgUrl = file_url;
                                HttpRequester requester;
                                InputStream is = null;
                                try {
                                    requester = new HttpRequester(context);
                                    is = requester.streamRequest(imgUrl);
                                    // status becomes true only when a bitmap was decoded and the
                                    // response code is 200; a null stream leaves it false.
                                    if (is != null) {
                                        Bitmap bmp = BitmapFactory.decodeStream(is, null, null);
                                        icon = bmp;
                                        if (bmp != null && (requester.getStatusCode() == HttpStatus.SC_OK))
                                            status = true;
                                    }
                                    // A non-200 response clears status even if some bytes were
                                    // decoded into a bitmap.
                                    if (requester.getStatusCode() != HttpStatus.SC_OK)
                                        status = false;
                                } catch (Exception ex) {
                                }finally {
                                    // The stream is closed in finally so that a failed decode does
                                    // not leave the connection open.
                                    try {
                                        if(is != null)
                                            is.close();
                                    } catch (IOException e) {
                                    } catch(Exception e) {}
                                }
                            } else status = true;
                        } catch (Exception e) {
                        }

                        // Same download sequence as the icon, but the result goes into image and
                        // the flag into imageOk.
                        try {
                            //expanded image
                            String url = "";
                            if (pushObj != null) {
                                try {
                                    url = pushObj.getString("eni");
                                } catch (Exception e) {
                                }
                            }
                            if (url != null && url.length() > 0) {//has image url value
                                String file_url = url;
                                if (!file_url.startsWith("http")) {
                                    String url_base = "https://a.campaign-host.example/".substring(0, "https://a.campaign-host.example/".length() - 1);
                                    file_url = url_base + file_url;
                                }
                                String imgUrl = file_url;
                                HttpRequester requester;
                                InputStream is = null;
                                try {
                                    requester = new HttpRequester(context);
                                    is = requester.streamRequest(imgUrl);
                                    if (is != null) {
                                        Bitmap bmp = BitmapFactory.decodeStream(is, null, null);
                                        image = bmp;
                                        if (bmp != null && (requester.getStatusCode() == HttpStatus.SC_OK))
                                            imageOk = true;
                                    }
                                    if (requester.getStatusCode() != HttpStatus.SC_OK)
                                        imageOk = false;
                                } catch (Exception ex) {
                                }finally {
                                    try {
                                        if(is != null)
                                            is.close();
                                    } catch (IOException e) {
                                    } catch(Exception e) {}
                                }
                            } else imageOk = true;
                        } catch (Exception e) {
                        }

                        // Both push images must be ready; for example, a good icon with a failed
                        // expanded image gives false, so nothing is shown.
                        status = status && imageOk;

                    }
                    else if (campaignType.equalsIgnoreCase("IN-APP")) {

                        // The in-app layout comes from "mode" inside the data object. If parsing
                        // fails, dataObj is null, the lookup throws and is caught, mode stays
                        // empty, no branch matches, and status stays false.
                        String mode = "";
                        JSONObject dataObj = null;
                        try {
                            dataObj = (new JSONObject(campaignText)).getJSONObject("data");
                        } catch (Exception e) {
                        }
                        //get mode
                        try {
                            mode = dataObj.getString("mode");
                        } catch (Exception e) {
                        }
                        // Fullscreen uses only the "ni" image, which can be either a GIF or a
                        // still bitmap.
                        if (mode.equalsIgnoreCase("Fullscreen")) {

                            gifBytes = null;
                            try {
                                //icon
                                String url = "";
                                if (dataObj != null) {
                                    try {
                                        url = dataObj.getString("ni");
                                    } catch (Exception e) {
                                    }
                                }
                                if (url != null && url.length() > 0) {//has icon url value
                                    String file_url = url;
                                    if (!file_url.startsWith("http")) {
                                        String url_base = "https://a.campaign-host.example/".substring(0, "https://a.campaign-host.example/".length() - 1);
                                        file_url = url_base + file_url;
                                    }
                                    String imgUrl = file_url;
                                    HttpRequester requester;
                                    // GIFs are read as raw bytes and handed to the full view as
                                    // gifBytes instead of being decoded into a Bitmap.
                                    if (imgUrl.contains(".gif")) {
                                        //gif images are kept as raw bytes
                                        InputStream inputStream = null;
                                        try {
                                            requester = new HttpRequester(context);
                                            inputStream = requester.streamRequest(imgUrl);
                                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                                            // Reads the GIF in chunks of up to 65535 bytes until
                                            // the end of the stream; a null stream throws inside
                                            // the try and leaves status false.
                                            byte[] buf = new byte[65535];
                                            int n;
                                            while (-1 != (n = inputStream.read(buf))) {
                                                byteOut.write(buf, 0, n);
                                            }
                                            byteOut.flush();
                                            gifBytes = byteOut.toByteArray();

                                            // In the GIF path the response code is not checked:
                                            // finishing the read is enough to set status true.
                                            status = (gifBytes != null);
                                        } catch (Exception ex) {
                                        }finally {
                                            try {
                                                if(inputStream != null)
                                                    inputStream.close();
                                            } catch (IOException e) {
                                            } catch(Exception e) {}
                                        }
                                    } else {
                                        InputStream is = null;
                                        try {
                                            requester = new HttpRequester(context);
                                            is = requester.streamRequest(imgUrl);
                                            if (is != null) {
                                                Bitmap bmp = BitmapFactory.decodeStream(is, null, null);
                                                icon = bmp;
                                                if (bmp != null && (requester.getStatusCode() == HttpStatus.SC_OK))
                                                    status = true;
                                            }
                                            if (requester.getStatusCode() != HttpStatus.SC_OK)
                                                status = false;
                                        } catch (Exception ex) {
                                        }finally {
                                            try {
                                                if(is != null)
                                                    is.close();
                                            } catch (IOException e) {
                                            } catch(Exception e) {}
                                        }
                                    }
                                } else status = true;
                            } catch (Exception e) {
                            }

                            // Checked after the downloads, because the session can end while they
                            // run; in that case nothing is shown and no counter or record is
                            // touched.
                            if(!isInSession()) {
                                return dayStatsObj; //do nothing
                            }
                            imageOk = true;

                        }
                        else if (mode.equalsIgnoreCase("Mini") ||
                                mode.equalsIgnoreCase("Header") ||
                                mode.equalsIgnoreCase("Footer") ) {
                            //InApp Mini
                            imageOk = true;
                            // Mini, Header and Footer take one image from "ii"; imageOk was preset
                            // true, so only this download's result decides status.
                            try {
                                //icon
                                String url = "";
                                if (dataObj != null) {
                                    try {
                                        url = dataObj.getString("ii");
                                    } catch (Exception e) {
                                    }
                                }
                                if (url != null && url.length() > 0) {
                                    String file_url = url;
                                    if (!file_url.startsWith("http")) {
                                        String url_base = "https://a.campaign-host.example/".substring(0, "https://a.campaign-host.example/".length() - 1);
                                        file_url = url_base + file_url;
                                    }
                                    String imgUrl = file_url;
                                    HttpRequester requester;
                                    InputStream is = null;
                                    try {
                                        requester = new HttpRequester(context);
                                        is = requester.streamRequest(imgUrl);
                                        if (is != null) {
                                            Bitmap bmp = BitmapFactory.decodeStream(is, null, null);
                                            icon = bmp;
                                            if (bmp != null && (requester.getStatusCode() == HttpStatus.SC_OK))
                                                status = true;
                                        }
                                        if (requester.getStatusCode() != HttpStatus.SC_OK)
                                            status = false;
                                    } catch (Exception ex) {
                                    }finally {
                                        try {
                                            if(is != null)
                                                is.close();
                                        } catch (IOException e) {
                                        } catch(Exception e) {}
                                    }
                                } else status = true;
                            } catch (Exception e) {
                            }

                            if(!isInSession()) {
                                return dayStatsObj; //do nothing
                            }

                            // With imageOk already true, this equals the icon result.
                            status = status && imageOk;
                        }

                    }
                    else if (campaignType.equalsIgnoreCase("RATING")) {

                        // A rating dialog has two optional images: "di" fills icon and "ai" fills
                        // image, and both must succeed or be absent.
                        JSONObject dataObj = null;
                        try {
                            dataObj = (new JSONObject(campaignText)).getJSONObject("data");
                        } catch (Exception e) {
                        }

                        try {
                            //dialog image
                            String url = "";
                            if (dataObj != null) {
                                try {
                                    url = dataObj.getString("di");
                                } catch (Exception e) {
                                }
                            }
                            if (url != null && url.length() > 0) {//has image url value
                                String file_url = url;
                                if (!file_url.startsWith("http")) {
                                    String url_base = "https://a.campaign-host.example/".substring(0, "https://a.campaign-host.example/".length() - 1);
                                    file_url = url_base + file_url;
                                }
                                String imgUrl = file_url;
                                HttpRequester requester;
                                InputStream is = null;
                                try {
                                    requester = new HttpRequester(context);
                                    is = requester.streamRequest(imgUrl);
                                    if (is != null) {
                                        Bitmap bmp = BitmapFactory.decodeStream(is, null, null);
                                        icon = bmp;
                                        if (bmp != null && (requester.getStatusCode() == HttpStatus.SC_OK))
                                            status = true;
                                    }
                                    if (requester.getStatusCode() != HttpStatus.SC_OK)
                                        status = false;
                                } catch (Exception ex) {
                                }finally {
                                    try {
                                        if(is != null)
                                            is.close();
                                    } catch (IOException e) {
                                    } catch(Exception e) {}
                                }
                            } else status = true;
                        } catch (Exception e) {
                        }

                        try {
                            //answer image
                            String url = "";
                            if (dataObj != null) {
                                try {
                                    url = dataObj.getString("ai");
                                } catch (Exception e) {
                                }
                            }

                            if (url != null && url.length() > 0) {//has image url value
                                String file_url = url;
                                if (!file_url.startsWith("http")) {
                                    String url_base = "https://a.campaign-host.example/".substring(0, "https://a.campaign-host.example/".length() - 1);
                                    file_url = url_base + file_url;
                                }
                                String imgUrl = file_url;
                                HttpRequester requester;
                                InputStream is = null;
                                try {
                                    requester = new HttpRequester(context);
                                    is = requester.streamRequest(imgUrl);
                                    if (is != null) {
                                        Bitmap bmp = BitmapFactory.decodeStream(is, null, null);
                                        image = bmp;
                                        if (bmp != null && (requester.getStatusCode() == HttpStatus.SC_OK))
                                            imageOk = true;
                                    }
                                    if (requester.getStatusCode() != HttpStatus.SC_OK)
                                        imageOk = false;
                                } catch (Exception ex) {
                                }finally {
                                    try {
                                        if(is != null)
                                            is.close();
                                    } catch (IOException e) {
                                    } catch(Exception e) {}
                                }
                            } else imageOk = true;
                        } catch (Exception e) {
                        }

                        // The session is checked after both downloads, so a session that ends
                        // during them suppresses the dialog.
                        if(!isInSession()) {
                            return dayStatsObj; //do nothing
                        }

                        // The dialog shows only when both images are ready, for example status
                        // true and imageOk false gives false.
                        status = status && imageOk;

                    }
                    else if (campaignType.equalsIgnoreCase("SURVEY")) {
                        //nothing to do for survey

                        if(!isInSession()) {
                            return dayStatsObj; //do nothing
                        }

                        // A survey has no images to download, so it shows whenever the session is
                        // still active.
                        status = true;
                        icon = null;
                        image = null;
                    }

                    System.out.println("dev check url f1 " + status);

                    // Everything below runs only for a campaign that is actually about to be
                    // displayed.
                    if (status) {

                        // A non-push show raises inAppShownCount, and isDisplayBlocked then
                        // returns true. This blocks further in-app campaigns in the same session.
                        if(!targetRule.getType().equalsIgnoreCase("PUSH")) {
                            SessionTracker.inAppShownCount++;
                        } else {
                            //on last serve update counters
                            if(isInSession())
                                SessionTracker.pushInSessionCount++;
                            else
                                SessionTracker.pushOutOfSessionCount++;
                            // Records this push's target so that getNextDelay and the push
                            // ordering in checkRuleConditions can tell a repeat target from a new
                            // one on the next pass.
                            SessionTracker.lastPushTargetId = targetRule.getTargetId();
                        }

                        // Marks the first-ever show of this record, so the received event is
                        // tagged only once while the viewed event is tagged on every show.
                        boolean isReceivedNow = false;
                        ContextDatabase db = ContextDatabase.getInstance(context);
                        long shownTime = System.currentTimeMillis();
                        // The record is updated and saved before the display is opened, so the
                        // stored show count reflects this show even if the display helper fails.
                        cmpObj.setLastShownTime(shownTime);
                        cmpObj.setShowCount(dbFetchedCount + 1);//increase value
                        // Only a zero last-run time on a push is replaced, and it is set to 1
                        // rather than the current time.
                        if(targetRule.getType().equalsIgnoreCase("PUSH") && cmpObj.getLastRunTime() == 0)
                            cmpObj.setLastRunTime(1);//update last run to passed time
                        // A received time of zero or less means the record has never been shown;
                        // it is set to 1 and the flag is raised.
                        if(cmpObj.getReceivedTime() <= 0) {//update received time
                            isReceivedNow = true;
                            cmpObj.setReceivedTime(1);
                        }
                        int updatedRows = db.update(cmpObj);
                        System.out.println("dev check row udpated with cmapgi : " + updatedRows);

                        //start of the current day
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        Date today = calendar.getTime();
                        //update today's count & history
                        int existingTodayCount = 0;
                        // A history record with empty or unreadable data reaches here as null, so
                        // a new object is started.
                        if (dayStatsObj == null) {
                            dayStatsObj = new JSONObject();
                        }
                        // A missing key makes getInt throw, the count stays 0, and the first show
                        // of the day is stored as 1; a second show that day then stores 2.
                        try {
                            existingTodayCount = dayStatsObj.getInt("" + today.getTime());
                        } catch (Exception e) {
                        }
                        try {
                            existingTodayCount += 1;
                            dayStatsObj.put("" + today.getTime(), existingTodayCount);
                        } catch (Exception e) {
                        }
                        System.out.println("dev check : contextChange isAllowedToRun a1 : " + dayStatsObj);

                        // If the text cannot be parsed, the display gets the full campaign text
                        // and the id stays empty.
                        String cmpText = campaignText, cmpId = "";
                        try {
                            JSONObject fullObj = new JSONObject(campaignText);
                            cmpText = fullObj.getJSONObject("data").toString();
                            cmpId = fullObj.getString("_id");
                        } catch (Exception e) {
                        }

                        System.out.println("dev check : contextChange checkRuleConditionMatches a2 : " + campaignType + " , " + cmpText + " , " + cmpId + " , " + isReceivedNow);
                        // The received event is tagged before the viewed event, so the received
                        // event comes first for a first show.
                        if(isReceivedNow)
                            ContextSdk.tagEvent(CampaignTypes.CampaignType.CmpTypeReceived.getLabel(), cmpId, null);
                        ContextSdk.tagEvent(CampaignTypes.CampaignType.CmpTypeViewed.getLabel(), cmpId, null);


                        //trigger notification
                        System.out.println("dev check url f2 ");
                        // Stores the time of this push in the global preference that
                        // checkRuleConditions compares against getNextDelay before allowing the
                        // next push.
                        if (campaignType.equalsIgnoreCase("PUSH")) {
                            System.out.println("dev check url f3 ");

                            //update global breaker too
                            SharedPrefs.putLong("pushLastRunTime", System.currentTimeMillis(), context);

                            new Notifications().showNotificationWithImages(context, cmpId, cmpText, icon, image);
                        } else {
                            if (campaignType.equalsIgnoreCase("IN-APP")) {
                                String mode = "";
                                try {
                                    // The mode is read again from the data object, since cmpText
                                    // holds only that inner object here.
                                    mode = (new JSONObject(cmpText)).getString("mode");
                                } catch (Exception e) {
                                }

                                // Fullscreen is the only view that receives gifBytes; the Mini,
                                // Header and Footer views get the mode string so they can lay
                                // themselves out.
                                if (mode.equalsIgnoreCase("Fullscreen")) {
                                    SdkUtils.startFullView(context, cmpId, cmpText, icon, image, gifBytes);
                                }
                                else {
                                    if (mode.equalsIgnoreCase("Mini") ||
                                            mode.equalsIgnoreCase("Header") ||
                                            mode.equalsIgnoreCase("Footer") ) {
                                        SdkUtils.startInAppView(context, mode, cmpId, cmpText, icon, image);
                                    }
                                }
                            }
                            else if (campaignType.equalsIgnoreCase("RATING")) {
                                SdkUtils.startRatingView(context, cmpId, cmpText, icon, image);
                            } else if (campaignType.equalsIgnoreCase("SURVEY")) {
                                SdkUtils.startInAppSurvey(context, cmpId, cmpText);
                            }
                        }
                    }
                }
            }

            // Also reached when the campaign was not allowed, did not match or failed to download;
            // in those cases the day stats come back unchanged.
            return dayStatsObj;
        }

        /**
         * Runs one full selection pass for a context event. eventType switches on the who, where
         * and when checks, and the what check only for EVENTS. A value matching none of the five
         * leaves all four false, so the main list yields nothing, while force and funnel campaigns
         * still run through runCampaign's own checks.
         */
        public void checkRuleConditions(String eventType) {

            // One context snapshot is taken and used for every campaign in this pass.
            ContextSdk contextSdk = new ContextSdk(context);
            ContextData contextData = contextSdk.getCurrentContext();

            boolean checkWhat = false, checkWho = false, checkWhere = false, checkWhen = false;
            if(eventType == ProfileField.LOCATION.toString()){
                checkWhere = checkWho = checkWhen = true;
            }else if(eventType == ProfileField.TIME.toString()){
                checkWhere = checkWho = checkWhen = true;
            } else if (eventType == ProfileField.INTEREST.toString()) {
                checkWhere = checkWho = checkWhen = true;
            } else if (eventType == ProfileField.EVENTS.toString()){
                checkWhere = checkWho = checkWhen = checkWhat = true;
            } else if (eventType == ProfileField.VARIABLES.toString()) {
                checkWhere = checkWho = checkWhen = true;
            }

            System.out.println("dev check : contextChange ruleconditions : ==========================");

            ContextDatabase db = ContextDatabase.getInstance(context);

            //Fetch today's day & history
            JSONObject dayStatsObj = null;
            // The first history record holds the day-stats JSON, keyed by midnight milliseconds.
            // When none exists, an empty one is inserted so that the write-back at the end of the
            // pass has a record to update.
            List<UsageRecord> historyDataList = db.getRecords(ContextDatabase.CacheTable.ECampaignHistoryTbl, 0, "");
            if (historyDataList != null && historyDataList.size() > 0) {
                //found - exists
                String historyData = historyDataList.get(0).getData();
                if (historyData != null && historyData.length() > 0)
                    try {
                        dayStatsObj = new JSONObject(historyData);
                    } catch (Exception e) {
                    }
            } else { //add new history entry
                UsageRecord historyObj = new UsageRecord();
                historyObj.setTableName(ContextDatabase.CacheTable.ECampaignHistoryTbl.toString());
                historyObj.setData("");//empty data
                db.insertRecord(historyObj);
            }

            //fetch all push campaigns
            List pushDBList = db.getRecords(ContextDatabase.CacheTable.EAppPushCmpTbl, 0, "");
            //fetch all force campaigns
            List forceDBList = db.getRecords(ContextDatabase.CacheTable.EAppAtRiskCmpTbl, 0, "");
            //fetch all boost funnel campaigns
            List boostFunnelDBList = db.getRecords(ContextDatabase.CacheTable.EAppFunnelCmpTbl, 0, "");

            //Fetch all final campaigns
            List dbList = db.getCampaigns();

            System.out.println("dev check : contextChange eventtype:" + eventType + " , ruleCount:" + dbList.size() + " , checkWhat:" + checkWhat + " , checkWho:" + checkWho + " , checkWhere:" + checkWhere + " , checkWhen:" + checkWhen);
            System.out.println("dev check : contextChange currentState : session: " + SessionTracker.inAppShownCount + " , inCount: " + SessionTracker.pushInSessionCount + " , outCount: " + SessionTracker.pushOutOfSessionCount);

            // Used by the push ordering below: a repeat of the last push target is held back only
            // when there is more than one push campaign.
            int pushCampaignCount = 0;
            if(pushDBList != null)
                pushCampaignCount = pushDBList.size();
            TargetRule targetRule;

            //by-pass for 'force'
            if(forceDBList != null &&
                    forceDBList.size() > 0){
                UsageRecord cmpObj;
                String campaignText = "";
                for(Object data : forceDBList) {
                    cmpObj = (UsageRecord) data;
                    campaignText = cmpObj.getData();
                    targetRule = new TargetRule(campaignText);
                    dayStatsObj = runCampaign(targetRule, cmpObj, contextData, dayStatsObj);
                }
            }
            //by-pass for 'funnel'
            if(boostFunnelDBList != null && boostFunnelDBList.size() > 0){
                UsageRecord cmpObj;
                String campaignText = "";
                for(Object data : boostFunnelDBList) {
                    cmpObj = (UsageRecord) data;
                    campaignText = cmpObj.getData();
                    targetRule = new TargetRule(campaignText);
                    dayStatsObj = runCampaign(targetRule, cmpObj, contextData, dayStatsObj);
                }
            }

            // tempCmpObj holds one push candidate that is deferred rather than shown at once;
            // isLastSameCmpFound records that a campaign with the last push's target has been met
            // in this loop.
            boolean isLastSameCmpFound = false;
            UsageRecord tempCmpObj = null;
            UsageRecord cmpObj = null;
            boolean isAllowedToRun = false, doesTriggerMatch = false;
            for(Object data : dbList) {
                cmpObj = (UsageRecord)data;

                String campaignText = cmpObj.getData();
                targetRule = new TargetRule(campaignText);

                //check allowed to show or not
                System.out.println("dev check : contextChange cmp : ------");
                // Both gates are also rechecked inside runCampaign, where the day stats may have
                // grown through earlier shows in this pass.
                isAllowedToRun = targetRule.canShow(targetRule.getType(), context, cmpObj.getShowCount(), dayStatsObj);
                doesTriggerMatch = targetRule.matchAll(contextData);
                if(!isAllowedToRun || !doesTriggerMatch){
                    System.out.println("dev check : contextChange cmp : campaign not to show isAllowedToRun: + " + isAllowedToRun + " , checkTriggerStatus: " + doesTriggerMatch);
                    continue;
                }
                System.out.println("dev check : contextChange cmpData a3 : " + cmpObj.toString());

                if(targetRule.getType().equalsIgnoreCase("PUSH")) {
                    System.out.println("dev check : contextChange pushcondition : type: " + targetRule.getType() + " , isInSession: " + isInSession() + " , lastUpdated: " + cmpObj.getLastRunTime() + " , isInCount: " + isInCountAllowed() + " , isOutCount: " + isOutCountAllowed());
                    //check the time filters now
                    boolean isOkTimediff = false;

                    long giventimediff = getNextDelay(targetRule);
                    long breakerLastRun = SharedPrefs.getLong("pushLastRunTime", context);
                    long currentTime = System.currentTimeMillis();
                    System.out.println("dev check : contextChange timeDiff : NextExecution: " + giventimediff + " , lastPushTime: " + breakerLastRun + " , currentTime: " + currentTime + " , timeDiff: " + (currentTime - breakerLastRun));

                    // A push is allowed when no push time is stored or enough time has passed. For
                    // example, with a gap of 300000 a push 200000 ms after the last one is
                    // skipped, while one 300000 ms after it runs.
                    if(breakerLastRun <= 0)
                        isOkTimediff = true;
                    else if(currentTime - breakerLastRun >= giventimediff) {
                        isOkTimediff = true;
                    } else {
                        if((currentTime - breakerLastRun) < giventimediff)
                            isOkTimediff = false;
                    }

                    if(!isOkTimediff) {
                        System.out.println("dev check : contextChange timeDiff false continue");
                        continue;
                    }
                }
                else {//for in-app
                    // An in-app campaign needs an active session and no blocking; once any in-app
                    // campaign has been shown this session, every later in-app campaign is
                    // skipped.
                    boolean inSession = isInSession();
                    boolean displayBlocked = isDisplayBlocked();
                    System.out.println("dev check : contextChange session-Shown : " + inSession + " , " + displayBlocked);
                    if(!inSession || displayBlocked)
                        continue;
                }

                //assign additional field values
                targetRule.setTag(cmpObj.getTag());
                targetRule.setTag(cmpObj.getKey());

                // A campaign passes if any enabled dimension matches and it has not expired;
                // dimensions that are switched off stay false and cannot make it pass.
                boolean status = false, matchedwho = false, matchedWhat = false, matchedWhere = false, matchedWhen = false;
                if(checkWho)
                    matchedwho = targetRule.matchWho(contextData);
                if(checkWhat){
                    matchedWhat = targetRule.matchWhat(contextData);
                }
                if(checkWhere)
                    matchedWhere = targetRule.matchWhere(contextData);
                if(checkWhen)
                    matchedWhen = targetRule.isActiveNow();
                if(matchedwho || matchedWhere || matchedWhat || matchedWhen) {
                    if(targetRule.isExpired())//is expired
                        status = false;
                    else
                        status = true;
                }
                System.out.println("dev check : contextChange isRuleFiltered : " + status + " , checkWhat:" + matchedWhat + " , checkWho:" + matchedwho + " , checkWhere:" + matchedWhere + " , checkWhen:" + matchedWhen + " , Expired:" + targetRule.isExpired());

                if(!status) continue;

                // When a previous push target exists, the first eligible push is held in
                // tempCmpObj. A later push runs at once only after a campaign with the same target
                // as the last push has been seen. For example, with last target A and candidates A
                // then B, A is held and B runs, which clears the hold, so A is not shown in this
                // pass. If nothing else runs, the held push runs after the loop.
                if(targetRule.getType().equalsIgnoreCase("PUSH")) {
                    System.out.println("dev check : contextChange isPushAllowed : isNotLast: " + hasNoLastTid() + " , isSameAsLast: " + isSameAsLastTid(targetRule.getTargetId()) + " , lastTid: " + SessionTracker.lastPushTargetId + " , ruleTid: " + targetRule.getTargetId() + " , dbSize: " + pushCampaignCount + " , tempCmpobj: " + tempCmpObj + " , cmpObj: " + cmpObj + " , isLastCmpF: " + isLastSameCmpFound);
                    if (!hasNoLastTid()) {//has last tid
                        if (isSameAsLastTid(targetRule.getTargetId()) &&
                                pushCampaignCount > 1 &&
                                tempCmpObj == null) {
                            System.out.println("dev check : contextChange ---- continue with sameAsLastCmp & dbsize >0 & tempCmp null");
                            tempCmpObj = cmpObj;
                            isLastSameCmpFound = true;
                            continue;
                        } else if (!isLastSameCmpFound && tempCmpObj == null) {
                            System.out.println("dev check : contextChange ---- continue with isLastSameCmpFound False & tempCmp null");
                            tempCmpObj = cmpObj;
                            continue;
                        } else if (isSameAsLastTid(targetRule.getTargetId()) && tempCmpObj != null) {
                            System.out.println("dev check : contextChange ---- continue with isSameAsLastCmpId True & tempCmp not null");
                            isLastSameCmpFound = true;
                            continue;
                        } else if (tempCmpObj != null && !isLastSameCmpFound) {
                            System.out.println("dev check : contextChange ---- continue with isLastSameCmpFound False & tempCmp not null");
                            continue;
                        }
                    } else {
                        System.out.println("dev check : contextChange ---- continue with isNoLastCmpId");
                    }
                    System.out.println("dev check : contextChange isCmpAllowed : ToRun");
                    dayStatsObj = runCampaign(targetRule, cmpObj, contextData, dayStatsObj);
                    // Clearing the hold after a push runs means the held candidate is dropped and
                    // not also run after the loop.
                    tempCmpObj = null;
                } else {//--in-app msgs
                    System.out.println("dev check : contextChange isCmpAllowed : ToRun");
                    // Each in-app candidate is passed on, but a successful show raises
                    // inAppShownCount, so isDisplayBlocked skips the rest on later iterations.
                    dayStatsObj = runCampaign(targetRule, cmpObj, contextData, dayStatsObj);
                }
            }//end of fetch loop

            //run the deferred push campaign
            if(tempCmpObj != null){
                System.out.println("dev check : contextChange tempCmpObj not null : ToRun : " + tempCmpObj.getData());
                targetRule = new TargetRule(tempCmpObj.getData());
                dayStatsObj = runCampaign(targetRule, tempCmpObj, contextData, dayStatsObj);
                tempCmpObj = null;
            } else {
                System.out.println("dev check : contextChange tempCmpObj null : ToRun");
            }

            System.out.println("dev check : contextChange isAllowedToRun a3 : " + dayStatsObj);

            // The history record is fetched again so that the updated day stats are written over
            // the stored row; if dayStatsObj is still null, the record is saved unchanged.
            historyDataList = db.getRecords(ContextDatabase.CacheTable.ECampaignHistoryTbl, 0, "");
            if(historyDataList != null && historyDataList.size() > 0) {
                //found - exists
                UsageRecord historyObj = historyDataList.get(0);
                if(historyObj != null && dayStatsObj != null)
                    historyObj.setData(dayStatsObj.toString());
                db.update(historyObj);
            }

            // Called at the end of every pass, after the day stats have been saved.
            TimeTickReceiver.setupTimeTickReceiver(context, false);

        }
    }

    /**
     * Returns true when there is no active session, when an in-app campaign has already been shown
     * this session, or when a campaign view is marked visible.
     */
    private boolean isDisplayBlocked() {
        if (!SessionTracker.sessionActive ||
                SessionTracker.inAppShownCount > 0 ||
                UIEeventsHandler.isCmpgVisible) {
            return true;
        }
        return false;
    }

    /**
     * The comparison ignores case, and a null or empty last target never matches, so a first push
     * never counts as a repeat.
     */
    private boolean isSameAsLastTid(String targetId) {
        if (SessionTracker.lastPushTargetId != null &&
                SessionTracker.lastPushTargetId.length() > 0 &&
                SessionTracker.lastPushTargetId.equalsIgnoreCase(targetId)) {
            return true;
        }
        return false;
    }

    /**
     * True before any push has been shown, which turns off the push ordering in
     * checkRuleConditions.
     */
    private boolean hasNoLastTid() {
        if (SessionTracker.lastPushTargetId == null ||
                SessionTracker.lastPushTargetId.length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * True outside a session, or inside one once at least one in-session push has been counted.
     */
    private boolean isInCountAllowed() {
        if (!SessionTracker.sessionActive ||
                SessionTracker.pushInSessionCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * True inside a session, or outside one once at least one out-of-session push has been
     * counted.
     */
    private boolean isOutCountAllowed() {
        if (SessionTracker.sessionActive ||
                SessionTracker.pushOutOfSessionCount > 0) {
            return true;
        }
        return false;
    }

    private boolean isInSession() {
        if (SessionTracker.sessionActive)
            return true;
        return false;
    }

    /**
     * If a pass is already running, the event is ignored and not queued, so events arriving during
     * a pass are lost and only the next one starts a new pass.
     */
    public void handleContextChangeEvent(String bgndCtxEvent) {
        if(!inProgress) {
            inProgress = true;
            System.out.println("CampaignSdk : handleContextChangeEvent : " + bgndCtxEvent);
            ContextChangeTask task = new ContextChangeTask(bgndCtxEvent);
            // On Honeycomb and later, the thread pool executor is used so this task does not wait
            // behind other AsyncTasks on the default serial executor.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                task.execute(new Void[0]);
            }
        }
    }
}
