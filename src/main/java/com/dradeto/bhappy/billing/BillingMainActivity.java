/*
 * Entry screen for billing. Its purchase handler always asks for SKU_02 through Navigator, and
 * onActivityResult turns the purchase screen's answer into a success or a failure toast.
 */
package com.dradeto.bhappy.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dradeto.bhappy.R;

/**
 * Billing entry screen: its purchase button (android:onClick in activity_main_billing) buys a
 * happy pack through PurchaseHappyPackActivity and the answer is shown as a toast.
 */
public class BillingMainActivity extends Activity implements MainMenu {

	private Navigator navigator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_billing);
		navigator = new Navigator(this);
	}

	@Override
	public void onPurchaseItemClick(final View showPopUp) {
		// Always SKU_02, whatever view was clicked.
		navigator.toPurchaseHappyPackActivityForResult(HappyPackSku.SKU_02);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code are ignored.
		if (requestCode != Navigator.REQUEST_HAPPYPACK_PURCHASE) {
			return;
		}
		if (resultCode == RESULT_OK) {
			Toast.makeText(this, R.string.buy_success, Toast.LENGTH_LONG).show();
		} else if (data != null && data.getBooleanExtra("HAPPY_PACK_BUY_RESULT_FAILED_PARAM", false)) {
			Toast.makeText(this, R.string.buy_failed, Toast.LENGTH_LONG).show();
		}
	}
}
