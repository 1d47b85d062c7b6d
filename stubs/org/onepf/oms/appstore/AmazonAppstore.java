// Stand-in for OpenIAB's AmazonAppstore (not served by any registry here).
package org.onepf.oms.appstore;

public class AmazonAppstore {
	public static boolean hasAmazonClasses() {
		try {
			Class.forName("com.amazon.device.iap.PurchasingService");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
