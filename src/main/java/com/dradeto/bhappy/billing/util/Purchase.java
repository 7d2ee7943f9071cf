/*
 * Parses one purchase's JSON once in the constructor and keeps four read-only fields from it.
 */
package com.dradeto.bhappy.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store hands it back in its purchase data (JSON).
 */
public class Purchase {

	private final String orderId;
	private final String sku;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.orderId = o.optString("orderId");
		// getString and getInt throw JSONException when productId or purchaseState is missing or
		// of the wrong type, so such data yields no Purchase, unlike the optString reads, which
		// fall back to an empty string.
		this.sku = o.getString("productId");
		this.purchaseState = o.getInt("purchaseState");
		this.developerPayload = o.optString("developerPayload");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
