/*
 * Runs a credit-earning screen built around a spin, plus buttons for a rewarded video, daily
 * check-in, phone setup, app installs and buying credit. A spin picks an amount, shows it as three
 * scrolling digits, and when the animation ends it asks AccountManager to add that credit and
 * shows a rewarded ad. The ad's duration and click or reward flags set a tier reward that is
 * carried into the next spin. AccountManager answers asynchronously through onResult, routed by
 * request code and pendingAction, and each answer becomes a Handler message so view work runs on
 * the thread that built the views. AdStats watches click rate, click streaks and very short ad
 * views, and when one trips, a CountdownTimer persisted in CallSettings blocks spins; Handler
 * message 12 ticks it once per second.
 */
package me.freecall.callindia.ui;

import app.account.AccountManager;
import app.account.CallSettings;
import app.account.ResultListener;
import app.account.TipPrefs;

import admodel.AdResult;

import ads.AdListener;
import ads.AdManager;
import ads.AdPlacement;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dialog.BonusDialog;

import java.util.Random;

import net.whatscall.goodcall.R;

import state.ButtonStateBuilder;

import ads.AdInfoManager;
import tracking.TouchRecorder;

/**
 * Registered as an AccountManager listener at the end of onCreateView and removed in onDestroy, so
 * onResult and canHandle are only called while the view hierarchy and handler exist.
 */
