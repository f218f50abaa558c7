package com.garvevo.chtrasschilat;

import android.content.Context;

/**
 * The app's name as a screen shows it. The app has one name, at index 0.
 */
public class AppNameHelper {

    static int getIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
