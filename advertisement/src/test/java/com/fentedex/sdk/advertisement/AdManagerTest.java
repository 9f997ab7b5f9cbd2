/*
 * Robolectric tests for AdManager that load an ad list from a local HTTPS AdServer and check ad
 * selection, show counting and reporting. setUp resets the singleton by reflection, takes a fresh
 * AdManager and installs a listener that logs loaded, changed and error:<message> into events.
 * load() calls initAdData(true) and requires exactly one loaded callback. The ADS fixture gives
 * placement home four ads with show counts 0, 1, 1 and 2 (ad 3 is top) and a DEFAULT list holding
 * ad 9. Report tests count the requests the AdServer recorded: index 0 is always the list request
 * from load(), so reports start at index 1.
 */
package com.fentedex.sdk.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fentedex.stubs.AdServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /** Ad 1 is the host app itself, so it counts as installed; ad 3 is a top ad. */
    private static final String ADS = "{\"home\":["
            + ad(1, "com.fentedex.sample.host", 0, false) + ","
            + ad(2, "com.example.two", 1, false) + ","
            + ad(3, "com.example.top", 1, true) + ","
            + ad(4, "com.example.four", 2, false) + "],"
            + "\"DEFAULT\":[" + ad(9, "com.example.nine", 1, false) + "]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write so polling can read the log while callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Context context;
    private AdServer server;
    private AdManager manager;

    @Before
    public void setUp() throws Exception {
        resetInstance();
        context = RuntimeEnvironment.getApplication();
        // Created before any server exists, so every test shares the same listener wiring and
        // starts from an empty manager.
        manager = AdManager.getInstance(context);
        manager.setListener(new AdListener() {
            @Override
            public void onAdError(String error) {
                events.add("error:" + error);
            }

            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onDataChanged() {
                events.add("changed");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        resetInstance();
    }

    @Test
    public void initAdDataLoadsAdsPerPlacementOncePerRefresh() throws Exception {
        // Before any load, isDataOK is false for home.
        assertFalse(manager.isDataOK("home"));
        startServer();
        // This language must appear as the request's language field; the next test shows that the
        // device locale is sent when none is set.
        manager.setLanguage("de");
        load();

        assertEquals(Arrays.asList("loaded"), events);
        JSONObject request = request(0);
        assertEquals("get_exchange_ad_list", request.getString("action"));
        assertEquals("com.fentedex.sample.host", request.getString("pkg_name"));
        assertEquals(1024, request.getInt("client_id"));
        assertEquals("de", request.getString("language"));
        assertTrue(manager.isDataOK("home"));
        // With false, getRawMultiAds keeps the server's order and still includes ad 1, whose
        // package is installed.
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(manager.getRawMultiAds("home", false)));

        // After a load, initAdData(false) is expected to send nothing: the request count stays at
        // one after a short wait.
        manager.initAdData(false);
        Thread.sleep(300);
        assertEquals(1, server.requests().size());
    }

    @Test
    public void initAdDataSendsLocaleWithoutLanguage() throws Exception {
        startServer();
        load();
        // With no setLanguage call, the expected language is the toString of the Robolectric
        // configuration's locale.
        assertEquals(context.getResources().getConfiguration().locale.toString(), request(0).getString("language"));
    }

    @Test
    public void initAdDataWithoutServerReportsException() throws Exception {
        // No server is started, so loading fails and the message must start with Exception:
        // followed by some non-empty detail.
        manager.initAdData(true);
        awaitEvents(1);
        assertTrue(events.get(0), events.get(0).startsWith("error:Exception: "));
        assertTrue(events.get(0), events.get(0).length() > "error:Exception: ".length());
    }

    @Test
    public void getAdGivesFirstNotInstalledAdWithPlacementInUrl() throws Exception {
        startServer();
        load();

        AdData ad = manager.getAd("home");
        // The first ad in server order whose package isn't installed is picked, so ad 2 wins over
        // ad 1.
        assertEquals(2, ad.id);
        // The {sub_ch} placeholder in the fixture url is replaced by the placement name, here
        // home.
        assertEquals("https://store.example/2?ch=home", ad.url);
        AdData fallback = manager.getAd("nowhere");
        // An unknown placement falls back to DEFAULT's ad 9, but the url still takes the requested
        // name, nowhere.
        assertEquals(9, fallback.id);
        assertEquals("https://store.example/9?ch=nowhere", fallback.url);
        // An empty placement gives null rather than the DEFAULT ad.
        assertNull(manager.getAd(""));

        // a multi-ad show spends ad 2's last show, so the next single ad is the one after it
        manager.onMultiAdsShowBegin("home");
        assertEquals(3, manager.getAd("home").id);
    }

    @Test
    public void getMultiAdsPutsTopThenFirstShowableThenRest() throws Exception {
        startServer();
        load();

        // Traced order: top ad 3 first, then 2, the ad getAd would pick, then the remaining 1 and
        // 4 in server order.
        assertEquals(Arrays.asList(3, 2, 1, 4), ids(manager.getMultiAds("home", false)));
        PackageInfo four = new PackageInfo();
        four.packageName = "com.example.four";
        // Installs ad 4's package through Robolectric's package-manager shadow.
        shadowOf(context.getPackageManager()).installPackage(four);
        // With true, installed ads are dropped: ad 1 and now ad 4, which leaves 3 then 2.
        assertEquals(Arrays.asList(3, 2), ids(manager.getMultiAds("home", true)));
    }

    @Test
    public void getRawMultiAdsGivesServerListElseDefault() throws Exception {
        startServer();
        load();

        // Ad 2 starts at count 1, so this show takes it to zero.
        manager.onAdShowBegin("home", 2);
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(manager.getRawMultiAds("home", false)));
        // The raw list ignores show counts: with true it drops only ad 1, which is installed, and
        // keeps ad 2 although ad 2 has been shown out.
        assertEquals(Arrays.asList(2, 3, 4), ids(manager.getRawMultiAds("home", true)));
        // nowhere falls back to the DEFAULT list.
        assertEquals(Arrays.asList(9), ids(manager.getRawMultiAds("nowhere", false)));
    }

    @Test
    public void onAdShowBeginCountsDownAndDropsAdAtZero() throws Exception {
        startServer();
        load();

        // Ad 4 goes from 2 to 1 and stays in the list.
        manager.onAdShowBegin("home", 4);
        assertEquals(1, find(manager.getMultiAds("home", false), 4).showCount);
        manager.onAdShowBegin("home", 2);
        // Ad 2 reaches zero and is removed; ad 4 is now the first showable ad, so it moves ahead
        // of the installed ad 1.
        assertEquals(Arrays.asList(3, 4, 1), ids(manager.getMultiAds("home", false)));
    }

    @Test
    public void onMultiAdsShowBeginCountsDownFirstNonTopAdAndResetsWhenShownOut() throws Exception {
        startServer();
        load();

        manager.onMultiAdsShowBegin("home");
        // counts() reads the stored counts in server order. Ad 2, the first non-top ad with shows
        // left, drops from 1 to 0, while ad 1 (already 0) and top ad 3 are passed over.
        assertEquals(Arrays.asList(0, 0, 1, 2), counts(manager.getRawMultiAds("home", false), manager.getMultiAds("home", false)));
        manager.onMultiAdsShowBegin("home");
        // Ad 2 is shown out and ad 3 is top, so ad 4 drops from 2 to 1.
        assertEquals(Arrays.asList(0, 0, 1, 1), counts(manager.getRawMultiAds("home", false), manager.getMultiAds("home", false)));
        manager.onMultiAdsShowBegin("home");
        // Ad 4 was the last non-top ad with shows left; after this show, all counts are back to
        // the fixture's 0, 1, 1, 2.
        assertEquals(Arrays.asList(0, 1, 1, 2), counts(manager.getRawMultiAds("home", false), manager.getMultiAds("home", false)));
    }

    @Test
    public void onAdShowSuccessReportsShowOncePerSecond() throws Exception {
        startServer();
        load();

        AdData ad = manager.getAd("home");
        // The first success for ad 2 is sent as request 1, with action exchange_ad_shown.
        manager.onAdShowSuccess("home", ad);
        JSONObject report = awaitRequest(1);
        assertEquals("exchange_ad_shown", report.getString("action"));
        assertEquals("home", report.getString("ad_position"));
        assertEquals(2, report.getInt("ad_id"));

        // A second success straight after is not reported: the count stays at two (the list
        // request plus one report).
        manager.onAdShowSuccess("home", ad);
        Thread.sleep(300);
        assertEquals(2, server.requests().size());
    }

    @Test
    public void onMultiAdsShowSuccessReportsAdsShownForOverASecond() throws Exception {
        startServer();
        load();

        manager.onMultiAdsShowBegin("home");
        manager.onMultiAdsShowSuccess("home");
        JSONObject early = awaitRequest(1);
        assertEquals("exchange_ad_shown", early.getString("action"));
        // Success right after begin: no ad has been on screen for over a second, so ad_id is sent
        // as an empty string.
        assertEquals("", early.getString("ad_id"));

        // After more than a second every ad in the show qualifies, including the installed ad 1;
        // the next report lists all four ids comma-joined in server order.
        Thread.sleep(1100);
        manager.onMultiAdsShowSuccess("home");
        JSONObject report = awaitRequest(2);
        assertEquals("home", report.getString("ad_position"));
        assertEquals("1,2,3,4", report.getString("ad_id"));
    }

    @Test
    public void onClickAdReportsClickAndIgnoresNullAd() throws Exception {
        startServer();
        load();

        // A null ad is ignored, so the only report that follows is for ad 2.
        manager.onClickAd("home", null);
        manager.onClickAd("home", manager.getAd("home"));
        JSONObject report = awaitRequest(1);
        assertEquals("exchange_ad_clicked", report.getString("action"));
        assertEquals("home", report.getString("ad_position"));
        assertEquals(2, report.getInt("ad_id"));
        // The wait lets a report for the null call arrive if one were sent; the count must still
        // be two.
        Thread.sleep(300);
        assertEquals(2, server.requests().size());
    }

    private static String ad(int id, String packageName, int showCount, boolean top) {
        // Builds one ad's JSON. The url carries the {sub_ch} placeholder that getAd is expected to
        // replace with the placement, and showingCount is the starting count that the show tests
        // count down.
        return "{\"id\":" + id + ",\"packageName\":\"" + packageName + "\",\"title\":\"Ad " + id + "\","
                + "\"url\":\"https://store.example/" + id + "?ch={sub_ch}\",\"showingCount\":" + showCount
                + ",\"isTop\":" + top + "}";
    }

    private void startServer() throws Exception {
        Path ads = folder.getRoot().toPath().resolve("ads.json");
        Files.writeString(ads, ADS);
        // priority.json is never written because these tests only use the ad-list and report
        // actions.
        server = new AdServer(folder.getRoot().toPath().resolve("priority.json"), ads);
        server.start();
    }

    private void load() throws Exception {
        manager.initAdData(true);
        awaitEvents(1);
        // Requires exactly one callback, loaded, so a changed or error callback during load fails
        // the test.
        assertEquals(Arrays.asList("loaded"), events);
    }

    private JSONObject request(int index) throws Exception {
        return new JSONObject(server.requests().get(index));
    }

    /** Waits until the stand-in has seen the report after the initial load, and returns it. */
    private JSONObject awaitRequest(int report) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls until more than report requests exist, since index 0 is the list request.
        while (server.requests().size() <= report && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("requests: " + server.requests(), server.requests().size() > report);
        return request(report);
    }

    private void awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper on each 20 ms pass so callbacks posted there run; gives up after 5
        // s.
        while (events.size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("callbacks: " + events, events.size() >= count);
    }

    private static List<Integer> ids(List<AdData> ads) {
        List<Integer> ids = new ArrayList<Integer>();
        for (AdData ad : ads) {
            ids.add(ad.id);
        }
        return ids;
    }

    private static AdData find(List<AdData> ads, int id) {
        for (AdData ad : ads) {
            if (ad.id == id) {
                return ad;
            }
        }
        return null;
    }

    /** The show counts of the stored ads, in the server's order. */
    private static List<Integer> counts(List<AdData> raw, List<AdData> stored) {
        List<Integer> counts = new ArrayList<Integer>();
        for (AdData ad : raw) {
            // Every raw ad must still be in the stored list; otherwise find returns null and this
            // line throws NullPointerException.
            counts.add(find(stored, ad.id).showCount);
        }
        return counts;
    }

    private static void resetInstance() throws Exception {
        // Nulls the private static instance field so the next getInstance creates a new manager.
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
