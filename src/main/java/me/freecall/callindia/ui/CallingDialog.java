package me.freecall.callindia.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.account.AccountManager;
import app.account.CountryList;
import app.account.ResultListener;

import net.whatscall.goodcall.R;

/**
 * Shows the number and its country while the rate for the number is asked (event 15). The
 * answer, a cancel or a network error goes to the listener, which places or drops the call.
 */
public class CallingDialog implements ResultListener {
    public interface CallingListener {
        void onCallDismissed(String number, String countryCode);

        void onCallCancelled();

        void onCallNetworkError();

        void onCallDialing();
    }

    protected String countryName;
    protected String countryCode;
    protected String number;
    protected CallingListener listener;
    protected AlertDialog dialog;
    // the rate arrives on a network thread
    protected Handler handler = new Handler(Looper.getMainLooper());

    public CallingDialog(String countryName, String number) {
        this.countryName = countryName;
        this.number = number;
        this.countryCode = CountryList.peekInstance().getCountryCode(countryName);
    }

    public void setListener(CallingListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.dlg_calling, null);
        ((TextView) view.findViewById(R.id.calling_number)).setText("+" + countryCode + " " + number);
        ((TextView) view.findViewById(R.id.calling_country)).setText(countryName);
        dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onCallCancelled();
                    }
                })
                .show();
        AccountManager.currentInstance().addListener(this);
        // rates are kept by the whole number, country code first
        AccountManager.currentInstance().ratePhone(countryCode + number);
        listener.onCallDialing();
    }

    public void dismiss() {
        AccountManager.currentInstance().removeListener(this);
        dialog.dismiss();
    }

    @Override
    public boolean canHandle(int type, int callerTag) {
        return type == 15 && callerTag == 0;
    }

    /** Code -1: the request did not reach the server. Any answer lets the call go on. */
    @Override
    public void onResult(int type, final int code, Bundle data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code == -1) {
                    listener.onCallNetworkError();
                } else {
                    listener.onCallDismissed(number, countryCode);
                }
            }
        });
    }
}
