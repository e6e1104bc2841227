// Stand-in for the GetJar SDK's BlacklistedResponse: the user or device is blacklisted.
package com.getjar.sdk.response;

import java.io.Serializable;

public class BlacklistedResponse implements Serializable {
}
