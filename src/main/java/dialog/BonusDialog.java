/*
 * Builds and shows a new AlertDialog on every show call. Only the positive button acts: it opens
 * the Play Store details page for this app's own package, while the negative button just closes
 * the dialog.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import net.whatscall.goodcall.R;

/**
 * Asks the user to rate the app; yes opens its store page.
 */
public class BonusDialog {
    protected Context context;

    /**
     * The context must be able to host a dialog window, as an Activity can.
     */
    public BonusDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link is built from getPackageName, so it always points at the
                        // installed package.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }
}
