/*
 * Opens each screen that the score tab or the drawer launches, as the system would, and checks
 * what that screen credits or stores. open clicks a tab entry, takes the intent the main activity
 * started, asserts its target and builds that activity from the same intent. Results are handed
 * back with receiveResult, because separately built Robolectric activities do not route them to
 * each other. start must come first, since it waits for the check-in amount. eveningNotifications
 * shifts the default time zone to set the local hour, runs the notification service once and
 * restores the zone.
 */
package me.freecall.callindia.ui;

import static me.freecall.callindia.ui.ScoreFragmentTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import app.account.AccountManager;
import app.account.CountryList;
import backend.BackendServer;
import checkin.CheckinCounter;
import com.android.billingclient.api.c_2;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.material.navigation.NavigationView;
import me.freecall.callindia.core.NotificationService;
import net.whatscall.goodcall.R;
import org.json.JSONObject;
import support.TestApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The screens the score tab opens: check-in, set phone, install offers, buy credits. */
public class ScoreScreensTest extends TestApp {
    /**
     * All three fields are set by start and open; opened keeps the last intent that open captured,
     * so a result can later be returned for it.
     */
    private MainActivity main;
    private AccountManager am;
    private Intent opened;

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text is missed once
     * another one follows.
     */
    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The started app, once the settings (event 13) have brought the check-in's sign codes. */
    private void start() throws InterruptedException {
        main = startMain();
        am = AccountManager.currentInstance();
        tick(() -> CheckinCounter.getTodayCredit() > 0);
    }

    /** Taps a score tab entry and starts the screen it asks for. */
    private <T extends Activity> ActivityController<T> open(int entry, Class<T> screen) {
        main.scoreFragment.rootView.findViewById(entry).performClick();
        // getNextStartedActivity consumes the intent, so each started screen is seen only once.
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // Building from the captured intent gives the screen the extras that the tab put in it.
        return Robolectric.buildActivity(screen, opened).setup();
    }

