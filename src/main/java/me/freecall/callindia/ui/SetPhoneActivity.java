/*
 * Attaches a phone number to the account in one of two ways. In the SMS route, the send button
 * sends the country code plus the typed number (event 24) and stays disabled until that answer
 * comes back; the verify button then submits the typed code (event 25). In the sign-in route,
 * AccountKitHelper's login screen is started for a result, and the number it returns is passed to
 * bindPhone (event 4). All three answers are handled on the UI thread, and success on event 4 or
 * 25 ends the screen with RESULT_OK.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.account.AccountKitHelper;
import app.account.AccountManager;
import app.account.CallSettings;
import app.account.CountryList;
import app.account.ResultListener;

import net.whatscall.goodcall.R;

/**
 * Sets the account's phone: either a code the backend sends to the number (events 24 and 25) or
 * the phone sign-in, whose number is bound through event 4. The number's country is the one
 * picked for this screen ("spcty"), else the call country.
 */
public class SetPhoneActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    /**
     * The request code for startActivityForResult, so onActivityResult can tell the phone sign-in
     * result apart.
     */
    protected static final int REQUEST_PHONE_LOGIN = 1;

    protected TextView countryText;
    protected EditText phoneInput;
    protected EditText codeInput;
    protected Button sendButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_set_phone);
        countryText = (TextView) findViewById(R.id.set_phone_country);
        countryText.setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.set_phone_number);
        codeInput = (EditText) findViewById(R.id.set_phone_code);
        sendButton = (Button) findViewById(R.id.set_phone_send);
        sendButton.setOnClickListener(this);
        findViewById(R.id.set_phone_verify).setOnClickListener(this);
        findViewById(R.id.set_phone_login).setOnClickListener(this);
        AccountManager.currentInstance().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the country list.
        countryText.setText(getString(R.string.set_phone_country, getCountryName(), getCountryCode()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.currentInstance().removeListener(this);
    }

    protected String getCountryName() {
        // Both settings are read on every call, so a country saved while the picker was open is
        // seen on the next read.
        return CallSettings.peekInstance().getString("spcty", CallSettings.peekInstance().getCountryName());
    }

    protected String getCountryCode() {
        // The code is looked up from the same name that is displayed, so the label and the prefix
        // that is sent always match.
        return CountryList.peekInstance().getCountryCode(getCountryName());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.set_phone_country) {
            Intent intent = new Intent(this, CountrySelectActivity.class);
            intent.putExtra("set_phone", true);
            // The picker is started without asking for a result; the new choice is shown by
            // onResume when this screen comes back.
            startActivity(intent);
        } else if (id == R.id.set_phone_send) {
            String number = phoneInput.getText().toString().trim();
            // An empty number does nothing and shows no message.
            if (!TextUtils.isEmpty(number)) {
                // The button is disabled so repeated taps cannot request several codes while one
                // is pending. Only the event 24 answer enables it again, whether or not it
                // succeeded.
                sendButton.setEnabled(false);
                // The country code string is put in front of the trimmed number unchanged, with no
                // separator.
                AccountManager.currentInstance().sendVerifyCode(getCountryCode() + number);
            }
        } else if (id == R.id.set_phone_verify) {
            String code = codeInput.getText().toString().trim();
            if (!TextUtils.isEmpty(code)) {
                // Only the code is passed; the number it belongs to is not sent from this screen.
                AccountManager.currentInstance().verifySmsCode(code);
            }
        } else if (id == R.id.set_phone_login) {
            startActivityForResult(AccountKitHelper.createLoginIntent(this), REQUEST_PHONE_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHONE_LOGIN) {
            // The helper reports either a failure, whose message is shown as is, or a phone
            // number, which is bound.
            AccountKitHelper.handleLoginResult(data, new AccountKitHelper.LoginCallback() {
                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Toast.makeText(SetPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String phone) {
                    // The outcome of this bind comes back as event 4 through onResult.
                    AccountManager.currentInstance().bindPhone(phone, 0);
                }
            });
        }
    }

    @Override
    public boolean canHandle(int requestCode, int callerTag) {
        // This screen is stricter than the others: the request code must be 4, 24 or 25, and the
        // tag must be 0.
        return (requestCode == 4 || requestCode == 24 || requestCode == 25) && callerTag == 0;
    }

    @Override
    public void onResult(final int requestCode, final int resultCode, final Bundle data) {
        // Called on the network thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event 24 answer always enables send again, whatever its result.
                if (requestCode == 24) {
                    sendButton.setEnabled(true);
                    Toast.makeText(SetPhoneActivity.this, resultCode == 0 ? R.string.set_phone_code_sent
                            : R.string.set_phone_send_failed, Toast.LENGTH_LONG).show();
                } else if (resultCode == 0) {
                    Toast.makeText(SetPhoneActivity.this, R.string.set_phone_done, Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else if (requestCode == 25) {
                    Toast.makeText(SetPhoneActivity.this, R.string.set_phone_wrong_code, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SetPhoneActivity.this, data.getString("message"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
