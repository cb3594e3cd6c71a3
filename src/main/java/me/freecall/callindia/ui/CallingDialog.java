package me.freecall.callindia.ui;

import android.app.Activity;

public class CallingDialog {
    public interface CallingListener {
        void onCallDismissed(String number, String countryCode);

        void onCallCancelled();

        void onCallNetworkError();

        void onCallDialing();
    }

    protected String countryName;
    protected String number;
    protected CallingListener listener;

    public CallingDialog(String countryName, String number) {
        this.countryName = countryName;
        this.number = number;
    }

    public void setListener(CallingListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
    }

    public void dismiss() {
    }
}
