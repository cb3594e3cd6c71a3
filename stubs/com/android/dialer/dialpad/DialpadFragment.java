// Stand-in for the dialer's dialpad (its obfuscated names, as MainActivity calls them): a digits
// field, a key for each digit and a dial button that hands the digits to the listener.
package com.android.dialer.dialpad;

import android.app.Fragment;

public class DialpadFragment extends Fragment {
    /** Hears the number to dial. */
    public interface b_2 {
        void N(String number);
    }

    /** Asked to hide the dialpad; true when it did. */
    public interface c_2 {
        boolean q();
    }

    public <T extends b_2 & c_2> void w(T listener) {
    }

    public void v(boolean animate) {
    }

    public boolean p() {
        return false;
    }

    public void x(float fraction) {
    }
}
