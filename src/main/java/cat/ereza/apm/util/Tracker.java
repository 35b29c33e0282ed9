/*
 * Sends screen views, events and purchases through EasyTracker from static methods sharing two
 * fields. The first call of any of them sets the tracker's context to the application context. The
 * last screen sent is kept so that repeats can be dropped.
 */
package cat.ereza.apm.util;

import cat.ereza.apm.Sounds;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;

public class Tracker{

	private static String lastView = null;
	private static boolean isEasyTrackerSet = false;

	public static void trackView(String screen){
		if(!isEasyTrackerSet){
			EasyTracker.getInstance().setContext(Sounds.getInstance().getApplicationContext());
			isEasyTrackerSet = true;
		}

		// Null screens are ignored and a screen equal to the previous one is not resent, so
		// repeated resumes of one screen log one view.
		if(screen != null && !screen.equals(lastView)){
			EasyTracker.getTracker().sendView(screen);
			lastView = screen;
		}
	}

	public static void trackEvent(String	category, String action, String label, Long value){
		if(!isEasyTrackerSet){
			EasyTracker.getInstance().setContext(Sounds.getInstance().getApplicationContext());
			isEasyTrackerSet = true;
		}

		// Missing fields fall back down the chain: trackEvent("Play", null, null) sends category,
		// action and label all as "Play".
		if(action == null) {
			action = category;
		}

		if(label == null) {
			label = action;
		}

		EasyTracker.getTracker().sendEvent(category, action, label, value);
	}

	public static void trackEvent(String	category, String action, String label){
		trackEvent(category, action, label, null);
	}

	public static void trackPurchase(String orderId, String sku, String skuDescription, String category, String origin, float price){
		if(!isEasyTrackerSet){
			EasyTracker.getInstance().setContext(Sounds.getInstance().getApplicationContext());
			isEasyTrackerSet = true;
		}

		Transaction myTrans = new Transaction.Builder(orderId, 950000L) // order ID, total in micros
				.setAffiliation(origin)
				.setTotalTaxInMicros(0)
				.setShippingCostInMicros(0)
				.setCurrencyCode("EUR")
				.build();

		// The cast truncates the unit price in micros, so 2.5 becomes 2500000.
		myTrans.addItem(new Transaction.Item.Builder(
				sku, // SKU
				skuDescription, // Product name
				(long) (price * 1000000), // Product unit price in micros
				1L).setProductCategory(category).build()); // Product quantity

		EasyTracker.getTracker().sendTransaction(myTrans);	}
}
