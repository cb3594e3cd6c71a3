/*
 * Runs the app's main screen: a navigation drawer showing account details, two bottom tabs that
 * switch between a call fragment and a score fragment, and a dialpad that slides over the content.
 * Dial requests from the dialpad or the call fragment store the callee number, country and source
 * in fields. placeCall then reads those fields after rate, balance, permission or
 * confirmation-dialog steps, and launches the call screen. Account request results reach onResult,
 * which maps each request type and result code to a MainHandler message number. handleMessage then
 * runs the matching UI update on the main thread. The stateSaved flag, set between
 * onSaveInstanceState and the next onResume or onNewIntent, guards the dialpad hide transaction.
 */
package me.freecall.callindia.ui;

import app.account.AccountManager;
import app.account.CallSettings;
import app.account.CountryList;
import app.account.ErrorMessages;
import app.account.ResultListener;
import app.account.TipPrefs;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.dialer.dialpad.DialpadFragment;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import ads.AdManager;
import ads.AdPlacement;
import anim.AnimationEndListener;
import anim.AnimationInterpolators;
import dialog.BonusDialog;
import fab.FabController;
import push.PushManager;
import request.RequestBuilder;
import task.BackgroundTask;
import util.ConfirmDialog;
import util.CrashReporter;
import util.InviterUtils;
import util.PermissionHelper;
import util.StringValidator;
import voip.CallService;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.NotificationService;

import net.whatscall.goodcall.R;

