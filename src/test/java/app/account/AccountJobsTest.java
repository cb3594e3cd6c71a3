/*
 * Runs AccountManager's jobs against BackendServer in turn. Each test makes a request, then
 * await(event) waits for that event's next result, returns its code and leaves the bundle in data.
 * newAccount creates a fresh account (event 1) and makes it current. Code 0 is success; other
 * codes are compared with what each job reports on bad input.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.c_2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.billing.BillingManager;
import app.billing.ProductInfo;
import backend.BackendServer;
import checkin.CheckinCounter;
import net.whatscall.goodcall.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The account core's jobs, through AccountManager and the backend stand-in. */
public class AccountJobsTest extends BackendTestCase {
	@Test
	public void firstAccountIsCreatedAndStored() throws Exception {
		newAccount();
		CallSettings cs = CallSettings.peekInstance();
		// The uid is a decimal number with no leading zero, and CallSettings stores the same uid
		// and SIP login that AccountManager holds.
		assertTrue(am.getUid().matches("[1-9][0-9]*"));
		assertEquals(am.getUid(), cs.getUid());
		assertEquals(am.getSipUsername(), cs.getSipUsername());
		assertEquals(am.getSipPassword(), cs.getSipPassword());
		assertFalse(cs.getToken().isEmpty() || cs.getSipUsername().isEmpty() || cs.getSipPassword().isEmpty());
		// 1000 credits and rate 120 are what a fresh account receives from BackendServer.
		assertEquals(1000, cs.getBalance());
		assertEquals(120, cs.getRate());
	}

	@Test
	public void bindEmailThenLogInToIt() throws Exception {
		newAccount();
		am.bindEmail("ann@example.org", "secret");
		assertEquals(0, await(2));
		assertEquals("ann@example.org", CallSettings.peekInstance().getEmail());
		String uid = am.getUid(), sip = am.getSipUsername();

		// A second account now becomes current, so logging in later must bring back the first
		// account's uid and SIP username.
		newAccount();
		am.bindEmail("ann.example.org", "secret");
		// Code 11 is returned both for a malformed address and for an empty password.
		assertEquals(11, await(2));
		assertEquals("Enter a valid email and a password.", data.getString("message"));
		am.bindEmail("ann@example.org", "");
		assertEquals(11, await(2));
		// an account with no email bound is no login
		am.login("", "");
		assertEquals(3, await(3));
		am.bindEmail("ann@example.org", "other");
		// Code 4: the address is already bound to the first account.
		assertEquals(4, await(2));
		am.login("ann@example.org", "wrong");
		assertEquals(3, await(3));
		assertEquals("Wrong email or password.", data.getString("message"));
		am.login("ann@example.org", "secret");
		assertEquals(0, await(3));
		// A successful login replaces the current account's uid and SIP username with the first
		// account's.
		assertEquals(uid, CallSettings.peekInstance().getUid());
		assertEquals(sip, CallSettings.peekInstance().getSipUsername());
		assertEquals("ann@example.org", am.getEmail());
	}

	@Test
	public void bindPhoneVerifiedOrByCode() throws Exception {
		newAccount();
		am.bindPhone("919800000001", 0);
		// A second argument of 0 binds the number directly, with no SMS step.
		assertEquals(0, await(4));
		assertEquals("919800000001", CallSettings.peekInstance().getPhone());

		am.sendVerifyCode("919800000002");
		assertEquals(0, await(24));
		am.verifySmsCode("0000");
		// A wrong code gives -2 and does not bind; the next line reads the code BackendServer
		// recorded as sent to that number.
		assertEquals(-2, await(25));
		am.verifySmsCode(BackendServer.sentCodes.get("919800000002"));
		assertEquals(0, await(25));
		assertEquals("919800000002", am.getPhone());
	}

