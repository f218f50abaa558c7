package com.garvevo.chtrasschilat;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {

    /**
     * The manifest's versionName, or "" when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
