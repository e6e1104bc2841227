/*
 * Reports an outcome as one of two argument-free calls: success or error.
 */
package com.elravo.fzmobile.facebook;

public interface FacebookCallback {
	void onSuccess();

	void onError();
}
