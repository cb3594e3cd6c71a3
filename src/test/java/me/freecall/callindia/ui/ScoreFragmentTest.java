/*
 * Exercises the score tab's spin and rewarded video end to end, then checks the tier, random
 * value, ad statistics and countdown logic on a live fragment. startScore must run first: it sets
 * score and am, and waits until the ads are loaded and a server spin value exists. Time moves only
 * through idle and tick, which advance the looper's clock that the fragment also reads. tick
 * additionally polls under waitFor's real-time limit, so conditions that need both posted work and
 * elapsed looper time can be reached.
 */
package me.freecall.callindia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import admodel.AdResult;
import ads.AdManager;
import ads.AdPlacement;
import app.account.AccountManager;
import app.account.TipPrefs;
import net.whatscall.goodcall.R;
import support.TestApp;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The spin and the video of the score tab. The tab's package is instrumented so that its clock
 * (System.currentTimeMillis, read by AdStats and the countdown) follows the looper's, as the ads'
 * viewing time does.
 */
@Config(instrumentedPackages = "me.freecall.callindia.ui")
public class ScoreFragmentTest extends TestApp {
    /**
     * Both fields are set by startScore, which each test calls before touching them.
     */
    private AccountManager am;
    private ScoreFragment score;

    /**
     * The tests use 2000 ms to let a spin's reels stop and 30000 ms to play an ad through to its
     * end.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** waitFor with the looper's clock running. */
    static void tick(BooleanSupplier condition) throws InterruptedException {
        // Each poll adds 100 ms of looper time, so a condition tied to a timer is met after enough
        // polls, while waitFor's 20 s limit is still measured in real time.
        waitFor(() -> {
            idle(100);
            return condition.getAsBoolean();
        });
    }

    /**
     * Throws if no dialog has been shown yet; the tests call it only after a step that shows one.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) score.rootView.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        score.rootView.findViewById(id).performClick();
    }

    /** The started app's score tab, once its ads and the spin's server value are loaded. */
    private void startScore() throws InterruptedException {
        score = startMain().scoreFragment;
        am = AccountManager.currentInstance();
        tick(() -> AdManager.getInstance().isReady(AdPlacement.REWARDED) && AdManager.getInstance().isLoaded("WatchVideoRewarded"));
        tick(() -> score.interactive && am.getInitialCredit() > 0);
    }

    @Test
    public void spinCreditsItsAmountOnceAndCarriesTheAdTierIntoTheNext() throws Exception {
        startScore();
        int balance = am.getBalance();
        int chances = score.randomRemaining;
        click(R.id.scrollNumberCotainer);
        // pendingAmount is fixed at the click, before the reels stop, and on the first spin it
        // equals the server value with no tier bonus.
        int amount = score.pendingAmount;
        assertEquals(am.getInitialCredit(), amount);
        // After the reels stop, the credit goes through the server, hence the tick on the label.
        idle(2000);
        tick(() -> text(R.id.text_my_credit).equals("My credits: " + (balance + amount)));
        assertEquals("You got " + amount + " credits.", message());
        assertEquals((chances - 1) + " chances left", text(R.id.remaining_count));
        // The tab stays locked until the following ad has been watched, as the wait below shows.
        assertFalse(score.interactive);

        // The ad is watched to the end: tier 4, whose reward (100) goes into the next spin.
        tick(() -> am.getInitialCredit() > 0);
        idle(30000);
        tick(() -> score.interactive && AdManager.getInstance().isReady(AdPlacement.REWARDED));
        assertEquals(balance + amount, am.getBalance());
        assertEquals(4, score.tierIndex);
        click(R.id.scrollNumberCotainer);
        int second = score.pendingAmount;
        assertEquals(am.getInitialCredit() + 100, second);

        // its ad can't be shown while another is on screen: the spin still ends, credited
        AdManager.getInstance().show(score.getActivity(), "WatchVideoRewarded", null);
        idle(2000);
        tick(() -> score.interactive && message().equals("You got " + second + " credits."));
    }

    @Test
    public void spinRefusedOverTheDailyLimitThenWithoutChances() throws Exception {
        startScore();
        int balance = am.getBalance();
        // one at a time: replies handled out of order would leave an older balance
        for (int i = 1; i <= 20; i++) {
            am.addCredit(1, 1);
            // The sum is copied into an effectively final local so that the lambda can capture it.
            int credited = balance + i;
            tick(() -> am.getBalance() == credited);
        }
        // A single large credit brings the day's earnings to the 30000 limit named in the message
        // below.
        am.addCredit(6, 30000);
        tick(() -> am.isDailyLimitReached());
        // The refusal dialog is read immediately, so the limit is checked on the click itself.
        click(R.id.scrollNumberCotainer);
        assertEquals("You have earned 30000 credits today, the daily limit.", message());

        // A fresh spin request brings the remaining chances to zero, after which the click shows
        // the no-chances message instead.
        am.requestRandomCredit(0, false);
        tick(() -> text(R.id.remaining_count).equals("0 chances left"));
        click(R.id.scrollNumberCotainer);
        assertEquals("No chances left today. Come back tomorrow.", message());
        assertEquals(balance + 30000, am.getBalance());
    }

