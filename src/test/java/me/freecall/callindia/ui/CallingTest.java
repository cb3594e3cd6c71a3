/*
 * Exercises calling from the started app against BackendServer. It covers dialling from the
 * dialpad and the call screen with its timer, charging, recording, hangup and failures. It also
 * covers the grouped call log, the calling dialog, country selection, what follows a call result,
 * and the helpers for remaining time, country codes and call groups. Static helpers advance the
 * main looper, take the next started activity, read list rows and find reports the backend
 * received. Tests that switch the app variant through reflection restore it in a finally block,
 * because the field is static and outlives the test.
 */
package me.freecall.callindia.ui;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import adapter.CountryAdapter;
import app.account.AccountManager;
import app.account.CallSettings;
import app.account.CountryList;
import backend.BackendServer;
import calllog.CallLogRecord;
import calllog.CallLogStore;
import me.freecall.callindia.CallIndiaApplication;
import net.whatscall.goodcall.R;
import support.TestApp;
import util.DeviceUtil;
import voip.CallService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CallingTest extends TestApp {
    static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task due in that time, which is how
        // the tests let timed call states happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String message(Dialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    /** The started app on its call tab. */
    MainActivity callTab(boolean audio) throws Exception {
        // Granting RECORD_AUDIO before start lets a call go straight to the call screen; without
        // it the first started activity is a permission request.
        if (audio) {
            shadowOf(app).grantPermissions(RECORD_AUDIO);
        }
        MainActivity main = startMain();
        main.bottomNavigationBar.selectTab(0);
        idle(0);
        return main;
    }

    static Intent nextCall(MainActivity main) {
        // get removes the entry, so each call returns the next started activity, or null once none
        // are left.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so only visible rows
        // can be read.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static JSONObject report(String name) {
        // Returns the first report the backend received with that name, or null.
        for (JSONObject r : BackendServer.reports) {
            if (name.equals(r.optString("report"))) {
                return r;
            }
        }
        return null;
    }

    static void setVariant(int variant) throws Exception {
        // appVariant is static; writing it with a null target changes it for the whole process.
        java.lang.reflect.Field f = CallIndiaApplication.class.getDeclaredField("appVariant");
        f.setAccessible(true);
        f.setInt(null, variant);
    }

    @Test
    public void dialFromDialpad() throws Exception {
        MainActivity main = callTab(false);
        main.findViewById(R.id.floating_action_button).performClick();
        idle(0);
        View pad = main.dialpadFragment.getView();
        assertTrue(pad.isShown());
        assertEquals(View.GONE, main.frameContent.getVisibility());
        // The keys are found by tag, one per digit, then the dial key.
        for (char c : "919876543210".toCharArray()) {
            pad.findViewWithTag(String.valueOf(c)).performClick();
        }
        pad.findViewWithTag("dial").performClick();
        idle(1000);
        assertTrue(main.dialpadFragment.isHidden());
        assertEquals(View.VISIBLE, main.frameContent.getVisibility());

        // the call waits for the audio permission
        assertTrue(nextCall(main).getAction().endsWith("REQUEST_PERMISSIONS"));
        // Only the permission request was started, no call screen yet.
        assertNull(nextCall(main));
        assertEquals(RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // Delivering the granted result starts the call; the extras carry the number without the
        // 91 prefix, the country, and the account's rate and balance.
        main.onRequestPermissionsResult(1, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = nextCall(main);
        AccountManager am = AccountManager.currentInstance();
        assertEquals(CalloutActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("9876543210 91 India " + am.getRate() + " " + am.getBalance(), call.getStringExtra("number") + " "
                + call.getStringExtra("ccode") + " " + call.getStringExtra("cname") + " "
                + call.getIntExtra("call_rate", 0) + " " + call.getIntExtra("balance", 0));

        // A rate of 0 is refused with a toast, and a rate above the balance shows a dialog
        // instead; neither starts a call.
        am.setRate(0);
        main.placeCall();
        assertEquals(main.getString(R.string.error_call_rate_equal_0), ShadowToast.getTextOfLatestToast());
        am.setRate(am.getBalance() + 1);
        main.placeCall();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("A call needs at least " + am.getRate()));
        assertNull(nextCall(main));
    }

    @Test
    public void callScreen() throws Exception {
        MainActivity main = callTab(true);
        AccountManager am = AccountManager.currentInstance();
        int rate = am.getRate();
        int balance = am.getBalance();
        main.onDialRequested("919876543210");
        Intent intent = nextCall(main);
        CalloutActivity call = Robolectric.buildActivity(CalloutActivity.class, intent).setup().get();
        // Remaining minutes are balance divided by rate, e.g. a balance of 100 at rate 7 shows 14.
        assertEquals(balance / rate + " min left", text(call.remainTimeText));
        idle(1000);
        // The call rings after one second of looper time and is talking after 3.5 seconds.
        assertEquals("Ringing.", text(call.stateText));
        idle(2500);
        assertTrue(text(call.stateText).startsWith("Talking 00:0"));
        // the first minute is charged when talking starts
        assertEquals(call.formatNumber(balance - rate), text(call.balanceText));
        assertEquals((balance - rate) / rate + " min left", text(call.remainTimeText));

        CallService service = CallService.getInstance();
        // Mute and speaker reach the call service; a key pressed on the keypad is appended to the
        // shown number after a space.
        call.muteButton.performClick();
        call.speakerButton.performClick();
        assertTrue(service.isMuted() && service.isSpeakerOn());
        call.keyboardButton.performClick();
        call.findViewById(R.id.number_five).performClick();
        assertEquals("9876543210 5", text(call.numberText));

        call.recordButton.performClick();
        idle(1000);
        // Both looper time and a short real sleep pass before recording stops; the file holds a
        // 44-byte WAV header plus 16000 bytes.
        Thread.sleep(310);
        call.recordButton.performClick();
        File[] files = new File(DeviceUtil.getRecordingDir(call)).listFiles();
        assertEquals(1, files.length);
        assertEquals(44 + 16000, files[0].length());

        // Hangup shows the end state and the screen finishes three seconds later; the call log
        // gets the number with end state 3, and the backend gets calllog and dial reports.
        call.hangupButton.performClick();
        idle(500);
        assertTrue(text(call.stateText).startsWith("Call ended 00:0"));
        idle(3000);
        assertTrue(call.isFinishing());
        CallLogRecord record = CallLogStore.getInstance().query(am.getUid()).get(0);
        assertEquals("9876543210 3", record.number + " " + record.endState);
        waitFor(() -> report("calllog") != null && report("dial") != null);
        assertEquals(3, report("calllog").getInt("end_state"));
        // the SIP service billed the started minute on the backend
        assertEquals(balance - rate, report("dial").getInt("balance"));

        // The call screen's result is passed back to main, which updates the drawer credits and
        // refreshes the log list.
        shadowOf(main).receiveResult(intent, 0, shadowOf(call).getResultIntent());
        MenuItem credits = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_balance);
        waitFor(() -> credits.getTitle().toString().equals("Credits: " + (balance - rate)));
        // a short call is followed by an ad
        assertTrue(main.handler.hasMessages(6));
        idle(300);
        RecyclerView list = main.findViewById(R.id.call_record_list);
        assertEquals("9876543210", text(row(list, 0).findViewById(R.id.call_item_number)));

        // An empty server config makes the next dial fail; reports are cleared so the dial report
        // read next belongs to this call.
        service.setServerConfig("");
        BackendServer.reports.clear();
        CalloutActivity failed = Robolectric.buildActivity(CalloutActivity.class, intent).setup().get();
        idle(1000);
        assertEquals("Call failed", text(failed.stateText));
        // a failed dial costs nothing
        waitFor(() -> report("dial") != null);
        assertEquals(balance - rate, report("dial").getInt("balance"));

        // a failure while talking logs the talk time; a closed screen stops its ticks
        service.setServerConfig(am.getSipIp());
        CalloutActivity dropped = Robolectric.buildActivity(CalloutActivity.class, intent).setup().get();
        idle(3500);
        dropped.onCallFailed(408);
        idle(3500);
        int talked = CallLogStore.getInstance().query(am.getUid()).get(0).duration;
        assertTrue(talked >= 0 && talked < 10000);
        // An activity destroyed right after setup must leave no pending UPDATE_CALL_STATE message.
        CalloutActivity closed = Robolectric.buildActivity(CalloutActivity.class, intent).setup().destroy().get();
        assertFalse(closed.handler.hasMessages(CalloutActivity.CalloutHandler.UPDATE_CALL_STATE));
    }

    @Test
    public void callLogGroupsCallsAgainWithRateCheckAndDeletes() throws Exception {
        setVariant(2);
        try {
            MainActivity main = callTab(true);
            String uid = AccountManager.currentInstance().getUid();
            // Two calls to the same US number and one to India, all for this uid, are fed straight
            // into the store.
            for (String call : new String[] {"5550100 1 United States", "5550100 1 United States", "9876543210 91 India"}) {
                CallLogRecord record = new CallLogRecord();
                record.uid = uid;
                String[] f = call.split(" ", 3);
                record.number = f[0];
                record.countryCode = f[1];
                record.countryName = f[2];
                record.dialTime = System.currentTimeMillis();
                CallLogStore.getInstance().add(record);
            }
            // reset reloads the list; the two US calls fold into one row marked (2), below the
            // India call added last.
            main.callFragment.reset();
            idle(100);
            RecyclerView list = main.findViewById(R.id.call_record_list);
            assertEquals("+91 9876543210", text(row(list, 0).findViewById(R.id.call_item_number)));
            assertEquals("+1 5550100 (2)", text(row(list, 1).findViewById(R.id.call_item_number)));

            // Calling again from a row opens the calling dialog with the number, and the dialog
            // closes once the call is started.
            row(list, 1).findViewById(R.id.btn_callout).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("+1 5550100", text(dialog.findViewById(R.id.calling_number)));
            waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            assertFalse(dialog.isShowing());
            // the rate the server keeps for +1, not the account's home rate
            assertEquals(60, nextCall(main).getIntExtra("call_rate", 0));

            // Deleting the India row removes that group and its one record, leaving one row and
            // two stored records.
            row(list, 0).findViewById(R.id.delete).performClick();
            idle(100);
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals(2, CallLogStore.getInstance().query(uid).size());
        } finally {
            setVariant(1);
        }
    }

    @Test
    public void callingDialogCancelAndNetworkError() throws Exception {
        setVariant(2);
        try {
            MainActivity main = callTab(true);
            main.onCallRequested("5550100", "1", "United States");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Cancelling the dialog starts nothing; the sleep and the idle let pending work run
            // before the checks.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Thread.sleep(500);
            idle(100);
            assertFalse(dialog.isShowing());
            assertNull(nextCall(main));

            // With both backend hosts closed, the request fails: a network error toast, the dialog
            // dismissed and no call.
            BackendServer.close(app.getString(R.string.freecall_host_url));
            BackendServer.close(app.getString(R.string.freecall_retry_host_url));
            main.onCallRequested("5550100", "1", "United States");
            waitFor(() -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(nextCall(main));
        } finally {
            setVariant(1);
        }
    }

    @Test
    public void countrySelectStoresCountryForNextCall() throws Exception {
        MainActivity main = callTab(true);
        CountrySelectActivity select = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        RecyclerView list = select.findViewById(R.id.country_list);
        CountryAdapter adapter = (CountryAdapter) list.getAdapter();
        assertEquals("Recommended", text(row(list, 0).findViewById(R.id.country_title)));
        // India, the default country, is marked
        assertEquals("India +91", text(row(list, 1).findViewById(R.id.country_title)) + " "
                + text(row(list, 1).findViewById(R.id.country_code)));
        // Only the selected country's check is visible; other rows keep its space with INVISIBLE.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.country_selected).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.country_selected).getVisibility());

        // the bar holds the letter groups: G is the 6th
        List<CountryList.CountryGroup> groups = CountryList.peekInstance().getGroups();
        assertEquals("G", groups.get(6).getTitle());
        SideAlphabetBar bar = select.findViewById(R.id.side_alphabet_bar);
        // The touch lands 5.5 steps of height/(groups-1) down the bar, which the test expects to
        // select group 6 and scroll its header to the top of the list.
        float y = 5.5f * bar.getHeight() / (groups.size() - 1);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        idle(100);
        int header = adapter.getPositionForGroup(6);
        assertEquals(header, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("G", text(row(list, header).findViewById(R.id.country_title)));

        // Tapping the first country under G, Germany, stores it and closes the screen; the next
        // dial then carries code 49 and that name.
        row(list, header + 1).performClick();
        assertTrue(select.isFinishing());
        assertEquals("Germany", CallSettings.peekInstance().getCountryName());
        main.onDialRequested("5550100");
        Intent call = nextCall(main);
        assertEquals("49 Germany", call.getStringExtra("ccode") + " " + call.getStringExtra("cname"));
    }

    @Test
    public void callResultShowsInviteThenRateDialogThenAd() throws Exception {
        MainActivity main = startMain();
        // Each long call result (callTime 90000, end state 3) moves one step: first the invite
        // dialog, then a rate dialog, then a new rate dialog. The fourth result keeps that dialog
        // and queues an ad instead.
        Intent longCall = new Intent().putExtra("callTime", 90000).putExtra("endState", 3);
        main.handleCallResult(longCall);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("get 5000 credits"));
        main.handleCallResult(longCall);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rate_message), message(rate));
        main.handleCallResult(longCall);
        assertNotSame(rate, ShadowDialog.getLatestDialog());
        rate = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.rate_message), message(rate));
        assertFalse(main.handler.hasMessages(6));
        main.handleCallResult(longCall);
        assertSame(rate, ShadowDialog.getLatestDialog());
        assertTrue(main.handler.hasMessages(6));

        // short calls: the first shows nothing, a later one that rang shows an ad, an undialled one not
        main.handler.removeMessages(6);
        // rang carries end state 2 and no call time; an intent with neither counts as undialled.
        Intent rang = new Intent().putExtra("endState", 2);
        main.handleCallResult(rang);
        assertFalse(main.handler.hasMessages(6));
        main.handleCallResult(new Intent());
        assertFalse(main.handler.hasMessages(6));
        main.handleCallResult(rang);
        assertTrue(main.handler.hasMessages(6));
    }

    @Test
    public void remainTimeChargesEachStartedMinute() {
        // Trace: a balance of 100 at rate 7 gives 100/7 = 14 minutes. At 30 s one started minute
        // costs 7, leaving 93 and 13 minutes; at 13 minutes, 14 started minutes cost 98, leaving 2
        // and less than a minute, with timeUp still false.
        Intent intent = new Intent().putExtra("number", "12345").putExtra("ccode", "91").putExtra("cname", "India")
                .putExtra("call_rate", 7).putExtra("balance", 100);
        CalloutActivity call = Robolectric.buildActivity(CalloutActivity.class, intent).create().get();
        assertEquals("14 min left", text(call.remainTimeText));
        call.startTime = System.currentTimeMillis() - 30000;
        call.updateRemainTime(false);
        assertEquals("93 13 min left", text(call.balanceText) + " " + text(call.remainTimeText));
        call.startTime = System.currentTimeMillis() - 13 * 60000;
        call.updateRemainTime(false);
        assertEquals("2 Less than one minute left", text(call.balanceText) + " " + text(call.remainTimeText));
        assertFalse(call.timeUp);
        // At 14 minutes the balance of 2 no longer covers another minute, so timeUp turns true.
        call.startTime = System.currentTimeMillis() - 14 * 60000;
        call.updateRemainTime(false);
        assertTrue(call.timeUp);
        // no new whole minute: the texts stay
        assertEquals("2", text(call.balanceText));
    }

    @Test
    public void stripCountryCode() {
        // A MainActivity made with new and never started is enough for stripCountryCode.
        MainActivity main = new MainActivity();
        // The 91 prefix is removed in bare, + and 00 forms; a ten-digit number starting 91 and
        // numbers with code 1 stay unchanged.
        for (String n : new String[] {"919876543210", "+919876543210", "00919876543210"}) {
            assertEquals("9876543210", main.stripCountryCode(n));
        }
        for (String n : new String[] {"9198765432", "14155550100", "+14155550100"}) {
            assertEquals(n, main.stripCountryCode(n));
        }
    }

    @Test
    public void callRecordGroupsAndSummaries() {
        long now = System.currentTimeMillis();
        // Each row is {uid, number, country, duration}; u1 has three calls to 111 in India or
        // Nepal and one to 222, and u2 has one call that the filter leaves out.
        Object[][] calls = {{"u1", "111", "India", 3000}, {"u1", "222", "India", 65400}, {"u1", "111", "India", 0},
                {"u1", "111", "Nepal", 0}, {"u2", "111", "India", 0}};
        for (Object[] c : calls) {
            CallLogRecord record = new CallLogRecord();
            record.uid = (String) c[0];
            record.number = (String) c[1];
            record.countryName = (String) c[2];
            record.duration = (Integer) c[3];
            record.dialTime = now;
            CallLogStore.getInstance().add(record);
        }
        CallRecordAdapter adapter = new CallRecordAdapter(app);
        adapter.setFilter("u1");
        String time = util.DayUtils.formatTime(now, app);
        StringBuilder rows = new StringBuilder();
        for (CallRecordAdapter.CallGroup g : adapter.groups) {
            rows.append(g.region).append(' ').append(g.getDisplayName()).append(": ").append(g.getSummary()).append('\n');
        }
        // newest group first; a group of several calls shows only its latest time
        assertEquals("Nepal 111: " + time + "  Not connected\n" + "India 111 (2): " + time + "\n"
                + "India 222: " + time + "  01:05\n", rows.toString());
        // Groups split by country as well as number, so India 111 holds two calls and Nepal 111
        // stands alone. A duration of 65400 shows as 01:05 and 0 as Not connected. There are four
        // u1 records in all, and a rebuild for the same uid returns false.
        assertEquals(4, adapter.getRecordCount());
        assertFalse(adapter.rebuildGroups("u1"));
    }
}
