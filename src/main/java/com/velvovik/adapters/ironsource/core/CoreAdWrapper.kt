/*
 * Stands for one load of the host waiting at its floor. A CoreAdBridge gives it an ad with applyAd
 * and reports the outcome through notifyLoaded or notifyFailed, which it forwards to the host
 * listener. As the ad's MediationAdListener, it also passes shows and closes on to the host.
 */
package com.velvovik.adapters.ironsource.core

import android.view.Gravity
import android.widget.FrameLayout

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdListener
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdInteractionListener
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdViewListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

/** One load of the host, waiting on a CoreAdBridge at its floor. */
internal class CoreAdWrapper(
    private val adFormat: AdFormat,
    val floor: Double,
    private val listener: AdapterAdListener
) : MediationAdListener {

    /**
     * This stays null until applyAd is called; the interstitial's availability, show and destroy
     * all read it.
     */
    private var appliedAd: MediationAd? = null

    /**
     * For example, "Interstitial > Wrapper 1.5".
     */
    val logTag: String
        get() = adFormat.label + " > Wrapper " + floor

    fun applyAd(ad: MediationAd) {
        appliedAd = ad
    }

    fun getAppliedAd(): MediationAd? {
        return appliedAd
    }

    fun notifyFailed(error: AdError) {
        // Every failure is reported as no fill, keeping the core error's code and message; for
        // instance AdError.NO_FILL becomes 3, "No Fill".
        listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, error.code, error.message)
    }

    fun notifyLoaded(ad: MediationAd) {
        listener.onAdLoadSuccess()
    }

    fun notifyLoaded(bannerSize: AdSize, ad: MediationAd) {
        // The host lays the view out in pixels; the size is in dp.
        val view = ad.view!!
        // With density 2.0, a 320x50 banner gets a 640x100 layout, centred.
        val density = view.resources.displayMetrics.density
        val layout = FrameLayout.LayoutParams(
            (bannerSize.width * density).toInt(), (bannerSize.height * density).toInt(), Gravity.CENTER)
        (listener as AdapterAdViewListener).onAdLoadSuccess(view, layout)
    }

    override fun onAdShown() {
        listener.onAdOpened()
    }

    /**
     * Unlike onAdShown, the close is forwarded only when the host listener is an interaction
     * listener.
     */
    override fun onAdClosed() {
        (listener as? AdapterAdInteractionListener)?.onAdClosed()
    }
}
