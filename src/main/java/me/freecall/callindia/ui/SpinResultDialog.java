/*
 * Shows the amount stored by setAmount in an AlertDialog whose OK button just dismisses it.
 */
package me.freecall.callindia.ui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import net.whatscall.goodcall.R;

/**
 * Shows the credits just earned.
 */
public class SpinResultDialog {
    public interface OnSpinListener {
        void startRandomReward();

        void onAdClosed();
    }

    protected Activity activity;
    protected int amount;

    public SpinResultDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * This must be called before show; otherwise the message shows the int default, 0.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.spin_result_title)
                .setMessage(activity.getString(R.string.spin_result_amount, amount))
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }
}
