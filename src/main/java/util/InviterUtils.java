package util;

import android.text.TextUtils;

import app.account.CallSettings;

/**
 * The invite tag marks an install that may still name its inviter. It is present until cleared,
 * once the inviter is set.
 */
public class InviterUtils {
    public static boolean hasInviteTag(String tag) {
        return !TextUtils.isEmpty(tag) && !CallSettings.peekInstance().getBoolean("itclr_" + tag, false);
    }

    public static void clearInviteTag(String tag) {
        CallSettings.peekInstance().putBoolean("itclr_" + tag, true).commit();
    }
}
