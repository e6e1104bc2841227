// Stand-in for the GetJar SDK's CloseResponse: the page was closed without a purchase.
package com.getjar.sdk.response;

import java.io.Serializable;

public class CloseResponse implements Serializable {
	@Override
	public String toString() {
		return "CloseResponse";
	}
}
