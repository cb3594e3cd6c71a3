// Stand-in for the phone sign-in service (the members AccountKitHelper calls): a plain stand-in,
// not a real sign-in. Its screen takes a phone number and signs it in as it is.
package com.facebook.accountkit;

public class AccountKit {
    static PhoneNumber currentPhone;

    /** Answers the account that signed in last, or an error when none did. */
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentPhone == null) {
            callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
        } else {
            callback.onSuccess(new Account(currentPhone));
        }
    }

    /** Called by the sign-in screen. */
    public static void logIn(String phone) {
        currentPhone = new PhoneNumber(phone);
    }
}
