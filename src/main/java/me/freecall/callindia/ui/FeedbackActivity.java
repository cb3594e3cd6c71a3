/*
 * Collects feedback text and an optional reply email, passes both to the shared account manager,
 * and waits for the manager's callback to report the outcome. onCreate routes the toolbar back
 * arrow and the send button to one click handler and registers this screen as a result listener;
 * onDestroy unregisters it. onClick tells the two views apart by id and drops blank text before
 * sending. onResult keeps only event 12 and moves to the main thread through the handler before
 * showing toasts or finishing.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.account.AccountManager;
import app.account.ResultListener;

import net.whatscall.goodcall.R;

/**
 * Sends the user's text and email as feedback (event 12). No log is attached.
 */
public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    protected EditText contentInput;
    protected EditText emailInput;
    // Account results arrive on a network thread.
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.feedback_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(this);
        contentInput = (EditText) findViewById(R.id.feedback_content);
        emailInput = (EditText) findViewById(R.id.feedback_email);
        findViewById(R.id.feedback_send).setOnClickListener(this);
        // Registering here, before any send is possible, makes sure the event 12 answer is not
        // missed; removeListener in onDestroy pairs with it so the manager stops calling a
        // destroyed screen.
        AccountManager.currentInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.currentInstance().removeListener(this);
    }

    @Override
    public void onClick(View view) {
        // The toolbar navigation is the only other view with this listener, so anything but the
        // send button closes the screen.
        if (view.getId() != R.id.feedback_send) {
            finish();
            return;
        }
        String content = contentInput.getText().toString().trim();
        // The text is trimmed first, so a message of only spaces counts as empty and nothing is
        // sent.
        if (content.length() == 0) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The email is trimmed and may be empty; its format is not checked here.
        AccountManager.currentInstance().sendFeedback(content, emailInput.getText().toString().trim(), null);
    }

    @Override
    public boolean canHandle(int requestCode, int callerTag) {
        // Every request code is accepted for tag 0; onResult does the filtering by request code
        // itself.
        return callerTag == 0;
    }

    @Override
    public void onResult(int requestCode, final int resultCode, Bundle data) {
        if (requestCode != 12) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Success closes the screen. A failure leaves it open with the typed text intact,
                // so the user can tap send again.
                if (resultCode == 0) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
