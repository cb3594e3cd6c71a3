// Stand-in for the phone sign-in service (the members AccountKitHelper calls): a plain stand-in,
// not a real sign-in. Its screen takes a phone number and signs it in as it is.
package com.facebook.accountkit;

public class PhoneNumber {
    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
