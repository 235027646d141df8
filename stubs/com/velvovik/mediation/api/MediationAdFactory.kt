// Stand-in for the mediation core SDK: builds the requests that load ads from its networks.
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat

interface MediationAdLoadCallback {
    fun getLogTag(): String
    fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader)
    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)
    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
}

object MediationAdFactory {
    /** The ads that the networks hold; each load takes the highest-priced one of its format. */
    val networks = mutableListOf<MediationAd>()
    var devLogsEnabled = false

    fun isDevLogsEnabled(): Boolean = devLogsEnabled

    fun buildRequest(format: AdFormat) = MediationMutableAdUnitRequest(format)

    fun buildRequest(bid: MediationAdBid, callback: MediationAdLoadCallback, request: MediationAdUnitRequest) =
        MediationAdContentRequest(request, callback)
}
