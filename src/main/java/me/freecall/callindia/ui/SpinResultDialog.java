package me.freecall.callindia.ui;

import android.app.Activity;

public class SpinResultDialog {
    public interface OnSpinListener {
        void startRandomReward();

        void onAdClosed();
    }

    protected Activity activity;

    public SpinResultDialog(Activity activity) {
        this.activity = activity;
    }

    public void setAmount(int amount) {
    }

    public void setOnSpinListener(OnSpinListener listener) {
    }

    public void show() {
    }
}
