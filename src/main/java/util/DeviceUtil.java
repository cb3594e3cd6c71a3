package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

import app.account.TipPrefs;

/**
 * The device values sent with every request, and where recordings go.
 */
public class DeviceUtil {
    /** The SIM's mobile country code, or "" without one. */
    public static String getMcc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getAid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** An id of this install, made on first use and kept as the install uid. */
    public static String getKid(Context context) {
        TipPrefs prefs = TipPrefs.getInstance(context);
        String kid = prefs.getInstallUid();
        if (kid.length() == 0) {
            kid = UUID.randomUUID().toString();
            prefs.setInstallUid(kid);
        }
        return kid;
    }

    public static String getRecordingDir(Context context) {
        return new File(context.getFilesDir(), "recordings").getPath();
    }
}
