// Stand-in for the in-app billing helper IabHelper: no billing service, so purchases fail unless a test set one.
package cat.ereza.apm.util.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static Purchase nextPurchase;
	private boolean setupDone = false;

	public IabHelper(Context ctx) {
	}

	/** Test hook: the next purchase flow succeeds once with this purchase. */
	public static void setNextPurchase(Purchase p) {
		nextPurchase = p;
	}

	public void startSetup(OnIabSetupFinishedListener l) {
		this.setupDone = true;
		// Always succeeds at once here, while IabHelper binds to the billing service first.
		if (l != null) l.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public boolean isSetupDone() {
		return this.setupDone;
	}

	/** Never: a purchase flow ends within launchPurchaseFlow. */
	public boolean isAsyncInProgress() {
		return false;
	}

	/** Ends at once: with the test's purchase if one was set, otherwise with a failure. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener l) {
		Purchase p = nextPurchase;
		nextPurchase = null;
		if (p != null) {
			l.onIabPurchaseFinished(new IabResult(0, "Success"), p);
		} else {
			l.onIabPurchaseFinished(new IabResult(3, "Purchase not available: no billing service"), null);
		}
	}

	/** False: no purchase flow is left running to take the result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// IabHelper itself returns true when requestCode matches the flow it launched.
		return false;
	}

	public void dispose() {
		this.setupDone = false;
	}
}
