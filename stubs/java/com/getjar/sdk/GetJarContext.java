// Stand-in for the GetJar SDK's GetJarContext: holds the app token, the optional public key, the
// Context and the ResultReceiver that pages answer through.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public class GetJarContext {
	final String appToken;
	final String publicKey;
	final Context context;
	final ResultReceiver receiver;

	GetJarContext(String appToken, String publicKey, Context context, ResultReceiver receiver) {
		this.appToken = appToken;
		this.publicKey = publicKey;
		this.context = context;
		this.receiver = receiver;
	}
}
