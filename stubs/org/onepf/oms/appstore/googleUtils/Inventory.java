// Stand-in for OpenIAB's Inventory (not served by any registry here).
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> details;
	private final Map<String, Purchase> purchases;

	public Inventory(Map<String, SkuDetails> details, Map<String, Purchase> purchases) {
		this.details = details;
		this.purchases = purchases;
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<>(purchases.keySet());
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
