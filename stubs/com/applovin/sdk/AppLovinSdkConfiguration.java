// Stand-in for AppLovin's SDK configuration: the country code the SDK reports.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
    String getCountryCode();
}
