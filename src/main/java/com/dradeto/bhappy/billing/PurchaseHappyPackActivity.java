/*
 * Drives one purchase through PurchaseActivity's setup and purchase hooks. Once billing setup
 * succeeds it buys SKU, then finishes with a result for the activity that started it.
 */
package com.dradeto.bhappy.billing;

import android.content.Intent;
import android.os.Bundle;

import com.dradeto.bhappy.billing.util.IabResult;
import com.dradeto.bhappy.billing.util.Purchase;

public class PurchaseHappyPackActivity extends PurchaseActivity {
	
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaulting to RESULT_CANCELED means a back press or a setup failure reports a cancel.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void dealWithIabSetupFailure() {
		popBurntToast("Sorry buying a happy pack is not available at this current time");
		finish();
	}

	@Override
	protected void dealWithIabSetupSuccess() {
		purchaseItem(SKU);
	}

	@Override
	protected void dealWithPurchaseSuccess(IabResult result, Purchase info) {
		super.dealWithPurchaseSuccess(result,info);
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void dealWithPurchaseFailed(IabResult result) {
		super.dealWithPurchaseFailed(result);
		Intent in=new Intent();
		// The boolean extra lets the caller tell a failed purchase from a plain cancel, since both
		// arrive as RESULT_CANCELED.
		in.putExtra("HAPPY_PACK_BUY_RESULT_FAILED_PARAM", true);
		setResult(RESULT_CANCELED, in);
		finish();
	}

}
