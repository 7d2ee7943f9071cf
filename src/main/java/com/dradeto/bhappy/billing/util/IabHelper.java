/*
 * Wraps the store's in-app billing service (API version 3, item type inapp). startSetup binds the
 * service, checks billing support and reports once the bound service answers, or at once if
 * binding fails. service stays null until that check passes, so getSKUDetails and
 * launchPurchaseFlow report the service as not set up until then. One purchase at a time is
 * tracked by its request code, SKU and listener; handleActivityResult matches the buy screen's
 * result against them, checks the store's response code and purchase data, and then clears them.
 * dispose unbinds and drops the service and any pending purchase.
 */
package com.dradeto.bhappy.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service: binds it, asks for sku details and runs the
 * purchase flow. The purchase answer is the store's: a purchase succeeds only when the store
 * answers OK with purchase data for the sku asked.
 */
public class IabHelper {

	/**
	 * Store response codes; RESULT_ERROR (6) is also the default when the store's answer carries
	 * no code.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context context;
	private ServiceConnection connection;
	private boolean bound = false;
	private IInAppBillingService service;

	/**
	 * State of the one purchase in progress: set only when the buy screen is launched, and cleared
	 * when its result is handled or the launch fails.
	 */
	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * base64PublicKey is the app's key as the callers pass it. No signature is checked with it:
	 * the app's own purchase flow has no such check.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		this.context = ctx;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
				// A binder that yields no interface is reported as billing unavailable, and
				// service stays null.
				if (connected == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable"));
					return;
				}
				try {
					// Any code other than OK is passed on as it is, for example 3 when billing is
					// unavailable.
					int response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Billing not supported"));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()));
					return;
				}
				// service is set only after support is confirmed, so the other methods treat a
				// non-null service as meaning setup succeeded.
				service = connected;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, the other methods report the service as not set up. bound
				// stays true, so dispose still unbinds.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package is what lets this bind intent reach the store's service.
		intent.setPackage("com.android.vending");
		try {
			// A SecurityException is handled as a failed bind, which makes the listener get
			// BILLING_UNAVAILABLE.
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable"));
		}
	}

	/**
	 * The store's sku details bundle (DETAILS_LIST of JSON strings), or null before setup.
	 */
	public Bundle getSKUDetails(int apiVersion, String type, Bundle skus) throws RemoteException {
		// Null before setup succeeds and after a disconnect or dispose.
		if (service == null) {
			return null;
		}
		return service.getSkuDetails(apiVersion, context.getPackageName(), type, skus);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing not set up"), null);
			return;
		}
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// A bundle without RESPONSE_CODE counts as ERROR (6), and a missing BUY_INTENT counts
			// as a refusal even with code 0.
			int response = buy.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
			PendingIntent pending = buy.getParcelable("BUY_INTENT");
			if (response != BILLING_RESPONSE_RESULT_OK || pending == null) {
				listener.onIabPurchaseFinished(new IabResult(response, "Purchase refused by the store"), null);
				return;
			}
			// Stored before launching, so that handleActivityResult can recognise the matching
			// result.
			purchaseRequestCode = requestCode;
			purchaseSku = sku;
			purchaseListener = listener;
			act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			// The listener may already have been stored when the launch threw, so it is cleared to
			// keep a later result from reaching it.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
		} catch (IntentSender.SendIntentException e) {
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.toString()), null);
		}
	}

	/**
	 * Hands the store's buy screen answer to the purchase listener. Returns false when the result
	 * is not the one of a purchase flow started here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or with no purchase pending, is left to the caller.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener is called, so each purchase result is reported once.
		purchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No purchase answer"), null);
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
		// For example, a cancelled result whose code is OK (0) is reported as USER_CANCELED (1),
		// while an OK result with code 7 is reported as 7.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			if (response == BILLING_RESPONSE_RESULT_OK) {
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not made"), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		Purchase purchase = null;
		try {
			if (purchaseData != null) {
				purchase = new Purchase(purchaseData);
			}
		} catch (JSONException e) {
			purchase = null;
		}
		// Success needs parsable data, the same SKU that was asked for and a purchase state of 0;
		// for example, asking for "a" and receiving "b" gives "Bad purchase data".
		if (purchase == null || !purchase.getSku().equals(purchaseSku) || purchase.getPurchaseState() != 0) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data"), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Unbinds only if a bind succeeded; clearing the listener makes a later buy screen result
	 * return false from handleActivityResult.
	 */
	public void dispose() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
		service = null;
		purchaseListener = null;
	}
}
