package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.account.AccountManager;
import app.account.ResultListener;

import net.whatscall.goodcall.R;

/**
 * Type 2 binds an email and password to the current account (event 2); type 1 logs in to an
 * existing email account (event 3). The user can switch between them. On success the result
 * carries the type, and MainActivity shows the bind result or takes the new account.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    protected int type;
    protected Toolbar toolbar;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected TextView switchLink;
    // Account results arrive on a network thread.
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(this);
        emailInput = (EditText) findViewById(R.id.login_email);
        passwordInput = (EditText) findViewById(R.id.login_password);
        switchLink = (TextView) findViewById(R.id.login_switch);
        switchLink.setOnClickListener(this);
        findViewById(R.id.login_submit).setOnClickListener(this);

        showType(getIntent().getIntExtra("type", 2));
        setSupportActionBar(toolbar);
        AccountManager.currentInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.currentInstance().removeListener(this);
    }

    protected void showType(int type) {
        this.type = type;
        toolbar.setTitle(type == 1 ? R.string.login_title_login : R.string.login_title_bind);
        switchLink.setText(type == 1 ? R.string.login_switch_to_bind : R.string.login_switch_to_login);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_switch) {
            showType(type == 1 ? 2 : 1);
        } else if (id == R.id.login_submit) {
            String email = emailInput.getText().toString().trim();
            String password = passwordInput.getText().toString();
            if (type == 1) {
                AccountManager.currentInstance().login(email, password);
            } else {
                AccountManager.currentInstance().bindEmail(email, password);
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean canHandle(int requestCode, int callerTag) {
        return callerTag == 0;
    }

    /**
     * Event 2 answers a bind and event 3 a login; only the one for the current type is taken.
     * Errors carry the server's message.
     */
    @Override
    public void onResult(final int requestCode, final int resultCode, final Bundle data) {
        if (requestCode != (type == 1 ? 3 : 2)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resultCode == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("type", type);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, data.getString("message"), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
