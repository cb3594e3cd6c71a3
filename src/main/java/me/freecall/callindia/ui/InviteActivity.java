/*
 * Shows the user id to share, the invite count and the credits earned, and offers a share sheet.
 * onCreate first fills the numbers from the account manager's current values through showStats,
 * registers as a listener, and then asks the server for the invite list. A successful event 11
 * answer runs showStats again on the main thread to show the refreshed figures. The toolbar back
 * arrow and the share button use one click handler, and onDestroy unregisters.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.account.AccountManager;
import app.account.ResultListener;

import net.whatscall.goodcall.R;

/**
 * Shows the user id to share and how many friends it brought and the credits they earned, fresh
 * from the server (event 11).
 */
public class InviteActivity extends AppCompatActivity implements View.OnClickListener, ResultListener {
    protected TextView countText;
    protected TextView creditsText;
    // Account results arrive on a network thread.
    protected Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.invite_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(this);
        TextView uidText = (TextView) findViewById(R.id.invite_uid);
        uidText.setText(getString(R.string.invite_user_id, AccountManager.currentInstance().getUid()));
        countText = (TextView) findViewById(R.id.invite_count);
        creditsText = (TextView) findViewById(R.id.invite_credits);
        findViewById(R.id.invite_share).setOnClickListener(this);
        // This first pass shows whatever figures the manager already holds, so the screen has
        // numbers while the request is in flight.
        showStats();

        // The listener is added before requestInviteList, so the event 11 answer cannot arrive
        // before this screen is registered.
        AccountManager.currentInstance().addListener(this);
        AccountManager.currentInstance().requestInviteList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.currentInstance().removeListener(this);
    }

    /**
     * Both figures come from the account manager's getters on every call. The result bundle is
     * never read.
     */
    protected void showStats() {
        countText.setText(getString(R.string.invite_count, AccountManager.currentInstance().getInviteCount()));
        creditsText.setText(getString(R.string.invite_credits, AccountManager.currentInstance().getInviteBalance()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.invite_share) {
            // Builds a plain-text share offered through the system chooser; the text combines the
            // app name and the user id.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_share_text,
                    getString(R.string.app_name), AccountManager.currentInstance().getUid()));
            startActivity(Intent.createChooser(intent, getString(R.string.invite_share)));
        } else {
            // The toolbar navigation is the only other view with this listener.
            finish();
        }
    }

    @Override
    public boolean canHandle(int requestCode, int callerTag) {
        // Tag 0 accepts any request code; onResult keeps only event 11.
        return callerTag == 0;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Bundle data) {
        // Failures are ignored, so the figures shown earlier stay on screen.
        if (requestCode == 11 && resultCode == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showStats();
                }
            });
        }
    }
}
