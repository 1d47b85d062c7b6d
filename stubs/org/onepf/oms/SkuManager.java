// Stand-in for OpenIAB's SkuManager (not served by any registry here).
package org.onepf.oms;

public class SkuManager {
	private static final SkuManager instance = new SkuManager();

	public static SkuManager getInstance() {
		return instance;
	}

	// No store SKU is mapped to an app SKU here, so each store sells it under the app's own SKU.
	public String getStoreSku(String appstoreName, String sku) {
		return sku;
	}
}
