/*
 * Keeps one shared account state (credentials, SIP login, balances, reward config and
 * server-pushed settings) and mirrors most of it into CallSettings. Public request methods pass
 * uid and token to an ApiClient, which calls back onResponse or onFailure with a Bundle whose
 * "event" int selects a handler. Each handler parses the body through parseResponse, updates
 * fields, commits to CallSettings and calls notifyListeners with an event, a code and a bundle.
 * Code 0 means success, -1 a network failure, -2 an unusable or rejected body, and other values
 * are error codes taken from the server. loadSettings restores persisted values, and
 * initDeviceParams hands device fields to ApiClient.setCommonParams.
 */
package app.account;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.DeviceUtil;

import ads.AdInfoManager;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.BaseCoreJni;

import okhttp3.Response;

import net.whatscall.goodcall.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every ApiClient callback for itself and fans results out to ResultListeners. The event
 * numbers used here are shared with those listeners, so a number must not be reused for a
 * different meaning.
 */
public class AccountManager implements ApiClient.Listener {

	/**
	 * Price and time zone for one phone number, stored in callRates by handleCallRate under the
	 * phone string the server returned.
	 */
	public class CallRate {
		public CallRate(int price, String timeZone) {
			this.price = price;
			this.timeZone = timeZone;
		}

		public int price;
		public String timeZone;
	}

	/**
	 * Empty until a register or login response, or loadSettings, fills it; almost every request
	 * sends it along with uid.
	 */
	private String token = "";
	private String uid = "";
	private String email = "";
	private String phone = "";
	private String loginEmail = "";
	private String bindingPhone = "";

	private String sipUsername = "";
	private String sipPassword = "";
	private int todayBalance = 0;
	/**
	 * Compared with todayBalance in isDailyLimitReached; the config response overwrites it and
	 * reset restores 30000.
	 */
	private int dayCreditLimit = 30000;
	private int balance = 0;

	private int rate = 0;

	private Context context;

	private int initialCredit = 0;
	/**
	 * Always five slots; handleConfigResponse fills at most that many and resetState zeroes them.
	 */
	private int[] rewards;
	private int videoCredit = 100;
	/**
	 * Starts at 100 here, but reset sets it to 150; the config response overwrites both.
	 */
	private int todayCount = 100;

	/**
	 * probabilities, interstitialAdRequest and mccs come from the settings response or
	 * loadSettings and are null when the server sent an empty list.
	 */
	private int[] probabilities = null;
	private int[] interstitialAdRequest = null;
	/**
	 * Replaced as a whole by initDeviceParams, then given to the ApiClient.
	 */
	private Map<String, Object> params;
	private String[] mccs = null;

	private ApiClient api;
	/**
	 * Only the first entry of the settings "sip_ips" array is kept.
	 */
	private String sipIp = null;
	/**
	 * Guarded by the synchronized add, remove and notify methods.
	 */
	private Set<ResultListener> listeners;

	private boolean inviteeEnabled = true;
	private String inviterUserId = "";

	private int nativeAdShowTime = 5;
	/**
	 * Set once by getInstance; currentInstance returns it without creating it, so it can be null
	 * before the first getInstance call.
	 */
	protected static AccountManager instance;
	private Map<String, CallRate> callRates;
	private String[] packageNames = null;
	private int recommendFreecall = 0;
	/**
	 * Maps each ad id to its priority list; several ids can share the same List object. It is
	 * written under synchronized(adPriority).
	 */
	private Map<String, List<Integer>> adPriority;
	/**
	 * Chooses how parseResponse reads bodies; fixed for the object's lifetime because the
	 * constructor sets it once.
	 */
	private int protocolVersion = 2;

	/**
	 * getProtocolVersion is read before the ApiClient is built, so the client and parseResponse
	 * use the same version. The object registers itself as the client's listener, so responses
	 * reach onResponse and onFailure.
	 */
	protected AccountManager(Context context) {
		this.context = context;
		protocolVersion = getProtocolVersion();
		token = "";
		params = new HashMap<String, Object>();
		api = new ApiClient(protocolVersion);
		api.setListener(this);
		listeners = new HashSet<ResultListener>();
		rewards = new int[5];
		callRates = new HashMap<String, CallRate>();
		adPriority=new HashMap<String, List<Integer>>();
	}

	/**
	 * Lazy singleton: the first caller's Context is kept and any Context passed on later calls is
	 * ignored.
	 */
	public static AccountManager getInstance(Context context) {
		if (instance == null) {
			instance = new AccountManager(context);
		}

		return instance;
	}

