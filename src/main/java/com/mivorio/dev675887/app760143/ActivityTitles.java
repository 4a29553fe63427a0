/*
 * Looks up a screen's visible title by its index in the activity_000_classes array. It builds the
 * component name from the package name plus the array entry, then asks the package manager for
 * that activity's label.
 */
package com.mivorio.dev675887.app760143;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's screens listed in activity_000_classes, read from the package manager. */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The label of the activity at index, or the app's name for -1, an index out of range or an unknown class. */
    public static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length) {
            String packageName = context.getPackageName();
            try {
                // An entry "Settings" in package p becomes component p.Settings, so every entry
                // must be a class name relative to the app's package.
                return packageManager.getActivityInfo(new ComponentName(packageName, packageName + "." + names[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared in the manifest: fall back to the app's name.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
