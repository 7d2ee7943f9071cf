/*
 * Base screen that buys one store item through IabHelper. onCreate reads the SKU from the extra
 * HAPPY_PACK_SKU_PARAM and starts billing setup. The setup answer goes to dealWithIabSetupSuccess
 * or dealWithIabSetupFailure, which subclasses implement; a subclass calls purchaseItem only after
 * success. The store's buy screen result comes back through onActivityResult to the helper, and
 * the helper reports it to dealWithPurchaseSuccess or dealWithPurchaseFailed. onDestroy disposes
 * the helper.
 */
package com.dradeto.bhappy.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.billing.util.IabHelper;
import com.dradeto.bhappy.billing.util.IabResult;
import com.dradeto.bhappy.billing.util.Purchase;
import com.gmixon.phonetools.Log;

/**
 * Buys one store item: the SKU comes in the extra HAPPY_PACK_SKU_PARAM. Subclasses decide what
 * to do once billing is set up and once the store has answered.
 */
public abstract class PurchaseActivity extends Activity implements IabHelper.OnIabSetupFinishedListener {

	/**
	 * Request code of the store's buy screen; the helper matches results against it.
	 */
	protected static final int REQUEST_STORE_PURCHASE = 10001;

	protected String SKU;
	private IabHelper billingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		// Null when the starting intent has no such extra.
		SKU = getIntent().getStringExtra("HAPPY_PACK_SKU_PARAM");
		billingHelper = new IabHelper(this, AppProperties.BASE_64_KEY);
		billingHelper.startSetup(this);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (billingHelper == null) {
			// destroyed meanwhile
			return;
		}
		if (result.isSuccess()) {
			dealWithIabSetupSuccess();
		} else {
			Log.d("Billing setup failed: " + result);
			dealWithIabSetupFailure();
		}
	}

	protected abstract void dealWithIabSetupSuccess();

	protected abstract void dealWithIabSetupFailure();

	protected void purchaseItem(String sku) {
		// Before setup has succeeded, the helper at once reports BILLING_UNAVAILABLE to the
		// listener instead of opening the store.
		billingHelper.launchPurchaseFlow(this, sku, REQUEST_STORE_PURCHASE, purchaseFinishedListener);
	}

	private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isSuccess()) {
				dealWithPurchaseSuccess(result, info);
			} else {
				dealWithPurchaseFailed(result);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper takes the result of its own purchase flow; any other result goes to the
		// default handling.
		if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only logs here; subclasses override it to act on the purchase.
	 */
	protected void dealWithPurchaseSuccess(IabResult result, Purchase info) {
		Log.d("Purchase done: " + info.getSku() + " " + info.getOrderId());
	}

	protected void dealWithPurchaseFailed(IabResult result) {
		Log.d("Purchase failed: " + result);
	}

	protected void popBurntToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingHelper != null) {
			billingHelper.dispose();
			// Setting it to null makes a setup answer that arrives late return early in
			// onIabSetupFinished.
			billingHelper = null;
		}
	}
}
