// Stand-in for Google Play's billing service, which is not rebuilt here: it owns nothing until pay(sku) is called.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, JSONObject> owned = new LinkedHashMap<>(); // sku -> purchase data
	private int purchases = 0;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		boolean isOwned = owned.containsKey(sku);
		bundle.putInt("RESPONSE_CODE", isOwned ? 7 : 0);
		if (!isOwned) {
			Intent dialog = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		ArrayList<String> data = new ArrayList<>();
		for (JSONObject purchase : owned.values()) data.add(purchase.toString());
		// Unlike Play, which also returns item and signature lists and pages results by
		// continuation token, this stub returns only the data list and ignores the token and type.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(purchase -> purchaseToken.equals(purchase.optString("purchaseToken"))) ? 0 : 8;
	}

	// The buyer pays in the purchase dialog: the item is owned, and the dialog's answer is returned
	public Intent pay(String sku) throws JSONException {
		JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseToken", sku + "." + ++purchases);
		owned.put(sku, purchase);
		// Unlike Play, no INAPP_DATA_SIGNATURE is returned with the purchase data.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
	}
}
