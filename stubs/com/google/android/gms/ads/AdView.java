// Stand-in for the ads SDK's AdView, which no registry here serves: an empty frame that shows no ad
// and so takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ads SDK loads and shows an ad here; this stub does nothing.
     */
    public void loadAd(AdRequest request) {
    }
}
