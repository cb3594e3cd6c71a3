/*
 * Mutable record for one product; BillingManager fills it from server JSON and store details.
 */
package app.billing;

public class ProductInfo {
	public String sku = "";
	public int credits = 30000;
	public String price = "";			// original price
	public String displayPrice = "";	// re-calculate
	public boolean hot = false;
	public double discount = 1.0;
}
