// Stand-in for Google Mobile Ads, which no registry here serves: it shows no ads and calls no
// network. Only the members the app calls are here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /**
     * Completes at once: there is no ad network to start.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener runs synchronously, before initialize returns, unlike the real asynchronous
        // callback.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
