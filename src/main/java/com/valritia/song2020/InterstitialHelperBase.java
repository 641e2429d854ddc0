package com.valritia.song2020;

import android.app.Activity;

/**
 * One interstitial ad network; AdHelper picks the enabled one of the highest priority.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isAdLoaded();

    protected abstract boolean isAdReady(Activity activity);

    protected abstract void release();

    protected abstract boolean isEnabled();

    protected abstract int getPriority();

    public String getNetworkName() {
        return "none";
    }
}