/**
 * The activity is itself the listener for dialpad, drawer, account, call-service, call-fragment,
 * push and calling-dialog callbacks. onCreate registers it with the account manager, push manager
 * and call service, and onDestroy unregisters it from each of them.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        DialpadFragment.DialListener,
        DialpadFragment.HideListener,
        NavigationView.OnNavigationItemSelectedListener,
        ResultListener,
        CallService.CallEventListener,
        CallFragment.CallFragmentListener,
        PushManager.PushListener,
        CallingDialog.CallingListener {
    /**
     * Holds the most recently constructed activity, and getActivity returns it for the background
     * thread and for ad calls. onDestroy does not clear it.
     */
    protected static MainActivity instance;
    protected FirebaseAnalytics analytics;
    protected CallService callService;
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    protected View navigationHeader;
    protected CallFragment callFragment;
    protected ScoreFragment scoreFragment;
    protected DialpadFragment dialpadFragment;
    protected FabController fabController;
    protected PushManager pushManager;
    /**
     * Created in onCreate, so it is null before then, which is why keepCallAlive checks it.
     * Delayed messages posted here are dropped in onDestroy.
     */
    protected MainHandler handler;

    protected AccountManager accountManager;

    /**
     * Set to 1 by startCallTo (dialpad) and to 2 by startCallWithRateCheck (call fragment), then
     * sent to the call screen as the "from" extra.
     */
    protected int callSource;
    /**
     * This field and the two below describe the pending call. placeCall reads them later, possibly
     * from onRequestPermissionsResult or onCallDismissed, so they must be set before any path
     * reaches placeCall.
     */
    protected String calleeNumber;
    protected String countryCode;
    protected String countryName;
    /**
     * True only when no install time was stored yet. It selects the score tab first and adds flag
     * 1 to the session request sent from the background thread.
     */
    protected boolean firstLaunch = false;
    /**
     * Loaded from a string resource in onCreate and passed to InviterUtils to check or clear the
     * invite tag.
     */
    protected String inviteTag;
    /**
     * Created and started at most once, from the background thread in initializeInBackground.
     */
    protected BackgroundTask backgroundTask = null;

    protected BottomNavigationBar bottomNavigationBar;
    protected FrameLayout frameContent;
    /**
     * True from onSaveInstanceState until the next onResume or onNewIntent. commitDialpadHide skips
     * its fragment transaction while this is set, because committing after state is saved throws
     * IllegalStateException.
     */
    protected boolean stateSaved;
    /**
     * Both animations are loaded in onCreate. The slide-out animation's end listener performs the
     * actual dialpad hide.
     */
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * Nothing happens when the slide-in finishes; the dialpad is already shown by its fragment
     * transaction.
     */
    AnimationEndListener showAnimationListener = new AnimationEndListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };
    /**
     * Runs after the slide-out completes, so the fragment is hidden and the toolbar, content and
     * bottom bar return only once the dialpad has left the screen.
     */
    AnimationEndListener hideAnimationListener = new AnimationEndListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            MainActivity.this.commitDialpadHide();
            MainActivity.this.setContentVisible(true);
        }
    };
    /**
     * Non-null only while a confirmation dialog is open. Each dialog callback nulls it, so a
     * repeated callback neither dismisses twice nor places a second call.
     */
    protected CallingDialog callingDialog;

    /**
     * Each construction replaces the static instance returned by getActivity.
     */
    public MainActivity() {
        instance = this;
    }

    /**
     * Toggles the action bar, fragment container and bottom bar together. The FAB click passes
     * false before opening the dialpad, and hideAnimationListener passes true after it closes. It
     * relies on setSupportActionBar having run in onCreate.
     */
    private void setContentVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (visible) {
            actionBar.show();
            frameContent.setVisibility(View.VISIBLE);
            bottomNavigationBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.hide();
            frameContent.setVisibility(View.GONE);
            bottomNavigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the drawer header from the login link to the signed-in email.
     */
    private void showEmailLabel(String email) {
        TextView emailView = navigationHeader.findViewById(R.id.email);
        emailView.setVisibility(View.VISIBLE);
        emailView.setText(email);

        TextView loginLink = navigationHeader.findViewById(R.id.login);
        loginLink.setVisibility(View.GONE);
    }

    /**
     * Reverse of showEmailLabel: hides the email and shows the tappable login link.
     */
    private void showLoginLink() {
        TextView textView = navigationHeader.findViewById(R.id.email);
        textView.setVisibility(View.GONE);
        TextView loginLink = navigationHeader.findViewById(R.id.login);
        loginLink.setVisibility(View.VISIBLE);
    }

    /**
     * The uid is appended to the localized label, so the text reads as the label immediately
     * followed by the id.
     */
    private void showUserId(String uid) {
        TextView uidText = navigationHeader.findViewById(R.id.uid);
        uidText.setText(getString(R.string.nv_user_id) + uid);
    }


    /**
     * Adds the call fragment on first use, shows it and hides the score fragment if that exists.
     * The caller owns the transaction and must commit it.
     */
    private void showDefaultFragment(FragmentTransaction fragmentTransaction) {
        addCallFragment(fragmentTransaction);
        fragmentTransaction.show(callFragment);
        if (scoreFragment != null) {
            fragmentTransaction.hide(scoreFragment);
        }
    }

    /**
     * Reads the balance from accountManager and formats it into the drawer's credits item; it is
     * called after every credit-changing result.
     */
    private void updateCreditsMenu() {
        int credits = accountManager.getBalance();
        MenuItem creditsItem = navigationView.getMenu().findItem(R.id.navigation_balance);
        String menuText = String.format(getString(R.string.menu_credits), credits);
        creditsItem.setTitle(menuText);
    }

    /**
     * Only the yes button acts, by calling logout; the no button has a null listener and just
     * closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.logout_notice));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * When the calling dialog feature is on, the rate item is hidden instead of refreshed;
     * otherwise the current rate is formatted into its title.
     */
    private void updateRateMenu() {
        MenuItem rateItem = navigationView.getMenu().findItem(R.id.navigation_rate);
        if (CallIndiaApplication.isCallingDialogEnabled()) {
            rateItem.setVisible(false);
        } else {
            int callRate = accountManager.getRate();
            String menuText = String.format(getString(R.string.menu_call_rate), callRate);
            rateItem.setTitle(menuText);
        }
    }

    /**
     * Reached from placeCall when the balance is below the rate. A rate of 0 is shown as 1000 in
     * the message; for example, rate 0 yields a message formatted with 1000. The dialog cannot be
     * dismissed by tapping outside it.
     */
    private void showGetPointsDialog() {
        int callRate = accountManager.getRate();
        if (callRate == 0) {
            callRate = 1000;
        }
        String message = String.format(getString(R.string.get_points_message), callRate);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.get_points_title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.get_points_btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Selecting tab 1 goes through the bottom bar's tab listener, which shows the
                // score fragment and hides the FAB.
                MainActivity.this.bottomNavigationBar.selectTab(1);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Mirror of showDefaultFragment: adds the score fragment if needed, shows it and hides the
     * call fragment. The caller commits.
     */
    private void showScoreFragment(FragmentTransaction fragmentTransaction) {
        addScoreFragment(fragmentTransaction);
        fragmentTransaction.show(scoreFragment);
        if (callFragment != null) {
            fragmentTransaction.hide(callFragment);
        }
    }

    private void refreshPromo() {
    }

    /**
     * Returns at once if an inviter is already recorded. The dialog is not cancelable, so only OK
     * or Cancel closes it; an invalid id shows a toast and the positive button still closes the
     * dialog.
     */
    private void showInviterDialog() {
        if (!TextUtils.isEmpty(AccountManager.currentInstance().getInviterUserId())) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dlg_set_inviter_user, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final EditText inviterInput = view.findViewById(R.id.editTextInviterUserID);
        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String inviterId = inviterInput.getText().toString();
                        if (!StringValidator.isValidUserId(inviterId)) {
                            Toast.makeText(MainActivity.this, getString(R.string.invalid_user_id), Toast.LENGTH_LONG).show();
                        } else {
                            // Tagged with the set-inviter caller tag. The type 9 result for that
                            // tag goes through postSetInviterResult and message 9 to
                            // onSetInviterResult.
                            AccountManager.currentInstance().inviteFriend(inviterId, MainActivity.this.getSetInviterCallerTag());
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An empty email means not logged in. getEmail must not return null, since length() is called
     * on it directly.
     */
    private void updateLoginState() {
        String login = accountManager.getEmail();
        if (login.length() > 0) {
            showEmailLabel(login);
        } else {
            showLoginLink();
        }
    }

    /**
     * Three outcomes: an existing inviter uid shows "your inviter" with that uid; no uid but
     * invitee enabled with the invite tag present shows the set-inviter entry; otherwise the item
     * is hidden. For example, an empty uid with the tag missing hides the item.
     */
    private void updateInviterMenu() {
        String inviterUid = accountManager.getInviterUserId();
        boolean isInviteeEnabled = accountManager.isInviteeEnabled() && InviterUtils.hasInviteTag(inviteTag);
        MenuItem inviterItem = navigationView.getMenu().findItem(R.id.navigation_set_invitation_code);
        if (!TextUtils.isEmpty(inviterUid)) {
            String inviterTitle = String.format(getString(R.string.navigation_item_your_inviter), inviterUid);
            inviterItem.setTitle(inviterTitle);
            inviterItem.setVisible(true);
        } else if (isInviteeEnabled == true) {
            inviterItem.setTitle(getString(R.string.navigation_item_set_inviter));
            inviterItem.setVisible(true);
        } else {
            inviterItem.setVisible(false);
        }
    }

    /**
     * The logout entry is visible exactly when an email is stored.
     */
    private void updateLogoutMenu() {
        String login = accountManager.getEmail();
        MenuItem logoutItem = navigationView.getMenu().findItem(R.id.navigation_logout);
        if (login.length() > 0) {
            logoutItem.setVisible(true);
        } else {
            logoutItem.setVisible(false);
        }
    }

    /**
     * Exactly one of the bind-phone and my-phone items is visible; a non-empty phone number is
     * shown in the my-phone title.
     */
    private void updatePhoneMenu() {
        String phone = accountManager.getPhone();
        boolean isPhoneSet = (phone.length() > 0);

        Menu menu = navigationView.getMenu();
        MenuItem bindPhoneItem = menu.findItem(R.id.navigation_bind_phone);
        MenuItem myPhoneItem = menu.findItem(R.id.navigation_my_phone);
        if (isPhoneSet) {
            myPhoneItem.setTitle(String.format(getString(R.string.menu_my_phone), phone));
            myPhoneItem.setVisible(true);
            bindPhoneItem.setVisible(false);
        } else {
            bindPhoneItem.setVisible(true);
            myPhoneItem.setVisible(false);
        }
    }

    /**
     * A null uid leaves the header text unchanged rather than clearing it.
     */
    private void updateUserIdText() {
        String uid = accountManager.getUid();
        if (uid != null) {
            showUserId(uid);
        }
    }

    /**
     * The transaction is skipped when state is already saved, the fragment was never created, or
     * it is already hidden. The FAB mode is reset to 0 in every case.
     */
    private void commitDialpadHide() {
        if (stateSaved != true
                && dialpadFragment != null
                && dialpadFragment.isHidden() != true) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(dialpadFragment);
            ft.commit();
        }

        fabController.setMode(0);
    }

    /**
     * Creates, wires and adds the call fragment only once; later calls leave the transaction
     * untouched. The "CallFragment" tag identifies it in the fragment manager.
     */
    private void addCallFragment(FragmentTransaction fragmentTransaction) {
        if (callFragment == null) {
            callFragment = new CallFragment();
            callFragment.setListener(this);
            fragmentTransaction.add(R.id.frame_content, callFragment, "CallFragment");
        }
    }

    /**
     * Same lazy add for the score fragment, with no listener attached.
     */
    private void addScoreFragment(FragmentTransaction fragmentTransaction) {
        if (scoreFragment == null) {
            scoreFragment = new ScoreFragment();
            fragmentTransaction.add(R.id.frame_content, scoreFragment, "ScoreFragment");
        }
    }

    private void onSettingsClicked() {
        openSettings();
    }

    private void openSettings() {
        Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        this.startActivity(intent);
    }

    /**
     * Tab position 0 is the call tab and position 1 is the score tab; first launch starts on
     * position 1. The listener is attached after initialise, so showInitialFragment, not this
     * listener, shows the first fragment.
     */
    private void setupBottomNavigation() {
        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);

        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.bottom_tab_call_fill, getString(R.string.bottom_tab_phone))
                        .setInactiveIconResource(R.drawable.bottom_tab_call)
                        .setActiveColorResource(R.color.bottom_tab_selected)
                        .setInActiveColorResource(R.color.bottom_tab_unselected))
                .addItem(new BottomNavigationItem(R.drawable.bottom_tab_score_fill, getString(R.string.bottom_tab_score))
                        .setInactiveIconResource(R.drawable.bottom_tab_score)
                        .setActiveColorResource(R.color.bottom_tab_selected)
                        .setInActiveColorResource(R.color.bottom_tab_unselected))
                .setBarBackgroundColor(R.color.bottom_tab_bg)
                .setFirstSelectedPosition(firstLaunch ? 1 : 0)
                .initialise();

        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // A fresh transaction per selection. The FAB is visible only on the call tab, and
                // a position other than 0 or 1 commits an empty transaction.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                switch (position) {
                    case 0:
                        fabController.setVisible(true);
                        showDefaultFragment(ft);
                        break;
                    case 1:
                        fabController.setVisible(false);
                        showScoreFragment(ft);
                        break;
                }

                ft.commit();
            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });
    }

    /**
     * The call fragment is always added, even on first launch, so showScoreFragment has a call
     * fragment to hide and later tab switches only show and hide.
     */
    private void showInitialFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        addCallFragment(fragmentTransaction);
        if (firstLaunch == true) {
            showScoreFragment(fragmentTransaction);
            fabController.setVisible(false);
        } else {
            showDefaultFragment(fragmentTransaction);
            fabController.setVisible(true);
        }

        fragmentTransaction.commit();
    }

    /**
     * Fills the drawer header and menu from the current session, so accountManager must already be
     * set.
     */
    private void setupNavigationHeader() {
        // Setup navigation view.
        TextView loginLink = navigationHeader.findViewById(R.id.login);
        // Underlines the login link and sends its taps to onClick, which opens login with request
        // code 1 and type 2.
        loginLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        loginLink.setOnClickListener(this);

        // Each update reads the current accountManager state, so the order here only affects which
        // drawer parts refresh first.
        updateUserIdText();
        updateLoginState();
        updateCreditsMenu();
        updatePhoneMenu();
        updateLogoutMenu();
        updateInviterMenu();
        refreshPromo();
        updateRateMenu();
    }

    /**
     * A call from the call fragment goes through the calling-dialog or direct path in
     * startCallWithRateCheck.
     */
    @Override
    public void onCallRequested(String number, String countryCode, String countryName) {
        startCallWithRateCheck(number, countryCode, countryName);
    }

    @Override
    public void onCallDialing() {
    }

    /**
     * Proceeds only while a dialog is tracked. placeCall uses the fields stored in
     * startCallWithRateCheck, and the number and country arguments here are not read.
     */
    @Override
    public void onCallDismissed(final String number, String countryCode) {
        if (callingDialog != null) {
            callingDialog.dismiss();
            callingDialog = null;
            placeCall();
        }
    }

    @Override
    public void onCallCancelled() {
        if (callingDialog != null) {
            callingDialog.dismiss();
            callingDialog = null;
        }
    }

    /**
     * The dialog is closed first when present; the network error toast is shown either way.
     */
    @Override
    public void onCallNetworkError() {
        if (callingDialog != null) {
            callingDialog.dismiss();
            callingDialog = null;
        }
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Result of SetPhoneActivity (request code 3); the intent is not read, and the drawer's phone
     * and credits items are simply refreshed.
     */
    public void onBindResult(Intent intent) {
        updatePhoneMenu();
        updateCreditsMenu();
    }

    /**
     * Arrives through request type 28 and message 21 with the server result in arg1. Only 0 resets
     * the local account and shows the success alert; any other value shows a failure toast.
     */
    protected void onDeleteAccountResult(int result) {
        if (result == 0) {
            resetAccount();
            new ConfirmDialog(this).showAlert(R.string.delete_account_succ,
                    0,
                    R.string.btn_ok, null);
        } else {
            Toast.makeText(this, R.string.delete_account_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The stored invite token is cleared whatever the result, while the invite tag is cleared only
     * on result 0.
     */
    protected void onInviteResult(int result) {
        TipPrefs.getInstance().setInviteToken("");
        if (result == 0) {
            InviterUtils.clearInviteTag(inviteTag);
        }
    }

    /**
     * A result of -1 schedules clearStaleToken (message 10) after 5 * 60 * 1000 = 300000 ms. Any
     * other result reaches onInviteResult on the main thread through message 8.
     */
    protected void postInviteResult(int result) {
        if (result == -1) {
            handler.sendEmptyMessageDelayed(10, 5 * 60 * 1000L);
        } else {
            Message message = Message.obtain();
            message.what = 8;
            message.arg1 = result;
            handler.sendMessage(message);
        }
    }

    /**
     * On success the tag is cleared and the drawer switches to "your inviter". On failure the text
     * comes from ErrorMessages, and an empty text shows no toast.
     */
    protected void onSetInviterResult(int result) {
        if (result == 0) {
            InviterUtils.clearInviteTag(inviteTag);
            updateInviterMenu();
            Toast.makeText(this, getString(R.string.set_inviter_succ), Toast.LENGTH_LONG).show();
        } else {
            String message = ErrorMessages.getInviterError(result, this);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCallProgress(int status) {
    }

    @Override
    public void onCallFailed(int status) {
    }

    @Override
    public void onCallConnected() {
    }

    @Override
    public void onTalkingStarted() {
    }

    @Override
    public void onCallEnded(int errorCode) {
    }

    @Override
    public void onCallDetails(String number,
                              String countryCode,
                              int dialTime,
                              int ringTime,
                              int answerTime,
                              int talkTime,
                              int duration,
                              int endState,
                              int creditUsed,
                              int creditLeft) {

    }

    @Override
    public void onRingingStarted() {
    }


    /**
     * Only the result travels, in arg1 of message 9; the bundle is not forwarded.
     */
    protected void postSetInviterResult(int result, Bundle bundle) {
        Message message = Message.obtain();
        message.what = 9;
        message.arg1 = result;
        handler.sendMessage(message);
    }

    /**
     * Install offers change credits, so only the credits item is refreshed.
     */
    protected void onInstallOfferUpdated() {
        updateCreditsMenu();
    }

    /**
     * Starts the dialpad slide-out through hideDialpad; the dialpad is hidden when the
     * animation ends. Always returns true.
     */
    @Override
    public boolean onHideRequested() {
        hideDialpad(true, true);
        return true;
    }

    /**
     * Maps request type and result to a handler message so UI work runs on the main thread. Most
     * types post only when the result is 0; type 1 posts 1 or 2, type 9 is routed by caller tag,
     * type 10 posts only for result 5, and type 28 forwards any result. Unlisted types are
     * ignored.
     */
    @Override
    public void onResult(int requestType, int result, Bundle data) {
        switch (requestType) {
            case 1:
                if (result == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
                break;
            case 2:
                if (result == 0) {
                    handler.sendEmptyMessage(16);
                }
                break;
            case 5:
                if (result == 0) {
                    handler.sendEmptyMessage(12);
                }
                break;
            case 6:
                if (result == 0) {
                    handler.sendEmptyMessage(4);
                }
                break;
            case 7:
                if (result == 0) {
                    handler.sendEmptyMessage(5);
                }
                break;
            case 9:
                // A missing caller tag reads as 0, and the result is dropped unless it equals one
                // of this instance's two tags.
                int caller = data.getInt("caller_tag", 0);
                if (caller == getInviteCallerTag()) {
                    postInviteResult(result);
                } else if (caller == getSetInviterCallerTag()) {
                    postSetInviterResult(result, data);
                }
                break;
            case 10:
                if (result == 5) {
                    handler.sendEmptyMessage(7);
                }
                break;
            case 13:
                if (result == 0) {
                    // The SIP server address is pushed to the call service right here, before
                    // message 17 runs on the main thread.
                    CallService.getInstance().setServerConfig(AccountManager.currentInstance().getSipIp());
                    handler.sendEmptyMessage(17);
                }
                break;
            case 16:
                if (result == 0) {
                    handler.sendEmptyMessage(14);
                }
                break;
            case 22:
                if (result == 0) {
                    handler.sendEmptyMessage(18);
                }
                break;
            case 24:
                if (result == 0) {
                    handler.sendEmptyMessage(19);
                }
                break;
            case 25:
                if (result == 0) {
                    handler.sendEmptyMessage(20);
                }
                break;
            case 28:
                // The delete-account result rides in arg1 so onDeleteAccountResult can tell
                // success (0) from failure.
                Message message = new Message();
                message.what = 21;
                message.arg1 = result;
                handler.sendMessage(message);
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false keeps the tapped item from being shown as selected, and the drawer is
        // not closed by this method.
        int id = item.getItemId();
        if (id == R.id.navigation_bind_phone || id == R.id.navigation_my_phone) {
            openSetPhone();
        } else if (id == R.id.navigation_logout) {
            showLogoutDialog();
        } else if (id == R.id.navigation_set_invitation_code) {
            showInviterDialog();
        } else if (id == R.id.navigation_feedback) {
            onFeedbackClicked();
        } else if (id == R.id.navigation_setting) {
            onSettingsClicked();
        } else if (id == R.id.navigation_delete) {
            confirmDeleteAccount();
        }
        return false;
    }

    /**
     * Fixed mode value passed to fabController.update whenever the dialpad is hidden.
     */
    private int getDialpadMode() {
        return 2;
    }


    /**
     * Does nothing until the dialpad view exists. Passing true starts the slide-out, and
     * hideAnimationListener then hides the fragment and restores the content. Passing false hides
     * the dialpad at once through commitDialpadHide. The second argument is not read.
     */
    public void hideDialpad(boolean animate, boolean unused) {
        if (dialpadFragment == null || dialpadFragment.getView() == null) {
            return;
        }

        // The animate flag is stored on the fragment, and the FAB switches mode before the
        // slide-out starts or the hide is committed.
        dialpadFragment.setAnimate(animate);
        fabController.update(getDialpadMode(), animate);
        if (animate) {
            dialpadFragment.getView().startAnimation(slideOutAnimation);
        } else {
            commitDialpadHide();
        }
    }

    /**
     * Clears the account, empties the call service's phone and credentials, and resets the call
     * fragment, then redraws the drawer. The rate item is not refreshed here.
     */
    protected void resetAccount() {
        accountManager.reset();
        callService.reset();
        callService.setPhone("");
        callService.setCredentials("", "");
        callFragment.reset();
        updateLoginState();
        updateCreditsMenu();
        updatePhoneMenu();
        updateLogoutMenu();
        updateLogoutMenu();
        updateUserIdText();
        updateInviterMenu();
        refreshPromo();
    }

    /**
     * Success is judged by whether an email is now stored, not by the activity's result code.
     */
    protected void showBindEmailResult() {
        String email = accountManager.getEmail();
        if (email.length() > 0) {
            Toast.makeText(this, "Bind email success.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Bind email failed.", Toast.LENGTH_SHORT).show();
        }

        updateLoginState();
        updateLogoutMenu();
    }

    /**
     * resultCode is ignored, and request codes pick the handler: 3 for set phone, 1 for login, 4
     * for the call screen. For code 1, a missing intent or "type" extra counts as type 1 (login);
     * type 2 means email binding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 3:
                onBindResult(intent);
                break;
            case 1:
                int type = 1;
                if (intent != null) {
                    type = intent.getIntExtra("type", 1);
                }
                if (type == 1) {
                    onLoginSuccess();
                } else if (type == 2) {
                    showBindEmailResult();
                }
                break;
            case 4:
                handleCallResult(intent);
                break;
        }
    }

    /**
     * Priority order: an open drawer closes first, then a visible dialpad slides out, and only
     * then does default back handling run.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (dialpadFragment != null && dialpadFragment.isVisible()) {
            hideDialpad(true, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Success is judged by a stored email. On success the call service is re-credentialed with the
     * new SIP account and a random credit request is sent; otherwise a failure toast appears.
     */
    protected void onLoginSuccess() {
        String email = accountManager.getEmail();
        if (email.length() > 0) {
            Toast.makeText(this, "Login success.", Toast.LENGTH_SHORT).show();

            callFragment.reset();
            updateUserIdText();
            updateLoginState();
            updateCreditsMenu();
            updateRateMenu();
            updatePhoneMenu();
            updateLogoutMenu();
            updateInviterMenu();
            refreshPromo();

            if (email.length() > 0) {
                callService.reset();
                callService.setPhone(accountManager.getPhone());
                callService.setCredentials(accountManager.getSipUsername(), accountManager.getSipPassword());
            }

            AccountManager.currentInstance().requestRandomCredit(0, CallSettings.peekInstance().isAdLoaded());
        } else {
            Toast.makeText(this, "Login failed.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The local account is reset before accountManager.createAccount() runs.
     */
    protected void logout() {
        // The local state is wiped and the drawer closed before a new account is requested, so the
        // drawer never shows the old account's data afterwards.
        resetAccount();
        drawerLayout.closeDrawer(navigationView);
        accountManager.createAccount();
    }

    /**
     * Returns the static instance, which is null until the first MainActivity is constructed.
     */
    public static Activity getActivity() {
        return instance;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.floating_action_button) {
            // Content is hidden before the dialpad is shown, and hideAnimationListener restores it
            // after the slide-out.
            setContentVisible(false);
            showDialpad(true);
        } else if (id == R.id.login) {
            // Request code 1 routes the result to the login branch of onActivityResult; type 2 is
            // sent as the "type" extra.
            openLogin(1, 2);
        } else if (id == R.id.feedback_container) {
            openFeedback();
        } else if (id == R.id.install_container) {
            openInstallRecommend();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which is where saved fragment state would be
        // restored; clearing the key stops that restore.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:fragments", null);
        }

        // The application receives this activity before any setup; onDestroy sets it back to null.
        CallIndiaApplication.setMainActivity(this);
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        // The handler and push manager are created before anything that might post messages or
        // push callbacks.
        inviteTag = getString(R.string.invite_tag);
        handler = new MainHandler();
        pushManager = new PushManager(this);
        pushManager.setListener(this);
        long firstTime = TipPrefs.getInstance().getInstallTime();
        // A stored install time of 0 marks first launch; storing the current time makes every
        // later launch not first.
        if (firstTime == 0) {
            firstLaunch = true;
            TipPrefs.getInstance().setInstallTime(System.currentTimeMillis());
        }

        // Setup navigation view.
        navigationView = findViewById(R.id.navigation_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationHeader = navigationView.inflateHeaderView(R.layout.layout_navigation_header);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemTextColor(ContextCompat.getColorStateList(this, R.color.navigation_view));

        // Support transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.toolbar_title));
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // syncState draws the toggle's hamburger indicator to match the drawer's current closed
        // state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        LinearLayout feedbackContainer = findViewById(R.id.feedback_container);
        feedbackContainer.setOnClickListener(this);
        LinearLayout installRecommend = findViewById(R.id.install_container);
        installRecommend.setOnClickListener(this);

        // Variant 1 shows the install-recommend entry and hides feedback; every other variant
        // shows feedback and hides install-recommend.
        if (CallIndiaApplication.getAppVariant() == 1) {
            feedbackContainer.setVisibility(View.GONE);
        } else {
            installRecommend.setVisibility(View.GONE);
        }

        View fabContainer = findViewById(R.id.floating_action_button_container);
        ImageButton fab = findViewById(R.id.floating_action_button);
        fab.setOnClickListener(this);
        // The FAB's clicks go to onClick, while fabController handles its visibility, scaling and
        // mode.
        fabController = new FabController(this, fabContainer, fab);

        frameContent = findViewById(R.id.frame_content);

        slideInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.dialpad_slide_in_bottom);
        slideOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.dialpad_slide_out_bottom);
        slideInAnimation.setInterpolator(AnimationInterpolators.slideIn);
        slideInAnimation.setAnimationListener(showAnimationListener);
        slideOutAnimation.setInterpolator(AnimationInterpolators.slideOut);
        // This wiring makes the slide-out's end the moment the dialpad is actually hidden.
        slideOutAnimation.setAnimationListener(hideAnimationListener);

        // accountManager and callService must be assigned before setupNavigationHeader and the
        // background thread, both of which read them.
        accountManager = AccountManager.currentInstance();
        accountManager.addListener(this);
        callService = CallService.getInstance();
        callService.setEventListener(this);

        // The bottom bar must exist before showInitialFragment, and fabController (created above)
        // is used by both.
        setupBottomNavigation();
        setupNavigationHeader();
        showInitialFragment();
        CrashReporter.init(this);
        analytics = FirebaseAnalytics.getInstance(this);
        startNotificationService();
        // Started last so the background thread sees every field set by onCreate.
        initializeInBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages stops delayed work, such as message 10 after 300000 ms or
        // message 3 retries, from reaching a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        accountManager.removeListener(this);
        pushManager.setListener(null);
        callService.setEventListener(null);
        CallIndiaApplication.setMainActivity(null);
    }

    /**
     * Result of the call screen (request code 4). Missing extras read as callTime 0 and endState
     * 1. For example, callTime 75000 with no invite tip shown yet opens the invite dialog. The
     * next two such calls open the rate dialog (count 0 to 1, then 1 to 2), and later ones show an
     * ad after 200 ms.
     */
    public void handleCallResult(Intent data) {
        if (data == null) {
            return;
        }

        int callTime = data.getIntExtra("callTime", 0);
        int endState = data.getIntExtra("endState", 1);
        callFragment.reset();
        if (callTime > 0) {
            accountManager.requestCredit();
            int rateDialogCount = TipPrefs.getInstance().getRateDialogCount();
            int showedInvite = TipPrefs.getInstance().getInviteTipShown();
            // The invite tip takes precedence over the rate dialog, and both need callTime of at
            // least 60000.
            if (showedInvite == 0 && callTime >= 60000) {
                TipPrefs.getInstance().setInviteTipShown(1);
                showInviteDialog();
            } else if (rateDialogCount <= 1 && callTime >= 60000) {
                TipPrefs.getInstance().setRateDialogCount(rateDialogCount + 1);
                showRateDialog();
            } else {
                handler.sendEmptyMessageDelayed(6, 200);
            }
        } else {
            // The first short call only records the flag. Later short calls show an ad unless
            // endState is 1.
            if (TipPrefs.getInstance().getShortCallShown() == 0) {
                TipPrefs.getInstance().setShortCallShown(1);
            } else if (endState != 1) {
                handler.sendEmptyMessageDelayed(6, 200);
            }
        }
    }

    /**
     * Run for message 1, after request type 1 succeeds, to refresh the header and menus, ask for
     * random credit and push SIP credentials.
     */
    public void refreshUi() {
        updateUserIdText();
        updateRateMenu();
        updateCreditsMenu();
        accountManager.requestRandomCredit(0, CallSettings.peekInstance().isAdLoaded());
        syncUserData();
    }

    public void refreshCredits() {
        updateCreditsMenu();
    }

    public void onBalanceChanged() {
        updateCreditsMenu();
    }

    /**
     * With no SIP username yet, message 3 calls this method again after 3000 ms, repeating until a
     * username is available.
     */
    public void syncUserData() {
        String username = accountManager.getSipUsername();

        if (username.length() > 0) {
            String password = accountManager.getSipPassword();
            callService.setPhone(accountManager.getPhone());
            callService.setCredentials(username, password);
        } else {
            handler.sendEmptyMessageDelayed(3, 3000);
        }
    }

    protected void showRateDialog() {
        new BonusDialog(this).show();
    }

    protected void showInviteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.invite_friend_dialog_title));
        // 5000 is formatted into the HTML invite text.
        builder.setMessage(Html.fromHtml(String.format(getString(R.string.invite_desc), 5000)));
        builder.setPositiveButton(getString(R.string.yes_i_do), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, InviteActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.show();
        // getButton is read after show, since AlertDialog creates its buttons only then.
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(getResources().getColor(R.color.text_gray_gray));
    }

    /**
     * Offsets from hashCode tag the type 9 requests of this instance. For example, hashCode 1000
     * gives 1101 for invite and 1102 for setting the inviter. canHandle and onResult use the same
     * two values.
     */
    private int getInviteCallerTag() {
        return hashCode() + 101;
    }

    private int getSetInviterCallerTag() {
        return hashCode() + 102;
    }

    /**
     * A missing or empty uid stops here with a toast. Past the first confirmation, a balance above
     * 2000 asks a second time and shows the balance; otherwise destroyAccount is called at once.
     */
    private void confirmDeleteAccount() {
        String uid = accountManager.getUid();
        if (uid == null || uid.length() == 0) {
            Toast.makeText(this, R.string.delete_account_empty, Toast.LENGTH_LONG).show();
            return;
        }

        new ConfirmDialog(this)
                .showConfirm(R.string.delete_account_msg,
                        R.string.delete_account_title,
                        R.string.delete_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int credit = MainActivity.this.accountManager.getBalance();
                                if (credit > 2000) {
                                    String msg = String.format(MainActivity.this.getString(R.string.delete_have_credit), credit);
                                    new ConfirmDialog(MainActivity.this)
                                            .showConfirm(msg, "",
                                                    MainActivity.this.getString(R.string.btn_confirm),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            MainActivity.this.accountManager.destroyAccount();
                                                        }
                                                    },
                                                    MainActivity.this.getString(R.string.btn_cancel),
                                                    null);
                                } else {
                                    MainActivity.this.accountManager.destroyAccount();
                                }
                            }
                        }, R.string.btn_cancel, null);
    }

    /**
     * Schedules clearStaleToken (message 10) after 20000 ms, and does nothing if onCreate has not
     * yet created the handler.
     */
    @Override
    public void keepCallAlive() {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(10, 20000);
        }
    }

    /**
     * Clears the invite token only when the token and uid are both non-empty and the invite tag is
     * present. getUid must return non-null here.
     */
    protected void clearStaleToken() {
        String tokenValue = TipPrefs.getInstance().getInviteToken();
        String uid = AccountManager.currentInstance().getUid();
        if (tokenValue != null && tokenValue.length() > 0 && uid.length() > 0) {
            if (InviterUtils.hasInviteTag(this.inviteTag)) {
                TipPrefs.getInstance().setInviteToken("");
            }
        }
    }

    /**
     * Reached for request type 10 with result 5 (message 7); acknowledging the dialog logs the
     * user out and requests a new account.
     */
    protected void showTokenInvalidDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.tip_token_invalid));
        builder.setPositiveButton(getString(R.string.ok_i_know), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.logout();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackActivity.class);
        this.startActivity(intent);
    }

    protected void openInstallRecommend() {
        Intent intent = new Intent();
        intent.setClass(this, InstallRecommandActivity.class);
        this.startActivity(intent);
    }

    /**
     * The type extra tells LoginActivity which flow to run, and requestCode picks the
     * onActivityResult branch.
     */
    protected void openLogin(int requestCode, int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.setClass(this, LoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void onFeedbackClicked() {
        openFeedback();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the code startCallTo gives PermissionHelper. A granted microphone
        // permission places the stored call; a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    placeCall();
                }
            }
        }
    }

    /**
     * For example, rate 0 shows an error toast, and balance 500 with rate 1000 opens the
     * get-points dialog. Otherwise the call screen starts with request code 4, and
     * handleCallResult receives its result.
     */
    protected void placeCall() {
        int callRate = accountManager.getRate();
        int balance = accountManager.getBalance();
        if (callRate == 0) {
            Toast.makeText(this, getString(R.string.error_call_rate_equal_0), Toast.LENGTH_LONG).show();
        } else if (balance < callRate) {
            showGetPointsDialog();
        } else {
            Intent intent = new Intent();
            intent.putExtra("number", calleeNumber);
            intent.putExtra("ccode", countryCode);
            intent.putExtra("cname", countryName);
            intent.putExtra("call_rate", callRate);
            intent.putExtra("balance", balance);
            intent.putExtra("from", callSource);
            intent.setClass(this, CalloutActivity.class);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * The country comes from saved settings, not from the dialpad. Variants 1 and 5 strip a
     * leading country prefix. When checkPermission returns false, placing the call is left to
     * onRequestPermissionsResult.
     */
    protected void startCallTo(String phoneNumber) {
        CallSettings settings = CallSettings.peekInstance();
        countryName = settings.getCountryName();
        CountryList countryList = CountryList.peekInstance();
        countryCode = countryList.getCountryCode(countryName);
        if (CallIndiaApplication.getAppVariant() == 1 || CallIndiaApplication.getAppVariant() == 5) {
            calleeNumber = stripCountryCode(phoneNumber);
        } else {
            calleeNumber = phoneNumber;
        }

        callSource = 1;
        if (PermissionHelper.checkPermission(this, Manifest.permission.RECORD_AUDIO, 1)) {
            placeCall();
        }
    }

    /**
     * Numbers of 10 characters or fewer are kept whole. For example, "919876543210" and
     * "+919876543210" both become "9876543210", and "00919876543210" loses its first four
     * characters. The "91" test runs first, so any longer number starting with 91 is trimmed. The
     * number must not be null.
     */
    protected String stripCountryCode(String number) {
        if (number.length() <= 10) {
            return number;
        } else if (number.substring(0, 2).equals("91")) {
            return number.substring(2);
        } else if (number.substring(0, 3).equals("+91")) {
            return number.substring(3);
        } else if (number.substring(0, 4).equals("0091")) {
            return number.substring(4);
        } else {
            return number;
        }
    }

    /**
     * Stores the pending call with source 2. With the calling dialog enabled, placeCall waits for
     * onCallDismissed; otherwise it runs immediately.
     */
    protected void startCallWithRateCheck(String phoneNumber, String countryCode, String countryName) {
        this.calleeNumber = phoneNumber;
        this.countryCode = countryCode;
        this.countryName = countryName;
        callSource = 2;

        if (CallIndiaApplication.isCallingDialogEnabled()) {
            callingDialog = new CallingDialog(this.countryName, calleeNumber);
            callingDialog.setListener(this);
            callingDialog.show(this);
        } else {
            placeCall();
        }
    }

    @Override
    public void onDialRequested(String number) {
        // The dialpad starts sliding out before the call flow begins.
        hideDialpad(true, true);
        startCallTo(number);
    }

    protected void refreshInviterMenu() {
        updateInviterMenu();
    }

    protected void openSetPhone() {
        Intent intent = new Intent();
        intent.setClass(this, SetPhoneActivity.class);
        // Request code 3 sends the result to onBindResult.
        startActivityForResult(intent, 3);
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * The fragment is created and tagged "dialpad" on first use and only shown afterwards. Unlike
     * commitDialpadHide, this does not check stateSaved.
     */
    protected void showDialpad(boolean animate) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (dialpadFragment == null) {
            dialpadFragment = new DialpadFragment();
            dialpadFragment.setListener(this);
            ft.add(R.id.dialtacts_container, dialpadFragment, "dialpad");
        } else {
            ft.show(dialpadFragment);
        }

        // The animate flag is stored on the fragment for showDialpadAnimated to read.
        dialpadFragment.setAnimate(animate);
        ft.commit();
        if (animate) {
            // When animated, the FAB scales in alongside the dialpad; otherwise it is simply
            // hidden.
            fabController.scaleIn();
        } else {
            fabController.setVisible(false);
        }
    }

    /**
     * Requires an existing dialpad fragment with a view. The slide-in runs only when the
     * fragment's animate flag is set; otherwise its Y fraction is set straight to 0.
     */
    public void showDialpadAnimated() {
        if (dialpadFragment.getAnimate()) {
            dialpadFragment.getView().startAnimation(slideInAnimation);
        } else {
            dialpadFragment.setYFraction(0.0f);
        }
    }

    protected void startNotificationService() {
        Intent serviceIntent = new Intent(this, NotificationService.class);
        // Any exception from startService is caught and ignored, so the activity carries on
        // without the service.
        try {
            startService(serviceIntent);
        } catch (Exception ex) {
        }
    }

    protected void initializeInBackground() {
        // Work runs off the main thread after a 500 ms pause, in order: device params, call
        // service init, config request, then account creation when the uid is empty. Otherwise it
        // asks for random credit, schedules message 11 after 5000 ms, and schedules message 10
        // after 20000 ms if an invite token is pending.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainActivity.this.accountManager.initDeviceParams();
                MainActivity.this.callService.init();
                MainActivity.this.accountManager.requestConfig();

                if (MainActivity.this.accountManager.getUid().length() == 0) {
                    MainActivity.this.accountManager.createAccount();
                } else {
                    MainActivity.this.accountManager.requestRandomCredit(0, CallSettings.peekInstance().isAdLoaded());
                    MainActivity.this.handler.sendEmptyMessageDelayed(11, 5000);

                    String inviteToken = TipPrefs.getInstance().getInviteToken();
                    if (!TextUtils.isEmpty(inviteToken)) {
                        MainActivity.this.handler.sendEmptyMessageDelayed(10, 20000);
                    }
                }

                // Ads are preloaded and tracked with the static activity, and push starts only
                // after account setup has been requested.
                AdManager.getInstance().preloadAd(MainActivity.getActivity(), AdPlacement.DEFAULT_PLACEMENT, null);
                AdManager.getInstance().trackEvent(MainActivity.getActivity(), "WatchVideoRewarded", null);
                MainActivity.this.pushManager.start();

                if (MainActivity.this.isFirstLaunch()) {
                    // The session request carries flag 1 only on first launch.
                    new RequestBuilder().withSession().withFlag(1).send();
                } else {
                    new RequestBuilder().withSession().send();
                }

                // Guards against starting a second background task when this initialization runs
                // again.
                if (MainActivity.this.backgroundTask == null) {
                    MainActivity.this.backgroundTask = new BackgroundTask();
                    MainActivity.this.backgroundTask.start();
                }
            }
        }).start();
    }

    public void showCreateAccountFailed() {
        Toast.makeText(this, "Create account failed，please check the network.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fragment transactions are allowed again once the activity resumes.
        stateSaved = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after the superclass saves state, so commitDialpadHide stops committing until
        // onResume or onNewIntent.
        stateSaved = true;
    }

    @Override
    public boolean canHandle(int type, int callerTag) {
        // For type 9, only results tagged by this instance are accepted; for every other type,
        // only untagged (0) results are.
        if (type == 9) {
            return callerTag == getInviteCallerTag() || callerTag == getSetInviterCallerTag();
        }
        return callerTag == 0;
    }

    // Runs the work posted from request callbacks on the main thread.
    class MainHandler extends Handler {

        /**
         * The no-argument Handler binds to the current thread's looper; since it is built in
         * onCreate, that is the main thread.
         */
        public MainHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // Message numbers without a case here, such as 13 and 15, are ignored.
            switch (msg.what) {
                case 1:
                    refreshUi();
                    break;
                case 2:
                    showCreateAccountFailed();
                    break;
                case 3:
                    syncUserData();
                    break;
                case 4:
                    onBalanceChanged();
                    break;
                case 5:
                    refreshCredits();
                    break;
                case 6:
                    // Message 6, posted 200 ms after some call results, shows an ad with the
                    // static activity.
                    AdManager.getInstance().showAd(getActivity(), AdPlacement.DEFAULT_PLACEMENT, null);
                    break;
                case 7:
                    showTokenInvalidDialog();
                    break;
                case 8:
                    onInviteResult(msg.arg1);
                    break;
                case 9:
                    onSetInviterResult(msg.arg1);
                    break;
                case 10:
                    clearStaleToken();
                    break;
                case 11:
                    // Message 11, scheduled 5000 ms into background init, refreshes the existing
                    // account from the server.
                    AccountManager.currentInstance().requestAccount();
                    break;
                case 12:
                    refreshInviterMenu();
                    break;
                case 14:
                    onInstallOfferUpdated();
                    break;
                case 16:
                    updateLoginState();
                    break;
                case 17:
                    // Follows the SIP server update from request type 13; only variant 1 goes on
                    // to request install config.
                    if (CallIndiaApplication.getAppVariant() == 1) {
                        accountManager.requestInstallConfig();
                    }
                    break;
                // The score fragment refresh applies only to variant 1; onInstallOfferUpdated runs
                // in every variant.
                case 18:
                    if (CallIndiaApplication.getAppVariant() == 1 && scoreFragment != null) {
                        scoreFragment.updateInstallAppVisibility();
                    }
                    onInstallOfferUpdated();
                    break;
                case 19:
                    updateCreditsMenu();
                    break;
                case 20:
                    updatePhoneMenu();
                    break;
                case 21:
                    onDeleteAccountResult(msg.arg1);
                    break;
            }
        }
    }
}
