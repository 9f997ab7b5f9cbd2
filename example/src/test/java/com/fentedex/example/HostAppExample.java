/*
 * Runs the SDK's public calls in the order a host app would, against an ad server that is already
 * running, and prints every result and callback instead of asserting. It first loads priorities
 * with a channel and first-launch time and waits on one AtomicBoolean. It then loads ads and waits
 * on a second flag, and walks one placement through a single-ad show and click, then a multi-ad
 * show. await idles the Robolectric main looper while polling, so callbacks posted there run on
 * the test thread.
 */
package com.fentedex.example;

import android.content.Context;

import com.fentedex.sdk.adpriority.AdPriorityListener;
import com.fentedex.sdk.adpriority.AdPriorityManager;
import com.fentedex.sdk.advertisement.AdData;
import com.fentedex.sdk.advertisement.AdListener;
import com.fentedex.sdk.advertisement.AdManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's part, run under Robolectric against the running stand-in ad server.
 * The placement comes from -Dplacement (default "home", from stubs/ads.json).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        String placement = System.getProperty("placement", "home");
        Context context = RuntimeEnvironment.getApplication();
        // The two managers use separate flags, so the ads wait can't be ended by a priority
        // callback.
        final AtomicBoolean answered = new AtomicBoolean();
        final AtomicBoolean adsAnswered = new AtomicBoolean();

        AdPriorityManager priorities = AdPriorityManager.getInstance(context);
        priorities.setAdPriorityListener(new AdPriorityListener() {
            @Override
            public void onPriorityLoaded() {
                System.out.println("onPriorityLoaded");
                answered.set(true);
            }

            @Override
            public void onPriorityError(int errorCode) {
                System.out.println("onPriorityError: " + errorCode);
                answered.set(true);
            }
        });
        priorities.setChannel("example_store");
        priorities.setFirstLaunch(System.currentTimeMillis());
        System.out.println("getAdPriorityData (the first request waits 10 s for the channel)");
        priorities.getAdPriorityData();
        // The 20 s limit covers the channel wait printed above plus the request itself.
        await(answered, 20000);
        System.out.println("getPriorityList(" + placement + "): " + priorities.getPriorityList(placement));
        System.out.println("getPriorityList(): " + priorities.getPriorityList());

        AdManager ads = AdManager.getInstance(context);
        ads.setListener(new AdListener() {
            @Override
            public void onAdError(String error) {
                System.out.println("onAdError: " + error);
                adsAnswered.set(true);
            }

            @Override
            public void onAdLoaded() {
                System.out.println("onAdLoaded");
                adsAnswered.set(true);
            }

            @Override
            public void onDataChanged() {
                System.out.println("onDataChanged");
            }
        });
        ads.setLanguage("en");
        ads.initAdData(true);
        await(adsAnswered, 10000);

        System.out.println("isDataOK: " + ads.isDataOK(placement));
        AdData ad = ads.getAd(placement);
        System.out.println("getAd: " + ad);
        // getAd can return null, for example for an empty placement, so the single-ad steps are
        // skipped then.
        if (ad != null) {
            ads.onAdShowBegin(placement, ad.id);
            // This pause and the one before onMultiAdsShowSuccess keep each show over one second;
            // AdManagerTest shows that a multi-ad report only includes ids shown that long.
            Thread.sleep(1100);
            ads.onAdShowSuccess(placement, ad);
            ads.onClickAd(placement, ad);
        }
        System.out.println("getMultiAds: " + ads.getMultiAds(placement, true));
        System.out.println("getRawMultiAds: " + ads.getRawMultiAds(placement, true));
        ads.onMultiAdsShowBegin(placement);
        Thread.sleep(1100);
        ads.onMultiAdsShowSuccess(placement);
        // Cleared so that await runs its full second unless a new ads callback sets the flag
        // again.
        adsAnswered.set(false);
        await(adsAnswered, 1000); // let the reports go out and any callback arrive
    }

    private static void await(AtomicBoolean answered, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!answered.get() && System.currentTimeMillis() < end) {
            // Runs callbacks posted to the main looper between 50 ms sleeps; the final idle below
            // catches any posted after the loop ends.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
