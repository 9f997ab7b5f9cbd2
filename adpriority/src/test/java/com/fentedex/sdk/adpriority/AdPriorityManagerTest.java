/*
 * Robolectric tests that drive AdPriorityManager against a local HTTPS AdServer fed from a
 * temporary priority file, recording each listener callback as a string in events. Each test gets
 * the singleton through manager(), which also installs the recording listener, then calls
 * getAdPriorityData and polls with awaitEvents. awaitEvents idles the main looper while polling so
 * that callbacks posted there are delivered. resetInstance clears the private static instance
 * field by reflection before and after every test, so no manager or listener carries over, and
 * tearDown also stops the server. The tests check the request fields, reuse of stored data by a
 * second instance, per-placement lookup with fallback, and the two error codes.
 */
package com.fentedex.sdk.adpriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fentedex.stubs.AdServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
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
public class AdPriorityManagerTest {
    /**
     * Priority JSON returned for native_ads_priority: one list for placement home and a DEFAULT
     * list, which the lookup test expects for any other placement.
     */
    private static final String PRIORITIES = "{\"home\":[\"admob\",\"facebook\"],\"DEFAULT\":[\"a\",\"b\"]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callback log with entries loaded or error:<code>; copy-on-write so the polling loop can read
     * its size while callbacks append, with no locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Context context;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton first, so getInstance builds a new manager for this test's context
        // and listener.
        resetInstance();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // server stays null in tests that never start one, such as the unknown-error test.
        if (server != null) {
            server.stop();
        }
        resetInstance();
    }

    @Test
    public void getAdPriorityDataSendsHostAndChannelThenServesPreferences() throws Exception {
        startServer(PRIORITIES);
        AdPriorityManager manager = manager();
        manager.setChannel("partner_store");
        // The value set here must come back unchanged as first_launch in the request JSON.
        manager.setFirstLaunch(1700000000000L);
        manager.getAdPriorityData();

        // A longer wait than in loadedManager, because this test leaves the first-check-channel
        // flag unset and the first request is then expected to be delayed (HostAppExample prints a
        // 10 s wait).
        awaitEvents(1, 15000);
        assertEquals(Arrays.asList("loaded"), events);
        assertEquals(1, server.requests().size());
        // The AdServer records the URL-decoded data field of each form post, so the recorded
        // request parses directly as JSON.
        JSONObject request = new JSONObject(server.requests().get(0));
        assertEquals("native_ads_priority", request.getString("action"));
        assertEquals("com.fentedex.sample.host", request.getString("pkg_name"));
        assertEquals(1024, request.getInt("client_id"));
        assertEquals(7, request.getInt("ver"));
        assertEquals("partner_store", request.getString("ch"));
        assertEquals(1700000000000L, request.getLong("first_launch"));

        // a new process within 4 hours loads from preferences, with no request
        resetInstance();
        // Shared preferences survive resetInstance, so the new manager has only the stored
        // priorities to load from.
        events.clear();
        manager = manager();
        manager.getAdPriorityData();
        // A short timeout is enough because loading from preferences needs no network round trip.
        awaitEvents(1, 2000);
        assertEquals(Arrays.asList("loaded"), events);
        assertEquals(Arrays.asList("admob", "facebook"), manager.getPriorityList("home"));
        // Leaves time for any background request to reach the server before asserting that the
        // count is still one.
        Thread.sleep(300);
        assertEquals(1, server.requests().size());
    }

    @Test
    public void getPriorityListGivesPlacementListElseDefault() throws Exception {
        startServer(PRIORITIES);
        AdPriorityManager manager = loadedManager();

        assertEquals(Arrays.asList("admob", "facebook"), manager.getPriorityList("home"));
        // An unknown placement falls back to the DEFAULT list, and the no-argument overload also
        // returns DEFAULT.
        assertEquals(Arrays.asList("a", "b"), manager.getPriorityList("unknown"));
        assertEquals(Arrays.asList("a", "b"), manager.getPriorityList());
    }

    @Test
    public void getAdPriorityDataReportsServerFailure() throws Exception {
        // With null, no priority file is written, so the server's read fails and it answers 500;
        // the test expects that to surface as ERROR_SERVER_FAIL.
        startServer(null);
        loadedManager();
        assertEquals(Arrays.asList("error:" + AdPriorityManager.ERROR_SERVER_FAIL), events);
    }

    @Test
    public void getAdPriorityDataWithoutServerReportsUnknownError() throws Exception {
        // No server is listening, so the connection itself fails, and the expected code is
        // ERROR_UNKNOWN rather than ERROR_SERVER_FAIL.
        loadedManager();
        assertEquals(Arrays.asList("error:" + AdPriorityManager.ERROR_UNKNOWN), events);
    }

    /** A later launch: the channel was already checked, so the request goes out at once. */
    private AdPriorityManager loadedManager() throws Exception {
        // Marks the channel as already checked in the ADPRIORITY preferences; commit writes
        // synchronously, so the flag is stored before the manager is created.
        context.getSharedPreferences("ADPRIORITY", 0).edit().putBoolean("first_check_channel", false).commit();
        AdPriorityManager manager = manager();
        manager.getAdPriorityData();
        awaitEvents(1, 5000);
        return manager;
    }

    private AdPriorityManager manager() {
        AdPriorityManager manager = AdPriorityManager.getInstance(context);
        // Every call installs a new listener, and each one appends to the same events log.
        manager.setAdPriorityListener(new AdPriorityListener() {
            @Override
            public void onPriorityLoaded() {
                events.add("loaded");
            }

            @Override
            public void onPriorityError(int errorCode) {
                events.add("error:" + errorCode);
            }
        });
        return manager;
    }

    /** Starts the stand-in; with no data its priority file is missing. */
    private void startServer(String priorities) throws Exception {
        Path priorityFile = folder.getRoot().toPath().resolve("priority.json");
        if (priorities != null) {
            // Skipping the write leaves priority.json absent, which is how startServer(null) makes
            // the server-side read fail.
            Files.writeString(priorityFile, priorities);
        }
        // ads.json is never written here because these tests only send native_ads_priority.
        server = new AdServer(priorityFile, folder.getRoot().toPath().resolve("ads.json"));
        server.start();
    }

    private void awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Polls every 20 ms and idles the Robolectric main looper on each pass so callbacks posted
        // to the main thread run; the loop stops as soon as count events have arrived.
        while (events.size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle delivers anything posted after the final check, so the assertion sees it.
        ShadowLooper.idleMainLooper();
        assertTrue("callbacks: " + events, events.size() >= count);
    }

    private static void resetInstance() throws Exception {
        // Reflection on the private static field instance; setting it to null makes the next
        // getInstance create a new manager, and this throws NoSuchFieldException if the field is
        // renamed.
        Field instance = AdPriorityManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
