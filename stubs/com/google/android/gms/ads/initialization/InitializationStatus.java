// Stand-in for Google Mobile Ads (see MobileAds): the status handed to the start-up listener.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the real getAdapterStatusMap method.
 */
public interface InitializationStatus {
}
