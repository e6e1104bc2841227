// Stands in for the store's in-app billing service interface that BillingService binds to.
package com.android.vending.billing;

import android.os.Bundle;

interface IMarketBillingService {
    Bundle sendBillingRequest(in Bundle request);
}
