// Stand-in for OpenIAB's SkuDetails (not served by any registry here).
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
	private final String price;

	public SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
