/*
 * Builds the intent that opens the Account Kit phone login screen, and turns the intent that
 * screen returns into a call on a LoginCallback. handleLoginResult reports a failure at once when
 * there is no intent, an error or a cancel. On a successful login it asks Account Kit for the
 * current account and reports that account's phone number as text. Each failure passes either a
 * negative code of its own or the library's error code. When the message would be empty, a default
 * string resource is used instead.
 */
package app.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

import me.freecall.callindia.CallIndiaApplication;

import net.whatscall.goodcall.R;

public class AccountKitHelper {
	/**
	 * Codes set in this file are -3 for no result intent, -2 for an account without a phone number
	 * and -1 for a cancelled login. Any other code comes from the library's error type.
	 */
	public static interface LoginCallback {
		public void onFailure(int errorCode, String errorMessage);

		public void onSuccess(String phone);
	}

	public static Intent createLoginIntent(Context context) {
		Intent intent = new Intent(context, AccountKitActivity.class);
		// The configuration asks for PHONE login with a TOKEN response. It is passed to the
		// activity as an intent extra.
		AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
		intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
		return intent;
	}

	public static void handleLoginResult(Intent data, final LoginCallback callback) {
		if (data == null) {
			if (callback != null) {
				callback.onFailure(-3, CallIndiaApplication.getAppContext().getString(R.string.fb_error_default));
			}
			return;
		}
		// The result is read from this extra. An error is checked before a cancel, and only the
		// case with neither counts as success.
		AccountKitLoginResult result = data.getParcelableExtra("account_kit_log_in_result");
		int errorCode = 0;
		String errorMessage = "";
		boolean success = true;
		if (result.getError() != null) {
			success = false;
			AccountKitError.Type errorInfo = result.getError().getErrorType();
			errorCode = errorInfo.getCode();
			errorMessage = errorInfo.getMessage();
		} else if (result.wasCancelled()) {
			success = false;
			// A cancelled login keeps an empty message here, so the default text below is used for
			// it.
			errorCode = -1;
		} else {
			success = true;
		}

		if (!success) {
			if (TextUtils.isEmpty(errorMessage))
				errorMessage = CallIndiaApplication.getResString(R.string.fb_error_default);
		}
		if (success) {
			// The phone number is not part of the login result, so it is fetched from the current
			// account. The callback can therefore run after handleLoginResult has returned.
			com.facebook.accountkit.AccountKit.getCurrentAccount(new com.facebook.accountkit.AccountKitCallback<Account>() {
				@Override
				public void onSuccess(Account account) {
					PhoneNumber phoneNumber = account.getPhoneNumber();
					if (phoneNumber != null) {
						String phoneNumberString = phoneNumber.toString();
						if (callback != null) {
							callback.onSuccess(phoneNumberString);
						}
					} else {
						if (callback != null) {
							callback.onFailure(-2, CallIndiaApplication.getResString(R.string.fb_error_phone_empty));
						}
					}
				}

				@Override
				public void onError(AccountKitError accountKitError) {
					if (callback != null) {
						AccountKitError.Type errorInfo = accountKitError.getErrorType();
						String errorMessage = errorInfo.getMessage();
						if (TextUtils.isEmpty(errorMessage))
							errorMessage = CallIndiaApplication.getResString(R.string.fb_error_default);
						callback.onFailure(errorInfo.getCode(), errorMessage);
					}
				}
			});
		} else if (callback != null) {
			callback.onFailure(errorCode, errorMessage);
		}
	}
}
