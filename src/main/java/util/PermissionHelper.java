package util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Runtime permissions.
 */
public class PermissionHelper {
    /**
     * True when the permission is held. Otherwise it is asked for and the answer reaches the
     * activity's onRequestPermissionsResult with the request code.
     */
    public static boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[] {permission}, requestCode);
        return false;
    }
}
