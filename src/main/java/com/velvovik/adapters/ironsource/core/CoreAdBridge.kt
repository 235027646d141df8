/*
 * Lets ironSource floor-based load calls share one mediation ad request. Up to two concurrent
 * loads are held as primary and secondary CoreAdWrapper slots. The mediation callbacks decide
 * which wrapper receives the ad and fail the others with no fill. All shared fields are changed
 * under one ReentrantLock, and wrappers and listeners are notified only after it is released. Bid
 * ads that meet the floor get a separate content load, which re-enters the success or failure
 * callback. reportLoss later gives up whatever ad is still held.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log

import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.max

/**
 * Works as the load callback for the requests it builds, so the mediation layer reports results
 * back into this instance.
 */
internal class CoreAdBridge(
    private val adFormat: AdFormat,
    private val adSize: AdSize?
) : MediationAdLoadCallback {

    private val lock = ReentrantLock()
    private var adRequest: MediationAdUnitRequest? = null
    private var adLoader: MediationAdLoader? = null

    /**
     * Once set by onAdLoadFailure, every later loadAd fails at once with this error's code and
     * message.
     */
    private var lastError: AdError? = null

    /**
     * Holds the most recent loaded ad until it is sent to content loading or taken by reportLoss;
     * a loadAd that joins a pending request replays it.
     */
    private var currentAd: MediationAd? = null

    /**
     * The primary slot belongs to the first pending load and the secondary slot to a concurrent
     * second one; below-floor results promote the secondary into the primary slot.
     */
    private var primaryWrapper: CoreAdWrapper? = null
    private var secondaryWrapper: CoreAdWrapper? = null

    /**
     * Takes the held ad out under the lock and then, outside it, reports a bid loss or destroys a
     * non-bid ad. For example, a lossValue of 0 with a primary floor of 2.0 reports 1.5.
     */
    fun reportLoss(lossValue: Double, percentage: Int) {
        val lostAd = lock.withLock {
            if (primaryWrapper?.getAppliedAd() != null) {
                Log.e("CAS.AI_C", "Invalid state. Destroy core ad after apply")
            }
            val ad = currentAd
            currentAd = null
            ad
        }
        if (lostAd == null) {
            if (MediationAdFactory.isDevLogsEnabled())
                Log.d("CAS.AI_C", "(D) Core adapter failed: ${lastError?.message}")
            return
        }
        if (lostAd is MediationAdBid) {
            try {
                lostAd.noticeLoss(102,
                    if (lossValue > 0.0) lossValue else getFallbackFloor(), percentage)
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", getLogTag() + ": Notice loss: " + Log.getStackTraceString(e))
            }
        } else {
            try {
                lostAd.destroy()
            } catch (e: Throwable) {
                Log.w("CAS.AI_C", "Destroy ad failed", e)
            }
        }
        if (MediationAdFactory.isDevLogsEnabled())
            Log.d("CAS.AI_C", "(D) Core adapter loss")
    }

    override fun getLogTag(): String {
        return adFormat.label + " > Bridge"
    }

    /**
     * Retries with commas turned into dots, so "1,25" parses as 1.25; a null input or text that
     * still fails to parse yields null.
     */
    private fun parseFloor(value: String?): Double? {
        return try {
            value?.toDouble()
        } catch (e: Throwable) {
            try {
                value?.replace(',', '.')?.toDouble()
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * Subtracts 0.5 from the primary floor and keeps the result at or above 0.01. A floor of 0.3
     * gives 0.01, and with no primary wrapper the result is also 0.01.
     */
    fun getFallbackFloor(): Double {
        return primaryWrapper?.let { max(it.floor - 0.5, 0.01) } ?: 0.01
    }

    /**
     * Locks manually, and each exit path unlocks before it calls the listener or starts a load, so
     * no outside callback runs while this method holds the lock.
     */
    fun loadAd(config: AdData, bridge: AdapterBridge, listener: AdapterAdListener) {
        lock.lock()
        val priceFloorStr = AdDataUtils.readFloor(config)
        val priceFloor = parseFloor(priceFloorStr)
        if (priceFloor == null) {
            lock.unlock()
            Log.println(Log.WARN, "CAS.AI", getLogTag() + ": (D) Skip load with invalid floor: $priceFloorStr")
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 10, "Invalid floor: $priceFloorStr")
            return
        }
        if (primaryWrapper?.getAppliedAd() != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", getLogTag() + ": (D) Skip load with ad already applied")
            }
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, AdError.NO_FILL.code, AdError.NO_FILL.message)
            return
        }

        val error = lastError
        if (error != null) {
            lock.unlock()
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, error.code, error.message)
            return
        }

        val wrapper = CoreAdWrapper(adFormat, priceFloor, listener)
        bridge.setWrapper(wrapper)
        // A third load while both slots are taken fails with "Invalid state".
        if (primaryWrapper == null)
            primaryWrapper = wrapper
        else if (secondaryWrapper == null)
            secondaryWrapper = wrapper
        else {
            lock.unlock()
            Log.println(Log.ERROR, "CAS.AI", getLogTag() + ": Invalid load state. Try to load more then 2 floors in same time")
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 10, "Invalid state")
            return
        }
        if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", wrapper.logTag + ": (D) Load core ad")
        }

        // A pending request is joined instead of restarted. If an ad is already held, the success
        // path is replayed so the new wrapper can claim it; otherwise the wrapper waits for the
        // callback.
        val pendingRequest = adRequest
        if (pendingRequest != null) {
            val ad = currentAd
            lock.unlock()
            if (ad != null) {
                onAdLoadSuccess(pendingRequest, ad)
            }
            return
        }
        val newRequest: MediationMutableAdUnitRequest = try {
            MediationAdFactory.buildRequest(adFormat)
        } catch (e: Throwable) {
            primaryWrapper = null
            lock.unlock()
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, 0, e.message)
            return
        }
        // The request is published before unlocking, so a concurrent loadAd joins it instead of
        // building another one.
        adRequest = newRequest
        lock.unlock()
        with(newRequest) {
            this@CoreAdBridge.adSize?.let {
                this.adSize = it
            }
            this.sourceId = 33
            initAndLoadAd(this@CoreAdBridge)
        }
    }

    /**
     * Stores the loader without taking the lock; both result callbacks clear it.
     */
    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        adLoader = loader
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        // The state is reset under the lock, and the wrappers are notified only after it is released.
        lock.lock()
        val primary = primaryWrapper
        val second = secondaryWrapper

        lastError = error
        adRequest = null
        adLoader = null
        primaryWrapper = null
        secondaryWrapper = null

        lock.unlock()

        primary?.notifyFailed(error)
        second?.notifyFailed(error)
    }

    /**
     * Reached from the mediation layer, from loadAd's replay, and recursively after a below-floor
     * demotion.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        adLoader = null
        currentAd = ad
        val primary = primaryWrapper
        if (primary == null) {
            lock.unlock()
            val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.ERROR, "CAS.AI", getLogTag() + " > " + sourceName + ": (D) Core loaded but wrapper not found")
            return
        }
        if (primary.getAppliedAd() != null) {
            lock.unlock()
            val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.ERROR, "CAS.AI", primary.logTag + " > " + sourceName + ": (D) Core already applied to wrapper")
            return
        }
        // Example: a cost of 1.2 against primary floor 2.0 fails the primary, promotes a secondary
        // with floor 1.0, and retries the same ad on it. If there is no secondary, the ad stays in
        // currentAd.
        if (ad.costPerMille < primary.floor) {
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", primary.logTag + ": (D) Skip load ad bellow floor")
            val second = secondaryWrapper
            primaryWrapper = second
            secondaryWrapper = null
            lock.unlock()

            primary.notifyFailed(AdError.NO_FILL)

            val newPrimary = primaryWrapper
            if (second != null && newPrimary != null && newPrimary.getAppliedAd() == null) {
                if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                    val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                    Log.println(Log.VERBOSE, "CAS.AI", newPrimary.logTag + " > " + sourceName + ": (D) Handle second wrapper")
                }
                onAdLoadSuccess(request, ad)
            }
            return
        } else if (ad is MediationAdBid) {
            currentAd = null
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
                val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                Log.println(Log.DEBUG, "CAS.AI", primary.logTag + " > " + sourceName + ": (D) Select loaded bid and try load ad content")
            }
            val adContentRequest: MediationAdContentRequest = MediationAdFactory.buildRequest(ad, this, request)
            adRequest = adContentRequest
            lock.unlock()
            try {
                ad.loadAdContent(adContentRequest, 0.001, 14)
            } catch (e: Throwable) {
                // A throwing content load goes through the failure path, which resets both slots
                // and stores the error.
                onAdLoadFailure(request, AdError(e.message))
            }
            return
        }

        // Only a non-bid ad at or above the floor reaches this point. It stays in currentAd, so
        // reportLoss can still take it afterward.
        primary.applyAd(ad)
        ad.listener = primary

        // Clearing the request means a later loadAd does not join it, but that load is refused
        // while this primary has an applied ad.
        adRequest = null
        val second = secondaryWrapper
        secondaryWrapper = null
        lock.unlock()

        if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode) {
            val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", primary.logTag + " > " + sourceName + ": (D) Loaded ad content")
        }

        // Ad view formats pass the banner form of the request along with the ad.
        if (request.format.isAdView) {
            primary.notifyLoaded(request.forBannerAd(), ad)
        } else {
            primary.notifyLoaded(ad)
        }
        // A request delivers a single ad, so a waiting secondary is failed with no fill once the
        // primary is served.
        if (second != null) {
            if (MediationAdFactory.isDevLogsEnabled() && CAS.settings.debugMode)
                Log.println(Log.VERBOSE, "CAS.AI", second.logTag + ": (D) Skip with primary ad loaded already")
            second.notifyFailed(AdError.NO_FILL)
        }
    }

    /**
     * Reads the field without taking the lock.
     */
    fun getCurrentAd(): MediationAd? {
        return currentAd
    }
}
