// Stand-in for AppLovin MAX's per-network response in a waterfall.
package com.applovin.mediation;

import android.os.Bundle;

public interface MaxNetworkResponseInfo {
    enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    interface MediatedNetwork {
        String getName();
    }

    AdLoadState getAdLoadState();
    MediatedNetwork getMediatedNetwork();
    Bundle getCredentials();
    MaxError getError();
}
