// Stand-in for an ad service: the app has no ad service, so no ad is ever loaded or shown.
// It keeps the calls the screen makes to such a service.
package com.rennono.LoveBirdSounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: nothing is loaded, shown or kept.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would load a banner into adLayout; the stand-in shows no ad and leaves the layout empty.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would clear the ad service's loaded ads; the stand-in holds none, so it clears nothing.
     */
    public static void reset() {
    }
}
