package com.syririo.karaokegallery.purchase.uitl;

import java.util.HashMap;
import java.util.Map;

/* The purchases the IabHelper stand-in reports as owned, by sku. */
public class Inventory {
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	// null when the sku is not owned
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