    private List<Notification> eveningNotifications(int hour) throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Picks a whole-hour UTC offset that makes the local hour equal hour. Adding 36 before the
        // second modulo keeps Java's remainder nonnegative, and subtracting 12 puts the offset in
        // the range -12 to 11. With hour 21 at 05 UTC, (16 + 36) % 24 - 12 = -8, and 05 minus 8 is
        // 21. With hour 12 at 20 UTC, (-8 + 36) % 24 - 12 also gives -8.
        int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 36) % 24 - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        // The finally block restores the zone even if the service start throws, so later tests do
        // not run in the shifted zone.
        try {
            Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        } finally {
            TimeZone.setDefault(zone);
        }
        // Returns every notification posted so far, not only this call's, so a test that calls
        // twice sees both calls' notifications together.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void eveningNotificationOpensCheckin() throws Exception {
        start();
        // Nothing is posted at noon, so the list taken at 21 holds only the evening notification.
        assertTrue(eveningNotifications(12).isEmpty());
        List<Notification> shown = eveningNotifications(21);
        assertEquals(1, shown.size());
        assertEquals("Check in today to get 100 credits!", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DailyCheckinActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void checkinCreditsTodaysAmountOnce() throws Exception {
        start();
        ActivityController<DailyCheckinActivity> controller = open(R.id.check_in_container, DailyCheckinActivity.class);
        DailyCheckinActivity checkin = controller.get();
        assertEquals("Check in today to get 100 credits.", text(checkin, R.id.checkin_credit));
        int balance = am.getBalance();
        // The check-in is credited through the server; the label changes when the reply arrives,
        // and by then the button has been disabled.
        checkin.findViewById(R.id.checkin_button).performClick();
        tick(() -> text(checkin, R.id.checkin_credit).equals("You got 100 credits!"));
        assertEquals(balance + 100, am.getBalance());
        assertFalse(checkin.findViewById(R.id.checkin_button).isEnabled());
        // A new instance built later the same day reads the stored check-in and refuses a second
        // one.
        DailyCheckinActivity again = Robolectric.buildActivity(DailyCheckinActivity.class).setup().get();
        assertEquals("You have checked in today. Come back tomorrow.", text(again, R.id.checkin_credit));
    }

    @Test
    public void phoneSetByTheSentCodeInThePickedCountry() throws Exception {
        start();
        ActivityController<SetPhoneActivity> controller = open(R.id.set_phone_container, SetPhoneActivity.class);
        SetPhoneActivity screen = controller.get();
        assertEquals("Country: India (+91)", text(screen, R.id.set_phone_country));
        // The country row opens the picker with a set_phone flag. The pick is made by calling its
        // click handler with group 1 and child 0, and the pause and resume let the phone screen
        // show the new country.
        screen.findViewById(R.id.set_phone_country).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertTrue(pick.getBooleanExtra("set_phone", false));
        Robolectric.buildActivity(CountrySelectActivity.class, pick).setup().get().onCountryClick(null, null, 1, 0);
        controller.pause().resume();
        String country = CountryList.peekInstance().getCountryNameAt(1, 0);
        // The expected phone is the picked country's code followed by the typed number, which is
        // the key under which BackendServer keeps the sent code.
        String phone = CountryList.peekInstance().getCountryCode(country) + "5550123";
        assertEquals("Country: " + country + " (+" + CountryList.peekInstance().getCountryCode(country) + ")",
                text(screen, R.id.set_phone_country));

        ((TextView) screen.findViewById(R.id.set_phone_number)).setText("5550123");
        screen.findViewById(R.id.set_phone_send).performClick();
        tick(() -> toast("The code has been sent."));
        TextView code = screen.findViewById(R.id.set_phone_code);
        // Whichever of 0000 and 1111 differs from the sent code is entered, so the first verify
        // always fails.
        code.setText(BackendServer.sentCodes.get(phone).equals("0000") ? "1111" : "0000");
        screen.findViewById(R.id.set_phone_verify).performClick();
        tick(() -> toast("Wrong code."));
        code.setText(BackendServer.sentCodes.get(phone));
        screen.findViewById(R.id.set_phone_verify).performClick();
        // A correct code stores the phone and finishes the screen.
        tick(() -> screen.isFinishing());
        assertEquals(phone, am.getPhone());
        assertEquals("My phone: " + phone, ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_my_phone).getTitle().toString());

        // The phone screen's OK result is handed back to the main activity, whose score tab then
        // hides the set phone entry.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals(View.GONE, main.scoreFragment.rootView.findViewById(R.id.set_phone_container).getVisibility());
    }

    @Test
    public void phoneSetByPhoneSignInFromTheDrawerEarnsTheBonus() throws Exception {
        start();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // The bind item starts the phone screen for a result, so its intent is taken from the
        // for-result queue.
        main.onNavigationItemSelected(menu.findItem(R.id.navigation_bind_phone));
        ShadowActivity.IntentForResult bind = shadowOf(main).getNextStartedActivityForResult();
        SetPhoneActivity screen = Robolectric.buildActivity(SetPhoneActivity.class, bind.intent).setup().get();
        int balance = am.getBalance();
        screen.findViewById(R.id.set_phone_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        AccountKitActivity kit = Robolectric.buildActivity(AccountKitActivity.class, login.intent).setup().get();
        // In the sign-in form, the first child takes the number and the second submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) kit.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("+919812345678");
        form.getChildAt(1).performClick();
        // The sign-in result is delivered by hand to the phone screen, which stores the number and
        // finishes.
        shadowOf(screen).receiveResult(login.intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
        tick(() -> screen.isFinishing());
        assertEquals("+919812345678", am.getPhone());
        // Passing the phone screen's result on to the main activity updates the drawer: the phone
        // label appears, the bind item is hidden and the balance is 500 higher.
        shadowOf(main).receiveResult(bind.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("My phone: +919812345678", menu.findItem(R.id.navigation_my_phone).getTitle().toString());
        assertFalse(menu.findItem(R.id.navigation_bind_phone).isVisible());
        assertEquals("Credits: " + (balance + 500), menu.findItem(R.id.navigation_balance).getTitle().toString());
    }

    @Test
    public void installedOfferIsCredited() throws Exception {
        start();
        // The offer entry becomes visible only after the offer list has loaded.
        tick(() -> main.scoreFragment.rootView.findViewById(R.id.install_app_container).getVisibility() == View.VISIBLE);
        InstallRecommandActivity screen = open(R.id.install_app_container, InstallRecommandActivity.class).get();
        JSONObject offer = ads.AdInfoManager.getInstance().getInfos().get(0);
        String pkg = offer.getString("package_name");
        // Row 1 of the list shows the first offer.
        TextView row = (TextView) ((ViewGroup) screen.findViewById(R.id.install_list)).getChildAt(1);
        assertEquals(offer.getString("name") + ": +" + offer.getInt("credit") + " credits", row.getText().toString());
        row.performClick();
        // Before the package is installed, a tap opens the store page for it.
        assertEquals("market://details?id=" + pkg, shadowOf(screen).getNextStartedActivity().getDataString());

        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Registering the package with the shadow package manager makes the next tap find it and
        // claim the credit.
        shadowOf(app.getPackageManager()).installPackage(info);
        int credited = am.getBalance() + offer.getInt("credit");
        row.performClick();
        tick(() -> toast("Credited! You have " + credited + " credits."));
        // The credit must reach both the score tab label and the drawer title.
        tick(() -> ((TextView) main.scoreFragment.rootView.findViewById(R.id.text_my_credit)).getText().toString()
                .equals("My credits: " + credited));
        assertEquals("Credits: " + credited, ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.navigation_balance).getTitle().toString());
    }

    @Test
    public void purchaseIsUnpaidUnlessTheTestPaysIt() throws Exception {
        start();
        BuyCreditsActivity screen = open(R.id.scoreCreditCotainer, BuyCreditsActivity.class).get();
        ViewGroup list = screen.findViewById(R.id.buy_credits_list);
        // The list fills asynchronously, and five rows are expected once the products have loaded.
        tick(() -> list.getChildCount() == 5);
        assertEquals("100000 credits for $2.99 (was $3.74)", ((TextView) list.getChildAt(3)).getText().toString());
        int balance = am.getBalance();
        // Without the paid flag the purchase ends unpaid at once and nothing is credited.
        list.getChildAt(2).performClick();
        assertTrue(toast("The payment was not completed."));
        // setPaid is static and outlives the test, hence the reset in finally. While it is set,
        // the same row is bought and 30000 credits are added.
        c_2.setPaid(true);
        try {
            list.getChildAt(2).performClick();
            tick(() -> toast("Credits added."));
        } finally {
            c_2.setPaid(false);
        }
        assertEquals("My credits: " + (balance + 30000), text(screen, R.id.buy_credits_balance));
    }
}
