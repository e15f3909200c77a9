// Stand-in for the ad service: no ads are loaded here. The ad layout is hidden and the screens
// that asked for an ad are remembered until reset().
package com.mirator.ThahaAlJunayd;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

public final class AdManager {
    // Class names of the screens that asked for a content ad; guarded by itself.
    private static final Set<String> requestedScreens = new HashSet<>();

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (activity != null) {
            synchronized (requestedScreens) {
                requestedScreens.add(activity.getClass().getName());
            }
        }
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
        synchronized (requestedScreens) {
            requestedScreens.clear();
        }
    }
}
