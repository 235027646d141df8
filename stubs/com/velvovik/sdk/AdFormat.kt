// Stand-in for the mediation core SDK: the ad formats that the adapter serves.
package com.velvovik.sdk

enum class AdFormat(val label: String, val isAdView: Boolean) {
    BANNER("Banner", true),
    INTERSTITIAL("Interstitial", false)
}
