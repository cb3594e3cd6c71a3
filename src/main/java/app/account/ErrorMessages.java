/*
 * Maps numeric error codes to localized messages from string resources. getNetworkError covers the
 * transport codes -1 and -2 and returns "" for any other code. getInviterError tries
 * getNetworkError first, then maps the inviter-setting codes and falls back to a default message.
 */
package app.account;

import android.content.Context;
import android.text.TextUtils;

import net.whatscall.goodcall.R;

public class ErrorMessages {
	public static String getNetworkError(int errorCode, Context context) {
		if (errorCode == -1) {
			return context.getString(R.string.http_error_network);
		} else if (errorCode == -2) {
			return context.getString(R.string.http_error_jsondata_invalid);
		}
		return "";
	}

	public static String getInviterError(int errorCode, Context context) {
		String errorTip = getNetworkError(errorCode, context);
		if (TextUtils.isEmpty(errorTip)) {
			if (errorCode == 13 || errorCode == 17) {
				errorTip = context.getString(R.string.set_inviter_error_repeat_set);
			} else if (errorCode == 1) {
				errorTip = context.getString(R.string.set_inviter_error_uid_incorrect);
			} else if (errorCode == 14 || errorCode == 15 || errorCode == 16) {
				errorTip = context.getString(R.string.set_inviter_error_inviter_conflict);
			} else {
				errorTip = context.getString(R.string.set_inviter_error_default);
			}
		}
		return errorTip;
	}
}
