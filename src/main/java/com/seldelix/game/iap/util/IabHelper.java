/*
 * Wraps Google Play's in-app billing service for a purchase flow and inventory queries. startSetup
 * binds to the service, and every other call needs the resulting mService. queryInventoryAsync and
 * consumeAsync post their work to the main looper. launchPurchaseFlow opens Play's dialog, and
 * handleActivityResult, fed from the activity's onActivityResult, finishes it. These four
 * operations share mAsyncOperation, so a second one throws while another is still open, and a
 * purchase stays open until its activity result arrives.
 */
package com.seldelix.game.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

// Talks to Google Play's in-app billing service (version 3). Async work is posted to the main looper;
// one async operation at a time. Signatures are not verified.
public class IabHelper {
	private static final String TAG = "IabHelper";
	private final Context mContext;
	/**
	 * Posted work runs later on the main thread, in posting order, after the calling method has
	 * returned.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects and again after it disconnects; only launchPurchaseFlow
	 * checks it.
	 */
	private IInAppBillingService mService;
	private boolean mDebugLog = false;
	/**
	 * Name of the open operation, or null when none is open; flagStartAsync and flagEndAsync are
	 * its only writers.
	 */
	private String mAsyncOperation = null;
	/**
	 * Set only when a purchase dialog is opened; handleActivityResult claims a result only when
	 * the code matches.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * Takes the purchase first and the result second, the reverse order of the purchase listener.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the application context is kept, so the helper holds no reference to the activity
		// passed in.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = -1001;
				}
				// Any nonzero code gets the "not supported" message, including the -1001 set when
				// the call throws.
				listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful" : "Billing v3 not supported"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Naming the package makes this an explicit intent, which Android requires for binding a
		// service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails, the listener is called with response 3 before startSetup returns,
		// and no connection callback follows.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	// Play's purchase data (JSON) of every owned item
	public ArrayList<String> getAllPurchases() throws RemoteException {
		// A null continuation token asks for the first batch of purchases.
		return mService.getPurchases(3, mContext.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result = new IabResult(0, "Inventory refresh successful");
				try {
					for (String json : getAllPurchases()) {
						Purchase purchase = new Purchase(json);
						// Keyed by SKU, so a later purchase of the same SKU replaces an earlier
						// one.
						inventory.mPurchaseMap.put(purchase.getSku(), purchase);
					}
				} catch (RemoteException | JSONException e) {
					// The listener still gets the inventory, holding whatever was parsed before
					// the error.
					result = new IabResult(-1003, "Error refreshing inventory: " + e);
				}
				// The flag is cleared before the listener runs, so the listener can start the next
				// operation, such as a consume.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		final String token = purchase.mToken; // read now: a missing purchase throws to the caller, which ends the async flag
		mHandler.post(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), token);
				} catch (RemoteException e) {
					response = -1001;
				}
				flagEndAsync();
				listener.onConsumeFinished(purchase, new IabResult(response, "Consume of " + purchase.getSku()));
			}
		});
	}

	// Opens Play's purchase dialog; its answer comes back through handleActivityResult
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Checked before flagStartAsync, so this throw leaves no operation flagged.
		if (mService == null) throw new IllegalStateException("Billing service is not connected");
		flagStartAsync("launchPurchaseFlow");
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			// A nonzero code, such as 7 for an item already owned, skips the dialog, clears the
			// flag and reports failure with a null purchase.
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Returning here keeps the operation flagged until handleActivityResult clears it.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException | SendIntentException e) {
			response = -1004;
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		flagEndAsync();
		// Cancelled gives -1005, and OK without data gives -1002. Otherwise Play's RESPONSE_CODE
		// extra is used, and 0 is assumed when it is absent.
		int response = resultCode != Activity.RESULT_OK ? -1005 : data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		// The purchase is parsed only on success; unreadable data turns the result into -1002 with
		// a null purchase.
		if (response == 0) try {
			purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
		} catch (JSONException e) {
			response = -1002;
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
		return true;
	}

	/**
	 * Public, unlike flagStartAsync, so a caller can clear the flag itself after a call throws.
	 */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	private void flagStartAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start " + operation + " while " + mAsyncOperation + " is in progress");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
