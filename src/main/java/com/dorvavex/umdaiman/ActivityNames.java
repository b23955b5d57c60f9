/*
 * Turns a screen index into a title. The index picks a class name from the activity_000_classes
 * string array; the name is joined to the package name and resolved through the PackageManager to
 * that activity's label.
 */
package com.dorvavex.umdaiman;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at the index of activity_000_classes, or the app's label when the
     * index names none.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                // The array holds names relative to the package, so a name "Foo" resolves to the
                // package name plus ".Foo".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label
            }
        }
        // Reached for a negative or too-large index, and for a class the package doesn't declare.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
