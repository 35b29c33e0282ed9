// Stand-in for Google Analytics v2 Tracker: records each hit, in order, until GAServiceManager.dispatch().
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hit fields: "type" (appview, event, transaction); appview: screen; event: category, action,
 * label, value; transaction: orderId, affiliation, total, tax, shipping, currency, items
 * ("sku|name|priceMicros|quantity|category" joined by ";"). Amounts are micros.
 */
public class Tracker {

	static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	/** The hits not dispatched yet. */
	public static synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}

	public void sendView(String screen) {
		record(hit("appview", "screen", screen));
	}

	public void sendEvent(String category, String action, String label, Long value) {
		record(hit("event", "category", category, "action", action, "label", label, "value", value));
	}

	public void sendTransaction(Transaction t) {
		StringBuilder items = new StringBuilder();
		for (Transaction.Item i : t.items) {
			if (items.length() > 0) items.append(';');
			items.append(i.sku).append('|').append(i.name).append('|').append(i.priceMicros).append('|').append(i.quantity).append('|').append(i.category);
		}
		// One hit carries all the items, whereas Google Analytics v2 sends a transaction hit
		// followed by a separate item hit for each item.
		record(hit("transaction", "orderId", t.orderId, "affiliation", t.affiliation, "total", t.totalMicros,
				"tax", t.taxMicros, "shipping", t.shippingMicros, "currency", t.currency, "items", items));
	}

	private static Map<String, String> hit(String type, Object... fields) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("type", type);
		for (int i = 0; i < fields.length; i += 2) {
			hit.put((String) fields[i], fields[i + 1] == null ? null : fields[i + 1].toString());
		}
		return hit;
	}

	private static synchronized void record(Map<String, String> hit) {
		hits.add(hit);
	}
}