	/**
	 * Event 17. On success the server's "credits" is added to the caller's bundle; a missing key
	 * falls through to code -2 with the same bundle.
	 */
	protected void handleCreditsResponse(Response response, Bundle message) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				int newCredit = data.getInt("credits");
				message.putInt("credits", newCredit);
				notifyListeners(17, 0, message);
				return;
			} catch (JSONException e) {
			}
		}
		notifyListeners(17, -2, message);
	}

	/**
	 * Event 19. The products array is passed on as JSON text, not parsed.
	 */
	protected boolean parseProducts(JSONObject data, Bundle message) {
		try {
			message.putString("products", data.getJSONArray("products")
					.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Event 10. Uses parseResponse rather than parseResponseOrNull so a nonzero server "error"
	 * reaches listeners as its own code. Fields are assigned one after another, so a missing key
	 * midway reports -2 but keeps the fields already assigned. A "rewards" array of 7 values keeps
	 * only the first 5; an array of 3 leaves slots 3 and 4 with their previous values.
	 */
	protected void handleConfigResponse(Response response) {
		JSONObject data = parseResponse(response);
		if (data != null) {
			try {
				int error = data.getInt("error");
				if (error != 0) {
					notifyConfigError(error);
					return;
				}

				initialCredit = data.getInt("credit_initial");
				JSONArray array = data.getJSONArray("rewards");
				for (int i = 0; i < array.length(); ++i) {
					if (i >= rewards.length)
						break;
					rewards[i] = array.getInt(i);
				}
				videoCredit = data.getInt("video_credit");
				todayCount = data.getInt("today_count");
				todayBalance = data.getInt("today_balance");
				dayCreditLimit = data.getInt("day_credit_limit");

				notifyConfigLoaded();
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyConfigError(-2);
	}

	/**
	 * resetState runs first, so initialCredit, rewards and videoCredit hold defaults until a new
	 * config arrives.
	 */
	public void requestRandomCredit(int countryCode, boolean adLoaded) {
		resetState();
		api.requestRandomCredit(uid, token, countryCode, adLoaded);
	}

	/**
	 * Event 23; only puts "price" into the bundle and changes no field.
	 */
	protected boolean parsePrice(JSONObject data, Bundle message) {
		try {
			message.putInt("price", data.getInt("price"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Event 24; the balance is stored and persisted while the bundle stays unchanged.
	 */
	protected boolean parseBalance(JSONObject data, Bundle message) {
		try {
			balance = data.getInt("balance");
			CallSettings.peekInstance().putBalance(balance).commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns false and sends nothing when the map is null or has fewer than two entries;
	 * otherwise returns the ApiClient's result.
	 */
	public boolean reportInfos(Map<String, Object> params) {
		if (params == null || params.size() <= 1)
			return false;
		return api.reportInfos(uid, token, params);
	}

	/**
	 * Event 8. Balance, sign count and the current local time as check date are saved before the
	 * credit is checked, so a sign_credit of 0 or less reports -2 even though those values were
	 * already committed.
	 */
	protected void handleSignResponse(Response response) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				int credits = data.getInt("sign_credit");
				balance = data.getInt("balance");
				todayBalance = data.getInt("today_balance");
				int signCount = data.getInt("sign_times");
				Calendar cal = Calendar.getInstance();

				CallSettings.peekInstance().putBalance(balance)
						.putCheckCount(signCount).putCheckDate(cal)
						.commit();

				if (credits > 0) {
					notifySignCredit(credits);
					return;
				}
			} catch (JSONException e) {
			}
		}
		notifySignError(-2);
	}

	/**
	 * Event 25. An empty phone string returns false, which the generic handler turns into code -2.
	 */
	protected boolean parsePhone(JSONObject data, Bundle message) {
		try {
			String phone = data.getString("phone");
			if (phone.length() > 0) {
				this.phone = phone;
				CallSettings.peekInstance().putPhone(this.phone).commit();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Restores what earlier responses persisted. todayBalance, dayCreditLimit and rewards are not
	 * restored here and keep their in-memory values.
	 */
	public void loadSettings() {
		CallSettings cs = CallSettings.peekInstance();
		this.token = cs.getToken();
		this.uid = cs.getUid();
		this.email = cs.getEmail();
		this.phone = cs.getPhone();
		this.balance = cs.getBalance();
		this.rate = cs.getRate();
		this.sipUsername = cs.getSipUsername();
		this.sipPassword = cs.getSipPassword();
		this.mccs=cs.getRcmccList();
		probabilities = cs.getRcProbabilities();

		interstitialAdRequest = cs.getAdProbabilities();
		 this.sipIp = cs.getSipIp();

		this.inviterUserId = cs.getInviterUserId();
		this.inviteeEnabled = cs.isInviteeEnabled();
		this.nativeAdShowTime = cs.getNativeAdShowTime();
		cs.getSladt();
		this.packageNames=cs.getPackageNames();
		this.recommendFreecall = cs.getRfcProbability();
	}

	/**
	 * Clears only the values a config response sets: initialCredit, rewards and videoCredit.
	 * Balances and todayCount stay unchanged.
	 */
	protected void resetState() {
		initialCredit = 0;
		for (int i = 0; i < rewards.length; ++i)
			rewards[i] = 0;
		videoCredit = 100;
	}

	/**
	 * A DeviceUtil exception skips building the new map, so the previous params map (empty on a
	 * fresh object) is still passed to setCommonParams, which runs in every case.
	 */
	public void initDeviceParams() {
		try {
			String mcc = DeviceUtil.getMcc(context);
			String aid = DeviceUtil.getAid(context);

			int version = DeviceUtil.getVersionCode(context);

			String country = CallSettings.peekInstance().getCountryName();
			String model = android.os.Build.MODEL;
			String os = android.os.Build.VERSION.RELEASE;

			String kid = DeviceUtil.getKid(context);

			params = new HashMap<String, Object>();
			params.put("ver", "" + version);
			params.put("aid", aid);
			params.put("cnl", String.valueOf(CallIndiaApplication.getChannel()));
			params.put("mcc", mcc);
			params.put("src", country);
			params.put("model", model);
			params.put("os", os);
			params.put("kid", kid);
		} catch (Exception e) {
			Log.e("excepiton", "AccountManager:" + e.getMessage());
		}

		api.setCommonParams(params);
	}

	/**
	 * Event 7 success signal; handleBalanceResponse sends type 1 and carries the new balance only
	 * in the fields.
	 */
	protected void notifyType(int type) {
		Bundle message = new Bundle();
		message.putInt("type", type);
		notifyListeners(7, 0, message);
	}

	/**
	 * Event 2 failure; code is -1, -2 or the server's error value, and the bundle holds a
	 * user-facing message.
	 */
	protected void notifyEmailError(int code, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		notifyListeners(2, code, bundle);
	}

	/**
	 * Shares event 2 with notifyEmailError. Listeners tell them apart by code 0 and the "email" key.
	 */
	protected void notifyEmail(String email) {
		Bundle result = new Bundle();
		result.putString("email", email);
		notifyListeners(2, 0, result);
	}

	/**
	 * Returns null for a non-200 status, an undecodable body, or a nonzero "error". A body with no
	 * "error" key throws, the exception is caught, and the data is still returned, so such a body
	 * counts as success.
	 */
	protected JSONObject parseResponseOrNull(Response response) {
		JSONObject data = null;
		try {
			data = parseResponse(response);
			if (data == null) {
				return null;
			}
			int errorCode = data.getInt("error");
			if (errorCode != 0) {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Only status 200 is read; any other status returns null. IOException and JSONException also
	 * give null, while other runtime exceptions reach the caller.
	 */
	protected JSONObject parseResponse(Response response) {
		JSONObject data = null;
		try {
			if (response.code() == 200) {
				String responseContent = "";
				// Version 1 bodies are plain JSON text.
				if(protocolVersion==1)
				{
					responseContent = response.body().string();
				}
				else
				{
				// the body is decoded natively using the Authorization header
				byte[] buffer = response.body().bytes();
				// A missing or empty header returns null before parsing, which callers treat as a
				// failed response.
				String signature = response.header("Authorization");
				if (signature == null || signature.length() == 0) {
					return null;
				}
				// The header's bytes use the platform default charset from String.getBytes().
				responseContent = BaseCoreJni.gdd2j(
						CallIndiaApplication.getAppContext(), buffer, signature.getBytes());
				}
				data = new JSONObject(responseContent);

			}
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Routes by the request's "event". Event 14 and any number not listed go to
	 * handleGenericResponse. For several events the key bundle itself is passed to listeners, so
	 * values such as caller_tag reach notifyListeners.
	 */
	@Override
	public void onResponse(Bundle key, Response response) {
		int event = key.getInt("event");
		switch (event) {
		case 1:
			handleRegisterResponse(response);
			break;
		case 2:
			handleEmailResponse(response);
			break;
		case 3:
			handleLoginResponse(response);
			break;
		case 4:
			handlePhoneResponse(response, key);
			break;
		case 5:
			handleInviterResponse(response, key);
			break;
		case 6:
			handleBalanceOnly(response);
			break;
		case 7:
			handleBalanceResponse(response);
			break;
		case 8:
			handleSignResponse(response);
			break;
		case 9:
			handleInviterUpdate(response, key);
			break;
		case 10:
			handleConfigResponse(response);
			break;
		case 11:
			handleInviteStats(response);
			break;
		case 12:
			handleFeedbackResponse(response);
			break;
		case 13:
			handleSettingsResponse(response, key);
			break;
		case 15:
			handleCallRate(response, key);
			break;
		case 16:
			handleBalanceUpdate(response, key);
			break;
		case 17:
			handleCreditsResponse(response, key);
			break;
		case 18:
			handleSurveyCredits(response, key);
			break;
		default:
			handleGenericResponse(event, response, key);
		}
	}

	/**
	 * The network message is put into key first, but only events 4, 5, 9, 13 and the default path
	 * forward key. Events 2 and 3 build their own message bundle, and the other listed events send
	 * a null bundle.
	 */
	@Override
	public void onFailure(Bundle key) {
		int event = key.getInt("event");
		key.putString("message",
				CallIndiaApplication
						.getResString(R.string.http_error_network));
		switch (event) {
		case 1:
			notifyRegisterError(-1);
			break;
		case 2:
			notifyEmailError(-1,
					context.getString(R.string.network_error));
			break;
		case 3:
			notifyLoginError(-1,
					context.getString(R.string.network_error));
			break;
		case 4:
			notifyPhoneResult(-1, key);
			break;
		case 5:
			notifyInviterError(-1, key);
			break;
		case 6:
			notifyCreditError(-1);
			break;
		case 7:
			notifyBalanceError(-1);
			break;
		case 8:
			notifySignError(-1);
			break;
		case 9:
			notifyInviterUpdateError(-1, key);
			break;
		case 10:
			notifyConfigError(-1);
			break;
		case 11:
			notifyInviteStatsError(-1);
			break;
		case 12:
			notifyFeedbackError(-1);
			break;
		case 13:
			notifySettingsError(-1, key);
			break;
		default:
			notifyListeners(event, -1, key);
		}
	}

	/**
	 * Synchronized with notifyListeners so the set does not change during a broadcast from another
	 * thread.
	 */
	public synchronized void addListener(ResultListener listener) {
		listeners.add(listener);
	}

	/**
	 * caller_tag defaults to 0 when the bundle is null or lacks it, and each listener decides
	 * through canHandle whether it wants the event. A listener must not add or remove listeners
	 * from inside onResult on this thread, because the HashSet is being iterated.
	 */
	protected synchronized void notifyListeners(int event, int code,
			Bundle message) {
		int caller = 0;
		if (message != null) {
			caller = message.getInt("caller_tag", 0);

		}
		for (ResultListener listener : listeners) {
			if (listener.canHandle(event, caller))
				listener.onResult(event, code, message);
		}
	}

	/**
	 * Handles events with no dedicated handler. An event with valid data but no case below keeps
	 * success true; event 14, for example, reports code 0 with its bundle unchanged. A null data
	 * object reports -2.
	 */
	protected void handleGenericResponse(int event, Response response,
			Bundle message) {
		boolean success = true;
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			switch (event) {
			case 19:
				success = parseProducts(data, message);
				break;
			case 20:
				success = parseCodeReason(data, message);
				break;
			case 21:
				success = parseBalanceToday(data, message);
				break;
			case 22:
				success = parseAdInfos(data, message);
				break;
			case 23:
				success = parsePrice(data, message);
				break;
			case 24:
				success = parseBalance(data, message);
				break;
			case 25:
				success = parsePhone(data, message);
				break;
			case 27:
				success = parseNotice(data, message);
				break;
			case 28:
				success = parseAnyResponse(data, message);
				break;

			}
		} else {
			success = false;
		}
		if (success)
			notifyListeners(event, 0, message);
		else
			notifyListeners(event, -2, message);
	}

	protected void notifyLoginError(int code, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		notifyListeners(3, code, bundle);
	}

	/**
	 * Event 7; success is signalled through notifyType(1) rather than with a balance in the
	 * bundle.
	 */
	protected void handleBalanceResponse(Response response) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				balance = data.getInt("balance");
				todayBalance = data.getInt("today_balance");

				CallSettings.peekInstance().putBalance(balance)
						.commit();
				notifyType(1);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyBalanceError(-2);
	}

	/**
	 * A server error passes the server's message with its own code; an empty "email" field or a
	 * parse failure reports -2 with the network error string.
	 */
	protected void handleEmailResponse(Response response) {
		try {
			JSONObject data = parseResponse(response);
			if (data != null) {
				int error = data.getInt("error");
				if (error != 0) {
					String message = data.getString("message");
					notifyEmailError(error, message);
					return;
				}
				String email = data.getString("email");
				if (email.length() > 0) {
					this.email = email;
					CallSettings.peekInstance()
							.putEmail(email).commit();
					notifyEmail(email);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyEmailError(-2,
				context.getString(R.string.network_error));
	}

	/**
	 * The caller tag is passed to the ApiClient so the reply can be routed to the listener that
	 * asked.
	 */
	public void bindPhone(String phone, int callerTag) {
		bindingPhone = phone;
		api.bindPhone(uid, token, phone, callerTag);
	}

	/**
	 * Event 4. On a server error the server's message replaces the network text in key; on success
	 * balance and phone are both persisted.
	 */
	protected void handlePhoneResponse(Response response, Bundle key) {
		try {
			JSONObject data = parseResponse(response);
			if (data != null) {
				int error = data.getInt("error");
				if (error != 0) {
					String message = data.getString("message");
					key.putString("message", message);
					notifyPhoneResult(error, key);
					return;
				}
				this.balance = data.getInt("balance");
				this.phone = data.getString("phone");
				CallSettings.peekInstance()
						.putPhone(phone).putBalance(balance).commit();
				notifyPhoneSuccess(key);
				return;
			}
		} catch (JSONException e) {
		}

		key.putString("message",
				CallIndiaApplication
						.getResString(R.string.http_error_jsondata_invalid));
		notifyPhoneResult(-2, key);
	}

	protected void notifyConfigLoaded() {
		Bundle bundle = new Bundle();
		notifyListeners(10, 0, bundle);
	}

	/**
	 * Event 1. Values are read into locals and copied to fields only after the whole body parses,
	 * so a partial body leaves the account unchanged. An empty uid or token reports -2. The email
	 * persisted is whatever this object already holds, because the response carries none.
	 */
	protected void handleRegisterResponse(Response response) {
		try {
			JSONObject data = parseResponseOrNull(response);
			if (data != null) {
				String uid = data.getString("uid");
				String token = data.getString("token");
				if (uid.length() > 0 && token.length() > 0) {
					int rate = data.getInt("rate");
					int balance = data.getInt("balance");
					JSONObject sipInfo = data.getJSONObject("sip");
					if (sipInfo != null) {
						this.sipUsername = sipInfo.getString("username");
						this.sipPassword = sipInfo.getString("password");
						this.uid = uid;
						this.token = token;
						this.rate = rate;
						this.balance = balance;

						CallSettings.peekInstance()
								.putCredentials(this.token, this.uid)
								.putEmail(this.email).putSipUsername(sipUsername)
								.putSipPassword(sipPassword).putBalance(this.balance)
								.putRate(rate).commit();

						notifyRegisterSuccess();
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyRegisterError(-2);
	}

	protected void notifySignCredit(int credits) {
		Bundle message = new Bundle();
		message.putInt("sign_credit", credits);
		notifyListeners(8, 0, message);
	}

	/**
	 * Event 12; any body that passes parseResponseOrNull counts as sent.
	 */
	protected void handleFeedbackResponse(Response response) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null)
			notifyFeedbackSent();
		else
			notifyFeedbackError(-2);
	}

	public synchronized void removeListener(ResultListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A null or empty log is sent as an empty string; otherwise it is Base64 with no line breaks.
	 */
	public boolean sendFeedback(String content, String email, byte[] log) {
		String encoded = "";
		if (log != null && log.length > 0) {
			encoded = Base64.encodeToString(log, Base64.NO_WRAP);
		}
		return api.sendFeedback(uid, token, content, email, encoded);
	}

	/**
	 * Event 5. An inviter id of "0" is stored as "", and any nonzero invitee_enable value means
	 * enabled.
	 */
	protected void handleInviterResponse(Response response, Bundle key) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				this.inviterUserId = data.getString("inviter_userid");
				if (TextUtils.equals(this.inviterUserId, "0")) {
					this.inviterUserId = "";
				}
				inviteeEnabled = (data.getInt("invitee_enable") != 0);
				CallSettings.peekInstance()
						.putInviterUserId(this.inviterUserId)
						.putInviteeEnabled(this.inviteeEnabled).commit();
				notifyInviterSuccess(key);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyInviterError(-2, key);
	}

	/**
	 * Event 15. The price also becomes the global rate, so getRate reflects the last number rated.
	 */
	protected void handleCallRate(Response response, Bundle key) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				int price = data.getInt("price");
				String timeZone = data.getString("time_zone");
				String phone = data.getString("phone");
				this.rate = price;
				callRates.put(phone, new CallRate(price, timeZone));
				notifyCallRateLoaded(key);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyListeners(15, -2, key);
	}

	/**
	 * Event 13. Keys "mcc", "prob", "sip_ips" and "interstitial_ad_req" are required: a missing
	 * one jumps to the outer catch and reports -2, but sipIp may already be saved by then. The
	 * keys after them sit in their own try blocks and are optional. Empty arrays become null.
	 */
	protected void handleSettingsResponse(Response response, Bundle key) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				JSONArray array = data.getJSONArray("mcc");
				String[] mcs = null;
				if (array != null && array.length() > 0) {
					mcs = new String[array.length()];
					for (int i = 0; i < array.length(); ++i) {
						mcs[i] = array.getString(i);
					}
				}

				array = data.getJSONArray("prob");
				int[] prbs = null;
				if (array != null && array.length() > 0) {
					prbs = new int[array.length()];
					for (int i = 0; i < array.length(); ++i) {
						prbs[i] = array.getInt(i);
					}
				}
				array = data.getJSONArray("sip_ips");
				if (array != null && array.length() > 0) {
					this.sipIp = array.getString(0);
					CallSettings.peekInstance().putSipIp(
							this.sipIp).commit();
				}
				array = data.getJSONArray("interstitial_ad_req");
				int[] interstitialAd = null;
				if (array != null && array.length() > 0) {
					interstitialAd = new int[array.length()];
					for (int i = 0; i < array.length(); ++i) {
						interstitialAd[i] = array.getInt(i);
					}
				}
				try {
					array = data.getJSONArray("package_names");
					String[] names = null;
					if (array != null && array.length() > 0) {
						names = new String[array.length()];
						for (int i = 0; i < array.length(); ++i) {
							names[i] = array.getString(i);
						}
					}
					// A missing "package_names" key skips this assignment and keeps the previous
					// names; an empty array sets null.
					packageNames = names;
				}catch (JSONException e) {
				}
				// Needs at least 7 entries and keeps only the first 7; a shorter or missing array
				// persists null.
				int[] signcodes = null;
				try {
					array = data.getJSONArray("sign_credits_seq");
					if (array != null && array.length() >= 7) {
						signcodes = new int[7];
						for (int i = 0; i < 7; ++i) {
							signcodes[i] = array.getInt(i);
						}
					}
				} catch (JSONException e) {
				}

				// -1 marks "absent", so only a value of 0 or more replaces the stored probability.
				int rfc = -1;
				try {
					rfc = data.getInt("recommend_freecall");
				} catch (JSONException e) {
				}

				if (rfc >= 0) {
					this.recommendFreecall = rfc;
				}

				int interstitialTime = -1;
				try {
					interstitialTime = data.getInt("native_ad_show_time");
				} catch (JSONException e) {
				}

				// Only positive values replace the current display time, so 0 or a missing key
				// keeps it.
				if (interstitialTime > 0) {
					nativeAdShowTime = interstitialTime;
				}
				try {
					data.getInt("slot_ad_type");
				}catch (JSONException e) {
				}
				// The map is cleared first, and an error partway through is swallowed, leaving
				// only the entries read before it. Each item's first key names the ids:
				// {"a_b":[3,1]} maps "a" and "b" to the same list [3,1], and empty pieces from
				// "a__b" are skipped.
				synchronized (adPriority) {
					try {
						adPriority.clear();
						array = data.getJSONArray("ad_priority");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); ++i) {
								JSONObject item = array.getJSONObject(i);
								String adName = item.keys().next();
								JSONArray prArray = item.getJSONArray(adName);
								List<Integer> list = new ArrayList<Integer>();
								for (int j = 0; j < prArray.length(); ++j) {
									list.add(prArray.getInt(j));
								}
								// one priority list may apply to several ids joined by "_"
								String[] adID= adName.split("_");
								for(int j=0;j<adID.length;++j) {
									String strId=adID[j];
									if(strId.length()>0)
										adPriority.put(strId,list);
								}

							}
						}
					} catch (Exception e) {
					}
				}
				// Persisted before the in-memory arrays are replaced just below.
				CallSettings.peekInstance()
						.putRcmccList(mcs).putRcProbabilities(prbs)
						.putAdProbabilities(interstitialAd)
						.putNativeAdShowTime(nativeAdShowTime)
						.putRfcProbability(recommendFreecall)
						.putPackageNames(packageNames)
						.putSignCodes(signcodes)
						.commit();

				probabilities = prbs;
				mccs = mcs;
				interstitialAdRequest = interstitialAd;
				notifySettingsLoaded(key);

				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifySettingsError(-2, key);
	}

	/**
	 * Event 6; success is reported through notifyBalanceUpdated with no bundle.
	 */
	protected void handleBalanceOnly(Response response) {
		try {
			JSONObject data = parseResponseOrNull(response);
			if (data != null) {
				balance = data.getInt("balance");
				CallSettings.peekInstance().putBalance(balance)
						.commit();
				notifyBalanceUpdated();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Event 11; counts go only to CallSettings, and the getters below read them back from there.
	 */
	protected void handleInviteStats(Response response) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				int count = data.getInt("invite_count");
				int balance = data.getInt("invite_balance");

				CallSettings.peekInstance().putInviteCount(count)
						.putInviteBalance(balance).commit();

				notifyInviteStatsLoaded();
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyInviteStatsError(-2);
	}

	/**
	 * Event 20; copies "code" and "reason" into the bundle.
	 */
	protected boolean parseCodeReason(JSONObject data, Bundle message) {
		try {
			int code = data.getInt("code");
			String reason = data.getString("reason");
			message.putInt("code", code);
			message.putString("reason", reason);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Event 21; updates both balances and persists only balance.
	 */
	protected boolean parseBalanceToday(JSONObject data, Bundle message) {
		try {
			balance = data.getInt("balance");

			todayBalance = data.getInt("today_balance");

			CallSettings.peekInstance().putBalance(balance)
					.commit();
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Event 16; the caller's bundle comes back with code 0 or -2.
	 */
	protected void handleBalanceUpdate(Response response, Bundle message) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				balance = data.getInt("balance");
				CallSettings.peekInstance().putBalance(balance)
						.commit();
				notifyRewardUpdated(message);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyListeners(16, -2, message);
	}

	/**
	 * Event 22; the "infos" array is handed to AdInfoManager as is.
	 */
	protected boolean parseAdInfos(JSONObject data, Bundle message) {
		try {
			JSONArray array=data.getJSONArray("infos");
			AdInfoManager.getInstance().updateInfos(array);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Event 28; any body that passes the error check is a success.
	 */
	protected boolean parseAnyResponse(JSONObject data, Bundle message) {
		return true;
	}

	/**
	 * Event 27; the whole data object is passed on as text under "notice".
	 */
	protected boolean parseNotice(JSONObject data, Bundle message) {
		message.putString("notice", data.toString());
		return true;
	}

	/**
	 * Event 9. A server error code is passed through with key. On success inviteeEnabled is set to
	 * false, and an inviter id of "0" becomes "".
	 */
	protected void handleInviterUpdate(Response response, Bundle key) {
		JSONObject data = parseResponse(response);
		if (data != null) {
			try {
				int error = data.getInt("error");
				if (error != 0) {
					notifyInviterUpdateError(error, key);
				} else {
					this.inviterUserId = data.getString("inviter_userid");
					if (TextUtils.equals(this.inviterUserId, "0")) {
						this.inviterUserId = "";
					}
					inviteeEnabled = false;
					CallSettings.peekInstance()
							.putInviterUserId(inviterUserId)
							.putInviteeEnabled(this.inviteeEnabled).commit();
					notifyInviterUpdated(key);
				}
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		notifyInviterUpdateError(-2, key);
	}

	/**
	 * Event 3. The server's error code and message reach listeners as they are. Required values
	 * are read into locals before any field changes, so a missing required key leaves the account
	 * untouched and reports -2 with the network error string.
	 */
	protected void handleLoginResponse(Response response) {
		try {
			int signCount = 0;
			String signDate = "";
			JSONObject data = parseResponse(response);
			if (data != null) {
				int error = data.getInt("error");
				if (error != 0) {
					String message = data.getString("message");
					notifyLoginError(error, message);
					return;
				}
				String uid = data.getString("uid");
				String token = data.getString("token");
				int balance = data.getInt("balance");

				int todayBalance = data.getInt("today_balance");
				int rate = data.getInt("rate");

				String phone = data.getString("phone");
				boolean enabled = true;
				String inviterId;
				// any missing optional field leaves the account without an inviter
				try {
					// Keys are read in order, so an exception partway keeps what was already read:
					// with sign_sequence_times present and invitee_enable missing, signCount is
					// kept, enabled stays true and the inviter is "".
					signCount = data.getInt("sign_sequence_times");

					signDate = data.getString("last_sign_date");
					if (data.getInt("invitee_enable") == 0) {
						enabled = false;
					}

					inviterId = data.getString("inviter_userid");
				} catch (JSONException e) {
					inviterId = "";
				}

				String inviter = "";
				if (!TextUtils.equals(inviterId, "0")) {
					inviter = inviterId;
				}
				JSONObject sipInfo = data.getJSONObject("sip");
				if (sipInfo != null) {
					this.sipUsername = sipInfo.getString("username");
					this.sipPassword = sipInfo.getString("password");
					this.uid = uid;
					this.token = token;
					// The email passed to login is what gets saved.
					this.email = loginEmail;
					this.phone = phone;
					this.balance = balance;
					this.todayBalance = todayBalance;
					this.rate = rate;
					this.inviterUserId = inviter;
					this.inviteeEnabled = enabled;

					CallSettings.peekInstance()
							.putCredentials(this.token, this.uid)
							.putEmail(this.email).putSipUsername(sipUsername)
							.putSipPassword(sipPassword).putBalance(this.balance)
							.putRate(rate).putPhone(phone)
							.putCheckCount(signCount).putCheckDateText(signDate)
							.putInviterUserId(inviterUserId)
							.putInviteeEnabled(this.inviteeEnabled).commit();
					notifyLoginSuccess();
					return;
				}
			}
		} catch (JSONException e) {
		}

		notifyLoginError(-2,
				context.getString(R.string.network_error));
	}

	/**
	 * The email is kept because handleLoginResponse later saves it.
	 */
	public void login(String email, String password) {
		this.loginEmail = email;
		api.login(email, password);
	}

	/**
	 * Clears credentials and balances in memory and writes the cleared values to CallSettings,
	 * along with reward, check-in and invite counters that this class does not hold. sipIp, mccs,
	 * probabilities, adPriority and callRates are left as they are.
	 */
	public void reset() {
		this.token = "";
		this.uid = "";
		this.email = "";
		this.phone = "";
		this.rate = 0;
		this.balance = 0;
		this.sipUsername = "";
		this.sipPassword = "";
		this.todayBalance = 0;
		this.dayCreditLimit = 30000;
		this.todayCount = 150;
		this.inviterUserId = "";
		this.inviteeEnabled = true;
		this.packageNames=null;
		CallSettings.peekInstance()
				.putCredentials(token, uid).putEmail(email).putPhone(phone)
				.putRate(rate).putBalance(balance).putSipUsername(sipUsername)
				.putSipPassword(sipPassword).setRandomRewardCount(0).putCheckCount(0)
				.putCheckDateText("").putInviteCount(0).putInviteBalance(0)
				.putInviterUserId(inviterUserId).putInviteeEnabled(inviteeEnabled)
				.putPackageNames(packageNames).commit();
		resetState();
	}

	/**
	 * Event 18. The balance is read and saved only when survey_credits is positive; the credits
	 * value is added to the bundle in either case.
	 */
	protected void handleSurveyCredits(Response response, Bundle message) {
		JSONObject data = parseResponseOrNull(response);
		if (data != null) {
			try {
				int credits = data.getInt("survey_credits");
				message.putInt("survey_credits", credits);
				if (credits > 0) {
					balance = data.getInt("balance");
					CallSettings.peekInstance().putBalance(balance)
							.commit();
				}
				notifyListeners(18, 0, message);
				return;
			} catch (JSONException e) {
			}
		}
		notifyListeners(18, -2, message);
	}

	public static AccountManager currentInstance() {
		return instance;
	}

	public void requestNotice() {
		api.getNotice(0);
	}

	public void queryPollfish(String requestUuid) {
		api.queryPollfish(requestUuid, uid, token, 0);
	}

	public void requestSignStatus() {
		api.fetchGoogleProducts(0);
	}

	public void requestSmsRate(String phone) {
		api.rateBySms(uid, token, phone, 0);
	}

	public void sendVerifyCode(String phone) {
		api.sendVerifyCode(uid, token, phone, 0);
	}

	public void signCredit() {
		api.signCredit(uid, token);
	}

	/**
	 * Inclusive: todayBalance 30000 with the default limit 30000 gives true.
	 */
	public boolean isDailyLimitReached() {
		return todayBalance >= dayCreditLimit;
	}

	public void verifySmsCode(String code) {
		api.verifyCode(uid, token, code, 0);
	}

	public int getBalance() {
		return balance;
	}

	protected void notifyBalanceError(int code) {
		notifyListeners(7, code, null);
	}

	public int getRate() {
		return rate;
	}

	/**
	 * Null until handleCallRate has stored a rate under exactly this phone string.
	 */
	public CallRate getCallRate(String key) {
		return callRates.get(key);
	}

	public String getEmail() {
		return email;
	}

	protected void notifyPhoneResult(int code, Bundle message) {
		notifyListeners(4, code, message);
	}

	public int getInviteCount() {
		return CallSettings.peekInstance().getInviteCount();
	}

	protected void notifyPhoneSuccess(Bundle message) {
		notifyListeners(4, 0, message);
	}

	public int getInviteBalance() {
		return CallSettings.peekInstance().getInviteBalance();
	}

	protected void notifyRegisterError(int code) {
		notifyListeners(1, code, null);
	}

	public boolean isInviteeEnabled() {
		return inviteeEnabled;
	}

	protected void notifyRegisterSuccess() {
		notifyListeners(1, 0, null);
	}

	public String getInviterUserId() {
		return inviterUserId;
	}

	protected void notifyFeedbackError(int code) {
		notifyListeners(12, code, null);
	}

	public int getNativeAdShowTime() {
		return nativeAdShowTime;
	}

	protected void notifyFeedbackSent() {
		notifyListeners(12, 0, null);
	}

	public String getPhone() {
		return phone;
	}

	protected void notifyInviterError(int code, Bundle key) {
		notifyListeners(5, code, key);
	}

	public int getInitialCredit() {
		return initialCredit;
	}

	protected void notifyInviterSuccess(Bundle bundle) {
		notifyListeners(5, 0, bundle);
	}

	public int getTodayCount() {
		return todayCount;
	}

	protected void notifyCallRateLoaded(Bundle message) {
		notifyListeners(15, 0, message);
	}

	protected void notifySettingsError(int code, Bundle message) {
		notifyListeners(13, code, message);
	}

	protected void notifySettingsLoaded(Bundle message) {
		notifyListeners(13, 0, message);
	}

	/**
	 * Returns the internal array itself, so a caller's writes change it and later config responses
	 * change what the caller holds.
	 */
	public int[] getRewards() {
		return rewards;
	}

	protected void notifyCreditError(int code) {
		notifyListeners(6, code, null);
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own field
	 * initializers; returning 1 switches parseResponse to plain-text bodies.
	 */
	protected int getProtocolVersion()
	{
		return 2;
	}

	protected void notifyBalanceUpdated() {
		notifyListeners(6, 0, null);
	}

	public String getSipIp() {
		return sipIp;
	}

	protected void notifyInviteStatsError(int code) {
		notifyListeners(11, code, null);
	}

	public String getSipPassword() {
		return sipPassword;
	}

	protected void notifyInviteStatsLoaded() {
		notifyListeners(11, 0, null);
	}

	public String getSipUsername() {
		return sipUsername;
	}

	protected void notifyRewardUpdated(Bundle message) {
		notifyListeners(16, 0, message);
	}

	public int getTodayBalance() {
		return todayBalance;
	}

	protected void notifyInviterUpdateError(int code, Bundle key) {
		notifyListeners(9, code, key);
	}

	public String getUid() {
		return uid;
	}

	protected void notifyInviterUpdated(Bundle key) {
		notifyListeners(9, 0, key);
	}

	public int getVideoCredit() {
		return videoCredit;
	}

	public void addCredit(int eventType, int credit) {
		api.addCredit(uid, token, eventType, credit);
	}

	public void bindEmail(String email, String password) {
		api.bindEmail(uid, token, email, password);
	}

	protected void notifyLoginSuccess() {
		notifyListeners(3, 0, null);
	}

	/**
	 * Uses caller tag 0, the same value notifyListeners assumes when no tag is present.
	 */
	public void bindPhone(String phone) {
		bindPhone(phone, 0);
	}

	protected void notifyConfigError(int code) {
		notifyListeners(10, code, null);
	}

	public void createAccount() {
		api.createAccount();
	}

	protected void notifySignError(int code) {
		notifyListeners(8, code, null);
	}

	public void checkCredit() {
		api.checkCredit(uid, token, 0);
	}

	public void destroyAccount() {
		api.destroyAccount(uid, token, 0);
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void requestAccount() {
		api.getAccount(uid, token);
	}

	public void ratePhone(String phone) {
		api.ratePhone(uid, token, phone, 0);
	}

	public void requestConfig() {
		api.getConfig(0);
	}

	public void requestCredit() {
		api.getCredit(uid, token);
	}

	public void requestInviteList() {
		api.getInviteList(uid, token);
	}

	public void checkProduct(String productId) {
		api.checkProduct(uid, token, productId, 0);
	}

	public void requestCallLog(String start, String end, String phone,
			String slot, boolean success) {
		api.reportPurchase(uid, token, start, end, phone, slot, success,
				0);
	}

	public void reportInstall(String packageName) {
		api.reportInstall(uid, token, packageName, 0);
	}

	public void requestInstallConfig() {
		api.getInstallConfig(0);
	}

	public void inviteFriend(String inviteUid, int callerTag) {
		api.inviteFriend(uid, token, inviteUid, callerTag);
	}
}
