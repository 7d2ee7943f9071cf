/*
 * Store stand-in for the store app's in-app billing service (com.android.vending): no network,
 * no real store, no payment, no key. It answers UNPAID:
 * - isBillingSupported: OK for "inapp".
 * - getSkuDetails: the details of each sku asked, with a price computed from the sku (see
 *   priceMicros), written as the store writes it for the default locale.
 * - getBuyIntent: the purchase is refused with response code 1 (user canceled).
 *   Only a test's own call payNextPurchase() makes the next purchase paid: then the answer is OK
 *   with a BUY_INTENT PendingIntent whose Intent (explicit, to BuyActivity) carries the result
 *   the store's buy screen hands back: RESPONSE_CODE 0, INAPP_PURCHASE_DATA (JSON: orderId,
 *   packageName, productId, purchaseTime, purchaseState 0, developerPayload, purchaseToken) and
 *   INAPP_DATA_SIGNATURE, which is EMPTY: no key is made and nothing is signed. A sku already
 *   bought answers ITEM_ALREADY_OWNED (7); the paid call is spent all the same.
 * Whoever plays the host (launcher or test) binds a StoreStandIn for bindIntent(). For a paid
 * purchase the buying activity starts the buy intent's IntentSender for result (under Robolectric:
 * shadowOf(activity).getLastIntentSenderRequest()); the host runs BuyActivity on it and hands its
 * result back with shadowOf(activity).callOnActivityResult(request.requestCode, ...).
 * BillingService is the Service whose onBind returns a StoreStandIn; BuyActivity, if it is ever
 * started, hands its own extras back as its result.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	private static boolean nextPurchasePaid = false;
	private static int orderCount = 0;
	private static final ArrayList<String> boughtSkus = new ArrayList<String>();

	private final Context context;

	public StoreStandIn(Context context) {
		this.context = context;
	}

	/** The intent the app binds the store with. */
	public static Intent bindIntent() {
		return new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
	}

	/** A test's own call: the next purchase is paid. */
	public static synchronized void payNextPurchase() {
		nextPurchasePaid = true;
	}

	/** Back to the start: unpaid, nothing bought. */
	public static synchronized void reset() {
		nextPurchasePaid = false;
		boughtSkus.clear();
	}

	/** Price rule: packs 02 to 06 cost 0.99, any other sku 1.99. */
	public static long priceMicros(String sku) {
		for (int n = 2; n <= 6; n++) {
			if (sku.endsWith(String.format(Locale.US, ".pack%02d", n))) {
				return 990000L;
			}
		}
		return 1990000L;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? RESPONSE_OK : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		boolean en = Locale.getDefault().getLanguage().equals("en");
		boolean pt = Locale.getDefault().getLanguage().equals("pt");
		try {
			for (String sku : skus) {
				long micros = priceMicros(sku);
				String amount = String.format(Locale.US, "%d.%02d", micros / 1000000, (micros / 10000) % 100);
				String price;
				if (en) {
					price = "$" + amount;
				} else if (pt) {
					price = "\u20ac" + amount.replace('.', ',');
				} else {
					price = amount.replace('.', ',') + " \u20ac";
				}
				JSONObject o = new JSONObject();
				o.put("productId", sku);
				o.put("type", type);
				o.put("price", price);
				o.put("price_amount_micros", micros);
				o.put("price_currency_code", en ? "USD" : "EUR");
				o.put("title", sku);
				details.add(o.toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESPONSE_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		synchronized (StoreStandIn.class) {
			if (!nextPurchasePaid) {
				answer.putInt("RESPONSE_CODE", RESPONSE_USER_CANCELED);
				return answer;
			}
			nextPurchasePaid = false;
			if (boughtSkus.contains(sku)) {
				answer.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
				return answer;
			}
			orderCount++;
			String data;
			try {
				JSONObject o = new JSONObject();
				o.put("orderId", "standin." + orderCount);
				o.put("packageName", packageName);
				o.put("productId", sku);
				o.put("purchaseTime", System.currentTimeMillis());
				o.put("purchaseState", 0);
				o.put("developerPayload", developerPayload == null ? "" : developerPayload);
				o.put("purchaseToken", "token." + orderCount + "." + sku);
				data = o.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			boughtSkus.add(sku);
			Intent buy = new Intent(context, BuyActivity.class);
			buy.putExtra("RESPONSE_CODE", RESPONSE_OK);
			buy.putExtra("INAPP_PURCHASE_DATA", data);
			buy.putExtra("INAPP_DATA_SIGNATURE", "");
			PendingIntent pending = PendingIntent.getActivity(context, orderCount, buy, PendingIntent.FLAG_IMMUTABLE);
			answer.putInt("RESPONSE_CODE", RESPONSE_OK);
			answer.putParcelable("BUY_INTENT", pending);
			return answer;
		}
	}

	/** The store's service: bound, it answers a StoreStandIn. */
	public static class BillingService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return new StoreStandIn(this);
		}
	}

	/** The store's buy screen: hands back the answer the store put in its intent. */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(Activity.RESULT_OK, new Intent().putExtras(getIntent()));
			finish();
		}
	}
}
