/*
 * Runs a sample host session and prints its listener calls instead of asserting them. The session
 * covers init, an interstitial waterfall at floors 2.0 and "1,25" that the 1.5 bid can fill, a
 * show at the lower floor, and a banner load at 0.5 against the 0.8 banner ad.
 */
package com.ironsource.adapters.custom.velvovik

import android.view.View
import com.ironsource.mediationsdk.ISBannerSize
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.sdk.AdFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val network = hostNetwork(MediationAdBid(AdFormat.INTERSTITIAL, 32, "Bidder", 1.5),
            MediationAd(AdFormat.BANNER, 7, "Banners", 0.8, View(getApplication())))
        val (high, low, banner) = Triple(Calls(), Calls(), Calls())
        VelvovikCustomAdapter().init(adData(null), getApplication(), recorder(high))
        loadInterstitial(network, "2.0", high)
        // The show waits for idle so that the posted bid content has arrived before it is asked
        // for.
        loadInterstitial(network, "1,25", low).also { idle() }.showAd(adData("1,25"), activity(), recorder(low))
        VelvovikCustomBanner(network).loadAd(adData("0.5"), activity(), ISBannerSize.BANNER, recorder(banner))
        idle()
        println("Init, floor 2.0: $high\nFloor 1,25, show: $low\nBanner: $banner")
    }
}
