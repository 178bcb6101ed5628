// Stand-in for Google Mobile Ads (see MobileAds): a banner view that stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the real AdView, loadAd never checks size or unit id.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing: the stand-in has no ad network.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
