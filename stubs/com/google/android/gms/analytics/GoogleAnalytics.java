/*
 * Stand-in for Google Play services' analytics entry point: it makes trackers that only log their
 * hits; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * The tracker's settings resource is not read: the stand-in has no tracking id to send to.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
