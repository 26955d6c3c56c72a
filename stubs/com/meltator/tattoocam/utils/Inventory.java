/*
 * Stand-in for the billing helper's inventory: the purchases that the store reported, by SKU.
 * The stand-in store reports none.
 */
package com.meltator.tattoocam.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
