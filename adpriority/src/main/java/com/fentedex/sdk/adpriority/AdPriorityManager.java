/*
 * Fetches per-location ad priority lists from a remote service, caches the raw JSON in
 * SharedPreferences for four hours, and parses it into a map from location key to ordered item
 * names, plus a copy of the DEFAULT entry. Each getPriorityList call triggers getAdPriorityData,
 * which either reparses the cached JSON on the calling thread or starts a background POST. Results
 * reach the listener through a Handler bound to the constructing thread's Looper. setChannel and
 * setFirstLaunch persist values that the next fetch reads into its request.
 */
package com.fentedex.sdk.adpriority;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPriorityManager {

    private static final String LOG_TAG                      = AdPriorityManager.class.getSimpleName();
    private static final String AD_API_URL                   = "https://ad.priority-service.example/api.php";
    private static final String ACTION_GET_PRIORITY          = "native_ads_priority";
    private static final String SETTING_FILE                 = "ADPRIORITY";
    private static final String TIME_SUFFIX                  = "_Time";
    private static final String PRIORITY_DATA                = "Priority_Data";
    private static final String DEFAULT_KEY                  = "DEFAULT";

    private static final String KEY_CHANNEL                  = "ch";
    private static final String KEY_FIRST_LAUNCH             = "first_launch";
    private static final String KEY_FIRST_CHECK_CHANNEL      = "first_check_channel";
    private static final String KEY_IN_REQUESTING            = "in_requesting";

    /**
     * Cache lifetime is 4 * 60 * 60 * 1000 = 14,400,000 ms; a stored response younger than this is
     * reused instead of requesting again.
     */
    private static final long   REFRESH_DURING               = 4 * 60 * 60 * 1000;                 // 4 hours
    private static final int    CONNECTION_TIMEOUT           = 5000;                               // the timeout value in milliseconds to be used
    private static final int    READ_TIMEOUT                 = 5000;                               // the timeout value in milliseconds to be used

    private static final int    MSG_PRIORITY_LOADED          = 1;

    private static final int    MSG_PRIORITY_ERROR           = 2;

    /**
     * Milliseconds the first-ever fetch sleeps before reading the stored channel, so a value
     * passed to setChannel shortly after startup can still be sent.
     */
    private static final int    CHANNEL_DELAY_TIME           = 10000;

    /**
     * Public error codes are passed as arg1 of MSG_PRIORITY_ERROR and forwarded to
     * AdPriorityListener.onPriorityError.
     */
    public static final int     ERROR_NETWORK                = 1;

    public static final int     ERROR_NO_DATA                = 2;

    public static final int     ERROR_SERVER_FAIL            = 3;

    public static final int     ERROR_UNKNOWN                = 4;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AdPriorityManager instance = null;

    private Context           mContext;
    private AdPriorityListener listener;
    private int               appVersion;
    private int               clientID;
    /**
     * Holds the DEFAULT entry's items; the same list object is cleared and refilled by every
     * parse, so references returned earlier see the update.
     */
    private List<String> priorityList;
    /**
     * Maps each top-level key of the priority JSON to its item list; saveData replaces the
     * contents and getPriorityList(String) reads them.
     */
    private Map<String, List<String>> priorityMap;
    private AdPriorityHandler mHandler;
    private String androidID = "";
    private String packageName = "";
    private long lastRefresh;
    private String channel = "googleplay";
    private long firstLaunchTime;
    /**
     * Guards the background fetch so at most one request thread runs at a time.
     */
    private final AtomicBoolean isRequesting = new AtomicBoolean(false);

    private AdPriorityManager (Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
        // If the meta-data lookup throws, for example when the manifest has no meta-data bundle,
        // fields assigned before the failure keep their values and the rest stay at their
        // defaults, such as channel "googleplay" and clientID 0.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pkg.versionCode;
            clientID = info.metaData.getInt("FenteDexClientID");
            channel = info.metaData.getString("channel", channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        packageName = context.getPackageName();
        androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        priorityList = new CopyOnWriteArrayList<String>();
        priorityMap = new ConcurrentHashMap<String, List<String>>();
        // The Handler binds to the Looper of whichever thread first calls getInstance, so listener
        // callbacks arrive on that thread, which must have a Looper.
        mHandler = new AdPriorityHandler();
    }

    /**
     * Lazily creates the single instance; the context given on later calls is ignored.
     */
    public static AdPriorityManager getInstance(Context context) {
        if(instance == null) {
            synchronized (AdPriorityManager.class) {
                if (instance == null) {
                    instance = new AdPriorityManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Loads priority data, preferring the cached copy. If a stored response is younger than
     * REFRESH_DURING, it is reparsed on the calling thread and LOADED is posted; otherwise a
     * worker thread posts to the server. Either way the result reaches the listener only through
     * mHandler.
     */
    public void getAdPriorityData (){
        if (mContext == null) {
            mHandler.obtainMessage(MSG_PRIORITY_ERROR, ERROR_NO_DATA, 0).sendToTarget();
            return;
        }

        final long now = new Date().getTime();
        try {
            SharedPreferences setting = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
            lastRefresh = setting.getLong(PRIORITY_DATA + TIME_SUFFIX, 0);
            // Example: lastRefresh was saved at t=1,000,000 ms; a call at t=5,000,000 gives
            // 4,000,000 < 14,400,000, so the cache is used. A missing timestamp reads as 0, and
            // the lastRefresh > 0 test forces a request; an empty cached string also falls through
            // to the request.
            if ((now - lastRefresh) < REFRESH_DURING && lastRefresh > 0) {
                String data = setting.getString(PRIORITY_DATA, "");
                if (!TextUtils.isEmpty(data)) {
                    saveData(data);
                    mHandler.obtainMessage(MSG_PRIORITY_LOADED).sendToTarget();
                    return;
                }
            }
        } catch (Exception e) {}

        // Any failure reading the cache is swallowed above and simply leads to a network request
        // here. If another fetch is already running, the new thread exits at once without
        // notifying the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // avoid repeat
                if (!isRequesting.compareAndSet(false, true)) return;

                HttpURLConnection connection = null;
                try {
                    SharedPreferences paramSetting = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
                    // Only the very first fetch after installation sleeps CHANNEL_DELAY_TIME; the
                    // flag is then persisted as false, so later fetches start immediately even if
                    // this one fails.
                    boolean isFirstCheckChannel = paramSetting.getBoolean(KEY_FIRST_CHECK_CHANNEL, true);
                    if (isFirstCheckChannel) {
                        // wait for the channel notify
                        Thread.sleep(CHANNEL_DELAY_TIME);
                    }

                    paramSetting.edit().putBoolean(KEY_FIRST_CHECK_CHANNEL, false).commit();
                    // A channel stored through setChannel overrides the manifest meta-data value,
                    // which in turn overrides the default "googleplay".
                    channel = paramSetting.getString(KEY_CHANNEL, channel);
                    // firstLaunchTime stays 0 unless setFirstLaunch has stored a value.
                    firstLaunchTime = paramSetting.getLong(KEY_FIRST_LAUNCH, 0);

                    URL url = new URL(AD_API_URL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setUseCaches(false);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                    connection.connect();

                    JSONObject param = new JSONObject();
                    param.put("action", ACTION_GET_PRIORITY);
                    param.put("android_id", androidID);
                    param.put("pkg_name", packageName);
                    param.put("client_id", clientID);
                    param.put("api_level", Build.VERSION.SDK_INT);
                    param.put("ver", appVersion);
                    param.put("first_launch", firstLaunchTime);
                    param.put("ch", channel);
                    // The JSON parameters travel as a single URL-encoded form field named data,
                    // matching the form-urlencoded content type set above.
                    String strJson = "data=" + URLEncoder.encode(param.toString(),"UTF-8");

                    OutputStream os = connection.getOutputStream();
                    // The URL-encoded string is plain ASCII, so the default charset used by
                    // getBytes does not change the bytes sent.
                    os.write(strJson.getBytes());
                    os.flush();
                    os.close();

                    // Any status other than 200 is reported as ERROR_SERVER_FAIL without reading
                    // the body.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        byte[] readBytes = new byte[1024];
                        // The body is copied in 1,024-byte chunks until read returns -1, then
                        // decoded as UTF-8 in one piece, so multi-byte characters split across
                        // chunks stay intact.
                        int readCount = is.read(readBytes, 0, 1024);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while (readCount != -1) {
                            baos.write(readBytes, 0, readCount);
                            readCount = is.read(readBytes, 0, 1024);
                        }

                        String responseBody = new String(baos.toByteArray(), "UTF-8");
                        baos.close();

                        // A body that is not a JSON object throws and is reported as ERROR_UNKNOWN
                        // by the catch below.
                        JSONObject response = new JSONObject(responseBody);
                        if (response != null) {
                            // Only code 0 counts as success; a missing code defaults to -1 and,
                            // like any other value, gives ERROR_SERVER_FAIL.
                            if (response.optInt("code", -1) == 0) {
                                String data = response.optString("data", "");
                                if (mContext != null) {
                                    SharedPreferences setting = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
                                    String persistedAdData = setting.getString(PRIORITY_DATA, "");
                                    // The data is reparsed and stored only when it differs from
                                    // the persisted string, but the timestamp below is refreshed
                                    // on every success, so the four-hour cache window restarts.
                                    if (!persistedAdData.equals(data)) {
                                        saveData(data);
                                        setting = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
                                        setting.edit().putString(PRIORITY_DATA, data).commit();
                                    }
                                    setting.edit().putLong(PRIORITY_DATA + TIME_SUFFIX, new Date().getTime()).commit();
                                }
                                // LOADED is posted even when the data was unchanged and no reparse
                                // happened.
                                mHandler.obtainMessage(MSG_PRIORITY_LOADED).sendToTarget();
                            } else {
                                mHandler.obtainMessage(MSG_PRIORITY_ERROR, ERROR_SERVER_FAIL, 0).sendToTarget();
                            }
                        } else {
                            mHandler.obtainMessage(MSG_PRIORITY_ERROR, ERROR_NO_DATA, 0).sendToTarget();
                        }
                    } else {
                        mHandler.obtainMessage(MSG_PRIORITY_ERROR, ERROR_SERVER_FAIL, 0).sendToTarget();
                    }
                } catch (Exception e) {
                    // Timeouts, I/O errors, JSON errors and an interrupted sleep all end up here
                    // as ERROR_UNKNOWN.
                    mHandler.obtainMessage(MSG_PRIORITY_ERROR, ERROR_UNKNOWN, 0).sendToTarget();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Cleared in finally so a failed request does not block later fetches.
                    isRequesting.set(false);
                }
            }
        }).start();
    }

    /**
     * Parses the priority JSON, an object whose keys map to arrays of item strings, and replaces
     * the contents of priorityMap and priorityList. Empty input leaves the current data untouched.
     */
    private void saveData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(data);
            Iterator<String> itor = object.keys();
            // Both collections are cleared before parsing, so if a key's value is not an array,
            // the exception stops the loop and only the keys read so far remain.
            priorityMap.clear();
            priorityList.clear();
            while (itor.hasNext()) {
                String key = itor.next();
                JSONArray itemArr = object.getJSONArray(key);
                // This local list shadows the field; the field is reached through
                // this.priorityList below.
                List<String> priorityList = new CopyOnWriteArrayList<String>();
                for (int i = 0; i < itemArr.length(); i++) {
                    String item = itemArr.getString(i);
                    // Empty strings in an array are dropped, so ["a","","b"] yields [a, b].
                    if (!TextUtils.isEmpty(item)) {
                        priorityList.add(item);
                    }
                }
                priorityMap.put(key, priorityList);
                // The DEFAULT key's items are also copied into priorityList, the list returned by
                // getPriorityList().
                if (DEFAULT_KEY.equals(key)) {
                    this.priorityList.addAll(priorityList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the list for locationID, falling back to the DEFAULT entry, or null if neither
     * exists; a null locationID makes ConcurrentHashMap throw NullPointerException. The refresh it
     * triggers completes before returning only when valid cached data is reused. A network fetch
     * updates the map later, so the first call after the cache expires may return the previous
     * data or none.
     */
    public List<String> getPriorityList (String locationID) {
        getAdPriorityData();

        List<String> list;
        list = priorityMap.get(locationID);
        if (list == null) {
            list = priorityMap.get(DEFAULT_KEY);
        }

        return list;
    }

    /**
     * Only the handler's copy of the listener is used to deliver callbacks; passing null stops
     * them.
     */
    public void setAdPriorityListener (AdPriorityListener listener) {
        this.listener = listener;
        mHandler.setListener(listener);
    }

    /**
     * Persisted with commit and picked up when the next fetch thread reads KEY_CHANNEL; it does
     * not start a fetch itself.
     */
    public void setChannel (String channel) {
        SharedPreferences setting = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        setting.edit().putString(KEY_CHANNEL, channel).commit();
    }

    /**
     * Persisted for the next fetch, which sends the value unchanged as first_launch.
     */
    public void setFirstLaunch (long firstLaunch) {
        SharedPreferences setting = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        setting.edit().putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();
    }

    /**
     * Returns the live DEFAULT list, which later parses clear and refill in place; it may be empty
     * until a load completes.
     */
    public List<String> getPriorityList () {
        getAdPriorityData();
        return priorityList;
    }

    /**
     * Static nested class, so the Handler holds no reference to the manager. It maps
     * MSG_PRIORITY_LOADED to onPriorityLoaded, and MSG_PRIORITY_ERROR to onPriorityError with the
     * code from arg1.
     */
    private static class AdPriorityHandler extends Handler {
        private AdPriorityListener listener;

        public void setListener (AdPriorityListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than the two handled below are ignored.
            switch (msg.what) {
                case MSG_PRIORITY_LOADED:
                    if (listener != null) {
                        listener.onPriorityLoaded();
                    }
                    break;
                case MSG_PRIORITY_ERROR:
                    if (listener != null) {
                        listener.onPriorityError(msg.arg1);
                    }
                    break;
            }
        }
    }

}
