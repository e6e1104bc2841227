// Stand-in for the GetJar SDK's DeviceUnsupportedResponse: the device cannot use GetJar.
package com.getjar.sdk.response;

import java.io.Serializable;

public class DeviceUnsupportedResponse implements Serializable {
}
