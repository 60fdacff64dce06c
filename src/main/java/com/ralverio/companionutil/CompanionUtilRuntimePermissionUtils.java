package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Set;

/**
 * Runtime permission helpers.
 */
public class CompanionUtilRuntimePermissionUtils {

    /**
     * @return true when the permission is granted
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true when every permission of the set is granted (also for an empty set)
     */
    public static boolean checkSelfPermissions(Context context, Set<String> permissions) {
        for (String permission : permissions) {
            if (!checkSelfPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when the system asks the user for permissions at run time (API 23 and later)
     */
    public static boolean enableRuntimePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Asks the user for the permissions; the answer reaches the activity's
     * onRequestPermissionsResult with the request code.
     */
    public static void requestPermissions(Activity activity, Set<String> permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
    }

    /**
     * @return true when every result is PERMISSION_GRANTED (false for none)
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when a permission is denied and the system will no longer show its request
     *         ("never ask again")
     */
    public static boolean isAlreadySetNeverAskAgain(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (!checkSelfPermission(activity, permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
