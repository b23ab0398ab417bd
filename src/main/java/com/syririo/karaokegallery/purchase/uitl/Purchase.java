package com.syririo.karaokegallery.purchase.uitl;

/* A purchase made through the IabHelper stand-in (state 0: purchased). */
public class Purchase {
	private String sku;
	private long purchaseTime;

	Purchase(String sku, long purchaseTime) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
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

	@Override
	public String toString() {
		return "Purchase " + getOriginalJson();
	}
}
