/*
 * Runs in-app, rating and survey campaigns end to end inside a Robolectric host activity. setUp
 * serves seven campaigns, registers, sets the level variable and starts the host; show() then sets
 * the screen variable so the rules pick one campaign and start UIEeventsHandler, which each test
 * drives through its views. Results are read back from the server as the event keys tagged for the
 * device and the responses it received.
 */
package velverix.context.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevan.commandomission2.HostLauncherActivity;
import com.selnevan.commandomission2.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.model.Types.CampaignTypes.CampaignType;
import velverix.testsupport.SdkTestSupport;

/**
 * In-app campaigns the rules reach while a session is on open their screens
 * (UIEeventsHandler), whose controls tag the campaign's events and send its responses.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppScreensTest {

    private SdkServer server;
    private ActivityController<HostLauncherActivity> host;

    /** A campaign shown whenever the custom variable "screen" names it. */
    private static JSONObject campaign(String name, String type, String data) throws Exception {
        // Builds the campaign JSON with single quotes, which org.json accepts; it is on all week
        // and all day, shown always, and its audience matches when _custom_screen equals name, so
        // the screen variable alone decides which campaign appears. For "mini" the id is cmp-mini
        // and the template t-mini.
        return new JSONObject("{'_id':'cmp-" + name + "','tid':'t-" + name + "','t':'" + type + "','allweek':true,'allday':true,"
                + "'fre':{'show':'always'},'aud':{'who':[{'category':'Custom Vars','operand':'_custom_screen','operator':'eq','value':'"
                + name + "'}]},'data':" + data + "}");
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdkState();
        // full leaves 'ni' open so each caller appends its own image path and brace: full +
        // "'/media/levelup.gif'}" closes the data object.
        String full = "{'mode':'Fullscreen','nh':'Level up!','nd':'You reached {{level}}','aurl':'https://shop.example/levelup','at':'Open shop','sa':true,'ni':";
        // banner begins by closing the mode string: "{'mode':'Mini" + banner gives
        // {'mode':'Mini','nd':'Coins inside',...}.
        String banner = "','nd':'Coins inside','ii':'/media/coin.png','aurl':'https://shop.example/coins'}";
        JSONObject data = SdkServer.defaultData().put("campaigns", new JSONArray()
                .put(campaign("full", "IN-APP", full + "'/media/levelup.png'}"))
                .put(campaign("gif", "IN-APP", full + "'/media/levelup.gif'}"))
                .put(campaign("mini", "IN-APP", "{'mode':'Mini" + banner))
                .put(campaign("header", "IN-APP", "{'mode':'Header" + banner))
                .put(campaign("footer", "IN-APP", "{'mode':'Footer" + banner))
                .put(campaign("rating", "RATING", "{'q':'Enjoying it?','m':'Thanks!','at':'Rate','di':'/media/star.png','ai':'/media/star-on.png'}"))
                .put(campaign("survey", "SURVEY", "{'q':[{'qt':'Play daily?','t':'radiobuttonchoice','oo':false,'qo':[{'ot':'Yes'},{'ot':'No'}]},"
                        + "{'qt':'Best mode?','t':'radiobuttonchoice','oo':true,'st':'Your mode','qo':[{'ot':'Arena'},{'ot':'Story'}]}]}")));
        server = SdkTestSupport.startServer(data);
        SdkTestSupport.startRegistered(server);
        // Level 7 fills the {{level}} placeholder in the full-screen text.
        ContextSdk.setCustomVariable("level", 7, app());
        // setup() takes the host through create, start and resume, so a session is running when
        // the rules start a screen.
        host = Robolectric.buildActivity(HostLauncherActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.finish(server);
    }

    /** Names the campaign to show; the rules run and the host runs the screen they start. */
    private static ActivityController<UIEeventsHandler> show(String name) throws Exception {
        // Lets any running pass end first, so the variable change below is judged by a fresh pass.
        SdkTestSupport.awaitRulesIdle();
        ContextSdk.setCustomVariable("screen", name, app());
        // Returns the controller of the screen the rules started; callers use get() for the
        // activity or read its intent extras.
        return SdkTestSupport.runStartedActivity(UIEeventsHandler.class);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void assertOpened(String url) {
        // getNextStartedActivity takes the intent off the queue, so each opened URL is checked
        // once.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    private List<String> events() {
        // Reads the device's event keys under the server's lock; before the device is known to the
        // server the list is empty.
        synchronized (server) {
            SdkServer.Device device = server.device(Api.getDeviceId(app()));
            return device == null ? List.of() : device.eventKeys();
        }
    }

    private JSONObject response() throws Exception {
        SdkServer.Device device = server.device(Api.getDeviceId(app()));
        // Waits until exactly one response has arrived and returns it.
        await("response sent", () -> device.responses.size() == 1);
        return device.responses.get(0);
    }

    @Test
    public void theFullScreenShowsTheCampaignOpensItsUrlAndTagsClickedOrDeleted() throws Exception {
        UIEeventsHandler full = show("full").get();
        // isCmpgVisible is static, so it reports whether a campaign screen is open regardless of
        // which activity asks.
        assertTrue(UIEeventsHandler.isCmpgVisible);
        assertEquals("Level up!", text(full.findViewById(R.id.headerTitle)));
        // The subtitle is nd with {{level}} replaced by the level variable, 7.
        assertEquals("You reached 7", text(full.findViewById(R.id.headerSubTitle)));
        assertEquals("Open shop", text(full.findViewById(R.id.actionButton)));
        assertEquals(View.VISIBLE, full.findViewById(R.id.expandedImg).getVisibility());
        // The action button opens aurl with ACTION_VIEW, finishes the screen and clears
        // isCmpgVisible.
        full.findViewById(R.id.actionButton).performClick();
        assertOpened("https://shop.example/levelup");
        assertTrue(full.isFinishing());
        assertFalse(UIEeventsHandler.isCmpgVisible);

        // Rebuilds the screen from the same intent to try the cancel button on the same campaign.
        UIEeventsHandler again = Robolectric.buildActivity(UIEeventsHandler.class, full.getIntent()).setup().get();
        again.findViewById(R.id.cancelButton).performClick();
        assertTrue(again.isFinishing());
        await("clicked, then deleted", () -> events().containsAll(List.of("Campaign_Viewed", "Campaign_Clicked", "Campaign_Deleted")));
        // Clicked must be tagged before Deleted, matching the order of the two taps.
        assertTrue(events().indexOf("Campaign_Clicked") < events().indexOf("Campaign_Deleted"));
    }

    @Test
    public void aFullScreenGifComesAsItsBytesToTheGifView() throws Exception {
        UIEeventsHandler full = show("gif").get();
        // For a .gif image the bytes arrive in the cmpimg3 extra, starting with the GIF header
        // GIF89a; the GIF view shows and the still image view is hidden.
        assertEquals("GIF89a", new String(full.getIntent().getByteArrayExtra("cmpimg3"), 0, 6));
        assertEquals(View.VISIBLE, full.findViewById(R.id.expandedGif).getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.expandedImg).getVisibility());
    }

    @Test
    public void oneBannerASessionOpensItsUrlOnATapOnItAndClosesOnATapBeside() throws Exception {
        ActivityController<UIEeventsHandler> mini = show("mini");
        // The banner mode picks the layout passed in the resid extra.
        assertEquals(R.layout.appice_sdk_inappminiview, mini.getIntent().getIntExtra("resid", 0));
        assertEquals("Coins inside", text(mini.get().findViewById(R.id.headerTitle)));
        assertNotNull(mini.get().mCampaignImg1);
        // A tap on the info layout opens the banner's aurl and tags Campaign_Clicked.
        mini.get().findViewById(R.id.infolayout).performClick();
        assertOpened("https://shop.example/coins");
        await("clicked", () -> events().contains("Campaign_Clicked"));

        SdkTestSupport.awaitRulesIdle();
        ContextSdk.setCustomVariable("screen", "header", app());
        SdkTestSupport.awaitRulesIdle();
        // A second in-app campaign in the same session must start no activity; peek leaves the
        // queue as it is.
        assertNull("one in-app campaign a session", shadowOf(app()).peekNextStartedActivity());

        // The host leaves for longer than the session timeout and comes back: a new session.
        mini.pause().stop().destroy();
        host.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.resume();
        ActivityController<UIEeventsHandler> header = show("header");
        assertEquals(R.layout.appice_sdk_inappheaderview, header.getIntent().getIntExtra("resid", 0));
        assertEquals("Coins inside", text(header.get().findViewById(R.id.headerTitle)));
        // A tap on the root layout beside the banner finishes it without opening any URL and tags
        // Campaign_Deleted.
        header.get().findViewById(R.id.rootlayout).performClick();
        assertTrue(header.get().isFinishing());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        await("deleted", () -> events().contains("Campaign_Deleted"));
    }

    @Test
    public void aRatingSendsTheChosenStars() throws Exception {
        UIEeventsHandler rating = show("rating").get();
        assertEquals("Enjoying it?", text(rating.findViewById(R.id.headerTitle)));
        assertNotNull(rating.mCampaignImg1);
        assertNotNull(rating.mCampaignImg2);
        // Choosing five stars, then four, leaves four chosen and the label at "liked it"; only the
        // last choice is sent.
        rating.findViewById(R.id.button5).performClick();
        rating.findViewById(R.id.button4).performClick();
        assertEquals("liked it", text(rating.findViewById(R.id.headerRateTxt)));
        rating.findViewById(R.id.actionButton).performClick();
        JSONObject response = response();
        // The response names the campaign in cmpids, carries the rating type code, and gives the
        // stars as the string "4".
        assertEquals("[\"cmp-rating\"]", response.getJSONArray("cmpids").toString());
        assertEquals(CampaignType.CmpTypeRating.getCode(), response.getInt("type"));
        assertEquals("4", response.getString("response"));
    }

    /** The page of the pager whose question is given. */
    private static ViewGroup page(ViewPager pager, String question) {
        // Finds the page by its header text rather than by child index; fails the test when no
        // page shows that question.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (question.equals(text(pager.getChildAt(i).findViewById(R.id.headerTitle)))) {
                return (ViewGroup) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + question);
    }

    private static View option(ViewGroup page, String option) {
        ViewGroup group = page.findViewById(R.id.radioGroup);
        // Finds a radio option by its text; fails the test when the page has no such option.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (option.equals(text(group.getChildAt(i)))) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + option);
    }

    @Test
    public void aSurveyShowsSubmitOnItsLastPageAndSendsEachAnswer() throws Exception {
        UIEeventsHandler survey = show("survey").get();
        ViewPager pager = survey.findViewById(R.id.questionPager);
        View submit = survey.findViewById(R.id.actionButton);
        // Submit stays hidden until the last page is current.
        assertEquals(View.GONE, submit.getVisibility());
        option(page(pager, "Play daily?"), "Yes").performClick();
        ViewGroup second = page(pager, "Best mode?");
        // Other appears on the page whose question has 'oo':true, though it is not in its qo list;
        // choosing it lets the text field carry the answer.
        option(second, "Other").performClick();
        EditText answer = second.findViewById(R.id.editText);
        // Saved to check that the input type comes back once the pager settles.
        int typing = answer.getInputType();
        answer.requestFocus();
        answer.setText("Co-op");
        // A swipe blocks typing while the pages move and gives it back once they settle.
        pager.beginFakeDrag();
        pager.fakeDragBy(-40);
        // While the pages are dragged the field's input type is TYPE_NULL, so it takes no typing.
        assertEquals(InputType.TYPE_NULL, answer.getInputType());
        pager.endFakeDrag();
        // Idling the main looper and calling computeScroll drive the pager's settle to its end,
        // after which the saved input type must be back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        pager.computeScroll();
        assertEquals(typing, answer.getInputType());
        // Page 1 is the last of two, so submit becomes visible.
        pager.setCurrentItem(1, false);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();

        JSONObject response = response();
        assertEquals(CampaignType.CmpTypeSurvey.getCode(), response.getInt("type"));
        // Each answer is sent under its question text as qid; a listed option gives value, and
        // Other is sent as "other" with the typed text in extra.
        assertEquals(new JSONArray("[{'campid':'cmp-survey','response':[{'qid':'Play daily?','value':'Yes','extra':''},"
                + "{'qid':'Best mode?','value':'other','extra':'Co-op'}]}]").toString(), response.getJSONArray("response").toString());
    }
}
