/*
 * Loads credit products from the account server, prices them from details fetched through the
 * billing client, and carries each purchase through the server until consumePurchase runs. refresh
 * asks AccountManager for the list, and onResult with code 19 parses it into products and calls
 * connectBilling. A successful connection runs queryProducts, whose reply handleProductDetails
 * uses to fill skuDetails and set state to 0, and then runs restorePurchases. A purchase starts in
 * purchaseCredits, and its outcome arrives in a(g_2, List); reportPurchase hands it to
 * AccountManager.requestCallLog, and onResult with code 21 finishes it in handlePurchaseResult.
 * The single instance's state, products, skuDetails and connected fields tie these steps together.
 */
package app.billing;

import app.account.ResultListener;

import app.account.AccountManager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.q_2;
import com.android.billingclient.api.r_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.whatscall.goodcall.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import report.EventReport;

public class BillingManager implements ResultListener, p_2
{
	/**
	 * Created by the first getInstance call and never cleared by this class.
	 */
	private static BillingManager		instance;
	private Context						context;
	private c_2 billingClient;
	private BillingListener 			listener;				
	private int							state = 1;		// 0: ok, 1: no data, 2: querying data list, 3: server list request failed, 4: server list empty, 5: store disconnected, 6: failed to connect store, 7: failed to query list
	/**
	 * Set only by the connection callbacks; while true, connectBilling skips connecting and
	 * queries straight away.
	 */
	private boolean 					connected = false;
	private List<ProductInfo>			products = new ArrayList<ProductInfo>();
	/**
	 * Keyed by sku and filled only by handleProductDetails, so it stays empty until a store query
	 * succeeds.
	 */
	private Map<String, m_2>			skuDetails = new HashMap<String, m_2>();
	/**
	 * Holds the localized text from the last purchaseCredits call that found no cached details; a
	 * later success does not reset it.
	 */
	private String						errorMessage = "";
	
	/**
	 * Both calls run under this manager's monitor, the same one setListener takes.
	 */
	public static interface BillingListener
	{
		void onPurchaseStart();
		void onPurchaseResult(int result, boolean initedByUser);
	}
	
	private BillingManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * The context from the first call is kept; contexts passed later are ignored once the instance
	 * exists.
	 */
	public static BillingManager getInstance(Context context)
	{
		if (instance == null) {
			instance = new BillingManager(context);
		}
		return instance;
	}

	/**
	 * Returns null until getInstance has run once, and never creates the instance.
	 */
	public static BillingManager peekInstance()
	{
		return instance;
	}
	
	public synchronized void setListener(BillingListener listener)
	{
		this.listener = listener;
	}
	
	public int getState()
	{
		return state;
	}
	
	/**
	 * Returns the live list, not a copy; handleProductDetails clears the old list before replacing
	 * the field, so a list fetched earlier ends up empty.
	 */
	public List<ProductInfo> getProducts()
	{
		return products;
	}
	
	protected ProductInfo findProduct(String sku)
	{
		for (ProductInfo product : products) {
			if (product.sku.equals(sku)) {
				return product;
			}
		}
		return null;
	}

	// returns -1 for an unknown product, else the response code of the billing flow
	public int purchaseCredits(Activity activity, String sku) 
	{
		// the product must be in the server list
		if (findProduct(sku) == null) {
			return -1;
		}
		
		// find sku details
		m_2 details = skuDetails.get(sku);
		// Details exist only for products the store query matched, so a server product the store
		// did not return fails here.
		if (details == null) {
			errorMessage = context.getString(R.string.error_product_wrong);
			return -1;
		}
		
		List<f_2.b_2> paramList = new ArrayList<>();
		paramList.add(f_2.b_2.a().b(details).a());
		
		f_2 billingParams = f_2.a().b(paramList).a();
		// billingClient is non-null here, because skuDetails gains entries only inside a query
		// callback that follows a connection.
		g_2 billingResult = billingClient.b(activity, billingParams);
		return billingResult.b();
	}
	
	public void refresh()
	{
		// Returns at once while a load is running (2) or is done (0); the failure states fall
		// through and may start a new attempt.
		if (state == 2 || state == 0) return;
		
		state = 2;			// loading data... so do not start multiple thread for it
		
		// ask the server for the product list first
		if (products.size() == 0) {
			AccountManager.currentInstance().addListener(this);
			AccountManager.currentInstance().requestSignStatus();
			return;
		}
		// if get credits list, start to connect billing service first
		else if (skuDetails.size() == 0) {
			connectBilling(); // the callback will call queryProducts
			return;
		}
	}
	
