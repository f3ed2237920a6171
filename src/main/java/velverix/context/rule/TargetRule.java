/*
 * Turns one JSON targeting rule into fields at construction, then answers whether the rule applies
 * and whether its content may be shown, using the clock, the device and a ContextData snapshot.
 * parse fills the rule fields once and the match methods only read them. matchAll combines the
 * what, where, time and who groups, while canShow applies the date window, the foreground check,
 * the total cap and the per-day frequency window. The who path runs matchOperands or
 * matchCountConditions, which hand each condition to matchCondition. The what path reads the
 * static SessionTracker.sessionEvents through hasKey, and most parse and lookup failures are
 * caught where they occur, so a bad key leaves a default and a bad condition is skipped.
 */
package velverix.context.rule;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.ContextData;
import velverix.analytics.handler.SessionTracker;

/**
 * A targeting rule parsed from JSON: its validity dates, show frequency,
 * schedule and audience (who / what / where / when) conditions.
 */
public class TargetRule {
    private long lastTime = -1;
    /**
     * Filled from the "_id" key; like the other string fields here it stays empty when its key is
     * missing or the whole JSON fails to parse.
     */
    private String recordId = "";
    /**
     * From "tid"; read back through getTargetId.
     */
    private String targetId = "";
    /**
     * From "t"; read back through getType.
     */
    private String type = "";
    /**
     * Epoch milliseconds from "ed"; -1, and any value of 0 or below, counts as unset in isExpired
     * and canShow.
     */
    private long endDate = -1;
    /**
     * Epoch milliseconds from "sd"; canShow applies its date window only when this is above 0, and
     * isExpired only when both dates are.
     */
    private long startDate = -1;
    /**
     * Raw "fre.show" text. "always" in any case means no cap and a number is the cap on total
     * shows. Anything else parses to 0, which canShow treats as no cap.
     */
    private String showLimit = "";
    /**
     * From "fre.rangeStatus"; canShow acts only on "lt" and "gt", compared without case.
     */
    private String rangeStatus = "";
    /**
     * From "fre.rangeValue"; canShow parses it as an int threshold, and 0 or an unparsable value
     * turns the windowed count check off.
     */
    private String rangeValue = "";
    /**
     * From "fre.pastDays"; canShow parses it as the window length in days ending today, and "0"
     * counts every shown date.
     */
    private String pastDays = "";
    /**
     * Count of intervalUnit units for getIntervalMillis; stays 0 when "fre.interval" is absent.
     */
    private int interval = 0;
    /**
     * From "fre.iUnit"; getIntervalMillis knows only "ss", "mm" and "hh", and the switch matches
     * them case-sensitively.
     */
    private String intervalUnit = "";
    /**
     * From "allweek"; true lets isActiveNow skip the days list.
     */
    private boolean allWeek = false;
    /**
     * Built from "days" only when that array is non-empty. isActiveNow adds one to each entry
     * before comparing with Calendar.DAY_OF_WEEK, so 0 stands for Sunday and 6 for Saturday.
     */
    private ArrayList<Integer> days = null;
    /**
     * From "allday"; true lets isActiveNow skip the hour window.
     */
    private boolean allDay = false;
    private String tag = "";
    /**
     * Hour of day from "time.start", compared with Calendar.HOUR_OF_DAY (0 to 23). -1 means unset,
     * and the hour window needs both ends set.
     */
    private int startHour = -1;
    /**
     * Hour from "time.end", inclusive, so an end of 17 still admits 17:59.
     */
    private int endHour = -1;
    /**
     * Each of the four condition arrays is stored only when its "aud" entry is a non-empty array,
     * so after parse a null field is the only form "no conditions" takes.
     */
    private JSONArray whenConditions = null;
    private JSONArray whereConditions = null;
    private JSONArray whatConditions = null;
    private JSONArray whoConditions = null;
    /**
     * The "data" object serialized back to text with toString; kept only when the object has at
     * least one key.
     */
    private String data = "";


    /**
     * Parsing happens only here. A string that is not a JSON object, or an empty object, leaves
     * every field at its default, which gives a rule with no groups that matchAll passes.
     */
    public TargetRule(String jsonString) {
        parse(jsonString);
    }

    public void setLastTime(long val) {
        this.lastTime = val;
    }

