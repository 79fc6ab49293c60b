package com.weldaro.godotyandexmobilesdk

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import kotlin.math.roundToInt

/** The plugin as a game uses it through the host; the screen is 320 x 470 dp at density 3. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class GodotYandexMobileSDKTest {
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host()
    }

    /** The signals received since the last read. */
    private fun signals(): List<List<Any?>> = host.godot.signals.toList().also { host.godot.signals.clear() }

    /**
     * ShadowLog keeps every line logged since the test began, so unlike signals, a second read
     * returns earlier messages again.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * single() throws unless the layout holds exactly one view, so each use also asserts that
     * there is only one banner.
     */
    private fun banner() = host.views.single()

    /**
     * Divides by the xxhdpi density of 3 and rounds, so a 300 x 150 pixel view gives 100 to 50.
     */
    private fun dpSize(view: View) = (view.width / 3f).roundToInt() to (view.height / 3f).roundToInt()

    /**
     * The whole gravity must equal TOP, which is stricter than Host.run: TOP combined with a
     * horizontal flag counts as not on top here.
     */
    private fun isOnTop(view: View) = (view.layoutParams as FrameLayout.LayoutParams).gravity == Gravity.TOP

    @Test
    fun appMetricaReportsEventsAndSessions() {
        host.call("initAppMetrics", "3f2504e0-4f89-11d3-9a0c-0305e82c3301")
        host.call("reportEvent", "start")
        host.call("reportEvent", "level", "{\"level\":3}")
        // The session lines come from the plugin's pause and resume hooks, which Host calls after
        // the activity's own lifecycle step.
        host.pause()
        host.resume()
        assertEquals(listOf(listOf("on_init_app_metrics_completed", true, "")), signals())
        assertEquals(
            listOf("Activated with API key 3f2504e0-4f89-11d3-9a0c-0305e82c3301", "Activity auto tracking enabled",
                "Event \"start\"", "Event \"level\" with {\"level\":3}", "Session paused", "Session resumed"),
            logs("AppMetrica")
        )
    }

    @Test
    fun appMetricaKeys() {
        // An empty key still reports success with an empty message, yet it must leave no
        // AppMetrica log line at all.
        host.call("initAppMetrics", "")
        assertEquals(listOf(listOf("on_init_app_metrics_completed", true, "")), signals())
        assertEquals(emptyList<String>(), logs("AppMetrica"))
        host.call("initAppMetrics", "not-a-key")
        val (name, success, message) = signals().single()
        assertEquals("on_init_app_metrics_completed", name)
        assertEquals(false, success)
        assertTrue(message as String, message.startsWith("java.lang.IllegalArgumentException: Invalid API key \"not-a-key\""))
    }

    @Test
    fun initMobileAds() {
        host.call("initMobileAds")
        assertEquals(listOf(listOf("on_init_mobile_ads_completed", true, "")), signals())
    }

    @Test
    fun loadBanner() {
        host.call("loadBanner", "demo-banner-admob", true, idle = false)
        assertEquals(false, host.call("isBannerLoaded"))
        host.idle()
        assertEquals(true, host.call("isBannerLoaded"))
        // Only the first signal is checked; the others from the same idle are drained unchecked by
        // this read.
        assertEquals(listOf("on_banner_load_status", true), signals()[0])
        assertTrue(isOnTop(banner()))
        assertEquals(320 to 50, dpSize(banner()))
        host.call("loadBanner", "demo-banner-admob", true, idle = false)
        // Called with idle = false as well, since its own idle would run the pending reload and
        // make the answer true.
        assertEquals(false, host.call("isBannerLoaded", idle = false))
    }

    @Test
    fun showAndHideBanner() {
        assertEquals(false, host.call("isBannerVisible"))
        host.call("loadBanner", "demo-banner-admob", false)
        host.call("hideBanner")
        assertEquals(false, host.call("isBannerVisible"))
        // Hiding must set GONE, not just INVISIBLE.
        assertEquals(View.GONE, banner().visibility)
        host.call("showBanner")
        assertEquals(true, host.call("isBannerVisible"))
    }

    @Test
    fun setBannerOnTopMovesTheBannerAndASizeChangeKeepsIt() {
        host.call("loadBanner", "demo-banner-admob", true)
        host.call("setFixedBannerSize", 100f, 60f, 9)
        assertTrue(isOnTop(banner()))
        // The move must hold even after a size change, which replaces the banner view.
        host.call("setBannerOnTop", false)
        assertFalse(isOnTop(banner()))
        host.call("resetBannerSize")
        assertFalse(isOnTop(banner()))
    }

    @Test
    fun sizeCallsReloadTheBannerAtItsNewSize() {
        // The size calls below emit the reload's signals during their own idle, so reloaded can
        // check them right away.
        host.call("loadBanner", "demo-banner-admob", false)
        var view = banner()
        fun reloaded(): View {
            assertNotSame(view, banner())
            // Impression signals follow a load, so they are skipped. The last other signal must be
            // on_banner_loaded; last throws if there is none.
            assertEquals("on_banner_loaded", signals().last { it[0] != "on_banner_impression" }[0])
            // Moves the reference forward, so each size call is compared with the banner it
            // replaced, not the first one.
            view = banner()
            return view
        }
        host.call("setFixedBannerSize", 100f, 60f, 9)
        assertEquals(100 to 60, dpSize(reloaded()))
        host.call("setInlineBannerSize", 200f, 80f, 9)
        assertEquals(200 to 80, dpSize(reloaded()))
        host.call("setStickyBannerSize", 150f, 9)
        // A sticky size is given only a width here, and only the width is asserted.
        assertEquals(150, dpSize(reloaded()).first)
        host.call("resetBannerSize")
        // Reset brings back the 320 dp width of the banner's first load.
        assertEquals(320, dpSize(reloaded()).first)
    }

    @Test
    fun dimensionsInDpFractionsAndPixelsWithDefaultsForZero() {
        host.call("loadBanner", "demo-banner-admob", false)
        fun fixed(width: Float, height: Float, type: Int): Pair<Int, Int> {
            host.call("setFixedBannerSize", width, height, type)
            return dpSize(banner())
        }
        // Zero width and height give 320 x 235 for every type, which is the full width and half of
        // the 470 dp height.
        assertEquals(320 to 235, fixed(0f, 0f, 9))
        // Type 18 reads fractions of the screen: 0.5 x 320 = 160 and 0.1 x 470 = 47.
        assertEquals(160 to 47, fixed(0.5f, 0.1f, 18))
        assertEquals(320 to 235, fixed(0f, 0f, 18))
        // Type 36 reads pixels: 300 / 3 = 100 and 150 / 3 = 50.
        assertEquals(100 to 50, fixed(300f, 150f, 36))
        assertEquals(320 to 235, fixed(0f, 0f, 36))
    }

    @Test
    fun removeBanner() {
        host.call("loadBanner", "demo-banner-admob", false)
        host.call("removeBanner")
        // Removal must take the view out of the layout, not just hide it.
        assertEquals(emptyList<View>(), host.views)
        assertEquals(false, host.call("isBannerLoaded"))
    }

    @Test
    fun bannerImpressionAndClick() {
        host.call("loadBanner", "demo-banner-admob", false)
        assertEquals(listOf("on_banner_impression", true, "{\"ad_unit_id\":\"demo-banner-admob\"}"), signals().last())
        host.tap()
        assertEquals(
            listOf(listOf("on_banner_clicked"), listOf("on_banner_left_application"), listOf("on_banner_returned_to_application_after_banner")),
            signals()
        )
    }

    @Test
    fun sameBannerIdReusesTheViewAnotherReplacesIt() {
        host.call("loadBanner", "demo-banner-admob", false)
        val view = banner()
        host.call("loadBanner", "demo-banner-admob", false)
        // Reloading the same unit must keep the very same view object; a different unit must get a
        // new one.
        assertSame(view, banner())
        host.call("loadBanner", "demo-banner-mytarget", false)
        assertNotSame(view, banner())
    }

    @Test
    fun failedBannerLoadRemovesTheView() {
        host.call("loadBanner", "R-M-123456-1", false)
        // Destructuring needs at least two signals, status first and then the failure; further
        // ones are ignored.
        val (status, failure) = signals()
        assertEquals(listOf("on_banner_load_status", false), status)
        assertEquals(listOf("on_banner_failed_to_load", 3), failure.take(2))
        assertEquals(emptyList<View>(), host.views)
        assertEquals(false, host.call("isBannerLoaded"))
    }

    @Test
    fun rewardedAd() {
        assertEquals(false, host.call("isRewardedAdLoaded"))
        host.call("loadRewardedAd", "demo-rewarded-admob")
        assertEquals(true, host.call("isRewardedAdLoaded"))
        host.call("showRewardedAd")
        // Showing consumes the ad, so it is no longer loaded afterwards.
        assertEquals(false, host.call("isRewardedAdLoaded"))
        assertEquals(
            listOf(listOf("on_rewarded_ad_load_status", true), listOf("on_rewarded_ad_loaded"), listOf("on_rewarded_ad_show"),
                listOf("on_rewarded_ad_impression", true, "{\"ad_unit_id\":\"demo-rewarded-admob\"}"),
                listOf("on_rewarded_ad_rewarded", "demo", 1), listOf("on_rewarded_ad_dismissed")),
            signals()
        )
    }

    @Test
    fun interstitialAd() {
        assertEquals(false, host.call("isInterstitialAdLoaded"))
        host.call("loadInterstitialAd", "demo-interstitial-admob")
        assertEquals(true, host.call("isInterstitialAdLoaded"))
        host.call("showInterstitialAd")
        assertEquals(false, host.call("isInterstitialAdLoaded"))
        assertEquals(
            listOf(listOf("on_interstitial_ad_load_status", true), listOf("on_interstitial_ad_loaded"), listOf("on_interstitial_ad_show"),
                listOf("on_interstitial_ad_impression", true, "{\"ad_unit_id\":\"demo-interstitial-admob\"}"),
                listOf("on_interstitial_ad_dismissed")),
            signals()
        )
    }

    @Test
    fun emptyUnitIdsTakeTheYandexDemoUnits() {
        host.call("loadBanner", "", false)
        host.call("loadRewardedAd", "")
        host.call("showRewardedAd")
        host.call("loadInterstitialAd", "")
        host.call("showInterstitialAd")
        // Keeps the JSON argument of each impression in emission order: banner, rewarded, then
        // interstitial.
        val units = signals().filter { it[0].toString().endsWith("_impression") }.map { it[2] }
        assertEquals(listOf("demo-banner-yandex", "demo-rewarded-yandex", "demo-interstitial-yandex").map { "{\"ad_unit_id\":\"$it\"}" }, units)
    }

    @Test
    fun loadsAndShowsAreRefusedWhileOneIsUnderWay() {
        // Both kinds run on the same Host, one after the other, so each round must leave its kind
        // idle again.
        for (kind in listOf("Rewarded", "Interstitial")) {
            val prefix = "on_${kind.lowercase()}_ad_"
            host.call("load${kind}Ad", "", idle = false)
            // The first load is still queued, so this second one must be refused with -1000 before
            // any idle, without going through the looper.
            host.call("load${kind}Ad", "", idle = false)
            assertEquals(listOf(prefix + "failed_to_load", -1000), signals().last().take(2))
            host.idle()
            host.call("show${kind}Ad", idle = false)
            // The first show has not run yet, so a second show must be refused.
            host.call("show${kind}Ad", idle = false)
            assertEquals(prefix + "failed_to_show", signals().last()[0])
            // A load is also refused while a show is under way.
            host.call("load${kind}Ad", "", idle = false)
            assertEquals(listOf(prefix + "failed_to_load", -1000), signals().last().take(2))
            host.idle()
            // Once the show has finished, loading works again and ends with the loaded signal.
            host.call("load${kind}Ad", "")
            assertEquals(listOf(prefix + "loaded"), signals().last())
        }
    }

    @Test
    fun setDebugTurnsThePluginLogOnAndOff() {
        // With debug off, even a missing banner must log nothing under the godot tag.
        host.call("showBanner")
        assertEquals(emptyList<String>(), logs("godot"))
        host.call("setDebug", true)
        assertEquals(true, host.call("isDebug"))
        host.call("showBanner")
        assertEquals(listOf("GodotYandexMobileSDK: Banner not found"), logs("godot"))
        host.call("setDebug", false)
        host.call("showBanner")
        // The count stays 1 because ShadowLog still holds the earlier line and debug off adds no
        // new one.
        assertEquals(1, logs("godot").size)
    }

    @Test
    fun onMainDestroyReleasesTheBannerAndTheAds() {
        host.call("loadBanner", "", false)
        host.call("loadRewardedAd", "")
        host.call("loadInterstitialAd", "")
        // Leaves a second banner load pending, so destroy must also silence a load whose callback
        // has not run yet.
        host.call("loadBanner", "", false, idle = false)
        // Drains the signals of the earlier loads, so the check below sees only what destroy and
        // its idle produce.
        signals()
        host.destroy()
        assertEquals(emptyList<View>(), host.views)
        // Empty even though the pending load's callback runs during destroy's idle.
        assertEquals(emptyList<List<Any?>>(), signals())
        for (loaded in listOf("isBannerLoaded", "isRewardedAdLoaded", "isInterstitialAdLoaded")) {
            assertEquals(false, host.call(loaded))
        }
    }
}
