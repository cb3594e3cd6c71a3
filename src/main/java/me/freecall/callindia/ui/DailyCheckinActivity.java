/*
 * Shows today's check-in credit from CheckinCounter and sends the claim through AccountManager. It
 * listens for the event-8 result while the screen exists. The button is disabled when tapped, so a
 * second claim is not sent while one is pending. It comes back only through updateCredit after a
 * failure, and only if a credit is still due.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.account.AccountManager;
import app.account.ResultListener;
import checkin.CheckinCounter;

import net.whatscall.goodcall.R;

/**
 * Today's check-in credit and the button that claims it (event 8).
 */
public class DailyCheckinActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    protected TextView creditText;
    protected Button checkinButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_daily_checkin);
        creditText = (TextView) findViewById(R.id.checkin_credit);
        checkinButton = (Button) findViewById(R.id.checkin_button);
        checkinButton.setOnClickListener(this);
        updateCredit();
        // Registered after the first display and removed in onDestroy, so results stop once the
        // activity is gone.
        AccountManager.currentInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.currentInstance().removeListener(this);
    }

    protected void updateCredit() {
        int credit = CheckinCounter.getTodayCredit();
        if (credit > 0) {
            creditText.setText(getString(R.string.checkin_today_credit, credit));
        } else {
            creditText.setText(R.string.checkin_done);
        }
        // A credit of 0, meaning already checked in today or no sign codes, leaves nothing to
        // claim, so the button is off.
        checkinButton.setEnabled(credit > 0);
    }

    @Override
    public void onClick(View view) {
        checkinButton.setEnabled(false);
        AccountManager.currentInstance().signCredit();
    }

    @Override
    public boolean canHandle(int requestCode, int callerTag) {
        // callerTag is ignored, so any check-in result, whoever sent it, updates this screen.
        return requestCode == 8;
    }

    @Override
    public void onResult(int requestCode, final int resultCode, final Bundle data) {
        // Called on the network thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultCode == 0) {
                    // The shown amount comes from the reply's sign_credit, not the earlier
                    // estimate, and the button stays disabled.
                    creditText.setText(getString(R.string.checkin_got, data.getInt("sign_credit")));
                } else {
                    Toast.makeText(DailyCheckinActivity.this, R.string.checkin_failed, Toast.LENGTH_LONG).show();
                    // Recomputing after a failure re-enables the button if a credit is still due
                    // today.
                    updateCredit();
                }
            }
        });
    }
}
