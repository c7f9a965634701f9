// Stand-in for the ad SDK's banner data type (not served); AppRequest only holds it.
package com.chartboost.sdk.impl

class BannerData
