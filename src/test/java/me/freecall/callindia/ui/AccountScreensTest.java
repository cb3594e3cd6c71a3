/*
 * Drives the account screens of a started MainActivity against BackendServer: email binding and
 * login through LoginActivity, feedback, the auto-record setting, the invite screen and server
 * notices. Clicks on the main screen only record the intents they start, so next() builds each
 * following screen from that intent and finish() passes a login result back by hand.
 * AccountManager and CallSettings are shared instances, so tests change account state through them
 * and then poll with waitFor, since backend replies arrive later.
 */
package me.freecall.callindia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.account.AccountManager;
import app.account.CallSettings;
import backend.BackendServer;
import com.google.android.material.navigation.NavigationView;
import net.whatscall.goodcall.R;
import support.TestApp;
import util.DeviceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's and header's account screens, from the started app against the backend stand-in. */
public class AccountScreensTest extends TestApp {

    /** Builds the activity that the given one started last. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling the main looper first lets queued clicks record their start request before it is
        // read; the assert fails if another activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void select(MainActivity main, int item) {
        // Calls the drawer listener directly with the menu item instead of opening the drawer and
        // clicking.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(item));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the login screen from the header, fills it in and submits; gives the screen. */
    private LoginActivity login(MainActivity main, boolean switchToLogin, String email, String password) {
        main.findViewById(R.id.login).performClick();
        // peek leaves the request queued, so next() can still take it; type 2 is what the header's
        // login button sends.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("type", 0));
        LoginActivity login = next(main, LoginActivity.class);
        // Without the switch the screen submits as an email bind, as the first test shows; the
        // switch makes it log in to an existing account.
        if (switchToLogin) {
            login.findViewById(R.id.login_switch).performClick();
        }
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        return login;
    }

    /** Waits until the login screen closes and hands its result back to the main screen. */
    private void finish(MainActivity main, LoginActivity login) throws Exception {
        waitFor(login::isFinishing);
        // Separately built activities do not deliver results to each other, so the login screen's
        // result code and intent are handed to main's result handling.
        Intent result = shadowOf(login).getResultIntent();
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), shadowOf(login).getResultCode(), result);
    }

    @Test
    public void bindEmailShowsItAndTheLogoutItem() throws Exception {
        MainActivity main = startMain();
        // After a bind the header shows the email in place of the login button, and the drawer
        // offers logout.
        finish(main, login(main, false, "bind@example.org", "secret"));
        assertEquals("Bind email success.", ShadowToast.getTextOfLatestToast());
        assertEquals("bind@example.org", text(main, R.id.email));
        assertEquals(View.VISIBLE, main.findViewById(R.id.email).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.login).getVisibility());
        assertTrue(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_logout).isVisible());
    }

    @Test
    public void logInToAnEmailAccountMadeEarlier() throws Exception {
        MainActivity main = startMain();
        AccountManager am = AccountManager.currentInstance();
        // Builds an earlier account with 1500 credits and a bound email and remembers its uid and
        // SIP user. It then moves to a fresh account that starts at 1000.
        am.addCredit(1, 500);
        am.bindEmail("old@example.org", "secret");
        waitFor(() -> am.getBalance() == 1500 && am.getEmail().length() > 0);
        String uid = am.getUid(), sipUser = am.getSipUsername();
        am.createAccount();
        waitFor(() -> am.getUid().length() > 0 && !am.getUid().equals(uid) && am.getBalance() == 1000);

        // A wrong password only raises a toast and leaves the screen open for a second try.
        LoginActivity login = login(main, true, "old@example.org", "wrong");
        waitFor(() -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_submit).performClick();
        finish(main, login);
        // The result carries type 1 after a login, against type 2 in the request.
        assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("type", 0));
        assertEquals("Login success.", ShadowToast.getTextOfLatestToast());
        assertEquals(uid, am.getUid());
        assertEquals("User ID: " + uid, text(main, R.id.uid));
        assertEquals("Credits: 1500", ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_balance).getTitle().toString());
        // Logging in also points the call service's private user field back at the old SIP user.
        Field user = voip.CallService.class.getDeclaredField("user");
        user.setAccessible(true);
        assertEquals(sipUser, user.get(voip.CallService.getInstance()));
    }

    @Test
    public void feedbackIsSentAndEmptyTextRefused() throws Exception {
        MainActivity main = startMain();
        select(main, R.id.navigation_feedback);
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        int before = BackendServer.feedbacks.size();
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals("Please write your feedback first.", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("Calls drop.");
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText("me@example.org");
        feedback.findViewById(R.id.feedback_send).performClick();
        waitFor(feedback::isFinishing);
        // One more entry than before the empty click proves that only the filled form reached
        // BackendServer; its content, email and the account uid are stored.
        assertEquals(before + 1, BackendServer.feedbacks.size());
        JSONObject sent = BackendServer.feedbacks.get(before);
        assertEquals("Calls drop.", sent.getString("content"));
        assertEquals("me@example.org", sent.getString("email"));
        assertEquals(AccountManager.currentInstance().getUid(), sent.getString("uid"));
    }

    @Test
    public void autoRecordingRecordsTheNextCall() throws Exception {
        MainActivity main = startMain();
        select(main, R.id.navigation_setting);
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.setting_auto_record).performClick();
        assertTrue(CallSettings.peekInstance().isAutoRecordEnabled());

        // The setting is on before the call starts; after four seconds of looper time the toast
        // shows and exactly one .wav file exists.
        main.onCallRequested("9876543210", "91", "India");
        next(main, CalloutActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Auto recording is on", ShadowToast.getTextOfLatestToast());
        String[] files = new File(DeviceUtil.getRecordingDir(main)).list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".wav"));
    }

    @Test
    public void inviteScreenShowsCountAndCredits() throws Exception {
        MainActivity main = startMain();
        AccountManager am = AccountManager.currentInstance();
        // The inviter binds an email so it can be logged in to again; a new account invites it,
        // then the test logs back in as the inviter.
        am.bindEmail("inviter@example.org", "secret");
        waitFor(() -> am.getEmail().length() > 0);
        String uid = am.getUid();
        am.createAccount();
        waitFor(() -> am.getUid().length() > 0 && !am.getUid().equals(uid));
        am.inviteFriend(uid, 0);
        waitFor(() -> uid.equals(am.getInviterUserId()));
        am.login("inviter@example.org", "secret");
        waitFor(() -> am.getUid().equals(uid));

        // A call result with callTime 90000 brings up a dialog whose positive button opens the
        // invite screen for the inviter.
        main.handleCallResult(new Intent().putExtra("callTime", 90000));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InviteActivity invite = next(main, InviteActivity.class);
        assertEquals("Your user ID: " + uid, text(invite, R.id.invite_uid));
        // The count fills in later, so it is polled; one invited friend earns 5000 credits.
        waitFor(() -> text(invite, R.id.invite_count).equals("Friends invited: 1"));
        assertEquals("Credits earned: 5000", text(invite, R.id.invite_credits));
    }

    @Test
    public void eachNoticeIsShownOnce() throws Exception {
        BackendServer.addNotice("Welcome", "Calls are free today.");
        startMain();
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The first start shows the one waiting notice.
        waitFor(() -> shadowOf(manager).size() == 1);

        manager.cancelAll();
        BackendServer.addNotice("New rates", "Calls to the UK cost less.");
        // A second MainActivity looks at notices again; exactly one notification, the new one,
        // appears, so the first notice is not shown twice.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(manager).size() > 0);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New rates", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
