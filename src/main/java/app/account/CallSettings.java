/*
 * Keeps account, call and ad settings in the private "call_setting" preferences through one shared
 * instance. Every put method only stages a value on a single editor and returns this for chaining.
 * Nothing is saved until commit() runs, and the getters read the saved preferences, not staged
 * values. Arrays are stored as one string joined with "_" and split again on read. The check date
 * is stored as "year-month-day" text. Each getter supplies its own default for its key, such as 5
 * for the native ad show time.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;

import util.DayUtils;

import me.freecall.callindia.CallIndiaApplication;

import net.whatscall.goodcall.R;

public class CallSettings {
	protected SharedPreferences.Editor editor;
	protected SharedPreferences prefs;
	protected Context context;
	/**
	 * Created on the first getInstance call. peekInstance returns it, or null if no instance has
	 * been made yet.
	 */
	protected static CallSettings instance;

	protected CallSettings(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("call_setting", Context.MODE_PRIVATE);
		// One editor serves every put. Values staged by different callers are therefore saved
		// together by whichever commit runs next.
		editor = prefs.edit();
	}

	/**
	 * Only the first caller's context is kept. The context passed to any later call is ignored.
	 */
	public static CallSettings getInstance(Context context) {
		if (instance == null) {
			instance = new CallSettings(context);
		}
		return instance;
	}

	public String getToken() {
		return prefs.getString("tkn", "");
	}

	public String getUid() {
		return prefs.getString("uid", "");
	}

	/**
	 * A stored "0" means no inviter and is returned as an empty string, the same as a missing key.
	 */
	public String getInviterUserId() {
		String id = prefs.getString("itrid", "");
		if (TextUtils.equals(id, "0"))
			id = "";
		return id;
	}

	public int getRfcProbability() {
		return getInt("rfcpb", 0);
	}

	public String getPhone() {
		return prefs.getString("phone", "");
	}

	public String getEmail() {
		return prefs.getString("email", "");
	}

	public String getSipPassword() {
		return prefs.getString("spd", "");
	}

	public String getSipUsername() {
		return prefs.getString("suu", "");
	}

	public boolean getBoolean(String key, Boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public boolean isAutoRecordEnabled() {
		return getBoolean("ardsh", false);
	}

	public CallSettings putInt(String key, int value) {
		editor.putInt(key, value);

		return this;
	}

	public CallSettings putLong(String key, long value) {
		editor.putLong(key, value);

		return this;
	}

	public CallSettings putString(String key, String value) {
		editor.putString(key, value);

		return this;
	}

	public CallSettings putSpecialCountry(String cty) {
		return this.putString("spcty", cty);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public CallSettings putIsoCode(String isoCode) {
		return this.putString("isrc", isoCode);
	}

	public String getIsoCode() {
		// The default is "0", not an empty string, when no code has been stored.
		return getString("isrc", "0");
	}

	public CallSettings putRfcProbability(int rfcprb) {
		return putInt("rfcpb", rfcprb);
	}

	public CallSettings putBoolean(String key, Boolean value) {
		editor.putBoolean(key, value);

		return this;
	}

	public CallSettings putAutoRecordEnabled(boolean autoRecordEnabled) {
		return this.putBoolean("ardsh", autoRecordEnabled);
	}

	public CallSettings putPhone(String phone) {
		editor.putString("phone", phone);

		return this;
	}

	public CallSettings putRate(int rate) {
		editor.putInt("rate", rate);

		return this;
	}

	public int getRate() {
		return prefs.getInt("rate", 0);
	}

	public CallSettings putCheckCount(int checkCount) {
		editor.putInt("ckcnt", checkCount);

		return this;
	}

	public int getCheckCount() {
		return prefs.getInt("ckcnt", 0);
	}

	public CallSettings putCheckDateText(String dateText) {
		editor.putString("ckdt", dateText);

		return this;
	}

	/**
	 * Calendar.MONTH counts from 0, so 1 is added here and getCheckDate subtracts it again. For
	 * example, year Y with MONTH 2 and day 9 is written as "Y-3-9", with no zero padding.
	 */
	public CallSettings putCheckDate(Calendar checkDate) {
		String text = checkDate.get(Calendar.YEAR) + "-";
		text += (checkDate.get(Calendar.MONTH) + 1) + "-";
		text += checkDate.get(Calendar.DAY_OF_MONTH);
		editor.putString("ckdt", text);

		return this;
	}

	/**
	 * Writes every staged value synchronously. The boolean result of commit is not passed back to
	 * the caller.
	 */
	public void commit() {
		editor.commit();
	}

	public CallSettings putCredentials(String token, String uid) {
		editor.putString("tkn", token);
		editor.putString("uid", uid);

		return this;
	}

	public CallSettings putEmail(String email) {
		editor.putString("email", email);

		return this;
	}

	public CallSettings putSipPassword(String sipPassword) {
		editor.putString("spd", sipPassword);

		return this;
	}

	public CallSettings putInviterUserId(String inviterUserId) {
		editor.putString("itrid", inviterUserId);

		return this;
	}

	public CallSettings putSipUsername(String sipUsername) {
		editor.putString("suu", sipUsername);

		return this;
	}

	public CallSettings putAdProbabilities(int[] adProbabilities) {
		return putIntArray("adprb", adProbabilities);
	}

	/**
	 * Joins the elements with "_", so {3, 5, 10} becomes "3_5_10". A null or empty array stores
	 * "", which getIntArray reads back as null, not as an empty array.
	 */
	public CallSettings putIntArray(String key, int[] array) {
		String text = "";
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					text += "_";
				text += array[i];
			}
		}
		editor.putString(key, text);

		return this;
	}

	public CallSettings putPackageNames(String[] packageNames) {
		return this.putStringArray("packn", packageNames);
	}

	/**
	 * Elements must not contain "_", or they split into extra items when read back. For example,
	 * {"a", "b"} is stored as "a_b". An empty last element is lost on read, because split drops
	 * trailing empty items.
	 */
	public CallSettings putStringArray(String key, String[] array) {
		String text = "";
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (i != 0)
					text += "_";
				text += array[i];
			}
		}
		editor.putString(key, text);

		return this;
	}

	public CallSettings putNativeAdShowTime(int nativeAdShowTime) {
		return this.putInt("nadst", nativeAdShowTime);
	}

	public CallSettings putBalance(int balance) {
		editor.putInt("blc", balance);

		return this;
	}

	public int getBalance() {
		return prefs.getInt("blc", 0);
	}

	public CallSettings putInviteBalance(int inviteBalance) {
		editor.putInt("itblc", inviteBalance);

		return this;
	}

	public int getInviteBalance() {
		return prefs.getInt("itblc", 0);
	}

	public static CallSettings peekInstance() {
		return instance;
	}

	public CallSettings setRandomRewardCount(int count) {
		// The key is "slot" followed by DayUtils.getDay(). Each value of getDay therefore has its
		// own counter, and a new value starts again from 0.
		editor.putInt("slot" + DayUtils.getDay(), count);
		return this;
	}

	public int getRandomRewardCount() {
		return prefs.getInt("slot" + DayUtils.getDay(), 0);
	}

	/**
	 * getRandomRewardCount reads committed prefs, not the staged editor. Two calls without a
	 * commit in between both start from the same value and write the same result.
	 */
	public CallSettings nextRandomRewardCount() {
		int count = getRandomRewardCount();
		count++;
		setRandomRewardCount(count);
		return this;
	}

	public int getInviteCount() {
		return prefs.getInt("itcnt", 0);
	}

	public CallSettings putInviteCount(int inviteCount) {
		editor.putInt("itcnt", inviteCount);

		return this;
	}

	public String getCountryName() {
		// The default name is read from a string resource through the application context, not
		// through the context held here.
		return getString("cname", CallIndiaApplication.getAppContext().getString(R.string.default_country_name));
	}

	public CallSettings putCountryName(String countryName) {
		return putString("cname", countryName);
	}

	public boolean isInviteeEnabled() {
		// Defaults to true when the key has never been stored.
		return prefs.getBoolean("iteab", true);
	}

	public CallSettings putInviteeEnabled(boolean enabled) {
		editor.putBoolean("iteab", enabled);
		return this;
	}

	public CallSettings putSignCodes(int[] signCodes) {
		return this.putIntArray("sgncs", signCodes);
	}

	public int[] getSignCodes() {
		return getIntArray("sgncs");
	}

	public boolean isAdLoaded() {
		return prefs.getBoolean("adlc", false);
	}

	public CallSettings putRcProbabilities(int[] rcProbabilities) {
		return putIntArray("rcprb", rcProbabilities);
	}

	public int[] getRcProbabilities() {
		return getIntArray("rcprb");
	}

	public CallSettings putSipIp(String sipIp) {
		return putString("sipip", sipIp);
	}

	public String getSipIp() {
		return getString("sipip", "");
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public int getSladt() {
		return getInt("sladt", 0);
	}

	public int[] getAdProbabilities() {
		return getIntArray("adprb");
	}

	/**
	 * Reverses putIntArray, so "3_5_10" gives {3, 5, 10}. A missing or empty value gives null.
	 * Integer.parseInt throws NumberFormatException on any item that is not a number.
	 */
	public int[] getIntArray(String key) {
		String text = prefs.getString(key, "");
		if (text.length() > 0) {
			String[] items = text.split("_");
			int keys = items.length;
			int[] values = new int[keys];
			for (int i = 0; i < keys; i++) {
				values[i] = Integer.parseInt(items[i]);
			}
			return values;
		}
		return null;
	}

	public String[] getPackageNames() {
		return getStringArray("packn");
	}

	public int getNativeAdShowTime() {
		return getInt("nadst", 5);
	}

	public Calendar getCheckDate() {
		String text = prefs.getString("ckdt", "");
		// Expects exactly three parts separated by "-" and otherwise returns null. For example,
		// "Y-3-9" sets MONTH to 2 and the day to 9. A part that is not a number makes parseInt
		// throw.
		if (text != null && text.length() != 0) {
			String[] items = text.split("-");
			if (items.length != 3)
				return null;
			int year = Integer.parseInt(items[0]);
			int month = Integer.parseInt(items[1]);
			int day = Integer.parseInt(items[2]);
			// getInstance starts from the current time, and set changes only the year, month and
			// day. The time-of-day fields therefore keep the present time.
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, day);
			return calendar;
		} else {
			return null;
		}
	}

	public String[] getStringArray(String key) {
		String text = prefs.getString(key, "");
		if (text.length() > 0) {
			String[] items = text.split("_");
			int keys = items.length;
			String[] values = new String[keys];
			for (int i = 0; i < keys; i++) {
				values[i] = items[i];
			}
			return values;
		}
		return null;
	}

	public CallSettings putRcmccList(String[] rcmccList) {
		String text = "";
		if (rcmccList != null) {
			for (int i = 0; i < rcmccList.length; i++) {
				if (i != 0)
					text += "_";
				text += rcmccList[i];
			}
		}
		editor.putString("rcmcc", text);

		return this;
	}

	public String[] getRcmccList() {
		String text = prefs.getString("rcmcc", "");
		if (text.length() > 0) {
			// The array from split is returned as it is, with trailing empty items dropped.
			return text.split("_");
		}
		return null;
	}
}
