/*
 * Wraps an Activity and starts the billing screens from it, so intent building happens in one
 * place.
 */
package com.dradeto.bhappy.billing;

import android.app.Activity;
import android.content.Intent;

public class Navigator {
	
	/**
	 * The request code given to startActivityForResult; the calling activity's onActivityResult
	 * can match it to pick out this result.
	 */
	public static final int REQUEST_HAPPYPACK_PURCHASE = 1984;
	
	private final Activity activity;

	public Navigator(final Activity activity) {
		this.activity = activity;
	}
	
	public void toMainActivity() {
		final Intent intent = new Intent(activity, BillingMainActivity.class);
		activity.startActivity(intent);
	}

	public void toPurchaseHappyPackActivityForResult(final String sku) {
		final Intent intent = new Intent(activity, PurchaseHappyPackActivity.class);
		intent.putExtra("HAPPY_PACK_SKU_PARAM", sku);
		activity.startActivityForResult(intent,REQUEST_HAPPYPACK_PURCHASE);
	}

}
