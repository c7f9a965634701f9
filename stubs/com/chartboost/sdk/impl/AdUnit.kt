// Stand-in for the ad SDK's ad unit type (not served); AppRequest only holds it.
package com.chartboost.sdk.impl

class AdUnit
