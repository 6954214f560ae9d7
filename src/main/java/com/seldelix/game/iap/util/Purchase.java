package com.seldelix.game.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

// An owned item, read from Play's purchase data (JSON)
public class Purchase {
	private final String mSku;
	final String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() { return mSku; }
}
