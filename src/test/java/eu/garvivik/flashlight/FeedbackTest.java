/*
 * Checks the rating dialog that MainActivity opens after the light has been switched off a set
 * number of times. Each test launches online against a MockWebServer that answers 404, so the
 * stored vote interval keeps its value, which RemoteSettingsTest shows is 2. The run counter in
 * SettingsStore is read after each on-off cycle. Rating sets the counter to -1 and ends the
 * prompts, "later" lets the count go on, and an interval of zero or an offline device stops the
 * counting.
 */
package eu.garvivik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    MockWebServer server = new MockWebServer();
    MainActivity activity;

    /** Online; the server answers "error", so the stored vote interval stays as it is. */
    @Before
    public void openOnline() throws Exception {
        // The reply is queued and baseUrl is set before launch, because launching sends the init
        // request and settles it before returning.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        ApiClient.baseUrl = server.url("/").toString();
        // device() has to come first, because it creates the paused executor that launch() drains.
        Start.device("torch", true);
        activity = Start.launch(null);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void turnOnAndOff() throws Exception {
        Start.step("toggle_btn");
        Start.step("toggle_btn");
    }

    /**
     * getLatestDialog is null until some dialog has been shown, hence the null check.
     */
    static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void opensEverySecondTurnOffUntilRated() throws Exception {
        turnOnAndOff();
        assertEquals(1, SettingsStore.getRunCounter(activity));
        assertFalse(dialogShowing());
        // With an interval of 2, the second turn-off reaches the interval. The counter goes to 1,
        // then back to 0 as the dialog opens.
        turnOnAndOff();
        assertEquals(0, SettingsStore.getRunCounter(activity));
        assertTrue(dialogShowing());
        assertTrue(Start.events().contains("a_vote"));

        Start.step("yes_feedback_dialog_btn");
        assertFalse(dialogShowing());
        assertEquals(-1, SettingsStore.getRunCounter(activity));
        assertEquals(Uri.parse("market://details?id=eu.garvivik.flashlight"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(Start.events().contains("a_vote_do_2nd"));

        turnOnAndOff();
        turnOnAndOff();
        assertEquals(-1, SettingsStore.getRunCounter(activity));
        assertFalse(dialogShowing());
    }

    @Test
    public void laterClosesTheDialogAndTheCountGoesOn() throws Exception {
        turnOnAndOff();
        turnOnAndOff();
        Start.step("no_feedback_dialog_btn");
        assertFalse(dialogShowing());
        assertTrue(Start.events().contains("a_vote_later_2nd"));
        turnOnAndOff();
        assertEquals(1, SettingsStore.getRunCounter(activity));
    }

    @Test
    public void rateOpensTheWebPageWithoutAMarket() throws Exception {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=eu.garvivik.flashlight"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        turnOnAndOff();
        turnOnAndOff();
        Start.step("yes_feedback_dialog_btn");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void neverOpensWithAnIntervalOfZero() throws Exception {
        // This is set after launch, so the zero is read when the light goes off. The counter ends
        // at -1, as it does after rating.
        SettingsStore.setVoteInterval(activity, 0);
        turnOnAndOff();
        turnOnAndOff();
        assertEquals(-1, SettingsStore.getRunCounter(activity));
        assertFalse(dialogShowing());
    }

    @Test
    public void countsNoTurnOffWhileOffline() throws Exception {
        // The activity was launched online, so a count of 0 here shows that the network is checked
        // at turn-off and not only at start.
        Start.device("torch", false);
        turnOnAndOff();
        assertEquals(0, SettingsStore.getRunCounter(activity));
    }
}
