/*
 * Groups the host's loads of one format into waterfalls. The first load, or any load whose floor
 * text was already used, starts a fresh CoreAdBridge, and other loads join the current one. For
 * example, floors "2", "1", "0.5" share one bridge, and a later "2" starts the next. The
 * CoreAdBridge hands back each wrapper through setWrapper during loadAd, and this class captures
 * it there and returns it.
 */
package com.velvovik.adapters.ironsource.core

import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

/** Shares one CoreAdBridge of a format between the loads of one waterfall of the host. */
internal class AdapterBridge(private val adFormat: AdFormat) {

    private var bridge: CoreAdBridge? = null
    // The wrapper of each floor text loaded on the current bridge.
    private val wrappers = HashMap<String?, CoreAdWrapper?>()
    private var lastWrapper: CoreAdWrapper? = null

    fun setWrapper(wrapper: CoreAdWrapper) {
        lastWrapper = wrapper
    }

    /** Gives back the load's wrapper, or null when the bridge refused the load. */
    @Synchronized
    fun loadAd(config: AdData, adSize: AdSize?, listener: AdapterAdListener): CoreAdWrapper? {
        val floor = AdDataUtils.readFloor(config)
        var current = bridge
        // The host loads each instance of a waterfall once, so a floor loaded again begins the next.
        if (current == null || floor in wrappers) {
            // The old waterfall is told of a loss at price 0.0 only when none of its wrappers
            // received an ad.
            if (wrappers.values.none { it?.getAppliedAd() != null })
                current?.reportLoss(0.0, 0)
            current = CoreAdBridge(adFormat, adSize)
            bridge = current
            wrappers.clear()
        }
        // This is cleared first, so that a load the bridge refuses without calling setWrapper
        // returns and stores null rather than the previous wrapper.
        lastWrapper = null
        current.loadAd(config, this, listener)
        // A null floor is a key too, so two loads without a floor also start a new waterfall.
        wrappers[floor] = lastWrapper
        return lastWrapper
    }
}
