// Stand-in for OpenIAB's OpenIabHelper (not served by any registry here) and for the app store behind it.
// The store sells what catalog.properties beside this file lists, and keeps what the user owns in the
// app's SharedPreferences. Setup succeeds unless a test has called setStoreAvailable(false); a purchase
// stays unpaid unless a test has called setPaying(true). Every answer comes later, on the main looper.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIabHelper {
	private static boolean storeAvailable = true;
	private static boolean paying = false;

	public static void setStoreAvailable(boolean available) {
		storeAvailable = available;
	}

	public static void setPaying(boolean pay) {
		paying = pay;
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Properties catalog = new Properties();
	private final SharedPreferences owned;

	public OpenIabHelper(Context context, Options options) {
		owned = context.getSharedPreferences("stand-in store", Context.MODE_PRIVATE);
		try (InputStream in = OpenIabHelper.class.getResourceAsStream("catalog.properties")) {
			catalog.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ignores the flag and logs nothing, unlike OpenIAB, which turns on its debug logging.
	 */
	public void enableDebugLogging(boolean enabled) {
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		// Setup only reads the storeAvailable flag, whereas OpenIAB's startSetup looks for a
		// billing store on the device.
		final IabResult result = storeAvailable ? new IabResult(0, "Setup successful.")
				: new IabResult(3, "Billing service unavailable on device.");
		main.post(() -> listener.onIabSetupFinished(result));
	}

	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus,
			final IabHelper.QueryInventoryFinishedListener listener) {
		Map<String, SkuDetails> details = new HashMap<>();
		for (int i = 0; querySkuDetails && i < skus.size(); i++) {
			String price = catalog.getProperty(skus.get(i));
			if (price != null) {
				details.put(skus.get(i), new SkuDetails(price));
			}
		}
		Map<String, Purchase> purchases = new HashMap<>();
		for (Map.Entry<String, ?> entry : owned.getAll().entrySet()) {
			purchases.put(entry.getKey(), new Purchase((String) entry.getValue()));
		}
		final Inventory inventory = new Inventory(details, purchases);
		main.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
		final IabResult result;
		Purchase purchase = null;
		if (!catalog.containsKey(sku)) {
			result = new IabResult(4, "Item unavailable: " + sku);
		} else if (!paying) {
			result = new IabResult(1, "Purchase not paid: " + sku);
		} else {
			Map<String, String> json = new HashMap<>();
			json.put("productId", sku);
			json.put("developerPayload", payload);
			purchase = new Purchase(new JSONObject(json).toString());
			owned.edit().putString(sku, purchase.getOriginalJson()).apply();
			result = new IabResult(0, "Purchase successful.");
		}
		final Purchase answer = purchase;
		main.post(() -> listener.onIabPurchaseFinished(result, answer));
	}

	public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
		final IabResult result;
		if (owned.contains(purchase.getSku())) {
			owned.edit().remove(purchase.getSku()).apply();
			result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
		} else {
			result = new IabResult(8, "Item not owned: " + purchase.getSku());
		}
		main.post(() -> listener.onConsumeFinished(purchase, result));
	}

	public String getConnectedAppstoreName() {
		// A fixed name here, whereas OpenIAB reports the store that setup connected to.
		return "stand-in store";
	}

	public static class Options {
		// One stand-in store: there is no store to search for, and no key to verify a purchase with.
		public static class Builder {
			/**
			 * Every setter ignores its argument and build gives an empty Options, unlike OpenIAB,
			 * whose builder keeps the strategy, verify mode and store keys.
			 */
			public Builder setStoreSearchStrategy(int strategy) {
				return this;
			}

			public Builder setVerifyMode(int verifyMode) {
				return this;
			}

			public Builder addStoreKeys(Map<String, String> storeKeys) {
				return this;
			}

			public Options build() {
				return new Options();
			}
		}
	}
}
