// Stand-in for the GetJar SDK's GetJarPage: "shows" the page for one product and answers through the
// context's ResultReceiver; unpaid (closed) unless a test calls setPaying(true).
package com.getjar.sdk;

import android.os.Bundle;
import android.util.Log;

import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;

import java.io.Serializable;
import java.util.UUID;

public class GetJarPage {
	private static final String TAG = "GetJar";
	private static volatile boolean sPaying = false;

	private final GetJarContext mContext;
	private String mProductId = null;

	public GetJarPage(GetJarContext context) {
		mContext = context;
	}

	/** For tests only: whether the user pays on the next pages shown. */
	public static void setPaying(boolean paying) {
		sPaying = paying;
	}

	public void setConsumableProduct(String id, String name, String description, int price) {
		Log.i(TAG, "setConsumableProduct " + id + " " + name + " " + description + " " + price);
		mProductId = id;
	}

	public void showPage() {
		if (mProductId == null) {
			throw new IllegalStateException("No product set on the page");
		}
		Serializable response = sPaying
				? new PurchaseSucceededResponse(mProductId, "gj-" + UUID.randomUUID())
				: new CloseResponse();
		Log.i(TAG, "showPage " + mProductId + " -> " + response);
		Bundle bundle = new Bundle();
		bundle.putSerializable("response", response);
		mContext.receiver.send(0, bundle);
	}
}
