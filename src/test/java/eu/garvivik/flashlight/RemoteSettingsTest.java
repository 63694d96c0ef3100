/*
 * Checks the init request that MainActivity sends at launch, how its reply becomes the stored vote
 * interval, and where the request's country code comes from. The launch tests queue one reply on a
 * MockWebServer and point ApiClient.baseUrl at it. The parsing and request tests call ApiClient
 * directly.
 */
package eu.garvivik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    MainActivity openWith(MockResponse reply, boolean online) throws Exception {
        server.enqueue(reply);
        server.start();
        ApiClient.baseUrl = server.url("/").toString();
        Start.device("torch", online);
        return Start.launch(null);
    }

    @Test
    public void storesTheServersVoteInterval() throws Exception {
        MainActivity activity = openWith(new MockResponse().setBody("{\"voteinterval\":5}"), true);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("action=init&ccode=" + DeviceInfo.getCountryCode(activity) + "&version=1", request.getBody().readUtf8());
        assertEquals(5, SettingsStore.getVoteInterval(activity));
    }

    @Test
    public void keepsTheStoredIntervalOnErrorOrOffline() throws Exception {
        MainActivity activity = openWith(new MockResponse().setResponseCode(500), true);
        // A 500 leaves the interval at 2, the value present when none was stored. Since parsing
        // "error" gives 3, the app must skip storing after a failed request rather than store the
        // parsed default.
        assertEquals(2, SettingsStore.getVoteInterval(activity));
        Start.device("torch", false);
        // The offline relaunch must not contact the server, so the count stays at the first
        // request.
        Start.launch(null);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void parsesTheVoteInterval() {
        assertEquals(7, ApiClient.parseVoteInterval("{\"voteinterval\":7}"));
        // A missing key, a null key or a reply that is not JSON falls back to 3.
        assertEquals(3, ApiClient.parseVoteInterval("{}"));
        assertEquals(3, ApiClient.parseVoteInterval("{\"voteinterval\":null}"));
        assertEquals(3, ApiClient.parseVoteInterval("error"));
    }

    @Test
    public void requestInitSaysErrorWithoutAGoodReply() throws Exception {
        // A 404 with a valid body still gives "error", so the status is checked and not only the
        // body. A shut-down server, where the connection fails, gives the same result.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"voteinterval\":7}"));
        server.start();
        ApiClient.baseUrl = server.url("/").toString();
        assertEquals("error", ApiClient.requestInit("de", "1"));
        server.shutdown();
        assertEquals("error", ApiClient.requestInit("de", "1"));
    }

    @Test
    public void countryCodeIsTheNetworksThenTheLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty network country falls back to the default locale's language. A non-empty one is
        // used as it is.
        shadowOf(telephony).setNetworkCountryIso("");
        assertEquals(Locale.getDefault().getLanguage(), DeviceInfo.getCountryCode(context));
        shadowOf(telephony).setNetworkCountryIso("fr");
        assertEquals("fr", DeviceInfo.getCountryCode(context));
    }
}