public class ScoreFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, ScrollNumberView.AnimationObserver,
        ResultListener, SpinResultDialog.OnSpinListener {

    /**
     * Handler message codes. Code 12 has no constant; it is the countdown tick that reschedules
     * itself every COUNTERDOWN_MESSAGE_INTERVAL ms while the timer runs.
     */
    protected static final int MSG_AD_BREAKING_BOTTOM_LINE = 15;
    protected static final int MSG_WATCH_AD_TOO_SHORT = 14;
    protected static final int MSG_HIGH_CLICK_RATE = 13;
    protected static final int MSG_UPDATE_CREDIT_TEXT = 11;
    protected static final int MSG_QUERY_SURVEY = 10;
    protected static final int MSG_REFRSH_CREDIT_TEXT = 9;
    protected static final int MSG_LOAD_AD_FAILED = 8;
    protected static final int MSG_WATCH_VIDEO_FAILED = 7;
    protected static final int MSG_AD_WATCHED_FINISHIED = 6;
    protected static final int MSG_FIRST_TIME_BONUS = 5;
    protected static final int MSG_SPIN_FINISHED_FAILED = 4;
    protected static final int MSG_ADD_CREDIT_ACTION_FINISHED_OK = 3;
    protected static final int MSG_ADD_CREDIT_ACTION_FINISHED_FAILED = 2;
    protected static final int MSG_ADD_CREDIT_ACTION_FAILED = 1;
    private static final long COUNTERDOWN_MESSAGE_INTERVAL = 1000;
    /**
     * CallSettings keys holding the countdown's wall-clock start time and its total length, so a
     * lockout survives the fragment being rebuilt.
     */
    private static final String SHARED_KEY_COUNTDOWN_START = "addt";
    private static final String SHARED_KEY_COUNTDOWN_DURATION = "addv";
    /**
     * Bounds of the three-digit spin value; spin() keeps the shown amount within 0..999 by taking
     * it modulo MAX_VALUE + 1.
     */
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 999;

    protected int clickedId = 0;
    protected LinearLayout scrollContainer;
    protected LinearLayout checkInContainer;
    protected LinearLayout watchVideoContainer;
    protected LinearLayout setPhoneContainer;
    protected LinearLayout installAppContainer;
    protected RelativeLayout remainCountContainer;
    protected TextView remainingCountText;
    protected TextView creditText;
    protected TextView watchVideoCreditText;
    /**
     * Gates onClick and onTouch. spin() clears it, and it is set again by finishSpin, a failed
     * credit answer, an invalid amount or an ad error.
     */
    protected boolean interactive = true;
    protected Handler handler = null;
    protected Context context;
    protected View rootView = null;
    protected ScrollNumberView scrollNumber;
    protected CountdownTimer timer;
    protected AdStats adStats;
    /**
     * Marks which AccountManager request is outstanding, so onResult can route a request code 7
     * answer: 1 for a spin credit, 6 for a video reward, 5 for finishSpin. Reset to -1 when the
     * matching message is handled.
     */
    protected int pendingAction = -1;
    protected ButtonStateBuilder stateBuilder;
    protected Dialog dialog = null;
    /**
     * Spins left today. startRandomReward decrements it before sending the credit request, and
     * handleAddCredit adds one back if that request fails.
     */
    protected int randomRemaining;
    protected String surveyRequestId = "";
    /**
     * Counts MSG_FIRST_TIME_BONUS messages. Only the fifth one can show the bonus dialog, because
     * the check uses equality.
     */
    protected int watchCount = 0;
    protected int surveyCount = 0;
    /**
     * Amount of the current spin. It is shown in the digits, sent to addCredit and shown in the
     * result dialog.
     */
    protected int pendingAmount = 0;
    /**
     * Reward per ad tier, fetched from AccountManager on each spin and indexed by resolveTier's
     * result.
     */
    protected int[] tierRewards;
    protected Random random;
    /**
     * Number of nextRandomValue calls. Only the first call, with a zero initial credit, draws a
     * random value.
     */
    protected int randomRequests = 0;
    /**
     * Tier reward from the last spin's ad. spin() adds it to the next in-range amount and then
     * clears it.
     */
    protected int carryAmount = 0;
    protected int rewardAmount;
    protected int tierIndex;
    protected int videoCredit;

    /**
     * Starts a full-length lockout (restart uses the 24-hour DURATION_MILLIS) before showing the
     * dialog. The countdown only starts ticking on screen when the button sends message 12.
     */
    protected void showClickAdTooHighDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        timer.restart();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.click_ad_too_high));
        builder.setPositiveButton(getString(R.string.btn_i_know), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(12);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the amount credited by the current spin and refreshes the balance text behind the
     * dialog.
     */
    protected void showSpinResultDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        SpinResultDialog dialog = new SpinResultDialog(activity);
        dialog.setAmount(pendingAmount);
        dialog.show();
        updateCreditText();
    }

    protected void showRandChanceOutDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.rand_chance_out));
        builder.setPositiveButton(getString(R.string.btn_i_know), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the BonusDialog once per device. After the fifth finished spin it checks TipPrefs'
     * counter and, if it is still 0, bumps the counter before showing the dialog so it is never
     * shown again.
     */
    protected void checkFirstTimeBonus() {
        watchCount++;
        if (watchCount == 5) {
            int rateTipShown = TipPrefs.peekInstance().getRateTipShown();
            if (rateTipShown == 0) {
                rateTipShown++;
                TipPrefs.peekInstance().setRateTipShown(rateTipShown);

                BonusDialog dlg = new BonusDialog(context);
                dlg.show();
            }
        }
    }

    /**
     * Dispatches asynchronous AccountManager answers by request code. Branches that touch views
     * post to handler instead of updating them here. For request code 7, pendingAction decides
     * which handler gets the result code.
     */
    @Override
    public void onResult(int requestCode, final int resultCode, Bundle data) {
        if (requestCode == 7) {
            if (pendingAction == 1) {
                handleAddCredit(resultCode);
            } else if (pendingAction == 5) {
                finishSpin(resultCode);
            } else if (pendingAction == 6) {
                handleWatchCallback(resultCode);
            }
        } else if (requestCode == 10) {
            if (resultCode == 0) {
                // Reloads today's spin count from the account before the posted runnable redraws
                // the spin button with it.
                randomRemaining = AccountManager.currentInstance().getTodayCount();
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        updateRandomButton();
                        updateCreditText();
                    }
                };
                handler.post(action);
            }
        } else if (requestCode == 3) {
            if (resultCode == 0) {
                Runnable action = new Runnable() {

                    @Override
                    public void run() {
                        updateSetPhoneVisibility();
                        updateCreditText();
                    }
                };
                handler.post(action);
            }
        } else if (requestCode == 16) {
            if (resultCode == 0) {
                handler.sendEmptyMessage(MSG_REFRSH_CREDIT_TEXT);
            }
        } else if (requestCode == 18) {
            // Survey answers are handled for every result code; handleSurveyResult itself ignores
            // anything but 0.
            handleSurveyResult(resultCode, data);
        }
    }

    /**
     * The message is formatted with the account's today balance, so R.string.today_balance_limit
     * must take one format argument.
     */
    protected void showBalanceLimitDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(String.format(getString(R.string.today_balance_limit), AccountManager.currentInstance()
                .getTodayBalance()));
        builder.setPositiveButton(getString(R.string.btn_i_know), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows videoCredit, the value captured in watchVideoReward and sent to addCredit, not the
     * spin amount.
     */
    protected void showRewardDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        SpinResultDialog dialog = new SpinResultDialog(activity);
        dialog.setAmount(videoCredit);
        dialog.show();
        updateCreditText();
    }

    protected void showVideoAdNotDoneDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.video_ad_not_done));
        builder.setPositiveButton(getString(R.string.btn_i_know), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void openBuyCredits() {
        Intent intent = new Intent();
        intent.setClass(context, BuyCreditsActivity.class);
        startActivity(intent);
    }

    /**
     * Request code 100 is the one onActivityResult matches to call onPhoneSet.
     */
    protected void openSetPhone() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SetPhoneActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * While a lockout runs, disables the spin container and shows the remaining time as mm:ss.
     * Otherwise it enables the container and shows randomRemaining. The isEnabled checks skip
     * setEnabled calls that would not change anything.
     */
    protected void updateRandomButton() {
        String content;
        if (timer.getRemaining() > 0) {
            if (remainCountContainer.isEnabled()) {
                remainCountContainer.setEnabled(false);
            }
            content = timer.formatRemaining();
        } else {
            if (!remainCountContainer.isEnabled()) {
                remainCountContainer.setEnabled(true);
            }
            content = String.format(context.getString(R.string.remaining_rand_times), randomRemaining);
        }
        remainingCountText.setText(content);
    }

    protected void updateCreditText() {
        String text = String.format(context.getString(R.string.my_credit_text), AccountManager
                .currentInstance().getBalance());
        creditText.setText(text);
    }

    /**
     * The null check covers calls made before onCreateView has assigned the container.
     */
    protected void updateInstallAppVisibility() {
        if (installAppContainer == null) {
            return;
        }

        if (AdInfoManager.getInstance().isEnabled()) {
            installAppContainer.setVisibility(View.VISIBLE);
        } else {
            installAppContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty phone shows the set-phone entry; any stored phone hides it.
     */
    public void updateSetPhoneVisibility() {
        String phone = AccountManager.currentInstance().getPhone();
        if ((phone != null) && (phone.length() > 0)) {
            setPhoneContainer.setVisibility(View.GONE);
        } else {
            setPhoneContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a range from half the video credit to the full value, using integer division: a credit
     * of 45 gives 22 and 45.
     */
    protected void updateWatchVideoCredit() {
        int maxVideoCredit = AccountManager.currentInstance().getVideoCredit();
        String text = String.format(getString(R.string.watch_video_credit),
                (maxVideoCredit / 2), maxVideoCredit);
        watchVideoCreditText.setText(text);
    }

    protected void showWatchAdTooShortDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        timer.start(2 * 60 * 1000);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.watch_ad_too_short));
        builder.setPositiveButton(getString(R.string.btn_i_know), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(12);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Refuses when no rewarded video is loaded or the credit is outside 1..1999. It shows a toast
     * and starts a load, so a later tap can succeed. For example, a credit of 2000 always takes
     * this branch.
     */
    protected void watchVideoReward() {
        videoCredit = AccountManager.currentInstance().getVideoCredit();
        if (!AdManager.getInstance().isLoaded("WatchVideoRewarded") || (videoCredit <= 0)
                || (videoCredit >= 2000)) {
            Toast.makeText(getActivity(), getString(R.string.watch_video_no_ad), Toast.LENGTH_SHORT)
                    .show();
            AdManager.getInstance()
                    .load(getActivity(), "WatchVideoRewarded", null);
            return;
        }
        // Only a rewarded result leads to addCredit with pendingAction 6; its answer returns
        // through onResult and handleWatchCallback.
        AdManager.getInstance().show(getActivity(), "WatchVideoRewarded", new AdListener() {

            @Override
            public void onAdResult(AdResult result) {
                handleVideoResult(result);
            }
        });
    }

    /**
     * Runs when the digit animation ends. The amount must be 1..999 and a rewarded placement must
     * be ready. Otherwise it reports the first failing reason, restores interactive and returns
     * without spending a spin. On success it spends one spin and sends the credit request, whose
     * answer comes back through onResult as pendingAction 1.
     */
    @Override
    public void startRandomReward() {
        boolean canRandom = (pendingAmount > MIN_VALUE) && (pendingAmount < 1000);
        boolean isAdAvailable = AdManager.getInstance().isReady(AdPlacement.REWARDED);
        if (!canRandom || !isAdAvailable) {
            if (!canRandom) {
                handler.sendEmptyMessage(MSG_ADD_CREDIT_ACTION_FAILED);
            } else if (!isAdAvailable) {
                handler.sendEmptyMessage(MSG_LOAD_AD_FAILED);
            }
            // Only the flag is reset here; the buttons become clickable again when the queued
            // failure message calls setButtonsClickable.
            interactive = true;
            return;
        }
        if (randomRemaining > 0) {
            randomRemaining--;
        }
        pendingAction = 1;
        AccountManager.currentInstance().addCredit(pendingAction, pendingAmount);
    }

    /**
     * Asks the account to re-check credit before showing the dialog, and starts a 24-hour lockout
     * even if the fragment is detached by then.
     */
    protected void showAdBreakingBottomLineDialog() {
        AccountManager.currentInstance().checkCredit();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        timer.start(24 * 3600 * 1000);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.ad_breaking_bottom_line));
        builder.setPositiveButton(getString(R.string.btn_i_know), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(12);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Turns the spin ad's outcome into the next spin's bonus. For example, with tierRewards {0, 5,
     * 10, 20, 30}, a clicked non-rewarded-type ad of 25 s gives tier 4, so carryAmount becomes 30
     * and a next spin value of 120 shows as 150. It then finishes the spin as a success.
     */
    protected void handleSpinResult(AdResult result) {
        tierIndex = resolveTier(result.getDuration(), result.isClicked(), result.isRewarded(), result.getAdType());
        elapsedSeconds = (int) (result.getDuration() / 1000);
        // Tiers 0..4 index tierRewards. A null table, or one too short for the tier, gives no
        // reward and tier -1.
        if ((tierRewards != null) && (tierIndex < tierRewards.length)) {
            rewardAmount = tierRewards[tierIndex];
        } else {
            rewardAmount = 0;
            tierIndex = -1;
        }
        // A tier above 0 whose table entry is 0 is also marked -1, so only tier 0 can stand with a
        // zero reward.
        if ((tierIndex > 0) && (rewardAmount == 0)) {
            tierIndex = -1;
        }
        carryAmount = rewardAmount;
        finishSpin(0);
    }

    /**
     * A video that was not fully watched shows a dialog and grants nothing; pendingAction stays
     * unchanged.
     */
    protected void handleVideoResult(AdResult result) {
        if (result.isRewarded()) {
            pendingAction = 6;
            AccountManager.currentInstance().addCredit(pendingAction, videoCredit);
        } else {
            showVideoAdNotDoneDialog();
        }
    }

    protected int elapsedSeconds;

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            onPhoneSet(data);
        }
    }

    /**
     * The id is read before the interactive check, but nothing acts on it while a spin is in
     * progress.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (!interactive) {
            return;
        }
        if (id == R.id.scrollNumberCotainer) {
            clickedId = R.id.scrollNumberCotainer;
            this.spin();
        } else if (id == R.id.check_in_container) {
            clickedId = R.id.check_in_container;
            Intent intent = new Intent();
            intent.setClass(context, DailyCheckinActivity.class);
            context.startActivity(intent);
        } else if (id == R.id.watch_video_container) {
            clickedId = R.id.watch_video_container;
            // The daily balance limit is checked before the video is offered, the same check
            // spin() makes.
            if (AccountManager.currentInstance().isDailyLimitReached()) {
                showBalanceLimitDialog();
            } else {
                watchVideoReward();
            }
        } else if (id == R.id.set_phone_container) {
            clickedId = R.id.set_phone_container;
            openSetPhone();
        } else if (id == R.id.install_app_container) {
            Intent intent = new Intent();
            intent.setClass(context, InstallRecommandActivity.class);
            startActivity(intent);
        } else if (id == R.id.scoreCreditCotainer) {
            openBuyCredits();
        }
    }

    /**
     * Order matters: each view is found before the method that updates it runs, and the timer is
     * loaded before updateRandomButton reads it. The handler is created before anything can send
     * to it, and the AccountManager listener is registered last, so no onResult can arrive before
     * the handler exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_score, container, false);
        context = getActivity();
        scrollNumber = (ScrollNumberView) rootView.findViewById(R.id.scrollNumber);
        scrollNumber.setAnimationObserver(this);
        scrollContainer = (LinearLayout) rootView.findViewById(R.id.scrollNumberCotainer);
        scrollContainer.setOnClickListener(this);
        scrollContainer.setOnTouchListener(this);
        checkInContainer = (LinearLayout) rootView.findViewById(R.id.check_in_container);
        checkInContainer.setOnClickListener(this);
        watchVideoContainer = (LinearLayout) rootView.findViewById(R.id.watch_video_container);
        watchVideoContainer.setOnClickListener(this);
        setPhoneContainer = (LinearLayout) rootView.findViewById(R.id.set_phone_container);
        setPhoneContainer.setOnClickListener(this);
        installAppContainer = (LinearLayout) rootView.findViewById(R.id.install_app_container);
        installAppContainer.setOnClickListener(this);
        // Starts hidden; updateInstallAppVisibility then shows it only if AdInfoManager is
        // enabled.
        installAppContainer.setVisibility(View.GONE);
        View buySection = rootView.findViewById(R.id.scoreCreditCotainer);
        buySection.setClickable(true);
        buySection.setOnClickListener(this);

        updateInstallAppVisibility();
        setButtonsClickable(interactive);

        // Restores the persisted ad totals and click counts, so click-rate checks carry across
        // sessions.
        adStats = new AdStats();
        adStats.loadCounts();

        random = new Random();

        watchVideoCreditText = (TextView) rootView.findViewById(R.id.watch_video_credit);
        updateWatchVideoCredit();

        creditText = (TextView) rootView.findViewById(R.id.text_my_credit);
        updateCreditText();

        timer = new CountdownTimer();
        timer.load();

        remainCountContainer = (RelativeLayout) rootView.findViewById(R.id.remain_count_container);
        randomRemaining = AccountManager.currentInstance().getTodayCount();
        remainingCountText = (TextView) rootView.findViewById(R.id.remaining_count);
        updateRandomButton();

        updateSetPhoneVisibility();

        stateBuilder = new ButtonStateBuilder();

        // Created on the thread running onCreateView, so each message case below may touch views.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after the fragment is detached are dropped, so no dialog or
                // toast is built without an activity.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                switch (msg.what) {
                    case MSG_ADD_CREDIT_ACTION_FAILED:
                        Toast.makeText(context, getString(R.string.add_credit_failed), Toast.LENGTH_LONG)
                                .show();
                        setButtonsClickable(interactive);
                        break;
                    // A failed spin credit re-enables the buttons and redraws the count, which
                    // handleAddCredit has already restored. The button state marks the ad as
                    // enabled and the spin as disabled.
                    case MSG_ADD_CREDIT_ACTION_FINISHED_FAILED:
                        Toast.makeText(context, getString(R.string.add_credit_failed), Toast.LENGTH_LONG)
                                .show();
                        pendingAction = -1;
                        setButtonsClickable(interactive);
                        updateRandomButton();
                        stateBuilder.setAmount(pendingAmount).setAdEnabled(true).setSpinEnabled(false).apply();
                        break;
                    // On a successful credit the buttons are not made clickable here; that waits
                    // for finishSpin or an ad error from the spin ad.
                    case MSG_ADD_CREDIT_ACTION_FINISHED_OK:
                        showSpinResultDialog();
                        updateRandomButton();
                        pendingAction = -1;
                        stateBuilder.setAmount(pendingAmount).setAdEnabled(true).setSpinEnabled(true).apply();
                        break;
                    case MSG_SPIN_FINISHED_FAILED:
                        pendingAction = -1;
                        setButtonsClickable(interactive);
                        break;
                    case MSG_FIRST_TIME_BONUS:
                        checkFirstTimeBonus();
                        pendingAction = -1;
                        setButtonsClickable(interactive);
                        break;
                    case MSG_AD_WATCHED_FINISHIED:
                        showRewardDialog();
                        pendingAction = -1;
                        break;
                    case MSG_WATCH_VIDEO_FAILED:
                        Toast.makeText(context, getString(R.string.add_credit_failed), Toast.LENGTH_SHORT)
                                .show();
                        pendingAction = -1;
                        break;
                    // No rewarded ad was ready, so the buttons are restored and another rewarded
                    // ad is prefetched for the next spin.
                    case MSG_LOAD_AD_FAILED:
                        Toast.makeText(context, getString(R.string.load_ad_failed), Toast.LENGTH_LONG).show();
                        setButtonsClickable(interactive);
                        stateBuilder.setAmount(pendingAmount).setAdEnabled(false).setSpinEnabled(false).apply();
                        AdManager.getInstance().prefetch(getActivity(), AdPlacement.REWARDED, null);
                        break;
                    case MSG_REFRSH_CREDIT_TEXT:
                        refreshCreditText();
                        break;
                    case MSG_QUERY_SURVEY:
                        AccountManager.currentInstance().queryPollfish(surveyRequestId);
                        break;
                    case MSG_UPDATE_CREDIT_TEXT:
                        updateCreditText();
                        break;
                    case MSG_HIGH_CLICK_RATE:
                        showClickAdTooHighDialog();
                        break;
                    case MSG_WATCH_AD_TOO_SHORT:
                        showWatchAdTooShortDialog();
                        break;
                    case MSG_AD_BREAKING_BOTTOM_LINE:
                        showAdBreakingBottomLineDialog();
                        break;
                    // Recomputes the remaining time from the persisted start, redraws the button
                    // and schedules the next tick only while time remains. When it reaches 0, the
                    // chain stops and the button is enabled again.
                    case 12:
                        timer.tick();
                        updateRandomButton();
                        if (timer.getRemaining() > 0) {
                            handler.sendEmptyMessageDelayed(12, COUNTERDOWN_MESSAGE_INTERVAL);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Resumes ticking for a lockout loaded from CallSettings that is still running.
        if (timer.getRemaining() > 0) {
            handler.sendEmptyMessageDelayed(12, COUNTERDOWN_MESSAGE_INTERVAL);
        }

        AccountManager.currentInstance().addListener(this);
        return rootView;
    }

    /**
     * Clearing the handler drops pending ticks and delayed survey queries, so none run against the
     * destroyed view. adStats.save stores counts gathered since the last five-result save.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adStats.save();
        scrollNumber.release();
        AccountManager.currentInstance().removeListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes balance and phone state each time the fragment is shown again, since they may
        // have changed while it was hidden.
        if (!hidden) {
            updateCreditText();
            updateSetPhoneVisibility();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Set true on the first onResume and never cleared in this class.
     */
    protected boolean resumed = false;

    @Override
    public void onResume() {
        super.onResume();
        updateCreditText();
        if (!resumed) {
            resumed = true;
        }
    }

    /**
     * Records where a release landed on the spin container while spins are allowed. Returning
     * false lets the click still be delivered to onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if ((event.getAction() == MotionEvent.ACTION_UP) && interactive && (id == R.id.scrollNumberCotainer)) {
            TouchRecorder.getInstance().record((int) event.getRawX(), (int) event.getRawY());
        }
        return false;
    }

    /**
     * Accepts only result code 0, whatever the request code.
     */
    @Override
    public boolean canHandle(int requestCode, int resultCode) {
        return resultCode == 0;
    }

    /**
     * The first call, with a zero initial credit, draws 150..159 on the activity's first launch,
     * otherwise 100..109. After that, or whenever the account's initial credit is non-zero, it
     * returns that initial credit. A later call that gets 0 sends spin() to its out-of-range
     * branch.
     */
    protected int nextRandomValue() {
        int value = AccountManager.currentInstance().getInitialCredit();
        if ((value != MIN_VALUE) || (randomRequests >= 1)) {
            randomRequests++;
            return value;
        }
        // Assumes the hosting activity is a MainActivity; the cast fails for any other host.
        boolean firstThisLaunch = ((MainActivity) getActivity()).isFirstLaunch();
        int base = firstThisLaunch ? 150 : 100;
        value = (base + (random.nextInt(10)));
        randomRequests++;
        return value;
    }

    @Override
    public void onAdClosed() {
    }

    protected void onPhoneSet(Intent data) {
        updateCreditText();
        updateSetPhoneVisibility();
    }

    /**
     * Guards run in order: active lockout (silent), no spins left, daily balance limit. After
     * that, the buttons are disabled until the spin finishes.
     */
    protected void spin() {
        if (timer.getRemaining() > 0) {
            return;
        }
        if (randomRemaining <= 0) {
            showRandChanceOutDialog();
            return;
        }
        if (AccountManager.currentInstance().isDailyLimitReached()) {
            showBalanceLimitDialog();
            return;
        }
        interactive = false;
        setButtonsClickable(interactive);

        pendingAmount = nextRandomValue();
        tierRewards = AccountManager.currentInstance().getRewards();

        // An in-range value takes the carry and wraps past 999: 995 plus a carry of 30 gives 1025,
        // then 25, which shows as digits 0, 2, 5.
        boolean inRange = (pendingAmount > MIN_VALUE) && (pendingAmount < MAX_VALUE + 1);
        if (inRange) {
            pendingAmount = pendingAmount + carryAmount;
            carryAmount = 0;
            pendingAmount = pendingAmount % (MAX_VALUE + 1);

            scrollNumber.reset();
            scrollNumber.setDigits(new int[] {
                pendingAmount / 100, (pendingAmount % 100) / 10, pendingAmount % 10
            });
            scrollNumber.startAnimation();
        } else {
            // An out-of-range value asks the account for a new random credit and animates 000, but
            // pendingAmount keeps its old value. startRandomReward then rejects it, and the carry
            // is left for a later spin.
            AccountManager.currentInstance().requestRandomCredit(0,
                    CallSettings.peekInstance().isAdLoaded());
            scrollNumber.reset();
            scrollNumber.setDigits(new int[] {
                    0, 0, 0
            });
            scrollNumber.startAnimation();
        }
    }

    /**
     * A positive survey credit only refreshes the balance text.
     */
    protected void handleSurveyResult(int resultCode, Bundle bundle) {
        if (resultCode == 0) {
            // When bundle holds no credits, the first two such surveys schedule a survey query,
            // at 15 s and then 60 s. Later ones schedule nothing.
            if (bundle.getInt("survey_credits") > 0) {
                handler.sendEmptyMessage(MSG_UPDATE_CREDIT_TEXT);
            } else {
                surveyCount++;
                if (surveyCount == 1) {
                    handler.sendEmptyMessageDelayed(MSG_QUERY_SURVEY, 15 * 1000);
                } else if (surveyCount == 2) {
                    handler.sendEmptyMessageDelayed(MSG_QUERY_SURVEY, 60 * 1000);
                }
            }
        }
    }

    /**
     * The credit request goes out first. markRequest stamps the time before the ad shows, so
     * AdStats can measure how soon the ad result follows.
     */
    @Override
    public void onAnimationEnd() {
        startRandomReward();
        adStats.markRequest();
        showSpinAd();
    }

    /**
     * Ends the spin: a success leads to the bonus check and re-enables the buttons, a failure only
     * re-enables them.
     */
    protected void finishSpin(int resultCode) {
        interactive = true;
        if (resultCode == 0) {
            handler.sendEmptyMessage(MSG_FIRST_TIME_BONUS);
        } else {
            handler.sendEmptyMessage(MSG_SPIN_FINISHED_FAILED);
        }
    }

    /**
     * On success, the random reward count advances and the next random credit is requested before
     * the success message. On failure, the spin spent in startRandomReward is given back.
     */
    protected void handleAddCredit(int resultCode) {
        if (resultCode == 0) {
            CallSettings.peekInstance().nextRandomRewardCount();
            AccountManager.currentInstance().requestRandomCredit(0,
                    CallSettings.peekInstance().isAdLoaded());
            handler.sendEmptyMessage(MSG_ADD_CREDIT_ACTION_FINISHED_OK);
        } else {
            interactive = true;
            handler.sendEmptyMessage(MSG_ADD_CREDIT_ACTION_FINISHED_FAILED);
            randomRemaining++;
        }
    }

    /**
     * Both outcomes clear pendingAction when their message is handled; only success shows the
     * reward dialog.
     */
    protected void handleWatchCallback(int resultCode) {
        if (resultCode == 0) {
            handler.sendEmptyMessage(MSG_AD_WATCHED_FINISHIED);
        } else {
            handler.sendEmptyMessage(MSG_WATCH_VIDEO_FAILED);
        }
    }

    /**
     * Only the spin, check-in and video containers are toggled; set-phone, install and buy stay
     * clickable throughout.
     */
    protected void setButtonsClickable(boolean clickable) {
        scrollContainer.setClickable(clickable);
        checkInContainer.setClickable(clickable);
        watchVideoContainer.setClickable(clickable);
    }

    /**
     * Each ad result first sets the carry reward, then updates the stats. The lockout checks are
     * exclusive and in priority order: a high click rate gives a 24-hour lockout with a credit
     * re-check, a medium rate or a streak of six clicks gives a 24-hour restart, and a result
     * within 5 s of the spin gives a 2-minute lockout.
     */
    protected void showSpinAd() {
        AdManager.getInstance().display(getActivity(), AdPlacement.REWARDED, new AdListener() {

            @Override
            public void onAdResult(AdResult result) {
                handleSpinResult(result);
                adStats.recordResult(result);
                if (adStats.isHighRate()) {
                    handler.sendEmptyMessage(MSG_AD_BREAKING_BOTTOM_LINE);
                } else if (adStats.isMediumRate() || adStats.hasStreak()) {
                    handler.sendEmptyMessage(MSG_HIGH_CLICK_RATE);
                } else if (adStats.isRapid()) {
                    handler.sendEmptyMessage(MSG_WATCH_AD_TOO_SHORT);
                }
            }

            @Override
            public void onAdError(AdResult result, int errorCode, String errorMessage) {
                // handleSpinResult is not called here, so carryAmount stays unchanged and
                // finishSpin does not run.
                super.onAdError(result, errorCode, errorMessage);
                // The spin ends without an ad; the spin's credit result, if pending, still arrives.
                interactive = true;
                setButtonsClickable(interactive);
            }
        });
    }

    protected void refreshCreditText() {
        updateCreditText();
    }

    /**
     * Keeps the lockout in wall-clock terms. The start time and duration are committed to
     * CallSettings, and the remaining time is always recomputed from the current time, so it stays
     * correct after restarts.
     */
    protected class CountdownTimer {

        /**
         * 24 h is 86,400,000 ms, which fits in an int.
         */
        protected int DURATION_MILLIS = 24 * 3600 * 1000;
        protected long startTime = 0;
        protected long remainingMillis = 0;
        protected long totalMillis = 0;

        /**
         * Commits both keys together, so load() never sees a start time paired with a different
         * duration.
         */
        public void start(int millis) {
            startTime = System.currentTimeMillis();
            remainingMillis = totalMillis = millis;
            CallSettings.peekInstance().putLong(SHARED_KEY_COUNTDOWN_START, startTime)
                    .putLong(SHARED_KEY_COUNTDOWN_DURATION, totalMillis).commit();
        }

        /**
         * Clamps elapsed time to the range 0..total, so a clock set back gives the full duration.
         * For example, a 120,000 ms lockout started 30 s ago gives 90,000.
         */
        protected int remainingSince(long start) {
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < 0) {
                elapsed = 0;
            }
            if (elapsed > totalMillis) {
                elapsed = totalMillis;
            }
            return (int) (totalMillis - elapsed);
        }

        /**
         * Minutes are not wrapped into hours, so a fresh 24-hour lockout shows as 1440:00.
         */
        public String formatRemaining() {
            long remaining = remainingMillis / 1000;
            return String.format("%02d:%02d", (remaining / 60),
                    (remaining % 60));
        }

        /**
         * A stored start of 0 means no lockout was ever started; otherwise the remaining time is
         * derived from the stored start and duration.
         */
        public void load() {
            startTime = CallSettings.peekInstance().getLong(SHARED_KEY_COUNTDOWN_START, 0);
            totalMillis = CallSettings.peekInstance().getLong(SHARED_KEY_COUNTDOWN_DURATION, 0);
            if (startTime == 0) {
                remainingMillis = 0;
            } else {
                remainingMillis = remainingSince(startTime);
            }
        }

        /**
         * Only recomputes while running; once remaining reaches 0 it stays 0 until the next start.
         */
        public void tick() {
            if ((startTime > 0) && (remainingMillis > 0)) {
                remainingMillis = remainingSince(startTime);
            }
        }

        public void restart() {
            start(DURATION_MILLIS);
        }

        public long getRemaining() {
            return remainingMillis;
        }
    }

    /**
     * Tracks ad click behaviour across sessions. totalCount and clickCount are persisted under
     * their keys, and baseCount holds the total at the last save.
     */
    protected class AdStats {

        protected int baseCount = 0;
        protected int clickCount = 0;
        protected int totalCount = 0;

        protected int streakCount = 0;
        protected double clickRate = 0.0;
        protected long lastRequestTime = 0;

        protected long rapidCount = 0;

        public void loadCounts() {
            // Total and base start equal, so the five-result save counter restarts from the loaded
            // total.
            this.totalCount = baseCount = CallSettings.peekInstance().getInt("adscs", 0);
            this.clickCount = CallSettings.peekInstance().getInt("adccs", 0);
        }

        /**
         * totalCount is incremented first, so the rate never divides by zero. For example, 15
         * clicks over 30 results gives a rate of 0.5, which trips isHighRate.
         */
        public void recordResult(AdResult result) {
            totalCount++;
            if (result.isClicked()) {
                streakCount++;
                clickCount++;
            } else {
                streakCount = 0;
            }
            clickRate = clickCount * 1.0 / totalCount;

            // A result arriving within 5 s of the last markRequest counts as rapid; any slower
            // result resets the run. Three rapid results in a row trip isRapid.
            long delta = System.currentTimeMillis() - lastRequestTime;
            if ((lastRequestTime != 0) && (delta <= 5 * 1000)) {
                rapidCount++;
            } else {
                rapidCount = 0;
            }

            // Persist the counters after every five recorded results
            if ((totalCount - baseCount) >= 5) {
                baseCount = totalCount;
                save();
            }
        }

        public void save() {
            CallSettings.peekInstance().putInt("adscs", totalCount);
            CallSettings.peekInstance().putInt("adccs", clickCount);
        }

        /**
         * Both conditions must hold: at least 15 clicks and a rate of 40% or more. A few early
         * clicks alone cannot trip it.
         */
        public boolean isHighRate() {
            return ((clickCount >= 15) && (clickRate >= 0.4));
        }

        /**
         * Needs at least 6 clicks and a rate of 15% or more; showSpinAd checks it only when
         * isHighRate is false.
         */
        public boolean isMediumRate() {
            return (clickCount >= 6) && (clickRate >= 0.15);
        }

        public boolean hasStreak() {
            return streakCount >= 6;
        }

        public boolean isRapid() {
            return rapidCount >= 3;
        }

        public void markRequest() {
            lastRequestTime = System.currentTimeMillis();
        }
    }

    // Ad types 8 and 16 are scored by the rewarded flag, all others by the clicked flag
    protected int resolveTier(long duration, boolean clicked, boolean rewarded, int adType) {
        // Completed rewarded-type ads, or clicked other ads, score 3 up to 20 s and 4 beyond.
        // Otherwise the tier is 0 up to 10 s, 1 up to 20 s and 2 beyond. For example, a type-8 ad
        // stopped unrewarded at 15 s gives tier 1.
        boolean isRewarded = (adType == 8)
                || (adType == 16);
        if (isRewarded) {
            if (rewarded) {
                return duration <= 20000 ? 3 : 4;
            }
            if (duration <= 10000) {
                return 0;
            }
            if (duration <= 20000) {
                return 1;
            }
            return 2;
        }
        if (clicked) {
            return duration <= 20000 ? 3 : 4;
        }
        if (duration <= 10000) {
            return 0;
        }
        if (duration <= 20000) {
            return 1;
        }
        return 2;
    }
}
