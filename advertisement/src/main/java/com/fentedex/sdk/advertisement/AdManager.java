/*
 * Keeps a single shared manager that downloads ad offer lists per placement id from one HTTP
 * endpoint, stores them in two preference files, and hands them out while tracking how often each
 * offer was shown. A background fetch, started by initAdData or by a stale read, writes a
 * per-placement working copy with placeholders filled in to SETTING_FILE, and the raw server
 * arrays plus the whole payload to CACHE_SETTING_FILE. Reads go through readAd, which falls back
 * to the DEFAULT placement and, when the working list is empty, rebuilds it from the raw cache.
 * Show callbacks decrement show counts in the working copy, while show and click reports go out on
 * their own threads. Fetch results and errors reach the listener as messages through AdHandler.
 */
package com.fentedex.sdk.advertisement;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request method starts its own Thread and only the fetch is guarded against overlap, so
 * preference writes from the fetch thread and from caller threads can interleave.
 */
public class AdManager {
    /**
     * 无网络，无定制数据
     */
    public final static int ERR_NETWORK_FAIL = 1;

    /**
     * 网络正常，返回数据为空
     */

    public final static int ERR_NO_FILL = 2;

    private final static String LOG_TAG = "AdManager";
    /**
     * Every request, whether fetch, show report or click report, is a POST to this one endpoint;
     * the "action" field tells them apart.
     */
    private final static String AD_API_URL = "https://api.example/api.php";

    /**
     * Values sent in the "action" field of the request JSON.
     */
    private final static String ACTION_AD_LIST = "get_exchange_ad_list";
    private final static String ACTION_AD_SHOWN = "exchange_ad_shown";
    private final static String ACTION_AD_CLICKED = "exchange_ad_clicked";

    /**
     * Working store: one JSON array per placement id, holding the formatted URLs and current show
     * counts, plus the last successful fetch time.
     */
    private final static String SETTING_FILE = "ADMANAGER";
    /**
     * Raw store: the unmodified server array per placement id, plus the whole "data" payload under
     * the key "data", which is compared on the next fetch to detect changes.
     */
    private final static String CACHE_SETTING_FILE = "ADMANAGERCACHE";
    /**
     * Used on its own as the preference key for the last fetch time, not appended to another key.
     */
    private final static String TIME_SUFFIX = "_Time";
    /**
     * Serves as the form field name of every request, the field read from the server response, and
     * the payload key in the raw store.
     */
    private final static String KEY_DATA = "data";
    /**
     * Fallback placement read when a requested id has no stored list; its URLs are stored without
     * placeholder substitution so they can be filled with whichever id asks for them.
     */
    private final static String DEFAULT_ADS = "DEFAULT";
    /**
     * Replaced by the placement id in every URL through formatURL.
     */
    private final static String CHANNEL_PLACE_HOLDER = "{sub_ch}";

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms between automatic refreshes.
     */
    private final static long REFRESH_DURING = 4 * 60 * 60 * 1000; // 4小时的刷新间隔
    /**
     * A show counts as valid only if more than 1000 ms have passed since the ad's showTime.
     */
    private static final long VALID_AD_TIME = 1000; // 广告停留多久才算有效

    /**
     * Message codes that AdHandler turns into onAdLoaded and onAdError calls.
     */
    public static final int MSG_AD_LOADED = 1;
    public static final int MSG_AD_ERROR = 2;
    /**
     * volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile AdManager instance = null;

    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    private Context context;
    private String androidID = "";
    private String packageName = "";
    /**
     * Both stay 0 if the package lookup in the constructor throws; appVersion is set before
     * clientID is read, so missing meta-data leaves only clientID at 0.
     */
    private int appVersion;
    private int clientID;
    /**
     * Empty means the device locale is sent at request time instead.
     */
    private String language = "";

    /**
     * Created in the constructor, so it is bound to the Looper of the thread that first calls
     * getInstance.
     */
    private AdHandler mHandler;

    private SharedPreferences setting;
    /**
     * True while a fetch is running; shared by all fetch threads so only one talks to the server
     * at a time.
     */
    private final AtomicBoolean isRequesting = new AtomicBoolean(false);