    /**
     * Converts interval to milliseconds according to its unit. For example, interval 5 with "mm"
     * gives 5 * 60 * 1000 = 300000, and an empty or unknown unit gives 0.
     */
    public long getIntervalMillis() {
        long mills = 0;

        if (intervalUnit != null && intervalUnit.length() > 0) {
            switch (intervalUnit) {
                case "ss":
                    mills = this.interval * 1000;
                    break;
                case "mm":
                    mills = (this.interval * 60) * 1000;
                    break;
                case "hh":
                    mills = ((this.interval * 60) * 60) * 1000;
                    break;
                default:
                    break;
            }
        }

        return mills;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getType() {
        return type;
    }

    /**
     * Maps "always" (any case) to -1, a numeric string to its value, and anything else, the empty
     * default included, to 0; "3" gives 3 and "abc" gives 0. canShow reads showLimit directly
     * rather than calling this.
     */
    public int getShowLimit() {
        int _val = 0;
        if (showLimit.equalsIgnoreCase("always")) {
            _val = -1;
        } else {
            try {
                _val = Integer.parseInt(showLimit);
            } catch (Exception ex) {}
        }
        return _val;
    }

    public void setTag(String _tag) {
        this.tag = _tag;
    }

    /**
     * matchAll counts the who group only when this is true; hasWhat and hasWhere play the same
     * part for their groups.
     */
    public boolean hasWho() {
        return whoConditions != null && whoConditions.length() > 0;
    }

    public boolean hasWhat() {
        return whatConditions != null && whatConditions.length() > 0;
    }

    public boolean hasWhere() {
        return whereConditions != null && whereConditions.length() > 0;
    }


    /**
     * Reads the rule fields from its JSON form.
     */

    private void parse(String jsonString) {
        // Each field is read inside its own try block, so a missing or mistyped key affects only
        // that field, which keeps its default; nothing is thrown to the constructor.
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(jsonString);
            if (jsonObj == null) return;
            // An empty object returns here, so every field keeps its default.
            if (jsonObj.length() <= 0) return;
        } catch (Exception ex) {
            return;
        }

        try {
            // Android's JSONObject.getString coerces numbers and booleans to text, so a numeric
            // "_id" is still read.
            recordId = jsonObj.getString("_id");
        } catch (Exception ex) {
        }

        try {
            targetId = jsonObj.getString("tid");
        } catch (Exception ex) {
        }

        try {
            type = jsonObj.getString("t");
        } catch (Exception ex) {
        }


        try {
            // A missing or non-numeric "sd" keeps -1, which leaves the date window off.
            startDate = jsonObj.getLong("sd");
        } catch (Exception ex) {
        }


        try {
            endDate = jsonObj.getLong("ed");
        } catch (Exception ex) {
        }
        try {
            // All frequency settings sit under "fre". When it is missing, getJSONObject throws and
            // the outer catch leaves showLimit, the range fields, pastDays and the interval fields
            // at their defaults.
            JSONObject _fre = jsonObj.getJSONObject("fre");

            if (_fre != null && _fre.length() > 0) {
                try {
                    showLimit = _fre.getString("show");
                } catch (Exception ex) {
                }

                try {
                    rangeStatus = _fre.getString("rangeStatus");
                } catch (Exception ex) {

                }

                try {
                    rangeValue = _fre.getString("rangeValue");
                } catch (Exception ex) {

                }

                try {
                    pastDays = _fre.getString("pastDays");
                } catch (Exception ex) {

                }

                try {
                    // A non-integer "interval" keeps 0, which makes getIntervalMillis return 0
                    // whatever the unit.
                    interval = _fre.getInt("interval");
                } catch (Exception ex) {

                }

                try {
                    intervalUnit = _fre.getString("iUnit");
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {
        }

        try {
            // JSON keys are case-sensitive, so only the lowercase "allweek" and "allday" are read.
            allWeek = jsonObj.getBoolean("allweek");
        } catch (Exception ex) {
        }

        try {
            allDay = jsonObj.getBoolean("allday");
        } catch (Exception ex) {
        }

        try {
            // When "start" or "end" is missing it stays -1, and the hour test in isActiveNow then
            // fails unless allDay is set.
            JSONObject _time = jsonObj.getJSONObject("time");
            if (_time != null && _time.length() > 0) {
                try {
                    startHour = _time.getInt("start");
                } catch (Exception ex) {
                }

                try {
                    endHour = _time.getInt("end");
                } catch (Exception ex) {
                }

            }
        } catch (Exception ex) {
        }

        try {
            JSONArray _days = jsonObj.getJSONArray("days");
            if (_days != null && _days.length() > 0) {
                // The list is created before the loop, so an entry that is not an int stops the
                // loop and keeps the entries read so far. A bad first entry leaves an empty list,
                // which matches no weekday in isActiveNow.
                days = new ArrayList<Integer>();
                for (int i = 0; i < _days.length(); i++) {
                    days.add(new Integer(_days.getInt(i)));

                }
            }
        } catch (Exception ex) {
        }
        try {
            // "aud" holds the four condition arrays under "where", "when", "who" and "what". Each
            // is read in its own try, so one malformed array leaves the others intact.
            JSONObject _audience = jsonObj.getJSONObject("aud");
            if (_audience != null && _audience.length() > 0) {
                try {
                    JSONArray _where = _audience.getJSONArray("where");
                    if (_where != null && _where.length() > 0) {
                        whereConditions = _where;
                    }
                } catch (Exception ex) {
                }

                try {
                    JSONArray _when = _audience.getJSONArray("when");
                    if (_when != null && _when.length() > 0) {
                        whenConditions = _when;
                    }
                } catch (Exception ex) {
                }


                try {
                    JSONArray _who = _audience.getJSONArray("who");
                    if (_who != null && _who.length() > 0) {
                        whoConditions = _who;
                    }
                } catch (Exception ex) {
                }


                try {
                    JSONArray _what = _audience.getJSONArray("what");
                    if (_what != null && _what.length() > 0) {
                        whatConditions = _what;
                    }
                } catch (Exception ex) {
                }


            }
        } catch (Exception ex) {
        }


        try {
            JSONObject _dt = jsonObj.getJSONObject("data");
            if (_dt != null && _dt.length() > 0) {
                // Only an object is accepted; a "data" value of any other type makes getJSONObject
                // throw, and data stays empty.
                data = _dt.toString();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * op true selects the inside-window test and false the outside-window test. start and end are
     * hours of the day compared with nowHour, both inclusive as in isActiveNow: "9-17" covers 9:00
     * through 17:59. An empty operand or operator is rejected before any time test.
     */
    private Boolean matchTimeSlot(String operand, String operator, boolean op, int nowHour, int start, int nowMinute, int nowSec, int end) {
        // Returns a boxed Boolean, which matchTimeConditions adds straight to its matched list.
        Boolean _match = false;
        if (operand == null || operand.length() <= 0 || operator == null || operator.length() <= 0) return false;

        if (op) {
            // Worked case for "9-17": at hour 8 the inside test gives false and the outside test
            // gives true, and at hour 12 the results are reversed.
            if (nowHour >= start && nowHour <= end) {
                _match = true;
            } else {
                _match = false;
            }
        } else {
            if (nowHour < start || nowHour > end) {
                _match = true;
            } else {
                _match = false;
            }
        }


        return _match;
    }

    public String getRecordId() {
        return this.recordId;
    }

    /**
     * Reads the clock once and turns every listed slot into a Boolean. The group passes when at
     * least one slot holds (OR), unlike the AND used by the other condition groups. With no slot
     * evaluated it returns true.
     */
    private boolean matchTimeConditions(JSONArray whenConditions) {
        boolean flag = true;
        ArrayList<Boolean> matched = new ArrayList<Boolean>();
        Calendar cal = Calendar.getInstance();
        int nowDay = cal.get(Calendar.DAY_OF_WEEK);
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowMinute = cal.get(Calendar.MINUTE);
        int nowSec = cal.get(Calendar.SECOND);

        if (whenConditions != null && whenConditions.length() > 0) {

            for (int i = 0; i < whenConditions.length(); i++) {
                try {
                    JSONObject _condition = whenConditions.getJSONObject(i);
                    if (_condition != null) {

                        // Both "operand" and "operator" must be present; otherwise getString
                        // throws and the catch below skips the whole condition.
                        String _operand = _condition.getString("operand");
                        String _operator = _condition.getString("operator");


                        if (_operand.equalsIgnoreCase("time")) {
                            JSONArray _value = _condition.getJSONArray("value");
                            if (_value != null && _value.length() > 0) {
                                // op starts false, so any operator other than "in", not only
                                // "nin", runs the outside-window test.
                                boolean op = false;
                                if (_operator.equalsIgnoreCase("in")) {
                                    op = true;
                                } else if (_operator.equalsIgnoreCase("nin")) {
                                    op = false;
                                }

                                // Example: "in" with ["9-12","14-18"] at 15:20 adds false and then
                                // true, so the condition passes.
                                for (int j = 0; j < _value.length(); j++) {
                                    String _hours = _value.getString(j);
                                    // Entries without a "-" are skipped. A non-numeric hour makes
                                    // parseInt throw, which drops the rest of this condition's
                                    // slots but keeps those already added.
                                    String[] splitHours = _hours.split("-");
                                    if (splitHours != null && splitHours.length >= 2) {
                                        matched.add(matchTimeSlot(_operand, _operator, op, nowHour, Integer.parseInt(splitHours[0]), nowMinute, nowSec, Integer.parseInt(splitHours[1])));
                                    }
                                }
                            }
                        } else if (_operand.equalsIgnoreCase("custom")) {
                            // The "custom" form carries a single "a-b" string and always runs the
                            // inside test; its operator only has to be non-empty.
                            String _hours = _condition.getString("value");
                            if (_hours != null && _hours.length() > 0) {
                                String[] splitHours = _hours.split("-");
                                if (splitHours != null && splitHours.length >= 2) {
                                    boolean op = true;
                                    matched.add(matchTimeSlot(_operand, _operator, op, nowHour, Integer.parseInt(splitHours[0]), nowMinute, nowSec, Integer.parseInt(splitHours[1])));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }


        // One true entry is enough: matched [false, true, false] gives count 1, and the rule
        // passes.
        if (matched.size() > 0) {
            int count = 0;
            for (Boolean b : matched) {
                if (b.booleanValue()) {
                    count++;
                }
            }

            if (count > 0) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    public boolean hasTimeRules() {
        boolean result = false;

        try {
            // True when the rule has any schedule input: when conditions, allWeek, allDay, a
            // non-empty days list, or both hours set. matchAll uses this to decide whether
            // isActiveNow counts as a group. A rule whose only schedule input is allWeek still
            // fails isActiveNow, because the hour test needs allDay or both hours.
            if ((whenConditions != null && whenConditions.length() > 0) || (allWeek) || (allDay) || (!allWeek && days != null && days.size() > 0) || (!allDay && (startHour != -1) && (endHour != -1))) {
                result = true;
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Passes only when the weekday, the hour window and the when conditions all hold. Each part
     * passes by default only where the branches below say so.
     */
    public boolean isActiveNow() {
        boolean result = false;
        boolean matchDay = false;
        boolean matchTime = false;
        boolean matchTimeRules = false;

        Calendar cal = Calendar.getInstance();
        int nowDay = cal.get(Calendar.DAY_OF_WEEK);
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);

        // A rule without a days list is not held to any weekday, as in hasTimeRules.
        if (allWeek || days == null) {
            matchDay = true;
        } else {
            for (Integer d : days) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so each stored day is shifted
                // by one; days [1, 5] match Monday (2) and Friday (6).
                Integer _day = d+1;
                if (nowDay == _day) {
                    matchDay = true;
                    break;
                }
            }
        }


        if (allDay) {
            matchTime = true;
        } else {
            // Both hours must be set and the current hour must lie between them, inclusive. With 9
            // and 17, 17:45 passes and 18:00 fails. Unset hours fail whenever allDay is false.
            if ((startHour != -1) && (nowHour >= startHour) && (endHour != -1) && (nowHour <= endHour)) {
                matchTime = true;
            } else {
                matchTime = false;
            }
        }

        // Only a non-empty when list is evaluated; without one, this part passes.
        if (whenConditions != null && whenConditions.length() > 0) {
            if (whenConditions != null && whenConditions.length() > 0) {
                matchTimeRules = matchTimeConditions(whenConditions);
            }
        } else {
            matchTimeRules = true;
        }

        if (matchDay && matchTime && matchTimeRules) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Asks ActivityManager for the top task and returns its package only when it equals this app's
     * own package, ignoring case. Any other package, an empty task list, a null context or any
     * thrown exception gives "".
     */
    private String getForegroundPackage(Context cxt) {
        String currentApp = "";
        try {
            ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) asks for only the most recent task, and get(0) throws on an empty
            // list, which the catch turns into "".
            currentApp = am.getRunningTasks(1).get(0).topActivity.getPackageName();

            if (!currentApp.equalsIgnoreCase(cxt.getPackageName())) {
                currentApp = "";
            }

        } catch (Exception ex) {
            currentApp = "";
        }

        return currentApp;
    }

    /**
     * The event data is only checked for being non-empty. Each "eq" condition needs the named event to be
     * present in the session events when its value is true, and absent when false. Every evaluated
     * condition must hold (AND). With none evaluated the result is true.
     */
    private boolean matchBooleanConditions(JSONArray eventParams, String eventData) {
        boolean flag = false;
        ArrayList<Boolean> matched = new ArrayList<Boolean>();

        if (eventParams != null && eventParams.length() > 0 && eventData != null && eventData.length() > 0) {
            for (int i = 0; i < eventParams.length(); i++) {
                try {
                    JSONObject eventParamdata = eventParams.getJSONObject(i);
                    if (eventParamdata != null) {
                        String _operand = eventParamdata.getString("operand");
                        String _operator = eventParamdata.getString("operator");
                        // "value" must be readable as a boolean for the condition to count;
                        // otherwise getBoolean throws and the condition is skipped.
                        boolean _value = eventParamdata.getBoolean("value");


                        if (_operand != null && _operand.length() > 0 && _operator != null && _operator.length() > 0) {

                            // Operators other than "eq" record nothing, so they neither pass nor
                            // fail the group.
                            if (_operator.equalsIgnoreCase("eq")) {
                                if (_value) {
                                    // Example:
                                    // {"operand":"purchase","operator":"eq","value":false} with a
                                    // session event keyed "Purchase" finds the key despite the
                                    // case difference and adds false, which fails the group.
                                    if (hasKey(_operand)) {
                                        matched.add(new Boolean(true));
                                    } else {
                                        matched.add(new Boolean(false));
                                    }
                                } else {
                                    if (!hasKey(_operand)) {
                                        matched.add(new Boolean(true));
                                    } else {
                                        matched.add(new Boolean(false));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }

            }
        }


        if (matched.size() > 0) {
            int count = 0;
            for (Boolean b : matched) {
                if (b.booleanValue()) {
                    count++;
                }
            }

            if (matched.size() == count) {
                flag = true;
            }
        } else {
            flag = true;
        }


        return flag;
    }

    /**
     * Evaluates where conditions by "category". Location and Geo use in/nin lists, and Network
     * covers roaming and connection. Every recorded result must be true (AND), conditions that
     * record nothing are ignored, and with nothing recorded the result is true.
     */
    private boolean matchContextConditions(JSONArray eventParams, ContextData context) {
        boolean flag = false;
        ArrayList<Boolean> matched = new ArrayList<Boolean>();
        try {
            // The location type is read before any condition, so a null context or null location
            // type throws here, and the outer catch returns false.
            String location = context.getLocationType().toString();
            // An empty location string also skips every condition, Geo and Network ones included,
            // so the group passes.
            if (eventParams != null && eventParams.length() > 0 && location != null && location.length() > 0) {

                for (int i = 0; i < eventParams.length(); i++) {
                    try {
                        JSONObject eventParamdata = eventParams.getJSONObject(i);
                        if (eventParamdata != null) {
                            String _operand = eventParamdata.getString("operand");
                            String _operator = eventParamdata.getString("operator");
                            // "category" is required; a condition without it throws and is
                            // skipped.
                            String _category = eventParamdata.getString("category");


                            if (_operand != null && _operand.length() > 0 && _operator != null && _operator.length() > 0) {
                                if (_category.equalsIgnoreCase("Location")) {
                                    JSONArray _value = eventParamdata.getJSONArray("value");
                                    try {
                                        location = context.getLocationType().toString();
                                        if(location != null && location.length() > 0) {
                                            if (_value != null && _value.length() > 0) {
                                                boolean isLocationFound = false;
                                                // nin starts from "not found" and flips only on a
                                                // match. Because the comparison ignores case, nin
                                                // ["HOME"] passes for a location of "WORK" and fails
                                                // for "home".
                                                boolean isLocationNotFound = true;
                                                for (int j = 0; j < _value.length(); j++) {
                                                    String _str = _value.getString(j);
                                                    if (_operator.equalsIgnoreCase("in")) {
                                                        if(location.equalsIgnoreCase(_str)) {
                                                            isLocationFound = true;
                                                            break;
                                                        }
                                                    } else if (_operator.equalsIgnoreCase("nin")) {
                                                        if(location.equalsIgnoreCase(_str)) {
                                                            isLocationNotFound = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                // Operators other than in and nin record nothing for
                                                // this condition.
                                                if(_operator.equalsIgnoreCase("in")) {
                                                    if(isLocationFound) {
                                                        matched.add(new Boolean(true));
                                                    } else {
                                                        matched.add(new Boolean(false));
                                                    }
                                                } else if(_operator.equalsIgnoreCase("nin")) {
                                                    if(isLocationNotFound) {
                                                        matched.add(new Boolean(true));
                                                    } else {
                                                        matched.add(new Boolean(false));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                } else if (_category.equalsIgnoreCase("Geo")) {
                                    // A Geo condition looks up its operand as a key of the geo
                                    // metrics object, ignoring key case.
                                    JSONArray _value = eventParamdata.getJSONArray("value");
                                    JSONObject geoData = context.getGeoMetricsData();
                                    if (geoData != null && geoData.length() > 0) {
                                        Iterator<String> keys = geoData.keys();
                                        if (keys != null && keys.hasNext()) {
                                            while (keys.hasNext()) {
                                                try {
                                                    String key = keys.next();
                                                    if (key.equalsIgnoreCase(_operand)) {
                                                        // The stored value must be a String; any other type
                                                        // throws ClassCastException, which is caught for
                                                        // that key, and the condition records nothing.
                                                        String geoVal = (String) geoData.get(key);
                                                        if (_value != null && _value.length() > 0 && geoVal != null) {

                                                            boolean isValueFound = false;
                                                            boolean isValueNotFound = true;
                                                            for (int m = 0; m < _value.length(); m++) {
                                                                String str = _value.getString(m);

                                                                if (_operator.equalsIgnoreCase("in")) {
                                                                    if (str.equalsIgnoreCase(geoVal)) {
                                                                        isValueFound = true;
                                                                        break;
                                                                    }
                                                                } else if (_operator.equalsIgnoreCase("nin")) {
                                                                    if (str.equalsIgnoreCase(geoVal)) {
                                                                        isValueNotFound = false;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            if (_operator.equalsIgnoreCase("in")) {
                                                                if (isValueFound) {
                                                                    matched.add(new Boolean(true));
                                                                } else {
                                                                    matched.add(new Boolean(false));
                                                                }
                                                            } else if (_operator.equalsIgnoreCase("nin")) {
                                                                if (isValueNotFound) {
                                                                    matched.add(new Boolean(true));
                                                                } else {
                                                                    matched.add(new Boolean(false));
                                                                }
                                                            }

                                                        }
                                                    }
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                    } else {
                                        // With no geo data at all, a Geo condition that has values
                                        // fails. With geo data that lacks the operand key, it
                                        // records nothing and is ignored.
                                        if (_value != null && _value.length() > 0) {
                                            matched.add(new Boolean(false));
                                        }
                                    }
                                } else if (_category.equalsIgnoreCase("Network")) {
                                    // Roaming compares getNetworkStatus() with the boolean
                                    // "value": "eq" passes when they match and "ne" when they
                                    // differ; other operators record nothing.
                                    if(_operand.equalsIgnoreCase("roaming")) {
                                        if(_operator.equalsIgnoreCase("eq")) {
                                            boolean isRoaming = eventParamdata.getBoolean("value");
                                            if(context.getNetworkStatus() == isRoaming) {
                                                matched.add(new Boolean(true));
                                            } else {
                                                matched.add(new Boolean(false));
                                            }
                                        } else if(_operator.equalsIgnoreCase("ne")) {
                                            boolean isRoaming = eventParamdata.getBoolean("value");
                                            if(context.getNetworkStatus() != isRoaming) {
                                                matched.add(new Boolean(true));
                                            } else {
                                                matched.add(new Boolean(false));
                                            }
                                        }
                                    } else if(_operand.equalsIgnoreCase("connection")) {
                                        JSONArray _value = eventParamdata.getJSONArray("value");

                                        // A null network type records nothing, so the connection
                                        // condition is ignored.
                                        String _networkType = context.getNetworkType();
                                        if(_value != null && _value.length() > 0 && _networkType != null) {

                                            boolean isValueFound = false;
                                            boolean isValueNotFound = true;
                                            for (int j = 0; j < _value.length(); j++) {
                                                String _str = _value.getString(j);
                                                if (_operator.equalsIgnoreCase("in")) {
                                                    if(_str.equalsIgnoreCase(_networkType)) {
                                                        isValueFound = true;
                                                        break;
                                                    }
                                                } else if (_operator.equalsIgnoreCase("nin")) {
                                                    if(_str.equalsIgnoreCase(_networkType)) {
                                                        isValueNotFound = false;
                                                        break;
                                                    }
                                                }
                                            }

                                            if(_operator.equalsIgnoreCase("in")) {
                                                if(isValueFound) {
                                                    matched.add(new Boolean(true));
                                                } else {
                                                    matched.add(new Boolean(false));
                                                }
                                            } else if(_operator.equalsIgnoreCase("nin")) {
                                                if(isValueNotFound) {
                                                    matched.add(new Boolean(true));
                                                } else {
                                                    matched.add(new Boolean(false));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }

                }
            }


        } catch (Exception ex) {
            // Reached when the first location read fails; exceptions inside the loop are caught
            // per condition instead.
            return false;
        }


        try {
            // AND over the recorded results: [true, true] passes and [true, false] fails.
            if (matched.size() > 0) {
                int count = 0;
                for (Boolean b : matched) {
                    if (b.booleanValue()) {
                        count++;
                    }
                }

                if (matched.size() == count) {
                    flag = true;
                }
            } else {
                flag = true;
            }
        } catch (Exception ex) {
        }
        return flag;
    }

    /**
     * Without where conditions the group passes; otherwise matchContextConditions decides.
     */
    public boolean matchWhere(ContextData context) {
        boolean result = true;
        if (whereConditions != null && whereConditions.length() > 0) {
            if (whereConditions != null && whereConditions.length() > 0) {
                result = matchContextConditions(whereConditions, context);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Without what conditions the group passes; otherwise matchBooleanConditions decides against
     * the keys of the session events.
     */
    public boolean matchWhat(ContextData context) {
        boolean result = true;
        if (whatConditions != null && whatConditions.length() > 0) {
            if (whatConditions != null && whatConditions.length() > 0) {
                result = matchBooleanConditions(whatConditions, context.getEventData());
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Without who conditions the group passes; otherwise every who condition must hold, with
     * matchCondition judging each one.
     */
    public boolean matchWho(ContextData context) {
        boolean result = true;
        if (whoConditions != null && whoConditions.length() > 0) {
            if (whoConditions != null && whoConditions.length() > 0) {
                result = matchOperands(whoConditions, context);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns a status, not a count. It gives 0 when every checked condition passes or there are
     * no who conditions, -1 when any fails, and -2 as soon as an operand outside the allowed set
     * is met.
     */
    public int countWhoMatches(ContextData context) {
        int result = 0;
        if (whoConditions != null && whoConditions.length() > 0) {
            if (whoConditions != null && whoConditions.length() > 0) {
                result = matchCountConditions(whoConditions, context);
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Each group runs only when the rule has it, and the rule passes only when every group that
     * ran passed; a rule with no groups passes. All present groups are evaluated even after one
     * fails. Example: with what and time present, what passing and time failing give totalCheck 2
     * and resultCount 1, so the result is false.
     */
    public boolean matchAll(ContextData context) {
        int totalCheck = 0;
        int resultCount = 0;
        boolean result = true;

        boolean checkWhat = hasWhat();
        boolean checkWhere = hasWhere();
        boolean checkTime = hasTimeRules();
        boolean checkWho = hasWho();

        if (checkWhat) {
            totalCheck++;
            if (matchWhat(context)) {
                resultCount++;
            }
        }

        if (checkWhere) {
            totalCheck++;
            if (matchWhere(context)) {
                resultCount++;
            }
        }


        if (checkTime) {
            totalCheck++;
            if (isActiveNow()) {
                resultCount++;
            }
        }

        if (checkWho) {
            totalCheck++;
            if (matchWho(context)) {
                resultCount++;
            }
        }

        if (totalCheck != resultCount) {
            result = false;
        }

        return result;
    }

    /**
     * Only a rule with both dates above 0 can expire, and it counts as expired both before its
     * start and after its end. Now is shifted by the default zone's current offset before
     * comparing, so in a zone two hours ahead, now is read as 7,200,000 ms later.
     */
    public boolean isExpired() {
        boolean _flag = false;
        long _end = this.endDate;
        long _start = this.startDate;
        if (_end > 0 && _start > 0) {
            // TimeZone.getOffset for an instant includes any daylight saving in effect at that
            // instant.
            long offset = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if ((System.currentTimeMillis() + offset > _end) || (System.currentTimeMillis() + offset < _start)) {
                _flag = true;
            }
        }
        return _flag;
    }

    /**
     * Checks in order: the date window, the foreground package for in-app, rating and survey
     * types, the total show cap, and the windowed frequency count. The first failing check returns
     * false, and passing all of them returns true. totalShowCount and shownDates come from the
     * caller.
     */
    public boolean canShow(String inboxType, Context context, int totalShowCount, JSONObject shownDates) {

        long _end = this.endDate;
        long _start = this.startDate;
        // The date window applies only when a start date is set, and without an end date it stays
        // open. "now" gets the same local-zone shift as in isExpired.
        if (_start > 0) {
            long offset = java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if ((System.currentTimeMillis() + offset < _start) || (_end > 0 && System.currentTimeMillis() + offset > _end)) {
                return false;
            }
        }

        String currentForeGroundApp = getForegroundPackage(context);

        if (inboxType.equalsIgnoreCase("IN-APP") ||
                inboxType.equalsIgnoreCase("RATING") ||
                inboxType.equalsIgnoreCase("SURVEY")) {
            // Only a non-empty package is compared with this app's own; an empty one skips the
            // test.
            if (currentForeGroundApp != null && currentForeGroundApp.length() > 0) {
                if (!currentForeGroundApp.equalsIgnoreCase(context.getPackageName())) {
                    return false;
                }
            }
        }
        // Example: show "3" with totalShowCount 3 returns false. "0" or a non-numeric limit leaves
        // max at 0, which imposes no cap.
        if (!this.showLimit.equalsIgnoreCase("always")) {
            int max = 0;
            try {
                max = Integer.parseInt(showLimit);
            } catch (Exception ex) {
            }

            if (max > 0 && totalShowCount >= max) {
                return false;
            }

        }

        // The windowed check needs all three frequency strings non-empty; otherwise it is skipped.
        if (rangeStatus != null && rangeStatus.length() > 0 && rangeValue != null && rangeValue.length() > 0 && pastDays != null && pastDays.length() > 0) {

            int _ltgt = 0;
            int _duration = -1;
            try {
                // Both parses share one try. If rangeValue fails, pastDays is never parsed and
                // _ltgt stays 0, which skips the check. If only pastDays fails, _duration stays -1
                // and the check is skipped too.
                _ltgt = Integer.parseInt(rangeValue);
                _duration = Integer.parseInt(pastDays);
            } catch (Exception ex) {

            }

            if (_ltgt != 0) {
                if (_duration != -1) {
                    // Keys of shownDates are parsed as longs and compared below with local
                    // midnights in epoch milliseconds, and their values are read as int counts. An
                    // empty object skips the check.
                    if (shownDates != null && shownDates.keys() != null && shownDates.keys().hasNext()) {

                        boolean isAll = false;
                        Date startDate = null;
                        Date endDate = null;
                        boolean calculateDate = true;

                        // pastDays 0 counts every entry, and no window is computed.
                        if (_duration == 0) {
                            isAll = true;
                            calculateDate = false;
                        }

                        if (calculateDate) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date());
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);

                            endDate = cal.getTime();

                            // Window arithmetic for pastDays 7: endDate is today's local midnight,
                            // _duration becomes 6, and startDate is six midnights earlier, so
                            // seven days are counted. For pastDays 1 the two dates coincide, and
                            // only an entry equal to today's midnight counts.
                            _duration = _duration - 1;

                            cal.add(Calendar.DATE, (_duration * -1));

                            startDate = cal.getTime();

                            if (startDate.getTime() != endDate.getTime()) {
                                calculateDate = true;
                            } else {
                                calculateDate = false;
                            }
                        }


                        Iterator<String> shownIterator = shownDates.keys();
                        int showCount = 0;
                        while (shownIterator.hasNext()) {
                            String dateStr = shownIterator.next();
                            long shownDate = Long.parseLong(dateStr);
                            boolean isValid = false;

                            // An entry counts when all entries are counted, when it equals today's
                            // midnight, or, for windows longer than one day, when it is at or
                            // after the window's first midnight.
                            if (isAll) {
                                isValid = true;
                            } else if (shownDate == endDate.getTime()) {
                                isValid = true;
                            } else if (calculateDate) {
                                if (shownDate >= startDate.getTime()) {
                                    isValid = true;
                                }
                            }

                            try {
                                if (isValid) {
                                    // The key is rebuilt from the parsed long to read its count; a
                                    // count that is not an int is skipped by the catch.
                                    showCount = showCount + shownDates.getInt("" + shownDate);
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // Example: "lt" with threshold 3 and in-window counts 1 and 1 gives 2 < 3,
                        // so the rule may still show; one more show makes 3 and returns false.
                        // "gt" lets the rule show only once the count exceeds the threshold, and
                        // any other status checks nothing.
                        if (rangeStatus.equalsIgnoreCase("lt")) {
                            if (showCount < _ltgt) {

                            } else {
                                return false;
                            }
                        } else if (rangeStatus.equalsIgnoreCase("gt")) {
                            if (showCount > _ltgt) {

                            } else {
                                return false;
                            }
                        }
                    }
                }
            }

        }


        return true;
    }


    /**
     * Works in two stages. It first looks up the stored value for the category, as strValue for
     * text sources or objValue for raw values, and then applies the operator to that value and the
     * condition's value. Any exception lands in the outer catch, which returns flag as it stood,
     * false unless a branch had already set it.
     */
    private boolean matchCondition(ContextData context, String _operand, String _operator, String category, Object _value) {
        boolean flag = false;


        try {
            String strValue = null;
            Object objValue = null;

            // An "atrisk" operand takes "True" as its stored value whatever its category, though a
            // Device or Competing Apps lookup below can replace it.
            if (_operand.equalsIgnoreCase("atrisk")) {
                strValue = "True";
            }

            if (category.equalsIgnoreCase("Demographics")) {

            }

            if (category.equalsIgnoreCase("Interests")) {

            }

            if (category.equalsIgnoreCase("Device")) {
                // Device values are looked up by operand, ignoring key case. The first matching
                // key ends the search, and a non-string value leaves strValue unchanged.
                JSONObject deviceData = context.getDeviceMetricsData();
                if (deviceData != null && deviceData.length() > 0) {
                    Iterator<String> keys = deviceData.keys();
                    if (keys != null && keys.hasNext()) {

                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equalsIgnoreCase(_operand)) {
                                try {
                                    strValue = (String) deviceData.get(key);
                                } catch (Exception ex) {

                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (category.equalsIgnoreCase("App Usage")) {
                // App Usage keeps the raw profile value in objValue, so only the time, comparison
                // and eq/ne operators can use it; exists, in and nin read strValue only.
                JSONObject profileData = context.getProfileData();
                if (profileData != null && profileData.length() > 0) {
                    try {
                        Iterator<String> keys = profileData.keys();
                        if (keys != null && keys.hasNext()) {
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key.equalsIgnoreCase(_operand)) {
                                    objValue = profileData.get(key);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }


            if (category.equalsIgnoreCase("Competing Apps")) {
                // Competing apps are kept as JSON array text, whose entries the exists, in and nin
                // branches read for "id" and "package".
                String _apps = context.getCompetingApps();
                if (_apps != null && _apps.length() > 0) {
                    strValue = _apps;
                }
            }


            if (category.equalsIgnoreCase("Custom Vars")) {
                HashMap<String, Object> varData = context.getVariablesData();
                // Custom variables come from a HashMap, so these key lookups are case-sensitive,
                // unlike the Device and App Usage searches.
                if (varData != null && varData.keySet() != null && varData.keySet().size() > 0) {
                    // Keys are tried in this order: "_" + operand, then "_custom_" + operand, then
                    // the operand without a leading "_custom_". For operand "_custom_age" the keys
                    // are "__custom_age", "_custom__custom_age" and "age".
                    boolean _hasPrefixedKey = varData.containsKey("_" + _operand);
                    boolean _hasCustomKey = varData.containsKey("_custom_" + _operand);
                    boolean _hasStrippedKey = false;
                    String _strippedKey = "";

                    if (_operand.startsWith("_custom_")) {
                        // 8 is the length of "_custom_".
                        _strippedKey = _operand.substring(8, _operand.length());
                        _hasStrippedKey = varData.containsKey(_strippedKey);
                    }

                    if (_hasPrefixedKey || _hasCustomKey || _hasStrippedKey) {
                        if (_hasPrefixedKey) {
                            objValue = varData.get("_" + _operand);
                        } else if (_hasCustomKey) {
                            objValue = varData.get("_custom_" + _operand);
                        } else if (_hasStrippedKey) {
                            objValue = varData.get(_strippedKey);
                        }
                    }

                }
            }


            // The time operators treat the stored value as epoch seconds and the condition value
            // as an Integer count of minutes, hours or days. "fs" passes when the stored time is
            // at or after now minus that span, and "ls" when it is at or before. Example: now
            // 1,000,000 s and 30 minutes give threshold 998,200, so fs with 999,000 passes and ls
            // fails.
            if (_operator.equalsIgnoreCase("minutes")) {
                // A stored value that is neither Integer nor Long leaves the result false. A null
                // one throws NullPointerException, which is caught below with the same result.
                if (objValue.getClass() == Integer.class || objValue.getClass() == Long.class) {
                    long _stored = objValue instanceof Long ? (Long) objValue : (Integer) objValue;
                    Integer _val = (Integer) _value;

                    long threshold = (int) (System.currentTimeMillis() / 1000);
                    threshold = (threshold) - (_val * 60);

                    if (_operand.equalsIgnoreCase("fs")) {
                        if (_stored >= threshold) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (_operand.equalsIgnoreCase("ls")) {
                        if (_stored <= threshold) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }

            } else if (_operator.equalsIgnoreCase("hours")) {
                // A missing stored value throws on unboxing, which is caught below, so the
                // condition fails.
                long _stored = objValue instanceof Long ? (Long) objValue : (Integer) objValue;
                Integer _val = (Integer) _value;
                long threshold = (int) (System.currentTimeMillis() / 1000);
                // Uses 60 * 60 seconds per hour of the condition value.
                threshold = (threshold) - (_val * 60 * 60);
                if (_operand.equalsIgnoreCase("fs")) {
                    if (_stored >= threshold) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (_operand.equalsIgnoreCase("ls")) {
                    if (_stored <= threshold) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
            } else if (_operator.equalsIgnoreCase("days")) {
                long _stored = objValue instanceof Long ? (Long) objValue : (Integer) objValue;
                Integer _val = (Integer) _value;
                long threshold = (int) (System.currentTimeMillis() / 1000);
                // Uses 86,400 seconds per day, so 7 days move the threshold back 604,800 s.
                threshold = (threshold) - (_val * 60 * 60 * 24);
                if (_operand.equalsIgnoreCase("fs")) {
                    if (_stored >= threshold) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (_operand.equalsIgnoreCase("ls")) {
                    if (_stored <= threshold) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
            } else if (_operator.equalsIgnoreCase("gt")) {
                // The comparison operators need the condition value in the same boxed type as the
                // stored one, Integer with Integer and so on. A mismatch throws ClassCastException
                // and the result stays false, as it does for a null stored value.
                if (objValue != null) {
                    if (objValue.getClass() == Integer.class) {
                        Integer _stored = (Integer) objValue;
                        Integer _val = (Integer) _value;
                        Integer temp = 0;
                        // For operand "tsd" the condition value is multiplied by 60 before
                        // comparing. For example, "tsd" gt 5 with stored 400 compares 400 > 300
                        // and passes.
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60;
                        } else {
                            temp = _val;
                        }
                        if (_stored > temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Long.class) {
                        Long _stored = (Long) objValue;
                        Long _val = (Long) _value;
                        Long temp = 0l;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60l;
                        } else {
                            temp = _val;
                        }
                        if (_stored > temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Float.class) {
                        Float _stored = (Float) objValue;
                        Float _val = (Float) _value;
                        Float temp = 0f;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60.0f;
                        } else {
                            temp = _val;
                        }
                        if (_stored > temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Double.class) {
                        Double _stored = (Double) objValue;
                        Double _val = (Double) _value;
                        Double temp = 0d;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60d;
                        } else {
                            temp = _val;
                        }
                        if (_stored > temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("lt")) {
                // Same type rules as gt with a strict less-than; "tsd" lt 5 with stored 240
                // compares 240 < 300 and passes.
                if (objValue != null) {
                    if (objValue.getClass() == Integer.class) {
                        Integer _stored = (Integer) objValue;
                        Integer _val = (Integer) _value;
                        Integer temp = 0;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60;
                        } else {
                            temp = _val;
                        }
                        if (_stored < temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Long.class) {
                        Long _stored = (Long) objValue;
                        Long _val = (Long) _value;
                        Long temp = 0l;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60l;
                        } else {
                            temp = _val;
                        }
                        if (_stored < temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Float.class) {
                        Float _stored = (Float) objValue;
                        Float _val = (Float) _value;
                        Float temp = 0f;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60.0f;
                        } else {
                            temp = _val;
                        }
                        if (_stored < temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Double.class) {
                        Double _stored = (Double) objValue;
                        Double _val = (Double) _value;
                        Double temp = 0d;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60d;
                        } else {
                            temp = _val;
                        }
                        if (_stored < temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("gte")) {
                // Inclusive: stored 300 against "tsd" gte 5 passes, since 300 >= 300.
                if (objValue != null) {
                    if (objValue.getClass() == Integer.class) {
                        Integer _stored = (Integer) objValue;
                        Integer _val = (Integer) _value;
                        Integer temp = 0;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60;
                        } else {
                            temp = _val;
                        }
                        if (_stored >= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Long.class) {
                        Long _stored = (Long) objValue;
                        Long _val = (Long) _value;
                        Long temp = 0l;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60l;
                        } else {
                            temp = _val;
                        }
                        if (_stored >= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Float.class) {
                        Float _stored = (Float) objValue;
                        Float _val = (Float) _value;
                        Float temp = 0f;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60.0f;
                        } else {
                            temp = _val;
                        }
                        if (_stored >= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Double.class) {
                        Double _stored = (Double) objValue;
                        Double _val = (Double) _value;
                        Double temp = 0d;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60d;
                        } else {
                            temp = _val;
                        }
                        if (_stored >= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("lte")) {
                // Inclusive upper bound, with the same type and "tsd" rules as gt.
                if (objValue != null) {

                    if (objValue.getClass() == Integer.class) {
                        Integer _stored = (Integer) objValue;
                        Integer _val = (Integer) _value;
                        Integer temp = 0;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60;
                        } else {
                            temp = _val;
                        }
                        if (_stored <= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Long.class) {
                        Long _stored = (Long) objValue;
                        Long _val = (Long) _value;
                        Long temp = 0l;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60l;
                        } else {
                            temp = _val;
                        }
                        if (_stored <= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Float.class) {
                        Float _stored = (Float) objValue;
                        Float _val = (Float) _value;
                        Float temp = 0f;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60.0f;
                        } else {
                            temp = _val;
                        }
                        if (_stored <= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Double.class) {
                        Double _stored = (Double) objValue;
                        Double _val = (Double) _value;
                        Double temp = 0d;
                        if (_operand.equalsIgnoreCase("tsd")) {
                            temp = _val * 60d;
                        } else {
                            temp = _val;
                        }
                        if (_stored <= temp) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("eq")) {
                // eq prefers strValue and compares text without case, so "atrisk" eq "true" passes
                // against "True". Only when strValue is null does it compare objValue by its own
                // type.
                if (strValue != null) {
                    if (((String) _value).equalsIgnoreCase(strValue)) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else if (objValue != null) {
                    if (objValue.getClass() == String.class) {
                        if (((String) objValue).equalsIgnoreCase((String) _value)) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Integer.class) {
                        // The condition value is unboxed as Integer here; a value of another type
                        // throws, and the condition fails.
                        int intValue = (Integer) objValue;
                        if (intValue == (Integer) _value) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Long.class) {
                        long longValue = (Long) objValue;
                        if (longValue == (Long) _value) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Float.class) {
                        float floatValue = (Float) objValue;
                        if (floatValue == (Float) _value) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    } else if (objValue.getClass() == Double.class) {
                        double doubleValue = (Double) objValue;
                        if (doubleValue == (Double) _value) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("ne")) {
                // ne inverts eq for each type. When both strValue and objValue are null it stays
                // false, so a missing variable fails both eq and ne.
                if (strValue != null) {
                    if (((String) _value).equalsIgnoreCase(strValue)) {
                        flag = false;
                    } else {
                        flag = true;
                    }
                } else if (objValue != null) {
                    if (objValue.getClass() == String.class) {
                        if (((String) objValue).equalsIgnoreCase((String) _value)) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    } else if (objValue.getClass() == Long.class) {
                        long longValue = (Long) objValue;
                        if (longValue == (Long) _value) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    } else if (objValue.getClass() == Integer.class) {
                        int intValue = (Integer) objValue;
                        if (intValue == (Integer) _value) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    } else if (objValue.getClass() == Float.class) {
                        float floatValue = (Float) objValue;
                        if (floatValue == (Float) _value) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    } else if (objValue.getClass() == Double.class) {
                        double doubleValue = (Double) objValue;
                        if (doubleValue == (Double) _value) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("exists")) {
                // Only operand "competingapps.apps.0" is handled; "exists" with any other operand
                // gives false.
                if (_operand.equalsIgnoreCase("competingapps.apps.0")) {
                    // Value true passes when at least one listed app's package has a launch intent
                    // on this device; an empty or missing list fails.
                    if ((Boolean) _value) {
                        if (strValue != null && strValue.length() > 0) {
                            JSONArray apps = new JSONArray(strValue);
                            for (int i = 0; i < apps.length(); i++) {
                                JSONObject _app = apps.getJSONObject(i);
                                // Uses the static ContextApplication.appContext, which must be set
                                // before this runs.
                                PackageManager pm = ContextApplication.appContext.getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(_app.getString("package"));
                                if (intent != null) {
                                    flag = true;
                                    break;
                                }
                            }
                        } else {
                            flag = false;
                        }
                    } else {
                        // Value false passes only when no listed package has a launch intent; an
                        // empty or missing list passes.
                        if (strValue != null && strValue.length() > 0) {
                            JSONArray apps = new JSONArray(strValue);
                            flag = true;
                            for (int i = 0; i < apps.length(); i++) {
                                JSONObject _app = apps.getJSONObject(i);
                                PackageManager pm = ContextApplication.appContext.getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(_app.getString("package"));
                                if (intent != null) {
                                    flag = false;
                                    break;
                                }
                            }
                        } else {
                            flag = true;
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("in")) {
                // in reads only strValue, so categories that fill only objValue never pass it. The
                // value must be a JSON array, and one matching entry is enough.
                JSONArray tValues = (JSONArray) _value;
                if (tValues != null && tValues.length() > 0) {
                    if (strValue != null) {
                        for (int i = 0; i < tValues.length(); i++) {
                            try {
                                String str = (String) tValues.get(i);
                                if (str != null && str.length() > 0) {
                                    // For "competingapps.apps.id" an entry counts only when an app
                                    // with that id is in the list and its package has a launch
                                    // intent. An id listed with a package that has no launch
                                    // intent does not count.
                                    if (_operand.equalsIgnoreCase("competingapps.apps.id")) {
                                        try {
                                            boolean isEntryFound = false;
                                            String packageName = "";
                                            JSONArray apps = new JSONArray(strValue);
                                            for (int j = 0; j < apps.length(); j++) {
                                                JSONObject _app = apps.getJSONObject(j);
                                                if (_app.getString("id").equalsIgnoreCase(str)) {
                                                    isEntryFound = true;
                                                    packageName = _app.getString("package");
                                                    break;
                                                }
                                            }

                                            if (isEntryFound) {
                                                if (packageName != null && packageName.length() > 0) {
                                                    PackageManager packageManager = ContextApplication.appContext.getPackageManager();
                                                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);

                                                    if (intent != null) {
                                                        isEntryFound = true;
                                                    } else {
                                                        isEntryFound = false;
                                                    }
                                                } else {
                                                    isEntryFound = false;
                                                }
                                            }

                                            if (isEntryFound) {
                                                flag = true;
                                                break;
                                            }

                                        } catch (Exception ex) {
                                        }


                                    } else {
                                        // Plain text match, ignoring case, against the stored
                                        // value.
                                        if (strValue != null) {
                                            if (str.equalsIgnoreCase(strValue)) {
                                                flag = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            } else if (_operator.equalsIgnoreCase("nin")) {
                JSONArray tValues = (JSONArray) _value;
                if (tValues != null && tValues.length() > 0) {
                    // Passes unless one of the values is matched
                    flag = true;
                    for (int i = 0; i < tValues.length(); i++) {
                        try {
                            String str = (String) tValues.get(i);
                            if (str != null && str.length() > 0) {
                                if (_operand.equalsIgnoreCase("competingapps.apps.id")) {
                                    try {
                                        boolean isEntryFound = false;
                                        String packageName = "";
                                        // With strValue null, new JSONArray throws, the catch
                                        // treats the entry as not found, and nin keeps passing.
                                        JSONArray apps = new JSONArray(strValue);
                                        for (int j = 0; j < apps.length(); j++) {
                                            JSONObject _app = apps.getJSONObject(j);
                                            if (_app.getString("id").equalsIgnoreCase(str)) {
                                                isEntryFound = true;
                                                packageName = _app.getString("package");
                                                break;
                                            }
                                        }

                                        if (isEntryFound) {
                                            if (packageName != null && packageName.length() > 0) {
                                                PackageManager packageManager = ContextApplication.appContext.getPackageManager();
                                                Intent intent = packageManager.getLaunchIntentForPackage(packageName);

                                                if (intent != null) {
                                                    isEntryFound = true;
                                                } else {
                                                    isEntryFound = false;
                                                }
                                            } else {
                                                isEntryFound = false;
                                            }
                                        }

                                        if (isEntryFound) {
                                            flag = false;
                                            break;
                                        }

                                    } catch (Exception ex) {
                                    }


                                } else {
                                    // Any listed value equal to the stored text, ignoring case,
                                    // fails the condition. A null stored value matches nothing, so
                                    // nin passes.
                                    if (strValue != null) {
                                        if (str.equalsIgnoreCase(strValue)) {
                                            flag = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return flag;
    }


    /**
     * Each who entry needs "operand", "operator", "value" and "category"; an entry missing any of
     * them is skipped. All evaluated results must be true, and with none evaluated, which includes
     * a null context, the group passes.
     */
    private boolean matchOperands(JSONArray whoConditions, ContextData context) {
        boolean flag = false;
        ArrayList<Boolean> matched = new ArrayList<Boolean>();

            if (whoConditions != null && whoConditions.length() > 0 && context != null) {

                for (int i = 0; i < whoConditions.length(); i++) {
                    try {
                        JSONObject _condition = whoConditions.getJSONObject(i);
                        if (_condition != null) {
                            String _operand = _condition.getString("operand");
                            String _operator = _condition.getString("operator");
                            Object _value = _condition.get("value");
                            String category = _condition.getString("category");
                            if (_operand != null && _operand.length() > 0 && _operator != null && _operator.length() > 0) {
                                boolean result = matchCondition(context, _operand, _operator, category, _value);
                                matched.add(new Boolean(result));
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }

        if (matched.size() > 0) {
            int count = 0;
            for (Boolean b : matched) {
                if (b.booleanValue()) {
                    count++;
                }
            }

            if (matched.size() == count) {
                flag = true;
            }
        } else {
            flag = true;
        }
        return flag;
    }


    /**
     * Screens each operand against a fixed set before evaluating it with matchCondition. The first
     * operand outside the set returns -2 at once, even when earlier conditions already failed.
     * Otherwise the result is 0 when every evaluated condition passes or none was evaluated, and
     * -1 when any failed.
     */
    private int matchCountConditions(JSONArray conditions, ContextData context) {
        boolean flag = false;
        ArrayList<Boolean> matched = new ArrayList<Boolean>();
        int errorCode = 0;

        if (conditions != null && conditions.length() > 0 && context != null) {

            for (int i = 0; i < conditions.length(); i++) {
                try {
                    JSONObject _condition = conditions.getJSONObject(i);
                    if (_condition != null) {
                        String _operand = _condition.getString("operand");
                        String _operator = _condition.getString("operator");
                        Object _value = _condition.get("value");
                        String category = _condition.getString("category");
                        if (_operand != null && _operand.length() > 0 && _operator != null && _operator.length() > 0) {
                            if(_operand.equalsIgnoreCase("did") ||
                                    _operand.equalsIgnoreCase("d") ||
                                    _operand.equalsIgnoreCase("p") ||
                                    _operand.equalsIgnoreCase("pv") ||
                                    _operand.equalsIgnoreCase("r") ||
                                    _operand.equalsIgnoreCase("av") ||
                                    _operand.equalsIgnoreCase("ap") ||
                                    _operand.equalsIgnoreCase("ac")) {
                                boolean result = matchCondition(context, _operand, _operator, category, _value);
                                matched.add(new Boolean(result));
                            } else {
                                // Early exit: the remaining conditions are not evaluated.
                                return -2;
                            }

                        }
                    }
                } catch (Exception ex) {

                }
            }
        }

        if (matched.size() > 0) {
            int count = 0;
            for (Boolean b : matched) {
                if (b.booleanValue()) {
                    count++;
                }
            }

            if (matched.size() == count) {
                flag = true;
            }
        } else {
            flag = true;
        }

        if(!flag) {
            errorCode = -1;
        } else {
            errorCode = 0;
        }

        return errorCode;
    }

    /**
     * Scans the static SessionTracker.sessionEvents array for an event whose "key" equals the
     * given name, ignoring case. The whole loop sits in one try, so an event without "key" or a
     * null array ends the scan with whatever was found so far.
     */
    private boolean hasKey(String key) {
        boolean flag = false;
        try {
            for (int i = 0; i < SessionTracker.sessionEvents.length(); i++) {
                JSONObject event = SessionTracker.sessionEvents.getJSONObject(i);
                if (event != null) {
                    String _key = event.getString("key");

                    if (_key.equalsIgnoreCase(key)) {
                        flag = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return flag;
    }
}