	@Test
	public void creditConfigAndSpinCredit() throws Exception {
		newAccount();
		am.requestRandomCredit(0, false);
		assertEquals(0, await(10));
		int value = am.getInitialCredit();
		assertTrue(value > 0 && value < 1000);
		assertArrayEquals(new int[] {0, 10, 20, 50, 100}, am.getRewards());
		assertEquals(100, am.getVideoCredit());
		assertEquals(20, am.getTodayCount());

		am.addCredit(1, value);
		assertEquals(0, await(7));
		// The spin credit is added to the starting 1000.
		assertEquals(1000 + value, CallSettings.peekInstance().getBalance());
		am.requestRandomCredit(0, false);
		assertEquals(0, await(10));
		// One spin is counted: today's count falls from 20 to 19 and today's balance holds the
		// credited value.
		assertEquals(19, am.getTodayCount());
		assertEquals(value, am.getTodayBalance());
		assertFalse(am.isDailyLimitReached());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serverSettings() throws Exception {
		am.requestConfig();
		assertEquals(0, await(13));
		assertEquals("localhost:5060", am.getSipIp());
		assertEquals("localhost:5060", CallSettings.peekInstance().getSipIp());
		assertArrayEquals(new int[] {100, 150, 200, 250, 300, 400, 600}, CallSettings.peekInstance().getSignCodes());
		// adPriority has no getter, so it is read by reflection; its keys are strings.
		java.lang.reflect.Field f = AccountManager.class.getDeclaredField("adPriority");
		f.setAccessible(true);
		Map<String, List<Integer>> priority = (Map<String, List<Integer>>) f.get(am);
		assertEquals(Arrays.asList(2, 5), priority.get("1"));
		assertEquals(Arrays.asList(2, 5), priority.get("3"));
		assertEquals(Arrays.asList(1, 3), priority.get("2"));
		assertEquals(3, priority.size());
	}

	@Test
	public void dailySignInOncePerDay() throws Exception {
		newAccount();
		am.requestConfig();
		assertEquals(0, await(13));
		// After requestConfig 100 credits are open for today; signing moves them to the balance
		// and leaves 0, so a second sign-in the same day fails with -2.
		assertEquals(100, CheckinCounter.getTodayCredit());
		am.signCredit();
		assertEquals(0, await(8));
		assertEquals(100, data.getInt("sign_credit"));
		assertEquals(1100, CallSettings.peekInstance().getBalance());
		assertEquals(1, CallSettings.peekInstance().getCheckCount());
		assertEquals(0, CheckinCounter.getTodayCredit());
		am.signCredit();
		assertEquals(-2, await(8));
	}

	@Test
	public void setInviterWithItsErrorsAndTheInviterCredited() throws Exception {
		newAccount();
		String inviter = am.getUid(), inviterToken = CallSettings.peekInstance().getToken();
		newAccount();
		// Attempts in order: own uid gives 14, an unknown uid gives 1, the real inviter gives 0,
		// and the same inviter again gives 13, so the success must come before the repeat.
		String[] ids = {am.getUid(), "999999999", inviter, inviter};
		int[] codes = {14, 1, 0, 13};
		int[] texts = {R.string.set_inviter_error_inviter_conflict, R.string.set_inviter_error_uid_incorrect, 0,
				R.string.set_inviter_error_repeat_set};
		for (int i = 0; i < ids.length; i++) {
			am.inviteFriend(ids[i], 0);
			assertEquals(codes[i], await(9));
			if (codes[i] != 0)
				assertEquals(app.getString(texts[i]), ErrorMessages.getInviterError(codes[i], app));
		}
		assertEquals(inviter, am.getInviterUserId());
		assertFalse(am.isInviteeEnabled());

		// The inviter's token and uid are written back and reloaded to act as the inviter: 6000 is
		// the starting 1000 plus the 5000 invite balance.
		CallSettings.peekInstance().putCredentials(inviterToken, inviter).commit();
		am.loadSettings();
		am.requestCredit();
		assertEquals(0, await(6));
		assertEquals(6000, am.getBalance());
		am.requestInviteList();
		assertEquals(0, await(11));
		assertEquals(1, am.getInviteCount());
		assertEquals(5000, am.getInviteBalance());
	}

	@Test
	public void callRateByCountryPrefix() throws Exception {
		newAccount();
		// A leading "+" is accepted; each prefix maps to its own price.
		String[] phones = {"919876543210", "+447700900123", "8801712345678", "15551234567"};
		int[] prices = {120, 80, 150, 60};
		for (int i = 0; i < phones.length; i++) {
			am.ratePhone(phones[i]);
			assertEquals(0, await(15));
			assertEquals(prices[i], am.getCallRate(phones[i]).price);
		}
		assertEquals("Asia/Kolkata", am.getCallRate("919876543210").timeZone);
		// getRate follows the number rated last, the one priced 60.
		assertEquals(60, am.getRate());
		am.ratePhone("999123");
		// A number with no known prefix gives -2.
		assertEquals(-2, await(15));
	}

	@Test
	public void productsReachBillingAndAPaidPurchaseIsCredited() throws Exception {
		newAccount();
		final BillingManager billing = BillingManager.peekInstance();
		billing.refresh();
		waitFor(() -> billing.getState() == 0);
		List<ProductInfo> products = billing.getProducts();
		assertEquals(3, products.size());
		assertEquals("credits_100000", products.get(1).sku);
		assertEquals("$2.99", products.get(1).price);
		// price and displayPrice differ for the same product.
		assertEquals("$3.74", products.get(1).displayPrice);
		assertTrue(products.get(1).hot);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// setPaid(true) makes the purchase complete as paid; finally resets it so other tests see
		// unpaid purchases. The balance becomes 1000 plus 30000.
		c_2.setPaid(true);
		try {
			billing.purchaseCredits(activity, "credits_30000");
			assertEquals(0, await(21));
		} finally {
			c_2.setPaid(false);
		}
		assertEquals(31000, am.getBalance());
	}

	@Test
	public void feedbackIsSent() throws Exception {
		newAccount();
		am.sendFeedback("It works.", "ann@example.org", "log".getBytes());
		assertEquals(0, await(12));
		JSONObject feedback = BackendServer.feedbacks.get(BackendServer.feedbacks.size() - 1);
		assertEquals("It works.", feedback.getString("content"));
		// The log bytes are sent Base64-encoded: "log" becomes "bG9n".
		assertEquals("bG9n", feedback.getString("log"));
		assertEquals(am.getUid(), feedback.getString("uid"));
	}

	@Test
	public void deletedAccountsTokenIsInvalid() throws Exception {
		newAccount();
		am.destroyAccount();
		// Once destroyed, the old token is refused: code 5 for a spin and -2 for the invite list.
		assertEquals(0, await(28));
		am.requestRandomCredit(0, false);
		assertEquals(5, await(10));
		am.requestInviteList();
		assertEquals(-2, await(11));
	}

	@Test
	public void deadMainHostIsRetriedOnceOnTheRetryHost() throws Exception {
		newAccount();
		String main = app.getString(R.string.freecall_host_url), retry = app.getString(R.string.freecall_retry_host_url);
		// With only the main host closed, the request still succeeds through the retry host.
		BackendServer.close(main);
		am.requestCredit();
		assertEquals(0, await(6));
		BackendServer.close(retry);
		am.requestCredit();
		// With both hosts closed the result is -1. The main host failed once per request and the
		// retry host only on the second request; the pause lets any late report arrive, so the
		// exact counts show there is no further retry.
		assertEquals(-1, await(6));
		waitFor(() -> failures(retry) == 1);
		Thread.sleep(300);
		assertEquals(2, failures(main));
		assertEquals(1, failures(retry));
	}

	/** The stats reports of failed credit/get requests to this host. */
	private int failures(String host) {
		// Counts reports with code -1 whose url is this host's credit/get path.
		int n = 0;
		for (JSONObject r : BackendServer.reports)
			if (r.optInt("code") == -1 && r.optString("url").equals(host + "/v2/credit/get/"))
				n++;
		return n;
	}

	@Test
	public void countryListGroups() {
		CountryList list = CountryList.peekInstance();
		StringBuilder titles = new StringBuilder();
		for (CountryList.CountryGroup group : list.getGroups())
			titles.append(group.getTitle()).append(' ');
		// The groups run in this order with "Recommended" first; India is the first entry of group
		// 0.
		assertEquals("Recommended A B C E F G I J N P S U ", titles.toString());
		assertEquals("India", list.getCountryNameAt(0, 0));
		assertEquals(Arrays.asList("Afghanistan", "Australia"), list.getGroupNames(1));
		// The stored country name resolves to code "91".
		assertEquals("91", list.getCountryCode(CallSettings.peekInstance().getCountryName()));
		assertNotNull(list.getCountry("India").getFlag());
	}
}