	private void connectBilling()
	{
		// The client is built once, with this object handed to its builder, and connected is reset
		// alongside it.
		if (billingClient == null) {
			billingClient = c_2
					.c(context)
					.c(this)
					.b()
					.a();
			connected = false;
		}
		
		if (!connected) {
			// Code 0 marks the client connected, then loads details and restores earlier
			// purchases; any other code sets state 6 and reports event type 2 with that code.
			billingClient.f(new com.android.billingclient.api.e_2() {
				public void a(g_2 billingResult)
				{
					if (billingResult.b() ==  0) {
						connected = true;
						queryProducts();
						restorePurchases();
					}
					else {
						state = 6;
						new EventReport().setType(2).setCode(billingResult.b()).send();
					}
				}
				
				// Sets state 5 and clears connected, so the next connectBilling call connects
				// again instead of querying.
				public void b()
				{
					state = 5;
					connected = false;
					new EventReport().setType(2).setCode(-1).send();
				}
			});
		}
		else {
			// already connected
			queryProducts();
		}
	}
	
	private void queryProducts()
	{
		// Nothing to ask for without a server list; state is left as it was.
		if (products.size() == 0) return;
		
		// One query entry per product, all of type inapp, in the order of products.
		List<q_2.b_2> productList = new ArrayList<>();
		for (ProductInfo product : products) {
			productList.add(q_2.b_2.a()
					.b(product.sku)
					.c("inapp")
					.a());
		}
		q_2 params = q_2.a()
				.b(productList)
				.a();
		// Code 0 passes the returned list to handleProductDetails; any other code sets state 7 and
		// reports event type 4.
		billingClient.d(params, new n_2() {
			public void a(g_2 billingResult, List<m_2> skuDetailsList) {
				if (billingResult.b() == 0) {
					handleProductDetails(skuDetailsList);
				}
				else {
					state = 7;
					new EventReport().setType(4).setCode(billingResult.b()).send();
				}
			}
		});
	}
	
	/**
	 * Keeps, in server order, only the products whose sku appears in the returned list, prices
	 * them and caches their details. Example: server list A, B, C with details for A and C leaves
	 * products as A, C and skuDetails with keys A and C.
	 */
	private void handleProductDetails(List<m_2> skuDetailsList)
	{
		List<ProductInfo> filteredList = new ArrayList<ProductInfo>();
		for (int i = 0; i < products.size(); ++i) {
			ProductInfo product = products.get(i);
			for (m_2 details : skuDetailsList) {
				if (details.b().equals(product.sku)) {
					product.price = details.a().a();
					product.displayPrice = applyDiscount(product.price, product.discount);
					filteredList.add(product);
					skuDetails.put(product.sku, details);
					break;
				}
			}
		}
		
		// With no match, products is kept unchanged, so a later refresh reaches connectBilling and
		// queries again.
		if (filteredList.size() > 0) {
			products.clear();;
			products = filteredList;
			state = 0;
		}
		else {
			state = 7;
			new EventReport().setType(4).setCode(-1).send();
		}
	}
	
	@Override
	public void onResult(int what, int arg1, Bundle bundle) 
	{
		// 19: product list from the server
		if (what == 19) {
			if (arg1 == 0) {
				try {
					String jsonString = bundle.getString("products");
					// Each entry needs product_id and credits; hot and discount are optional and
					// fall back to false and 1.0.
					JSONArray productArray = new JSONArray(jsonString);
					for (int i = 0; i < productArray.length(); ++i) {
						JSONObject productObject = productArray.getJSONObject(i);
						String sku = productObject.getString("product_id");
						boolean hot = false;
						double discount = 1.0;
						try {
							int hotInt = productObject.getInt("hot");
							if (hotInt == 1) hot = true;
						} catch (JSONException ex) 
						{} 
						try {
							discount = productObject.getDouble("discount");
							// Values outside (0, 1] become 1.0, so applyDiscount never divides by
							// zero or a negative; 0.8 is kept, while 0 and 1.5 become 1.0.
							if (discount <= 0.0 || discount > 1.0) discount  = 1.0;
						} catch (JSONException ex) {} 
						// A missing credits or product_id throws to the outer catch, which ends
						// the loop silently: entries already added stay in products,
						// connectBilling is not called and state is left unchanged.
						int credits = productObject.getInt("credits");
						ProductInfo product = new ProductInfo();
						product.sku = sku;
						product.hot = hot;
						product.discount = discount;
						product.credits = credits;
						products.add(product);
					}
					if (products.size() > 0) {
						connectBilling(); // the callback will call queryProducts
					}
					else {
						// An empty array leaves no products, so state 4 is set instead of
						// connecting.
						state = 4;
					}
				} catch (JSONException ex) 
				{}
			}
			else {
				// A nonzero server code sets state 3 and reports event type 1 with that code.
				state = 3;
				new EventReport().setType(1).setCode(arg1).send();
			}
		}
		// 21: result of a purchase reported to the server
		else if (what == 21) {
			handlePurchaseResult(arg1, bundle);
		}
	}

