/*
 * Callbacks for ad load failure with a message, load success and data changes.
 */
package com.fentedex.sdk.advertisement;

public interface AdListener {

    void onAdError(String error);

    void onAdLoaded();

    void onDataChanged();
}
