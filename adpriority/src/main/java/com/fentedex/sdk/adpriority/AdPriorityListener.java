/*
 * Callbacks that report whether ad priority data loaded or failed, with an error code.
 */
package com.fentedex.sdk.adpriority;

public interface AdPriorityListener {

    public void onPriorityLoaded();

    /**
     * @param errorCode 1=network, 2=no data, 3 = server fail, 4=unknown
     */
    public void onPriorityError(int errorCode);

}
