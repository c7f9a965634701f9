// Stand-in for AppLovin MAX's waterfall info.
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    List<MaxNetworkResponseInfo> getNetworkResponses();
}
