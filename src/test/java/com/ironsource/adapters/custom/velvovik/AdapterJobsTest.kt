/*
 * Drives the adapter through host-shaped calls under Robolectric. hostNetwork refills the stub
 * core's global networks list, recorder captures each listener call, and idle runs the main
 * looper, where the stub core posts its answers. The tests then compare the recorded calls, in
 * order, with the expected ones. Because networks is global and is cleared on each setup, every
 * test sees only its own ads.
 */
package com.ironsource.adapters.custom.velvovik

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings
import com.velvovik.adapters.ironsource.core.AdapterBridge
import com.velvovik.adapters.ironsource.core.CoreAdBridge
import com.velvovik.mediation.api.MediationAdFactory.networks
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.sdk.AdFormat.BANNER
import com.velvovik.sdk.AdFormat.INTERSTITIAL
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

/**
 * Each entry is a method name followed by its arguments.
 */
typealias Calls = ArrayList<List<Any?>>

/**
 * This counter gives each network a distinct name, such as Velvovik1 and then Velvovik2.
 */
private var networkCount = 0

/** A network of the host, new for each call, whose core holds the given ads. */
fun hostNetwork(vararg ads: MediationAd) = NetworkSettings("Velvovik" + ++networkCount).apply {
    networks.apply { clear(); addAll(ads) }
    applicationSettings = JSONObject().put("customNetwork", providerName).put("customNetworkAdapterName",
        "VelvovikCustomAdapter").put("customNetworkPackage", "com.ironsource.adapters.custom.velvovik")
}

/**
 * A null floor is stored as a null value under "floor", which AdDataUtils.readFloor reads as null.
 */
fun adData(floor: String?) = AdData("", mapOf("floor" to floor), emptyMap())

/** A host listener of every kind that writes down each call it receives. */
fun <T> recorder(calls: Calls): T = Proxy.newProxyInstance(NetworkSettings::class.java.classLoader,
    arrayOf(InterstitialAdListener::class.java, BannerAdListener::class.java, NetworkInitializationListener::class.java)
) { _, method, args ->
    calls.add(listOf(method.name) + args.orEmpty().map { (it as? LayoutParams)?.run { "${width}x$height" } ?: it }); null
} as T

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).get()

/**
 * The interstitial is returned so that tests can then show or destroy it.
 */
fun loadInterstitial(network: NetworkSettings, floor: String, calls: Calls) =
    VelvovikCustomInterstitial(network).apply { loadAd(adData(floor), getApplication(), recorder(calls)) }

