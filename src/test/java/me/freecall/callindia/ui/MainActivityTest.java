/*
 * Drives the main screen through its drawer, dialogs and bottom tabs, and reads the resulting
 * state back from AccountManager and CallSettings. Each test starts the app with startMain and
 * then acts through the helpers here. select invokes the drawer handler directly and click presses
 * a dialog button; both idle the main looper afterwards so that posted work runs before any
 * assertion. Steps that need a server reply are followed by waitFor, because replies arrive off
 * the test thread.
 */
package me.freecall.callindia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.account.AccountManager;
import app.account.CallSettings;
import com.google.android.material.navigation.NavigationView;
import net.whatscall.goodcall.R;
import support.TestApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends TestApp {

    /**
     * Drawer items live in the NavigationView's menu, so their titles and visibility are read
     * there rather than from views.
     */
    private static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    /**
     * The cast assumes the last shown dialog is an androidx AlertDialog, and the result is null
     * before any dialog has been shown.
     */
    private static androidx.appcompat.app.AlertDialog latestDialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(androidx.appcompat.app.AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The idle after the click lets the dismissal, and whatever the button's listener posted, run
     * before the caller reads the next dialog or toast.
     */
    private static void click(androidx.appcompat.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the selection handler directly instead of tapping the item, so the drawer does not
     * need to be open.
     */
    private static void select(MainActivity activity, int item) {
        activity.onNavigationItemSelected(menu(activity).findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartCreatesAccountFillsDrawerAndOpensScoreTab() throws Exception {
        MainActivity activity = startMain();
        AccountManager am = AccountManager.currentInstance();
        assertEquals("User ID: " + am.getUid(), ((TextView) activity.findViewById(R.id.uid)).getText().toString());
        assertEquals("Credits: " + am.getBalance(), menu(activity).findItem(R.id.navigation_balance).getTitle().toString());
        assertEquals("Call rate: " + am.getRate() + " credits/min", menu(activity).findItem(R.id.navigation_rate).getTitle().toString());
        // Before any sign-in, the header shows the login entry and hides the email.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.email).getVisibility());
        assertTrue(activity.isFirstLaunch());
        assertTrue(activity.scoreFragment.isVisible());
        assertFalse(activity.callFragment.isVisible());

        // Tab 0 is the call tab; the idle runs the fragment transaction so that visibility
        // reflects the switch.
        activity.bottomNavigationBar.selectTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.callFragment.isVisible());
        assertFalse(activity.scoreFragment.isVisible());

        // A second activity built in the same test finds the launch already recorded, so it opens
        // on the call tab and may never create the score fragment, which the null guard covers.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(later.isFirstLaunch());
        assertTrue(later.callFragment.isVisible());
        assertFalse(later.scoreFragment != null && later.scoreFragment.isVisible());
        // recreated, as on rotation, it holds its call tab once, beside the lifecycle's own fragment
        controller.recreate();
        assertEquals(2, controller.get().getFragmentManager().getFragments().size());
    }

    @Test
    public void logoutFromDrawerResetsAndCreatesNewAccount() throws Exception {
        MainActivity activity = startMain();
        AccountManager am = AccountManager.currentInstance();
        String oldUid = am.getUid();
        select(activity, R.id.navigation_logout);
        // Confirming resets the account and creates a new one asynchronously, so waitFor polls
        // until the uid changes and the header shows it.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> am.getUid().length() > 0 && !am.getUid().equals(oldUid)
                && ((TextView) activity.findViewById(R.id.uid)).getText().toString().endsWith(am.getUid()));
        // The new uid must also be written through to the stored settings, not only held in
        // memory.
        assertEquals(am.getUid(), CallSettings.peekInstance().getUid());
    }

    /**
     * Each call opens a fresh dialog from the drawer, so the helper can be repeated; the outcome
     * shows only as a toast.
     */
    private static void setInviter(MainActivity activity, String id) {
        select(activity, R.id.navigation_set_invitation_code);
        androidx.appcompat.app.AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInviterUserID)).setText(id);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void setInviterFromDrawer() throws Exception {
        MainActivity activity = startMain();
        AccountManager am = AccountManager.currentInstance();
        String inviter = am.getUid();
        // The first account's uid becomes the inviter, and a new account is created so the account
        // being set up is a different one.
        am.createAccount();
        waitFor(() -> !am.getUid().equals(inviter) && am.getUid().length() > 0);
        assertEquals("Set inviter", menu(activity).findItem(R.id.navigation_set_invitation_code).getTitle().toString());

        // This input is refused with a toast that is checked at once without waiting, whereas the
        // two cases below need waitFor because their answers come from the server.
        setInviter(activity, "0x12");
        assertEquals("Invalid user ID.", ShadowToast.getTextOfLatestToast());

        // A well-formed id that names no account draws a refusal from the server.
        setInviter(activity, "987654321");
        waitFor(() -> "The user ID is incorrect.".equals(ShadowToast.getTextOfLatestToast()));

        setInviter(activity, inviter);
        waitFor(() -> "Inviter set.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Your inviter: " + inviter, menu(activity).findItem(R.id.navigation_set_invitation_code).getTitle().toString());
    }

    @Test
    public void deleteAccountAsksTwiceAboveTwoThousandCredits() throws Exception {
        MainActivity activity = startMain();
        AccountManager am = AccountManager.currentInstance();
        // Adding 1500 lifts the balance past 2000, the level above which deletion asks twice;
        // waitFor covers the asynchronous credit.
        am.addCredit(1, 1500);
        waitFor(() -> am.getBalance() > 2000);
        select(activity, R.id.navigation_delete);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        androidx.appcompat.app.AlertDialog second = latestDialog();
        assertTrue(message(second).contains(String.valueOf(am.getBalance())));
        click(second, DialogInterface.BUTTON_POSITIVE);
        // Comparing against second makes sure the check reads the new dialog shown after deletion,
        // not the confirmation still recorded as latest.
        waitFor(() -> am.getUid().isEmpty() && latestDialog() != second);
        assertEquals("The account has been deleted.", message(latestDialog()));
        // Deletion also clears the stored token.
        assertEquals("", CallSettings.peekInstance().getToken());
    }

    @Test
    public void badTokenOnCreditConfigShowsDialogThatLogsOut() throws Exception {
        MainActivity activity = startMain();
        AccountManager am = AccountManager.currentInstance();
        String uid = am.getUid();
        // An unknown token is stored under the same uid and reloaded, so the next server call,
        // here a spin request, is refused as an expired login.
        CallSettings.peekInstance().putCredentials("expired", uid).commit();
        am.loadSettings();
        am.requestRandomCredit(0, false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your login has expired. Please log in again.", message(latestDialog()));
        // Confirming that dialog logs out and creates a fresh account, which shows up as a new
        // nonempty uid.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> am.getUid().length() > 0 && !am.getUid().equals(uid));
    }

    @Test
    public void callerTagsAndMenuStates() throws Exception {
        MainActivity activity = startMain();
        AccountManager am = AccountManager.currentInstance();
        // canHandle filters events by tag. Event 9 passes only with the activity's hashCode plus
        // 101 or 102, never with 0 or the bare hashCode. Event 13 passes only with tag 0.
        int tag = activity.hashCode();
        assertTrue(activity.canHandle(9, tag + 101) && activity.canHandle(9, tag + 102));
        assertFalse(activity.canHandle(9, 0) || activity.canHandle(9, tag));
        assertTrue(activity.canHandle(13, 0));
        assertFalse(activity.canHandle(13, tag + 101));

        // In the starting state with no phone, the bind and inviter entries are shown while the
        // phone label and logout are hidden.
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.navigation_bind_phone).isVisible());
        assertFalse(menu.findItem(R.id.navigation_my_phone).isVisible());
        assertFalse(menu.findItem(R.id.navigation_logout).isVisible());
        assertTrue(menu.findItem(R.id.navigation_set_invitation_code).isVisible());

        // A phone and an email are stored and reloaded and the invite tag is cleared. The running
        // activity's refresh paths are then invoked directly, so the same menu object must update
        // in place.
        util.InviterUtils.clearInviteTag(activity.getString(R.string.invite_tag));
        CallSettings.peekInstance().putPhone("919876543210").putEmail("a@b.c").commit();
        am.loadSettings();
        activity.refreshInviterMenu();
        activity.onResult(25, 0, new Bundle());
        activity.handler.sendEmptyMessage(16);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.navigation_set_invitation_code).isVisible());
        assertFalse(menu.findItem(R.id.navigation_bind_phone).isVisible());
        assertEquals("My phone: 919876543210", menu.findItem(R.id.navigation_my_phone).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        // Logout is checked on a newly built activity, which fills its drawer from the updated
        // settings when it is created.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(menu(next).findItem(R.id.navigation_logout).isVisible());
    }
}
