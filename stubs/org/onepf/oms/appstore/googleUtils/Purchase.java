// Stand-in for OpenIAB's Purchase (not served by any registry here): read from the store's JSON.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final JSONObject json;

	public Purchase(String originalJson) {
		this.originalJson = originalJson;
		try {
			json = new JSONObject(originalJson);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	// The stand-in store signs nothing: the game gives it no key.
	public String getSignature() {
		return "";
	}
}
