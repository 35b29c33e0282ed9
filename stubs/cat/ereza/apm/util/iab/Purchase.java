// Stand-in for the in-app billing helper's Purchase: the bought SKU and its order id.
package cat.ereza.apm.util.iab;

public class Purchase {

	private final String sku;
	private final String orderId;

	/**
	 * Takes the SKU and order id directly, whereas the billing helper's Purchase parses them from
	 * the purchase JSON.
	 */
	public Purchase(String sku, String orderId) {
		this.sku = sku;
		this.orderId = orderId;
	}

	public String getSku() {
		return this.sku;
	}

	public String getOrderId() {
		return this.orderId;
	}
}
