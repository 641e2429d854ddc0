/*
 * Interstitial helper that never offers an ad: it reports itself disabled, never loaded, ready or
 * showable, releases nothing and takes the default priority. Unlike the AppBrain helper, it does
 * not override getNetworkName.
 */
package com.valritia.song2020;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {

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
}
