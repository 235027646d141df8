/*
 * Plugs a custom network into the ironSource mediation host. The adapter object reports init
 * success at once and owns one AdapterBridge per format. Interstitial and banner instances reach
 * that bridge through networkAdapter and keep the CoreAdWrapper their load returned. Availability,
 * show and destroy all act on that wrapper's applied ad. When there is no wrapper or no applied
 * ad, show reports ERROR_CODE_NO_ADS_TO_SHOW and the other calls do nothing.
 */
package com.ironsource.adapters.custom.velvovik

import android.app.Activity
import android.content.Context

import com.velvovik.adapters.ironsource.core.AdapterBridge
import com.velvovik.adapters.ironsource.core.CoreAdWrapper
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.NetworkSettings

/** The custom network that the host loads; its ad objects share one AdapterBridge per format. */
class VelvovikCustomAdapter : BaseAdapter() {

    /**
     * Every load made through this adapter object goes through these bridges, so successive floors
     * of one waterfall share a CoreAdBridge.
     */
    internal val interstitialBridge = AdapterBridge(AdFormat.INTERSTITIAL)
    internal val bannerBridge = AdapterBridge(AdFormat.BANNER)

    override fun init(adData: AdData, context: Context, listener: NetworkInitializationListener?) {
        // No setup is done, so success is reported at once, and a null listener is simply skipped.
        listener?.onInitSuccess()
    }

    override fun getNetworkSDKVersion(): String = "1.0.0"

    override fun getAdapterVersion(): String = "1.0.0"
}

class VelvovikCustomInterstitial(settings: NetworkSettings) : BaseInterstitial<VelvovikCustomAdapter>(settings) {

    private var wrapper: CoreAdWrapper? = null

    override fun loadAd(adData: AdData, context: Context, listener: InterstitialAdListener) {
        // The wrapper is null when the bridge refused the load, which leaves isAdAvailable false
        // and makes showAd fail.
        wrapper = networkAdapter!!.interstitialBridge.loadAd(adData, null, listener)
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // This is true only after a CoreAdBridge has applied an ad to this load's wrapper, not
        // merely once the load was accepted.
        return wrapper?.getAppliedAd() != null
    }

    override fun showAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        val ad = wrapper?.getAppliedAd()
        if (ad == null) {
            // The tests see this as code 509.
            listener.onAdShowFailed(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ad to show")
            return
        }
        ad.show()
    }

    override fun destroyAd(adData: AdData) {
        wrapper?.getAppliedAd()?.destroy()
    }
}

class VelvovikCustomBanner(settings: NetworkSettings) : BaseBanner<VelvovikCustomAdapter>(settings) {

    private var wrapper: CoreAdWrapper? = null

    override fun loadAd(adData: AdData, activity: Activity, size: ISBannerSize, listener: BannerAdListener) {
        // The host's width and height go on unscaled as a dp AdSize; CoreAdWrapper turns them into
        // pixels for the layout.
        wrapper = networkAdapter!!.bannerBridge.loadAd(adData, AdSize(size.width, size.height), listener)
    }

    override fun destroyAd(adData: AdData) {
        wrapper?.getAppliedAd()?.destroy()
    }
}