    @Test
    public void watchedVideoIsCreditedAndAClosedOneIsNot() throws Exception {
        startScore();
        int balance = am.getBalance();
        int credit = am.getVideoCredit();
        // The video button shows the loaded ad; 30 s of looper time plays it through, after which
        // the credit reaches the label.
        click(R.id.watch_video_container);
        idle(30000);
        tick(() -> text(R.id.text_my_credit).equals("My credits: " + (balance + credit)));
        assertEquals("You got " + credit + " credits.", message());

        tick(() -> AdManager.getInstance().isLoaded("WatchVideoRewarded"));
        click(R.id.watch_video_container);
        idle(5000);
        // Closing the ad after 5 s ends it early, so the fragment shows the hint and credits
        // nothing.
        AdManager.getInstance().close();
        assertEquals("Watch the whole video to get the credits.", message());
        assertEquals(balance + credit, am.getBalance());
    }

    @Test
    public void fifthAdAsksOnceToRateTheApp() throws Exception {
        startScore();
        // The loop runs five spins, each followed by a full ad. The rate prompt is checked as not
        // yet shown at the top of each round, and TipPrefs records it once after the fifth.
        for (int i = 1; i <= 5; i++) {
            assertEquals(0, TipPrefs.peekInstance().getRateTipShown());
            tick(() -> score.interactive && am.getInitialCredit() > 0 && AdManager.getInstance().isReady(AdPlacement.REWARDED));
            int balance = am.getBalance();
            click(R.id.scrollNumberCotainer);
            idle(2000);
            tick(() -> am.getBalance() > balance && text(R.id.text_my_credit).equals("My credits: " + am.getBalance()));
            idle(30000);
        }
        assertEquals("Please rate us in the store. It helps a lot!", message());
        assertEquals(1, TipPrefs.peekInstance().getRateTipShown());
    }

    @Test
    public void spinRules() throws Exception {
        startScore();
        // resolveTier: types 8 and 16 go by the rewarded flag, others by the clicked flag.
        assertEquals(3, score.resolveTier(20000, false, true, 8));
        assertEquals(4, score.resolveTier(20001, false, true, 16));
        assertEquals(2, score.resolveTier(25000, true, false, 8));
        assertEquals(0, score.resolveTier(10000, false, true, 1));
        assertEquals(1, score.resolveTier(10001, false, false, 1));
        assertEquals(3, score.resolveTier(5000, true, false, 1));

        // nextRandomValue: the server's value, else a fallback only on the first request.
        int server = am.getInitialCredit();
        assertEquals(server, score.nextRandomValue());
        // After reset the server value is gone, and since requests have already been made there is
        // no fallback, giving 0.
        am.reset();
        assertEquals(0, score.nextRandomValue());
        // Clearing the request counter makes the next call count as the first again, which yields
        // a value in the fallback range 150 to 159.
        score.randomRequests = 0;
        int first = score.nextRandomValue();
        assertTrue(first >= 150 && first <= 159);

        // AdStats: medium rate and streak at 6 clicks, high rate at 15 clicks and 40%.
        ScoreFragment.AdStats stats = score.new AdStats();
        // Both results have 30000 ms and type 8; only the clicked flag differs.
        AdResult click = new AdResult(30000, true, true, 8);
        AdResult view = new AdResult(30000, false, true, 8);
        for (int i = 0; i < 5; i++) {
            stats.recordResult(click);
        }
        assertFalse(stats.isMediumRate() || stats.hasStreak());
        stats.recordResult(click);
        assertTrue(stats.isMediumRate() && stats.hasStreak() && !stats.isHighRate());
        stats.recordResult(view);
        assertFalse(stats.hasStreak());
        for (int i = 0; i < 9; i++) {
            stats.recordResult(click);
        }
        // Fifteen clicks out of sixteen results is about 94%, above the 40% bar.
        assertTrue(stats.isHighRate());
        for (int i = 0; i < 22; i++) {
            stats.recordResult(view);
        }
        // After 22 more views the count is 15 of 38, about 39.5%, just under 40%.
        assertFalse(stats.isHighRate());
        // Three results within 5 s of the reels stopping are rapid; a slower one starts over.
        assertFalse(stats.isRapid());
        // markRequest opens the 5 s window, and the third result inside it makes the stats rapid.
        stats.markRequest();
        stats.recordResult(view);
        stats.recordResult(view);
        assertFalse(stats.isRapid());
        stats.recordResult(view);
        assertTrue(stats.isRapid());
        idle(5001);
        stats.recordResult(view);
        assertFalse(stats.isRapid());

        // CountdownTimer: the elapsed time is clamped to [0, total].
        ScoreFragment.CountdownTimer timer = score.new CountdownTimer();
        timer.start(120000);
        // Each argument is relative to startTime. 60 s after it gives a negative elapsed time,
        // clamped to 0, so the full 120000 remains. 30 s before it gives 90000. 200 s before it
        // clamps at the total, leaving 0.
        long now = timer.startTime;
        assertEquals(120000, timer.remainingSince(now + 60000));
        assertEquals(90000, timer.remainingSince(now - 30000));
        assertEquals(0, timer.remainingSince(now - 200000));
        // A second timer loads the restart made on the first. After 90.5 s of looper time it reads
        // 1438:29, which is 1440:00 less 90.5 s with the half second dropped.
        timer.restart();
        idle(90500);
        ScoreFragment.CountdownTimer loaded = score.new CountdownTimer();
        loaded.load();
        assertEquals("1438:29", loaded.formatRemaining());
    }
}