    private AdManager(Context context) {
        // Only the application context is kept, whatever kind of context the caller passes.
        this.context = context.getApplicationContext();
        setting = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any exception here is swallowed, so a missing "FenteDexClientID" meta-data entry
            // just leaves clientID at 0 and construction goes on.
            appVersion = pi.versionCode;
            clientID = ai.metaData.getInt("FenteDexClientID");
        } catch (Exception e) {
        }
        packageName = context.getPackageName();
        // Sent as "android_id" with every request.
        androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The no-argument Handler constructor needs a Looper on the current thread, so the first
        // getInstance call must happen on a Looper thread such as the main thread.
        mHandler = new AdHandler();
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore their
     * argument.
     */
    public static AdManager getInstance(Context context) {
        if (null == instance) {
            synchronized (AdManager.class) {
                if (null == instance) {
                    instance = new AdManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 初始化广告数据，如果当前时间没有刷新过会从服务器取数据
     *
     * @param forceUpdate 是否强制刷新
     */

    public void initAdData(boolean forceUpdate) {
        // A stored time of 0 means no fetch has ever succeeded. Example: a last fetch at T and a
        // call at T + 5 h gives a difference of 18,000,000, which is above 14,400,000, so a fetch
        // starts.
        long nowTime = new Date().getTime();
        long lastTime = setting.getLong(TIME_SUFFIX, 0);

        if (forceUpdate || (nowTime - lastTime) > REFRESH_DURING || lastTime == 0) {
            getAdDataFromServer();
        }
    }

    // 联网获取数据

    private void getAdDataFromServer() {
        LogUtil.d(LOG_TAG, "Fetch data from Server");
        // The overlap guard sits inside the thread, so a second call still starts a thread, which
        // then exits at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Atomically claims the fetch slot; the finally block always releases it,
                // including on the early returns below.
                if (!isRequesting.compareAndSet(false, true)) {
                    LogUtil.d(LOG_TAG, "Previous fetching, Exit");
                    return;
                }

                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("action", ACTION_AD_LIST);
                    jsonData.put("android_id", androidID);
                    jsonData.put("pkg_name", packageName);
                    jsonData.put("client_id", clientID);
                    jsonData.put("api_level", Build.VERSION.SDK_INT);
                    jsonData.put("ver", appVersion);
                    // An empty override means the current locale string is read from the resource
                    // configuration on every fetch.
                    if(TextUtils.isEmpty(language)){
                        jsonData.put("language", context.getResources().getConfiguration().locale.toString());
                    }else {
                        jsonData.put("language", language);
                    }
                    HttpPost post = new HttpPost(AD_API_URL);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The whole request JSON travels as one UTF-8 form field named "data".
                    params.add(new BasicNameValuePair(KEY_DATA, jsonData.toString()));
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(post);
                    // A null or non-200 response posts nothing, leaves both stores untouched and
                    // does not update the fetch time.
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String data = EntityUtils.toString(response.getEntity());
                        // An empty body is reported as an error and leaves the stored ads and
                        // fetch time as they are.
                        if (TextUtils.isEmpty(data)) {
                            mHandler.obtainMessage(MSG_AD_ERROR, "Server returns fail").sendToTarget();
                            return;
                        } else {
                            JSONObject json = new JSONObject(data);
                            if (json == null) {
                                mHandler.obtainMessage(MSG_AD_ERROR, "No data returned from server").sendToTarget();
                                return;
                            } else {
                                // A missing "code" is read as -1 and treated like any other
                                // non-zero code, which is reported as a server failure.
                                int code = json.optInt("code", -1);
                                if (code == 0) {
                                    // The string form of the "data" field, compared with the
                                    // cached copy to decide whether anything changed.
                                    String strData = json.optString("data", "");
                                    SharedPreferences settingCache = context.getSharedPreferences(CACHE_SETTING_FILE, Context.MODE_PRIVATE);
                                    String cache = settingCache.getString("data", "");
                                    LogUtil.i(LOG_TAG, "load data from server " + params);

                                    // When the payload is unchanged, nothing is rewritten and no
                                    // MSG_AD_LOADED is sent, but the fetch time is still renewed
                                    // below.
                                    if (!cache.equals(strData)) {
                                        LogUtil.i(LOG_TAG, "server data changed, refresh");

                                        // Throws if "data" is not a JSON object; the catch block
                                        // then reports the exception text as MSG_AD_ERROR.
                                        JSONObject locationData = json.getJSONObject(KEY_DATA);
                                        if (locationData != null) {

                                            // Both stores are cleared first so placements the
                                            // server dropped disappear. This also erases the fetch
                                            // time, which the line after the loop writes back.
                                            setting.edit().clear().commit();
                                            settingCache.edit().clear().commit();

                                            Iterator<String> iterator = locationData.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                // Each placement value must be a JSON array. If one
                                                // is not, the exception stops the loop with only
                                                // some keys written and without the "data" entry, so
                                                // the next fetch sees a change and rewrites
                                                // everything.
                                                String value = locationData.getJSONArray(key).toString();
                                                // The working copy gets URLs with the placeholder
                                                // filled in (DEFAULT excepted), and the raw store
                                                // gets the array text unchanged.
                                                writeAd(key, parseAdData(value, key));
                                                settingCache.edit().putString(key, value).commit();
                                            }

                                            // The full payload is stored only after every
                                            // placement was written, so a loop that stopped early
                                            // is never taken as current.
                                            settingCache.edit().putString("data", strData).commit();
                                            mHandler.obtainMessage(MSG_AD_LOADED).sendToTarget();
                                            LogUtil.i(LOG_TAG, "server data changed, refresh finished");
                                        }
                                    }else{
                                        LogUtil.i(LOG_TAG, "data not changed");
                                    }
                                    // Recorded on both the changed and unchanged paths; getAd and
                                    // the other readers only refresh on their own once this is
                                    // non-zero.
                                    setting.edit().putLong(TIME_SUFFIX, new Date().getTime()).commit();
                                } else {
                                    mHandler.obtainMessage(MSG_AD_ERROR, "Server returns fail").sendToTarget();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    mHandler.obtainMessage(MSG_AD_ERROR, "Exception: " + e.getMessage()).sendToTarget();
                } finally {
                    // Runs on every exit path, so a failed or empty response never blocks later
                    // fetches.
                    isRequesting.set(false);
                }
            }
        }).start();
    }

    /**
     * Serializes offers to the working store under the id, with field names such as
     * showCount→"showingCount" and logoURL→"logo" that readAd and parseAdData read back, so the
     * keys must stay in step. An empty id or a null list writes nothing, and any exception (for
     * example a null url in formatURL) drops the whole write with no trace.
     */
    private void writeAd(String id, List<AdData> dataList) {
        try {
            if (TextUtils.isEmpty(id) || dataList == null)
                return;
            JSONArray array = new JSONArray();
            for (AdData ad : dataList) {
                if (ad == null) continue;
                JSONObject storeData = new JSONObject();
                storeData.put("id", ad.id);
                storeData.put("packageName", ad.packageName);
                storeData.put("title", ad.title);
                storeData.put("description", ad.description);
                // Non-default placements get the placeholder replaced here. DEFAULT keeps it, so
                // readAd can fill it with the id that falls back to it.
                if(!id.equals(DEFAULT_ADS)){
                    storeData.put("url", formatURL(ad.url, id));
                }else{
                    storeData.put("url", ad.url);
                }
                storeData.put("logo", ad.logoURL);
                storeData.put("banner", ad.bannerURL);
                storeData.put("showingCount", ad.showCount);
                storeData.put("isLionProduct", ad.isLionProduct);
                storeData.put("rating", ad.rating);
                storeData.put("reviewCount", ad.reviewCount);
                storeData.put("download", ad.downloadCount);
                storeData.put("category", ad.category);
                storeData.put("buttonText", ad.buttonText);
                storeData.put("isTop", ad.isTop);
                storeData.put("feature", ad.feature);
                storeData.put("showTime", ad.showTime);
                array.put(storeData);
            }
            // commit writes to disk at once, so a readAd right after sees the new array.
            setting.edit().putString(id, array.toString()).commit();
        } catch (Exception e) {
        }
    }

    /**
     * 获取本地数据
     */

    private List<AdData> readAd(String id) {

        // Never returns null: failures end in the catch with whatever was parsed so far, often an
        // empty list.
        List<AdData> dataList = new ArrayList<AdData>();

        try {
            // Example: asking for "home" with no "home" entry reads the DEFAULT array, and
            // formatURL below fills its placeholders with "home".
            String data = setting.getString(id, "");
            if (TextUtils.isEmpty(data)) {
                data = setting.getString(DEFAULT_ADS, "");
                LogUtil.d(LOG_TAG,"无此ID，使用默认值");
            }
            // If neither key holds data, parsing the empty string throws, and the method returns
            // the empty list from the catch without reaching the raw-cache rebuild below.
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                if (o == null) continue;
                AdData dt = new AdData();
                dt.id = o.optInt("id");
                dt.packageName = o.optString("packageName");
                dt.title = o.optString("title");
                dt.description = o.optString("description");
                // Applied again on read so DEFAULT entries get the requesting id; URLs already
                // formatted have no placeholder left, so this changes nothing for them.
                dt.url = formatURL(o.optString("url"), id);
                dt.logoURL = o.optString("logo");
                dt.bannerURL = o.optString("banner");
                dt.showCount = o.optInt("showingCount");
                dt.isLionProduct = o.optBoolean("isLionProduct", false);
                dt.rating = o.optString("rating");
                dt.reviewCount = o.optInt("reviewCount");
                dt.downloadCount = o.optString("download");
                dt.category = o.optString("category");
                dt.buttonText = o.optString("buttonText");
                dt.isTop = o.optBoolean("isTop", false);
                dt.feature = o.optString("feature", "");
                dt.showTime = o.optLong("showTime");
                dataList.add(dt);
            }
            // An empty stored array, such as the "[]" left after getAd or onAdShowBegin removed
            // every offer, is refilled from the raw cache, first under the id and then under
            // DEFAULT.
            if(dataList.size() == 0){
                SharedPreferences settingCache = context.getSharedPreferences(CACHE_SETTING_FILE, Context.MODE_PRIVATE);
                String cacheData = settingCache.getString(id,"");
                if(TextUtils.isEmpty(cacheData)){
                    cacheData = settingCache.getString(DEFAULT_ADS,"");
                }
                if(!TextUtils.isEmpty(cacheData)){
                    // Persists the rebuilt list under the id and reads it back, so show counts
                    // start over from the server values.
                    writeAd(id, parseAdData(cacheData,id));
                    data = setting.getString(id, "");
                    array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        if (o == null) continue;
                        AdData dt = new AdData();
                        dt.id = o.optInt("id");
                        dt.packageName = o.optString("packageName");
                        dt.title = o.optString("title");
                        dt.description = o.optString("description");
                        dt.url = formatURL(o.optString("url"), id);
                        dt.logoURL = o.optString("logo");
                        dt.bannerURL = o.optString("banner");
                        dt.showCount = o.optInt("showingCount");
                        dt.isLionProduct = o.optBoolean("isLionProduct", false);
                        dt.rating = o.optString("rating");
                        dt.reviewCount = o.optInt("reviewCount");
                        dt.downloadCount = o.optString("download");
                        dt.category = o.optString("category");
                        dt.buttonText = o.optString("buttonText");
                        dt.isTop = o.optBoolean("isTop", false);
                        dt.feature = o.optString("feature", "");
                        dataList.add(dt);
                    }
                }
            }
        } catch (Exception e) {
        }

        return dataList;
    }