	/**
	 * Divides the numeric part of the price by discount. Example: $0.99 with discount 0.5 splits
	 * into $ and 0.99, gives 1.98, and returns $1.98.
	 */
	protected String applyDiscount(String originPrice, double discount)
	{
		if (discount >= 1) return originPrice;
		int index = 0;
		for (; index < originPrice.length(); ++index) {
			if (originPrice.charAt(index) >= '0' && originPrice.charAt(index) <= '9') break;
		}
		// A price that begins with a digit, or is empty, is returned unchanged.
		if (index == 0) return originPrice;
		String currency = originPrice.substring(0, index);
		try {
			// The text after the first digit must parse as a double; 1,234.00, a trailing currency
			// code or no digits at all throw and leave the price unchanged. The output uses the
			// default locale's decimal separator.
			double priceValue = Double.parseDouble(originPrice.substring(index)) / discount;
			DecimalFormat df = new DecimalFormat("##0.00");
			originPrice = currency + df.format(priceValue);
		} catch (NumberFormatException ex) {
		}	
		return originPrice;
	}

	@Override
	public boolean canHandle(int what, int arg1) {
		if (what == 19) return true;
		if (what == 21) return true;
		return false;
	}
	
	/**
	 * Code 0 with a list reports every purchase as user-initiated, without notifying the listener
	 * yet; that happens after the server replies with code 21. Any other outcome, including code 0
	 * with a null list, goes to the listener with the raw code and is logged as event type 5.
	 */
	@Override
	public void a(g_2 billingResult, List<Purchase> purchases) 
	{
		int response = billingResult.b();
		if (response == 0 && purchases != null) {
			for (Purchase purchase : purchases) {
				reportPurchase(purchase, true);
			}
		}
		else {
			if (purchases != null && purchases.size() > 0) {
				Purchase purchase = purchases.get(0);
			}
			notifyPurchaseResult(response, true);
			new EventReport().setType(5).setCode(response).send();
		}
	}
	
	// it could be called for multiple times since it's called when restore.
	protected void reportPurchase(Purchase purchase, boolean initialedByUser)
	{
		String orderId = purchase.a();
		String packageName = purchase.e();
		String purchaseToken = purchase.d();
		int purchaseState = purchase.c();
		boolean acknowledged = purchase.f();
		
		if (purchaseState == 1) { // only purchased state is handled
			if (!acknowledged) {
				// hand the unacknowledged purchase to the server
				List<String> skuArray = purchase.b();
				if (skuArray != null && skuArray.size() != 0) {
					if (initialedByUser) {
						notifyPurchaseStart();
					}
					
					String sku = skuArray.get(0);
					m_2 details = skuDetails.get(sku);
					// Currency comes from the same chain that handleProductDetails uses for price,
					// and is empty when the sku is not cached.
					String currency = "";
					if (details != null) {		// on restore, skuDetails may be empty
						currency = details.a().a();
					}
					AccountManager.currentInstance().requestCallLog(currency, orderId, packageName, purchaseToken, initialedByUser);
				}
				return;
			}
		}
	}
	
	/**
	 * Does nothing when no listener is set.
	 */
	protected synchronized void notifyPurchaseStart()
	{
		if (listener != null) {
			listener.onPurchaseStart();
		}
	}
	
	protected synchronized void notifyPurchaseResult(int result, boolean initedByUser)
	{
		if (listener != null) {
			listener.onPurchaseResult(result, initedByUser);
		}
	}
	
	/**
	 * The listener sees 0 on success and -1001 on any server failure; the raw server code goes
	 * only into the event report of type 6.
	 */
	protected void handlePurchaseResult(int result, Bundle bundle)
	{
		// Missing keys read as false and null.
		boolean initedByUser = bundle.getBoolean("from_user");
		
		String purchaseToken = bundle.getString("purchase_token");
		if (result == 0) {
			// need to consume it or we cannot buy the items again
			consumePurchase(purchaseToken);
			notifyPurchaseResult(0, initedByUser);
			new EventReport().setType(6).setCode(0).send();
		}
		else {
			notifyPurchaseResult(-1001, initedByUser);
			new EventReport().setType(6).setCode(result).send();
		}
	}
	
	protected void restorePurchases()
	{
		// A new thread waits three seconds before asking for inapp purchases; an interrupt only
		// prints its trace, and the query still runs.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(3000);		// 3 seconds...
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				billingClient.e(
								r_2.a().b("inapp").a(),
								new o_2() {
									public void a(g_2 billingResult,
											List<Purchase> purchases) 
									{
										// With code 0, each purchase goes through reportPurchase
										// as not user-initiated; other codes are dropped.
										if (billingResult.b() == 0) {
											for (Purchase purchase : purchases) {
												reportPurchase(purchase, false);
											}
										}
									}
								});
			}
		}).start();;
	}
	
	protected void consumePurchase(String purchaseToken) 
	{
		h_2 params = h_2
				.b()
				.b(purchaseToken)
				.a();
		
		// The consume outcome reaches an empty callback, so neither state nor the listener changes
		// on failure.
		billingClient.a(params, new com.android.billingclient.api.i_2() {
			public void a(g_2 billingResult, String outToken) 
			{
			}
		});
	}
}
