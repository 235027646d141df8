// Stand-in for the mediation core SDK: ads, bids and the requests that load them.
package com.velvovik.mediation.core

import android.os.Handler
import android.os.Looper
import android.view.View
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.sdk.AdFormat

interface MediationAdListener {
    fun onAdShown()
    fun onAdClosed()
}

interface MediationAdLoader

/** A loaded ad; a banner ad carries the view that shows it. */
open class MediationAd(
    val format: AdFormat,
    val sourceId: Int,
    val sourceName: String,
    val costPerMille: Double,
    val view: View? = null
) {
    var listener: MediationAdListener? = null
    var isDestroyed = false

    fun show() {
        listener?.onAdShown()
        listener?.onAdClosed()
    }

    fun destroy() {
        isDestroyed = true
    }
}

class MediationAdBid(format: AdFormat, sourceId: Int, sourceName: String, costPerMille: Double, view: View? = null) :
    MediationAd(format, sourceId, sourceName, costPerMille, view) {
    /** The reason and price of the loss notice. */
    var loss: Pair<Int, Double>? = null

    fun noticeLoss(reason: Int, price: Double, percentage: Int) {
        loss = reason to price
    }

    fun loadAdContent(request: MediationAdContentRequest, minPrice: Double, timeoutSeconds: Int) {
        val content = MediationAd(format, sourceId, sourceName, costPerMille, view)
        Handler(Looper.getMainLooper()).post { request.callback.onAdLoadSuccess(request, content) }
    }
}

open class MediationAdUnitRequest(val format: AdFormat) {
    var adSize: AdSize? = null

    fun forBannerAd(): AdSize = adSize!!
}

class MediationMutableAdUnitRequest(format: AdFormat) : MediationAdUnitRequest(format), MediationAdLoader {
    var sourceId = 0

    fun initAndLoadAd(callback: MediationAdLoadCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onAdLoadBegin(this, this)
            val networks = MediationAdFactory.networks
            val ad = networks.filter { it.format == format }.maxByOrNull { it.costPerMille }
            if (ad == null) {
                callback.onAdLoadFailure(this, AdError.NO_FILL)
            } else {
                networks.remove(ad)
                callback.onAdLoadSuccess(this, ad)
            }
        }
    }
}

/** Answers the callback that it was built with. */
class MediationAdContentRequest(request: MediationAdUnitRequest, val callback: MediationAdLoadCallback) :
    MediationAdUnitRequest(request.format) {
    init {
        adSize = request.adSize
    }
}
