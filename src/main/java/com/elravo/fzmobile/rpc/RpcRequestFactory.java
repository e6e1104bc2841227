/*
 * Builds the RpcRequest values that RpcRequestRunner sends: each factory method turns its
 * arguments into named HTTP parameters, in a fixed order, under one RPC method name.
 */
package com.elravo.fzmobile.rpc;

import com.elravo.fzmobile.http.HttpRequestParam;

import java.util.ArrayList;
import java.util.List;

public class RpcRequestFactory {

	public static RpcRequest createSavePayment(String productId, String isoCurrency, Double price,
			String subjectCurrency, Double subjectAmount) {
		List<HttpRequestParam> params = new ArrayList<HttpRequestParam>();
		params.add(new HttpRequestParam("productId", productId));
		params.add(new HttpRequestParam("isoCurrency", isoCurrency));
		// String.valueOf on a Double writes its decimal form, so an amount of 100 goes out as
		// "100.0" and a null value as "null".
		params.add(new HttpRequestParam("price", String.valueOf(price)));
		params.add(new HttpRequestParam("subjectCurrency", subjectCurrency));
		params.add(new HttpRequestParam("subjectAmount", String.valueOf(subjectAmount)));
		return new RpcRequest("savePayment", params);
	}

	public static RpcRequest createSetPushToken(String token) {
		List<HttpRequestParam> params = new ArrayList<HttpRequestParam>();
		params.add(new HttpRequestParam("token", token));
		return new RpcRequest("setPushToken", params);
	}
}
