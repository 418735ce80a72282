/*
 * Robolectric tests for the ad row that sits at the top of the app list and for how the ad loader
 * reads replies, builds requests and reports network errors. The list tests run against
 * OnlineApiServer, which serves ads from an inventory file. The loader tests run against a local
 * HttpServer started by serve(): each test sets the shared reply and delay fields before calling
 * load(). load() records either the loaded loader or the error code in outcome, and waits with
 * settle until outcome is set. The handler appends every request body it receives to requests.
 */
package com.ixrevo.MyAppSharer;

import static com.ixrevo.MyAppSharer.Launch.install;
import static com.ixrevo.MyAppSharer.Launch.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ads.nativead.core.support.AdLoadListener;
import com.garleno.nativead.GarleNoAdLoader;
import com.garleno.nativead.LoadErrorCode;
import com.garleno.onlineapi.OnlineApiServer;
import com.mopub.common.ClientMetadata;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Request bodies in the order the local server got them; the handler thread adds them, so a
     * test reads requests.get(0) as its first request.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it at
     * answer time, so a test can change the reply between two loads.
     */
    private volatile String reply;
    /**
     * Milliseconds the handler sleeps before answering; it stays 0 unless a test sets it, so
     * replies are otherwise immediate.
     */
    private volatile int delay;
    private Object outcome; // the loaded ad's loader, or the error code

    @Before
    public void installApps() throws Exception {
        install("Notes", "com.example.notes", false);
        install("Chess", "org.example.chess", false);
    }

    @Test
    public void adRowComesFirstAndATapIsCountedAndOpensTheStore() throws Exception {
        OnlineApiServer server = new OnlineApiServer(OnlineApiServer.INVENTORY);
        MyAppSharer activity = Launch.start(server.url());
        RecyclerView list = activity.findViewById(R.id.appList);
        // The ad takes position 0, so the apps start at position 1 in label order (Chess before
        // Notes), and toAppPosition maps adapter position 1 back to app index 0.
        assertEquals("Notes Pro", ((TextView) list.getChildAt(0).findViewById(R.id.adTitle)).getText());
        assertEquals("INSTALL", ((TextView) list.getChildAt(0).findViewById(R.id.adCta)).getText());
        assertEquals("Chess", ((TextView) list.getChildAt(1).findViewById(R.id.appItemTitle)).getText());
        assertEquals(0, ((AdRecyclerViewAdapter) list.getAdapter()).toAppPosition(1));

        // Checking the box at adapter position 1 must mark app 0, so the share links hold Chess
        // only; this proves the click goes through the ad offset.
        list.getChildAt(1).findViewById(R.id.appItemIconCheckbox).performClick();
        AppListAdapter appListAdapter = Launch.field(activity, "appListAdapter");
        assertEquals(Arrays.asList("Chess: https://play.google.com/store/apps/details?id=org.example.chess"),
                appListAdapter.buildShareLinks());

        // Tapping the ad opens its store page with ACTION_VIEW, while the click URL is fetched in
        // the background, so the click count is awaited with settle before it is asserted.
        list.getChildAt(0).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.notespro", store.getDataString());
        settle(() -> server.clicks("notes-pro") == 1);
        assertEquals(1, server.clicks("notes-pro"));
        server.stop();
    }

    @Test
    public void withNoServerThereIsNoAdRowAndTheListWorks() {
        // A null URL means no ad server, so position 0 is an app row (Chess) and toAppPosition(1)
        // gives 1 with no offset.
        MyAppSharer activity = Launch.start(null);
        RecyclerView list = activity.findViewById(R.id.appList);
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, ((AdRecyclerViewAdapter) list.getAdapter()).toAppPosition(1));
        assertEquals("Chess", ((TextView) list.getChildAt(0).findViewById(R.id.appItemTitle)).getText());
    }

    @Test
    public void repliesAreReadByTheRules() throws Exception {
        HttpServer server = serve();
        // An ad with 320x50 creatives is not taken even though it has a call to action, so the
        // load ends with NO_FILL.
        reply = reply("320x50", "\"app_cta\":\"GET\",");
        assertEquals(LoadErrorCode.NO_FILL, load("token"));
        // A missing app_cta key, a JSON null and an empty string all fall back to the same default
        // text.
        for (String cta : new String[]{"", "\"app_cta\":null,", "\"app_cta\":\"\","}) {
            reply = reply("1200x627", cta);
            assertEquals("DOWNLOAD NOW!", ((GarleNoAdLoader) load("token")).getNativeAd().cta);
        }
        // clearListener is called right after loadAd, so outcome is never set; the test waits on
        // getNativeAd instead, which shows the ad is still stored without a listener.
        GarleNoAdLoader cleared = new GarleNoAdLoader(RuntimeEnvironment.getApplication());
        cleared.loadAd("token", null);
        cleared.clearListener();
        settle(() -> cleared.getNativeAd() != null);
        assertEquals("Chess Club", cleared.getNativeAd().getTitle());
        // A reply that parses as JSON but has no ad_units fails with OTHER rather than NO_FILL.
        reply = "{}";
        assertEquals(LoadErrorCode.OTHER, load("token"));
        server.stop(0);
    }

    @Test
    public void requestsCarryTheTokenUnitAndDeviceIdAndNeedAToken() throws Exception {
        HttpServer server = serve();
        reply = reply("1200x627", "");
        // A null token fails with NO_TOKEN before any request goes out, which the empty requests
        // list confirms.
        assertEquals(LoadErrorCode.NO_TOKEN, load(null));
        assertEquals(0, requests.size());

        assertTrue(load("secret") instanceof GarleNoAdLoader);
        // Index 0 is the "secret" request, because the null-token load sent nothing.
        JSONObject request = new JSONObject(requests.get(0));
        assertEquals("secret", request.getString("access_token"));
        assertEquals("native_1200x627", request.getJSONArray("ad_units").getJSONObject(0).getString("ad_unit_id"));
        // gaid is the device id after its first colon, so "ifa:abc" gives "abc"; with no colon,
        // indexOf gives -1 and substring(0) keeps the whole id.
        String deviceId = ClientMetadata.getInstance().getDeviceId();
        assertEquals(deviceId.substring(deviceId.indexOf(':') + 1),
                request.getJSONObject("user_info").getJSONObject("user_id").getString("gaid"));
        server.stop(0);
    }

    @Test
    public void aStoppedServerIsANetworkFailureAndASlowOneATimeout() throws Exception {
        HttpServer server = serve();
        reply = reply("1200x627", "");
        // A 6000 ms delay must outlast the loader's timeout and give NETWORK_TIMEOUT; once the
        // server is stopped, the connection itself fails and gives NETWORK_FAILED.
        delay = 6000;
        assertEquals(LoadErrorCode.NETWORK_TIMEOUT, load("token"));
        server.stop(0);
        assertEquals(LoadErrorCode.NETWORK_FAILED, load("token"));
    }

    private HttpServer serve() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is stored before the delay, so a request is recorded even when the loader
            // times out waiting for the reply.
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // If the sleep is interrupted, the exchange is left without a response.
                return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The loader's requests are sent to this URL; the port is read from the bound address,
        // because port 0 was asked for.
        System.setProperty("garleno.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/online");
        return server;
    }

    /**
     * A new loader is made on each call and outcome is cleared first, so a result from an earlier
     * load is never returned; on success this gives the loader, on failure the LoadErrorCode.
     */
    private Object load(String token) {
        outcome = null;
        GarleNoAdLoader loader = new GarleNoAdLoader(RuntimeEnvironment.getApplication());
        loader.setListener(new AdLoadListener() {
            @Override
            public void onLoaded(GarleNoAdLoader loader) {
                outcome = loader;
            }

            @Override
            public void onLoadFailed(Exception e, LoadErrorCode errorCode) {
                outcome = errorCode;
            }
        });
        loader.loadAd(token, null);
        settle(() -> outcome != null);
        return outcome;
    }

    /**
     * Builds a reply with one ad unit holding one ad. cta is spliced in just before app_rating, so
     * it must be empty or end with a comma: reply("1200x627", "") gives an app_info with no
     * app_cta key.
     */
    private static String reply(String dimensions, String cta) {
        return "{\"ad_units\":[{\"ads\":[{\"app_info\":{\"app_name\":\"Chess Club\",\"app_description\":\"Play\","
                + cta + "\"app_rating\":4,\"app_icon\":\"i\",\"app_store_page\":\"s\"},"
                + "\"tracking_urls\":{\"impression_url\":\"i\",\"click_url\":\"c\"},"
                + "\"creatives\":{\"image_url\":\"b\",\"image_dimensions\":\"" + dimensions + "\"}}]}]}";
    }
}
