// Stand-in for Google Analytics v2 Transaction: an e-commerce order with its items.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

	String orderId;
	long totalMicros;
	String affiliation;
	long taxMicros;
	long shippingMicros;
	String currency;
	final List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		this.items.add(item);
	}

	public static class Builder {
		private final Transaction t = new Transaction();

		public Builder(String orderId, long totalMicros) {
			this.t.orderId = orderId;
			this.t.totalMicros = totalMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.t.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long taxMicros) {
			this.t.taxMicros = taxMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingMicros) {
			this.t.shippingMicros = shippingMicros;
			return this;
		}

		public Builder setCurrencyCode(String currency) {
			this.t.currency = currency;
			return this;
		}

		public Transaction build() {
			// Returns this builder's one Transaction, so setters called after build() still change
			// it. The Google Analytics v2 builder makes a new Transaction on each build().
			return this.t;
		}
	}

	public static class Item {
		String sku;
		String name;
		long priceMicros;
		long quantity;
		String category;

		public static class Builder {
			private final Item i = new Item();

			public Builder(String sku, String name, long priceMicros, long quantity) {
				this.i.sku = sku;
				this.i.name = name;
				this.i.priceMicros = priceMicros;
				this.i.quantity = quantity;
			}

			public Builder setProductCategory(String category) {
				this.i.category = category;
				return this;
			}

			public Item build() {
				return this.i;
			}
		}
	}
}
