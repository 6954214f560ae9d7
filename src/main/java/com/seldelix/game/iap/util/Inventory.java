package com.seldelix.game.iap.util;

import java.util.HashMap;
import java.util.Map;

// The items the user owns, by SKU
public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
