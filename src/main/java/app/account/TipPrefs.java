/*
 * Stores flags and values for tips, rating and invite prompts in the private "call_tip"
 * preferences through one shared instance. Every setter opens its own editor and commits at once,
 * so each value is saved before the setter returns. Setters return this for chaining. Getters fall
 * back to 0 or an empty string for keys that were never written.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

public class TipPrefs {
	/**
	 * Set by the first getInstance(Context) call. The no-argument getInstance and peekInstance
	 * both return null before that call.
	 */
	protected static TipPrefs instance;

	protected Context context;
	protected SharedPreferences prefs;

	/**
	 * Stores 1 under "gprfe". isPromptMarked reports true for any non-zero value, and no method
	 * here sets it back to 0.
	 */
	public TipPrefs markPromptShown() {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("gprfe", 1);
		editor.commit();

		return this;
	}

	protected TipPrefs(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("call_tip", Context.MODE_PRIVATE);
	}

	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static TipPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new TipPrefs(context);
		}
		return instance;
	}

	public TipPrefs setInstallTime(long installTime) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("instt", installTime);
		editor.commit();

		return this;
	}
	
	public TipPrefs setInstallUid(String installUid) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("inuid", installUid);
		editor.commit();

		return this;
	}

	public TipPrefs setRateTipShown(int shown) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("tipgp", shown);
		editor.commit();

		return this;
	}

	public boolean isPromptMarked() {
		return prefs.getInt("gprfe", 0) != 0;
	}

	public long getInstallTime() {
		// A value of 0 means no install time has been stored.
		return prefs.getLong("instt", 0);
	}
	
	public String getInstallUid() {
		return prefs.getString("inuid", "");
	}
	
	public int getRateTipShown() {
		return prefs.getInt("tipgp", 0);
	}

	public TipPrefs setInviteTipShown(int shown) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("tipif", shown);
		editor.commit();

		return this;
	}

	public int getInviteTipShown() {
		return prefs.getInt("tipif", 0);
	}

	public TipPrefs setTipBp(int tipbp) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("tipbp", tipbp);
		editor.commit();

		return this;
	}

	public int getTipBp() {
		return prefs.getInt("tipbp", 0);
	}

	/**
	 * The instance made by the Application, for callers without a Context.
	 */
	public static TipPrefs getInstance() {
		return instance;
	}

	public TipPrefs setInviteToken(String token) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("ivtkn", token);
		editor.commit();

		return this;
	}

	public String getInviteToken() {
		return prefs.getString("ivtkn", "");
	}

	public TipPrefs setRateDialogCount(int count) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("rtcnt", count);
		editor.commit();

		return this;
	}

	public int getRateDialogCount() {
		return prefs.getInt("rtcnt", 0);
	}

	public TipPrefs setShortCallShown(int shown) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("shcl", shown);
		editor.commit();

		return this;
	}

	public int getShortCallShown() {
		return prefs.getInt("shcl", 0);
	}

	public static TipPrefs peekInstance() {
		return instance;
	}	
}
