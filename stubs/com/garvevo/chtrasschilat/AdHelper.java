// Stand-in for the ad service: no ad is loaded or shown.
package com.garvevo.chtrasschilat;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
