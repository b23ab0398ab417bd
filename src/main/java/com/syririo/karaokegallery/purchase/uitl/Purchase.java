package com.syririo.karaokegallery.purchase.uitl;

/* A purchase as the app reads it (state 0: purchased). The IabHelper stand-in answers unpaid, so none is made. */
public class Purchase {
	private String sku;
	private long purchaseTime;

	private Purchase() {
	}

	public int getPurchaseState() {
		return 0;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return "{\"productId\":\"" + sku + "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseState\":0}";
	}
}
