/*
 * Lists the offers held by AdInfoManager as one button each, and on each tap either claims credit
 * or opens the store page. onCreate builds the buttons from the JSON infos, each capturing its own
 * package name, then registers for account results; onDestroy unregisters. onOfferClick asks the
 * package manager whether the package exists: if it does, reportInstall is called, and if not, a
 * market URI is opened. Event 16 answers are shown on the UI thread, with the balance on success.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import ads.AdInfoManager;
import app.account.AccountManager;
import app.account.ResultListener;

import net.whatscall.goodcall.R;

/**
 * The install offers. Tapping one that is installed reports it for its credit (event 16);
 * otherwise its store page opens.
 */
public class InstallRecommandActivity extends AppCompatActivity implements ResultListener {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_install_recommand);
        LinearLayout list = (LinearLayout) findViewById(R.id.install_list);
        for (JSONObject info : AdInfoManager.getInstance().getInfos()) {
            // Declared final so each button's listener holds the package name of its own offer.
            final String packageName = info.optString("package_name");
            Button button = new Button(this);
            // The label fills install_offer_item with the offer's name and its credit amount.
            button.setText(getString(R.string.install_offer_item, info.optString("name"), info.optInt("credit")));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOfferClick(packageName);
                }
            });
            list.addView(button);
        }
        AccountManager.currentInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountManager.currentInstance().removeListener(this);
    }

    protected void onOfferClick(String packageName) {
        try {
            // This call only checks that the package exists. Its return value is ignored, and
            // NameNotFoundException is how a missing app shows up.
            getPackageManager().getPackageInfo(packageName, 0);
            AccountManager.currentInstance().reportInstall(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
    }

    @Override
    public boolean canHandle(int requestCode, int callerTag) {
        // This screen filters by request code alone and ignores the caller tag, so any event 16
        // result reaches it.
        return requestCode == 16;
    }

    @Override
    public void onResult(int requestCode, final int resultCode, Bundle data) {
        // Called on the network thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The balance is read from the account manager when the toast is built, not taken
                // from the result bundle.
                if (resultCode == 0) {
                    Toast.makeText(InstallRecommandActivity.this, getString(R.string.install_credited,
                            AccountManager.currentInstance().getBalance()), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(InstallRecommandActivity.this, R.string.install_not_credited, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
