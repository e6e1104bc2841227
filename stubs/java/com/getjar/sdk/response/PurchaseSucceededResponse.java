// Stand-in for the GetJar SDK's PurchaseSucceededResponse: the product bought and its transaction id.
package com.getjar.sdk.response;

import java.io.Serializable;

public class PurchaseSucceededResponse implements Serializable {
	private final String mProductId;
	private final String mTransactionId;

	public PurchaseSucceededResponse(String productId, String transactionId) {
		mProductId = productId;
		mTransactionId = transactionId;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	@Override
	public String toString() {
		return "PurchaseSucceededResponse " + mProductId + " " + mTransactionId;
	}
}