    /**
     * Turns a raw server array into offers. The DEFAULT id keeps URLs as delivered, and any other
     * id fills the placeholder. Empty input gives an empty list, and malformed JSON gives whatever
     * was parsed before the exception. id must be non-null because of the equals call.
     */
    private List<AdData> parseAdData(String data, String id){
        List<AdData> dataList = new ArrayList<AdData>();
        if (TextUtils.isEmpty(data))
            return dataList;
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                if (o == null)
                    continue;

                AdData dt = new AdData();
                dt.id = o.optInt("id");
                dt.packageName = o.optString("packageName");
                dt.title = o.optString("title");
                dt.description = o.optString("description");
                if(id.equals(DEFAULT_ADS)){
                    dt.url = o.optString("url","");
                }else {
                    dt.url = formatURL(o.optString("url"), id);
                }
                dt.logoURL = o.optString("logo");
                dt.bannerURL = o.optString("banner");
                dt.showCount = o.optInt("showingCount");
                dt.isLionProduct = o.optBoolean("isLionProduct", false);
                dt.rating = o.optString("rating");
                dt.reviewCount = o.optInt("reviewCount");
                dt.downloadCount = o.optString("download");
                dt.category = o.optString("category");
                dt.buttonText = o.optString("buttonText");
                dt.isTop = o.optBoolean("isTop", false);
                dt.feature = o.optString("feature", "");
                dataList.add(dt);
            }
        } catch (Exception e) {
        }
        return dataList;
    }

    /**
     * 返回某个位置的一个广告数据
     *
     * @param id 广告位ID
     * @return 广告的数据
     */

    public AdData getAd(String id) {
        // Returns the first offer whose app is not installed and whose showCount is not exactly 0,
        // or null. It does not decrement the count, which is left to onAdShowBegin.
        AdData ad = null;
        // A null or empty id returns null before any storage is touched.
        if (TextUtils.isEmpty(id)) {
            LogUtil.i(LOG_TAG, "get ad, bad parameter");
            return ad;
        }
        LogUtil.d(LOG_TAG, "read ad in getAd: " + id);
        List<AdData> list = readAd(id);
        for (AdData data : list){
            LogUtil.d(LOG_TAG, "get Ad read: " + data.toString());
        }
        if (list == null) {
            LogUtil.i(LOG_TAG, "get ad, not location ads");
            return ad;
        }

        // Rejected entries are removed from the list, which is written back below. Example: [A
        // installed, B count 0, C count 2, D] returns C and stores [C, D].
        try {
            Iterator<AdData> iterator = list.iterator();
            while (iterator.hasNext())
            {
                AdData item = iterator.next();
                if (item == null)
                    continue;
                if (isPkgInstalled(item.packageName)) {// 已安装的应用不再展示
                    iterator.remove();
                    LogUtil.i(LOG_TAG, "offer installed and no need to launch, remove from list");
                    continue;
                } else if (item.showCount == 0) {
                    LogUtil.i(LOG_TAG, "offer show count expired, remove from list");
                    iterator.remove();
                    continue;
                }
                ad = item;
                break;
            }
            // If nothing usable is left, the list is rebuilt from the raw cache (id, then DEFAULT)
            // and scanned again with the same rules.
            if(ad == null){
                SharedPreferences settingCache = context.getSharedPreferences(CACHE_SETTING_FILE, Context.MODE_PRIVATE);
                String cacheData = settingCache.getString(id,"");
                if(TextUtils.isEmpty(cacheData)){
                    cacheData = settingCache.getString(DEFAULT_ADS,"");
                    LogUtil.d(LOG_TAG,"无此ID，使用默认值");
                }
                if(!TextUtils.isEmpty(cacheData)){
                    writeAd(id, parseAdData(cacheData,id));
                    String data = setting.getString(id, "");
                    JSONArray array = new JSONArray(data);
                    // The pruned list is replaced entirely by the rebuilt one before the second
                    // scan.
                    list.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        if (o == null)
                            continue;

                        AdData dt = new AdData();
                        dt.id = o.optInt("id");
                        dt.packageName = o.optString("packageName");
                        dt.title = o.optString("title");
                        dt.description = o.optString("description");
                        dt.url = formatURL(o.optString("url"), id);
                        dt.logoURL = o.optString("logo");
                        dt.bannerURL = o.optString("banner");
                        dt.showCount = o.optInt("showingCount");
                        dt.isLionProduct = o.optBoolean("isLionProduct", false);
                        dt.rating = o.optString("rating");
                        dt.reviewCount = o.optInt("reviewCount");
                        dt.downloadCount = o.optString("download");
                        dt.category = o.optString("category");
                        dt.buttonText = o.optString("buttonText");
                        dt.isTop = o.optBoolean("isTop", false);
                        dt.feature = o.optString("feature", "");
                        list.add(dt);
                    }
                }
                Iterator<AdData> iter = list.iterator();
                while (iter.hasNext())
                {
                    AdData item = iter.next();
                    if (item == null)
                        continue;
                    if (isPkgInstalled(item.packageName)) {// 已安装的应用不再展示
                        iter.remove();
                        LogUtil.i(LOG_TAG, "offer installed and no need to launch, remove from list");
                        continue;
                    } else if (item.showCount == 0) {
                        LogUtil.i(LOG_TAG, "offer show count expired, remove from list");
                        iter.remove();
                        continue;
                    }
                    ad = item;
                    break;
                }
            }
            // Persists the pruning, or the rebuilt list, under this id even when it came from
            // DEFAULT; an exception earlier skips this write.
            writeAd(id, list);
        } catch (Exception e) {
            LogUtil.i(LOG_TAG, "get ad, not location ads, error " + e.getMessage());
        }
        // Refreshes in the background only when the data is older than four hours and one fetch
        // has already succeeded; the ad returned now still comes from the old data.
        long nowTime = new Date().getTime();
        long lastTime = setting.getLong(TIME_SUFFIX, 0);
        if ((nowTime - lastTime) > REFRESH_DURING && lastTime > 0){
            LogUtil.d(LOG_TAG, "刷新数据：getData");
            getAdDataFromServer();
        }
        return ad;
    }

    /***
     * 获取多个广告数据，可选过滤掉已经安装的应用
     *
     * @return 广告数据 list
     */

    public List<AdData> getMultiAds(String id, boolean filterInstalled) {
        // Orders the offers as top ads first in stored order, then the first offer with a positive
        // showCount, then the rest in stored order. Example: [A top, B 0, C 2, D top, E 1] becomes
        // A, D, C, B, E. Nothing is written back, so exhausted offers stay in the result.
        List<AdData> multiAdData = new ArrayList<AdData>();
        try {
            List<AdData> list = readAd(id);
            Iterator<AdData> iterator = list.iterator();
            while (iterator.hasNext()) {
                AdData ad = iterator.next();
                if (ad.isTop == true) {
                    multiAdData.add(ad);
                    iterator.remove();
                }
            }

            iterator = list.iterator();
            while (iterator.hasNext()) {
                AdData ad = iterator.next();
                if (ad.showCount > 0) {
                    multiAdData.add(ad);
                    iterator.remove();
                    break;
                }
            }

            multiAdData.addAll(list);
            // Installed apps are dropped after ordering, so the relative order of the remaining
            // offers is kept.
            if(filterInstalled){
                iterator = multiAdData.iterator();
                while (iterator.hasNext()){
                    AdData ad = iterator.next();
                    if (isPkgInstalled(ad.packageName)) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Same stale-data refresh rule as getAd.
        long nowTime = new Date().getTime();
        long lastTime = setting.getLong(TIME_SUFFIX, 0);
        if ((nowTime - lastTime) > REFRESH_DURING && lastTime > 0){
            LogUtil.d(LOG_TAG, "刷新数据：getData");
            getAdDataFromServer();
        }
        return multiAdData;
    }

    /**
     * Reads the raw server arrays directly, bypassing the working copy, so show counts and pruning
     * have no effect. A DEFAULT fallback is still parsed with the requested id, which fills its
     * URL placeholders with that id.
     */
    public List<AdData> getRawMultiAds(String id, boolean filterInstalled) {
        SharedPreferences settingCache = context.getSharedPreferences(CACHE_SETTING_FILE, Context.MODE_PRIVATE);
        String cacheData = settingCache.getString(id,"");
        List<AdData> multiAdData = parseAdData(cacheData,id);
        try {
            // Falls back to DEFAULT only when the id's raw entry is missing or yields no offers.
            if(multiAdData.size() == 0){
                cacheData = settingCache.getString(DEFAULT_ADS,"");
                multiAdData = parseAdData(cacheData,id);
            }
            if(filterInstalled){
                Iterator<AdData> iterator = multiAdData.iterator();
                while (iterator.hasNext()){
                    AdData ad = iterator.next();
                    if (isPkgInstalled(ad.packageName)) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.d(LOG_TAG,e.getMessage());
        }
        // Same stale-data refresh rule as getAd.
        long nowTime = new Date().getTime();
        long lastTime = setting.getLong(TIME_SUFFIX, 0);
        if ((nowTime - lastTime) > REFRESH_DURING && lastTime > 0){
            LogUtil.d(LOG_TAG, "刷新数据：getData");
            getAdDataFromServer();
        }
        return multiAdData;
    }

    /**
     * Ad开始展示
     */

    public void onAdShowBegin(String id, int offerID) {
        // Finds the offer with this id, stamps showTime, decrements showCount and drops the offer
        // when it reaches 0. Example: a count of 1 becomes 0 and the offer is removed. The list is
        // written back even without a match, which stores a DEFAULT fallback under this id.
        if (TextUtils.isEmpty(id)) {
            LogUtil.i(LOG_TAG, "onAdShowBegin, bad parameter");
            return;
        }
        List<AdData> list = readAd(id);
        if (list == null) {
            LogUtil.i(LOG_TAG, "onAdShowBegin, no ad for location");
            return;
        }

        Iterator<AdData> iterator = list.iterator();
        while (iterator.hasNext()) {
            AdData ad = iterator.next();
            if (ad == null)
                continue;

            if (ad.id == offerID) {
                ad.showTime = new Date().getTime();
                ad.showCount--;
                if (ad.showCount == 0) {
                    iterator.remove();
                }
                LogUtil.i(LOG_TAG, "onAdShowBegin, packageName: " + ad.packageName + " showCount: " + ad.showCount);
                break;
            }
        }
        writeAd(id, list);
    }

    /**
     * Stamps every offer with the same showTime and decrements only the first non-top offer with a
     * positive count. When every offer is either exhausted or top, the list is restored from the
     * cache. Example: [A top, B 1, C 0] turns B into 0, so showOut 2 plus top 1 equals size 3 and
     * resetAd runs.
     */
    public void onMultiAdsShowBegin(String id) {

        if (TextUtils.isEmpty(id)) {
            LogUtil.i(LOG_TAG, "onMultiAdsShowBegin, bad parameter");
            return;
        }

        List<AdData> list = readAd(id);
        // readAd never returns null, so an empty list is the only "nothing stored" case.
        if (list.size() == 0) {
            LogUtil.i(LOG_TAG, "onMultiAdsShowBegin, no ad for location");
            return;
        }

        Iterator<AdData> iterator = list.iterator();
        boolean flag =false;
        int showOutCount = 0;
        int topCount = 0;
        long showTime = new Date().getTime();
        while (iterator.hasNext()) {
            AdData ad = iterator.next();
            if (ad == null)
                continue;
            ad.showTime = showTime;
            if (flag == false && ad.showCount > 0 && ad.isTop==false) {
                ad.showCount--;
                flag = true;
            }
            if(ad.showCount == 0){
                showOutCount++;
            }
            if(ad.isTop == true){
                topCount++;
            }
        }
        // On the reset path the list edited in this call is not written, so its stamps and
        // decrement are lost in favour of fresh server values.
        if((showOutCount + topCount) == list.size()){
            resetAd(id);
        }else {
            writeAd(id, list);
        }
    }

    /**
     * Overwrites the working copy for id with the raw server array, falling back to the DEFAULT
     * entry of the working store. If neither exists, MSG_AD_ERROR "No Ads" is posted and nothing
     * is written.
     */
    private void resetAd(String id){
        SharedPreferences settingCache = context.getSharedPreferences(CACHE_SETTING_FILE, Context.MODE_PRIVATE);
        String cache = settingCache.getString(id,"");
        if(TextUtils.isEmpty(cache)){
            cache = setting.getString(DEFAULT_ADS,"");
        }
        if(TextUtils.isEmpty(cache)){
            mHandler.obtainMessage(MSG_AD_ERROR, "No Ads").sendToTarget();
            return;
        }else {
            List<AdData> dataList = parseAdData(cache, id);
            writeAd(id, dataList);
        }
    }

    /**
     * Ad展示成功
     */
    public void onAdShowSuccess(String id, AdData ad) {
        // Reports a show only when more than 1000 ms passed since the passed object's showTime.
        // Example: 1500 ms later it is reported and showTime is reset to now, so a repeat call
        // within 1000 ms sends nothing. The new stamp lives only on this object and is not
        // persisted.
        if (TextUtils.isEmpty(id) || ad == null) {
            LogUtil.i(LOG_TAG, "onAdShowSuccess, bad parameter");
            return;
        } else {
            long nowTime = new Date().getTime();
            if ((nowTime - ad.showTime) > VALID_AD_TIME) {
                LogUtil.i(LOG_TAG, "onAdShowSuccess, send valid ad show " + ad.packageName + " id " + ad.id);
                ad.showTime = nowTime;
                onValidAd(id, ad);
            }
        }
    }

    /**
     * Collects the ids whose stored showTime is more than 1000 ms old into a comma list, such as
     * "3,7". The report is sent even if that string is empty, but not when readAd finds no offers.
     */
    public void onMultiAdsShowSuccess(String id) {
        if (TextUtils.isEmpty(id)) {
            LogUtil.i(LOG_TAG, "onMultiAdsShowSuccess, bad parameter");
            return;
        } else {
            List<AdData> adList = readAd(id);
            if (null != adList && adList.size() != 0) {
                StringBuffer sbADs = new StringBuffer();
                long nowTime = new Date().getTime();
                for (AdData adData : adList) {
                    if ((nowTime - adData.showTime) > VALID_AD_TIME) {
                        sbADs.append(adData.id).append(",");
                    }
                }
                String strAdIDs = sbADs.toString();
                // Strips the single trailing comma left by the loop, so "3,7," becomes "3,7".
                if (strAdIDs.endsWith(",")) {
                    strAdIDs = strAdIDs.substring(0, strAdIDs.length() - 1);
                }
                LogUtil.i(LOG_TAG, "onMultiAdsShowSuccess, send valid ad show " + id);
                onValidMultiAds(id, strAdIDs);
            }
        }
    }

    /**
     * Fire-and-forget show report for one offer. A non-200 reply is ignored quietly, and only
     * exceptions reach the listener as MSG_AD_ERROR.
     */
    private void onValidAd(final String id, final AdData ad) {
        if (TextUtils.isEmpty(id) || ad == null) {
            LogUtil.i(LOG_TAG, "onValidAd, bad parameter");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("action", ACTION_AD_SHOWN);
                    jsonData.put("android_id", androidID);
                    jsonData.put("pkg_name", packageName);
                    jsonData.put("client_id", clientID);
                    jsonData.put("ad_position", id);
                    jsonData.put("api_level", Build.VERSION.SDK_INT);
                    jsonData.put("ver", appVersion);
                    jsonData.put("ad_id", ad.id);
                    HttpPost post = new HttpPost(AD_API_URL);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair(KEY_DATA, jsonData.toString()));
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(post);
                    if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                        return;
                    LogUtil.i(LOG_TAG, "onValidAd, sent ad success show : " + ad.packageName);
                    return;
                } catch (Exception e) {
                    mHandler.obtainMessage(MSG_AD_ERROR, "Exception: " + e.getMessage()).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Same as onValidAd, but "ad_id" carries the comma-joined id string instead of a single int.
     */
    private void onValidMultiAds(final String id, final String adIDs) {
        if (TextUtils.isEmpty(id)) {
            LogUtil.i(LOG_TAG, "onValidMultiAds, bad parameter");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("action", ACTION_AD_SHOWN);
                    jsonData.put("android_id", androidID);
                    jsonData.put("pkg_name", packageName);
                    jsonData.put("client_id", clientID);
                    jsonData.put("ad_position", id);
                    jsonData.put("api_level", Build.VERSION.SDK_INT);
                    jsonData.put("ver", appVersion);
                    jsonData.put("ad_id", adIDs);
                    HttpPost post = new HttpPost(AD_API_URL);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair(KEY_DATA, jsonData.toString()));
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(post);
                    if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                        return;
                    LogUtil.i(LOG_TAG, "onValidMultiAds, sent ad success show : " + id);
                    return;
                } catch (Exception e) {
                    mHandler.obtainMessage(MSG_AD_ERROR, "Exception: " + e.getMessage()).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Ad点击
     */

    public void onClickAd(final String id, final AdData ad) {
        // Sends a click report on its own thread and does not change any stored show counts. Null
        // arguments are rejected before the thread starts.
        if (TextUtils.isEmpty(id) || ad == null) {
            LogUtil.i(LOG_TAG, "onClickAd, bad parameter");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("action", ACTION_AD_CLICKED);
                    jsonData.put("android_id", androidID);
                    jsonData.put("pkg_name", packageName);
                    jsonData.put("client_id", clientID);
                    jsonData.put("ad_position", id);
                    jsonData.put("api_level", Build.VERSION.SDK_INT);
                    jsonData.put("ver", appVersion);
                    jsonData.put("ad_id", ad.id);
                    HttpPost post = new HttpPost(AD_API_URL);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair(KEY_DATA, jsonData.toString()));
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(post);
                    if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                        return;
                    LogUtil.i(LOG_TAG, "onClickAd, sent success : " + ad.packageName);
                    return;
                } catch (Exception e) {
                    mHandler.obtainMessage(MSG_AD_ERROR, "Exception: " + e.getMessage()).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * 设置AD监听
     */

    public void setListener(AdListener listener) {
        // Only one listener is kept, so a new call replaces the previous one; callbacks run on the
        // Looper thread the handler was created on.
        mHandler.setListener(listener);
    }

    /**
     * Any exception, including the not-found one getPackageInfo throws for an absent package,
     * counts as not installed.
     */
    private boolean isPkgInstalled(String pkgName) {
        boolean found = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            if (packageInfo != null) {
                found = true;
            }
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    /**
     * True whenever readAd yields at least one offer, including via the DEFAULT fallback or a
     * cache rebuild, which readAd also writes to the working store as a side effect.
     */
    public boolean isDataOK(String id) {
        List<AdData> list = readAd(id);
        if (null == list || list.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Takes effect on the next fetch only; null or empty restores the device locale.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Replaces every occurrence of the placeholder. Example: ".../dl?ch={sub_ch}" with id "home"
     * becomes ".../dl?ch=home". url must be non-null.
     */
    private String formatURL(String url, String id){
        return url.replace(CHANNEL_PLACE_HOLDER,id);
    }

    /**
     * Static, so the handler holds no reference to the manager; messages are handled on the Looper
     * it was created on.
     */
    private static class AdHandler extends Handler {
        private AdListener listener;

        void setListener(AdListener listener) {
            this.listener = listener;
        }

        /**
         * Messages with no listener set are dropped. MSG_AD_ERROR always carries a String in obj,
         * as every sender in this class builds one.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AD_LOADED:
                    if (listener != null)
                        listener.onAdLoaded();
                    break;

                case MSG_AD_ERROR:
                    String data = (String) msg.obj;
                    if (listener != null)
                        listener.onAdError(data);
                    break;

                default:
                    break;
            }
        }
    }
}
