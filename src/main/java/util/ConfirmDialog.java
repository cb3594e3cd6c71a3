/*
 * Builds and at once shows AlertDialogs on the wrapped activity, returning the shown dialog so the
 * caller can dismiss it later. The two resource-id methods look up their strings through the
 * activity and pass them to the String showConfirm, which does all the building. showAlert passes
 * a null cancel text, so its dialog has only the positive button.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert and confirm dialogs; a title of 0 or "" shows none.
 */
public class ConfirmDialog {
    protected Activity activity;

    public ConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog showAlert(int message, int title, int button, DialogInterface.OnClickListener listener) {
        // A title id of 0 is not looked up as a resource; it becomes "", which the String
        // showConfirm treats as no title.
        return showConfirm(activity.getString(message), title == 0 ? "" : activity.getString(title),
                activity.getString(button), listener, null, null);
    }

    public AlertDialog showConfirm(int message, int title, int ok, DialogInterface.OnClickListener okListener,
                                   int cancel, DialogInterface.OnClickListener cancelListener) {
        // The cancel id is always looked up, so this method always shows two buttons and cancel
        // must name a real string.
        return showConfirm(activity.getString(message), title == 0 ? "" : activity.getString(title),
                activity.getString(ok), okListener, activity.getString(cancel), cancelListener);
    }

    /** A null cancel text shows no cancel button. */
    public AlertDialog showConfirm(String message, String title, String ok, DialogInterface.OnClickListener okListener,
                                   String cancel, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // A null or empty title both skip setTitle, so no title bar text is shown.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(ok, okListener);
        if (cancel != null) {
            builder.setNegativeButton(cancel, cancelListener);
        }
        // The dialog is created and shown here, so callers get a dialog that is already on screen.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
