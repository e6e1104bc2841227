// Stand-in for the GetJar SDK's GetJarManager: makes the GetJarContext that pages use.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

public class GetJarManager {
	public static GetJarContext createContext(String appToken, Context context, ResultReceiver receiver) {
		return createContext(appToken, null, context, receiver);
	}

	public static GetJarContext createContext(String appToken, String publicKey, Context context, ResultReceiver receiver) {
		Log.i("GetJar", "createContext " + appToken + (publicKey == null ? "" : " with public key"));
		if (appToken == null || appToken.isEmpty()) {
			throw new IllegalArgumentException("appToken is empty");
		}
		return new GetJarContext(appToken, publicKey, context, receiver);
	}
}
