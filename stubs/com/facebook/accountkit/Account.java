// Stand-in for the phone sign-in service (the members AccountKitHelper calls): a plain stand-in,
// not a real sign-in. Its screen takes a phone number and signs it in as it is.
package com.facebook.accountkit;

public class Account {
    private final PhoneNumber phoneNumber;

    Account(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
