package com.syririo.karaokegallery.purchase.uitl;

/* The purchases the IabHelper stand-in reports as owned: none, since it answers unpaid. */
public class Inventory {
	// null when the sku is not owned
	public Purchase getPurchase(String sku) {
		return null;
	}
}
