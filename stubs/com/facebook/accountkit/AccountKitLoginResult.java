// Stand-in for the phone sign-in service (the members AccountKitHelper calls): a plain stand-in,
// not a real sign-in. Its screen takes a phone number and signs it in as it is.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/** How the sign-in screen ended: signed in, or cancelled. */
public class AccountKitLoginResult implements Parcelable {
    private final boolean cancelled;

    public AccountKitLoginResult(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            return new AccountKitLoginResult(in.readInt() != 0);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
