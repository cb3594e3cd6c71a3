package me.freecall.callindia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.account.AccountManager;
import app.account.CallSettings;
import app.account.CountryList;
import app.account.SeenSet;
import app.account.TipPrefs;
import app.billing.BillingManager;

/**
 * The application: creates and joins the account, settings and billing singletons before any
 * screen runs, and answers the build's fixed values (channel, client id, variant).
 */
public class CallIndiaApplication extends Application {
    protected static CallIndiaApplication instance;
    protected static Activity mainActivity;
    /**
     * 1 is the India build: numbers lose their 91 prefix, the install offers replace the feedback
     * entry, and calls go out without the calling dialog. Other variants call internationally.
     */
    static int appVariant = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CallSettings.getInstance(this);
        TipPrefs.getInstance(this);
        AccountManager.getInstance(this).loadSettings();
        CountryList.getInstance(this).load();
        SeenSet.init();
        BillingManager.getInstance(this);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static CallIndiaApplication getInstance() {
        return instance;
    }

    public static String getResString(int resId) {
        return instance.getString(resId);
    }

    public static int getChannel() {
        return 1;
    }

    public static String getClientId() {
        return instance.getPackageName();
    }

    public static int getAppVariant() {
        return appVariant;
    }

    public static boolean isInternational() {
        return appVariant != 1;
    }

    public static boolean showCountryCode() {
        return isInternational();
    }

    public static boolean isCallingDialogEnabled() {
        return isInternational();
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }
}
