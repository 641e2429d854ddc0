/*
 * Interstitial helper for the AppBrain network that offers no ad: isEnabled and every load,
 * readiness and show check return false, and release does nothing, so only its "appbrain" name and
 * default priority carry values.
 */
package com.valritia.song2020;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAdLoaded() {
        return false;
    }

    @Override
    protected boolean isAdReady(Activity activity) {
        return false;
    }

    @Override
    protected void release() {
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected int getPriority() {
        return AdPriority.DEFAULT;
    }

    @Override
    public String getNetworkName() {
        return "appbrain";
    }
}