/**
 * The stub core answers loads in posted main-looper tasks, so a load's outcome reaches its
 * listener only after this runs.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class AdapterJobsTest {
    private val first = Calls()
    private val second = Calls()
    // This is the full text of AdError.NO_FILL as the wrapper reports it.
    private val noFill = "[onAdLoadFailed, ADAPTER_ERROR_TYPE_NO_FILL, 3, No Fill]"
    // This is an open prefix; each test closes it with the rest of the refusal message.
    private val refused = "[onAdLoadFailed, ADAPTER_ERROR_TYPE_NO_FILL, 10, Invalid"

    private fun ad(price: Double) = MediationAd(INTERSTITIAL, 1, "A", price)
    private fun bid(price: Double) = MediationAdBid(INTERSTITIAL, 32, "B", price)

    // This loads straight on a CoreAdBridge with a spare AdapterBridge, recording into first.
    private fun coreBridge(ad: MediationAd, floor: String?) = CoreAdBridge(INTERSTITIAL, null).apply {
        networks.apply { clear(); add(ad) }
        loadAd(adData(floor), AdapterBridge(INTERSTITIAL), recorder(first))
    }

    @Test
    fun bidContentLoadsAndShows() {
        // The bid's content is posted, so the load succeeds only after idle; showing then gives
        // opened and closed from the stub's show.
        val ad = loadInterstitial(hostNetwork(bid(2.0)), "1", first)
        idle()
        if (ad.isAdAvailable(adData("1"))) ad.showAd(adData("1"), activity(), recorder(first))
        assertEquals("[[onAdLoadSuccess], [onAdOpened], [onAdClosed]]", "$first")
    }

    @Test
    fun bannerGetsViewAndLayout() {
        // The expected 320x50 layout means the density scale is 1 under this Robolectric setup.
        val view = View(getApplication())
        VelvovikCustomBanner(hostNetwork(MediationAd(BANNER, 1, "A", 2.0, view)))
            .loadAd(adData("1"), activity(), ISBannerSize.BANNER, recorder(first))
        idle()
        assertEquals(listOf(listOf("onAdLoadSuccess", view, "320x50")), first)
    }

    @Test
    fun secondFloorTakesAdBelowFirstAndThirdIsRefused() {
        // The floors 2, 1 and 0.5 share one waterfall. The 0.5 load is refused with an
        // invalid-state message at once, so it is recorded before anything else. After idle, the
        // 1.5 ad goes to floor 1 and floor 2 gets no fill.
        val network = hostNetwork(ad(1.5))
        loadInterstitial(network, "2", first)
        loadInterstitial(network, "1", second)
        loadInterstitial(network, "0.5", first)
        idle()
        assertEquals("[$refused state], $noFill] [[onAdLoadSuccess]]", "$first $second")
    }

    @Test
    fun laterFloorTakesArrivedAdWithoutNewLoadThenFloorsAreRefused() {
        // The 1.5 ad arrives while only floor 3 waits, and that floor gets no fill. Floor 1 then
        // takes the ad without idle, and floor 0.5 gets no fill. The networks size of 1 shows that
        // the 1.2 ad was never loaded.
        val network = hostNetwork(ad(1.5), ad(1.2))
        loadInterstitial(network, "3", first)
        idle()
        loadInterstitial(network, "1", second)
        loadInterstitial(network, "0.5", second)
        assertEquals("[$noFill] [[onAdLoadSuccess], $noFill] 1", "$first $second ${networks.size}")
    }

    @Test
    fun failureReachesEveryFloorSticksAndNextWaterfallLoadsAnew() {
        // With no ads, floors 2 and 1 both fail. Floor 0.5 also fails even though an ad is added
        // right after, so the failure sticks for that waterfall. Repeating floor 2 starts a new
        // waterfall, which loads the 2.5 ad.
        val network = hostNetwork()
        loadInterstitial(network, "2", first)
        loadInterstitial(network, "1", first)
        idle()
        loadInterstitial(network, "0.5", first)
        networks.add(ad(2.5))
        loadInterstitial(network, "2", second)
        idle()
        assertEquals("[$noFill, $noFill, $noFill] [[onAdLoadSuccess]]", "$first $second")
    }

    @Test
    fun hostCallsInitShowWithNothingAndDestroy() {
        // The show comes before idle, so no ad is applied yet and it fails. The destroy comes
        // after idle, once held has been applied, and so destroys it.
        val held = ad(2.0)
        val ad = loadInterstitial(hostNetwork(held), "1", second)
        VelvovikCustomAdapter().init(adData(null), getApplication(), recorder(first))
        ad.showAd(adData("1"), activity(), recorder(first))
        idle()
        ad.destroyAd(adData("1"))
        assertEquals("[[onInitSuccess], [onAdShowFailed, 509, No ad to show]] true", "$first ${held.isDestroyed}")
    }

    @Test
    fun floorTextIsReadOrRefusedWithNoLoadAndSetsFallbackFloor() {
        // Null and unreadable floors are refused with the floor in the message, and the remaining
        // network ad shows that neither started a load.
        coreBridge(ad(2.0), null)
        coreBridge(ad(2.0), "abc")
        idle()
        assertEquals("[$refused floor: null], $refused floor: abc]] 1", "$first ${networks.size}")
        // The comma text "1,25" is accepted; the fallback floors for these two texts are asserted
        // as 0.75 and 0.01.
        assertEquals(listOf(0.75, 0.01), listOf("1,25", "0.3").map { coreBridge(ad(2.0), it).getFallbackFloor() })
    }

    @Test
    fun lostBidGetsLossNoticeAndLostAdIsDestroyed() {
        // valued and unused load at floor 2 and are then given a loss at 1.8: the bid records
        // (102, 1.8) and the plain ad is destroyed. lost fails at floor 2, so the repeated floor 2
        // replaces a waterfall with no ad, and its reportLoss(0.0, 0) reaches the bid as (102,
        // 0.01).
        val (lost, valued, unused) = Triple(bid(1.5), bid(1.5), ad(1.5))
        listOf(valued, unused).map { coreBridge(it, "2").apply { idle() } }.forEach { it.reportLoss(1.8, 0) }
        val network = hostNetwork(lost)
        loadInterstitial(network, "2", first)
        idle()
        loadInterstitial(network, "2", first)
        assertEquals("(102, 0.01) (102, 1.8) true", "${lost.loss} ${valued.loss} ${unused.isDestroyed}")
    }
}
