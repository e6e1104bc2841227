// Declares the framework's parcelable android.os.Bundle for Debian's aidl, which ships no framework.aidl;
// IMarketBillingService.aidl imports it.
package android.os;

parcelable Bundle;
