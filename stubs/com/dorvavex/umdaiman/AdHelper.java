package com.dorvavex.umdaiman;

/**
 * A plain stand-in for the ad service, which is not part of this project: it loads and shows no
 * ads, so the screen's calls to it run and do nothing.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd() {
    }

    static void onRestart() {
    }
}
