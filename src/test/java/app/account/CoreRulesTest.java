/*
 * Checks account-side rules through the shared CallSettings and BillingManager instances and the
 * am, app and await members inherited from BackendTestCase. Settings arrays become readable only
 * after commit, and the check-in credit follows the stored date and count. Store products are
 * filtered and priced, a reply parses only with a matching Authorization header, and a
 * protocol-one request fails at once.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import app.billing.BillingManager;
import app.billing.ProductInfo;
import checkin.CheckinCounter;
import me.freecall.callindia.core.BaseCoreJni;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;

/** The rules the account jobs rest on. */
public class CoreRulesTest extends BackendTestCase {
	@Test
	public void settingsArraysRoundTripOnlyOnceCommitted() {
		CallSettings cs = CallSettings.peekInstance();
		cs.putIntArray("k", new int[] {3, 7, 10}).putStringArray("s", new String[] {"a", "b"});
		// A put alone changes nothing readable; the array appears only after commit.
		assertNull(cs.getIntArray("k"));
		cs.commit();
		assertArrayEquals(new int[] {3, 7, 10}, cs.getIntArray("k"));
		assertArrayEquals(new String[] {"a", "b"}, cs.getStringArray("s"));
		// An empty int array and a null string array both read back as null, so empty and absent
		// look the same.
		cs.putIntArray("k", new int[0]).putStringArray("s", null).commit();
		assertNull(cs.getIntArray("k"));
		assertNull(cs.getStringArray("s"));
	}

	@Test
	public void checkinSequenceContinuesOnlyFromYesterday() {
		CallSettings cs = CallSettings.peekInstance();
		assertEquals(0, CheckinCounter.getTodayCredit());
		cs.putSignCodes(new int[] {1, 2, 3, 4, 5, 6, 7}).commit();
		assertEquals(1, CheckinCounter.getTodayCredit());
		// Each case is {day offset of the last check-in, stored count, expected credit}: yesterday
		// with count 3 gives 4, yesterday with 9 gives 3, two days ago gives 1 and today gives 0.
		int[][] cases = {{-1, 3, 4}, {-1, 9, 3}, {-2, 3, 1}, {0, 3, 0}};
		for (int[] c : cases) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, c[0]);
			cs.putCheckDate(day).putCheckCount(c[1]).commit();
			assertEquals(c[2], CheckinCounter.getTodayCredit());
		}
	}

	@Test
	public void storeDetailsFilterServerProductsAndDiscountThePrice() throws Exception {
		BillingManager billing = BillingManager.peekInstance();
		Bundle bundle = new Bundle();
		// Of the three server entries 'gone' is dropped, and the other two keep their order; with
		// discounts 0.5 and 2 they show $19.98 and $0.99.
		bundle.putString("products", "[{product_id:'credits_400000',credits:400000,discount:0.5},"
				+ "{product_id:'gone',credits:5},{product_id:'credits_30000',credits:30000,discount:2,hot:1}]");
		billing.onResult(19, 0, bundle);
		assertEquals(0, billing.getState());
		List<ProductInfo> products = billing.getProducts();
		assertEquals(2, products.size());
		assertEquals("$19.98", products.get(0).displayPrice);
		assertEquals("credits_30000", products.get(1).sku);
		assertEquals("$0.99", products.get(1).displayPrice);

		// applyDiscount is private, so it is reached by reflection; a bare number, a price with a
		// thousands separator and a discount of 1.0 all come back unchanged.
		Method discount = BillingManager.class.getDeclaredMethod("applyDiscount", String.class, double.class);
		discount.setAccessible(true);
		assertEquals("4.99", discount.invoke(billing, "4.99", 0.5));
		assertEquals("US$1,000.00", discount.invoke(billing, "US$1,000.00", 0.5));
		assertEquals("$4.99", discount.invoke(billing, "$4.99", 1.0));
	}

	@Test
	public void replyIsReadOnlyWithItsOwnAuthorization() throws Exception {
		byte[] body = BaseCoreJni.ged2(app, "{\"error\":0}".getBytes(), "123".getBytes());
		// Only status 200 with the same Authorization value that went into ged2 parses; another
		// value, no header or status 500 each give null.
		assertEquals(0, am.parseResponse(reply(200, "123", body)).getInt("error"));
		assertNull(am.parseResponse(reply(200, "124", body)));
		assertNull(am.parseResponse(reply(200, null, body)));
		assertNull(am.parseResponse(reply(500, "123", body)));
	}

	@Test
	public void protocolOneRequestFailsAtOnce() throws Exception {
		ApiClient v1 = new ApiClient(1);
		v1.setCommonParams(java.util.Collections.singletonMap("ts", (Object) 1));
		// am is the listener, so the outcome reaches the inherited await, and await(11) must give
		// -1.
		v1.setListener(am);
		v1.getInviteList(am.getUid(), "");
		assertEquals(-1, await(11));
	}

	/**
	 * Builds an OkHttp reply for parseResponse; the Authorization header is set only when auth is
	 * not null, so null tests the missing-header case.
	 */
	private Response reply(int code, String auth, byte[] body) throws Exception {
		Response.Builder b = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
				.protocol(Protocol.HTTP_1_1).code(code).message("").body(ResponseBody.create(MediaType.parse("x/y"), body));
		if (auth != null)
			b.header("Authorization", auth);
		return b.build();
	}
}
