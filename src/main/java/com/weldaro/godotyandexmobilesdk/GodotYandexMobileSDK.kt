/*
 * Bridges a Godot game on Android to the Yandex Mobile Ads SDK (banner, rewarded and interstitial
 * ads) and to AppMetrica analytics. Scripts call the @UsedByGodot methods, and every outcome comes
 * back as one of the Godot signals declared in getPluginSignals. Nearly all work is posted with
 * runOnUiThread, and the shared mutable fields (banner view, unit id, loaders, loaded ads and
 * their busy flags) are changed there. Banners live in the FrameLayout that onMainCreate returns,
 * so banner calls can only place a view after it has run. Each full-screen ad goes through load,
 * then one show, and is dropped on dismissal or show failure, so it must be loaded again before
 * the next show.
 */
package com.weldaro.godotyandexmobilesdk

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

import kotlin.math.roundToInt

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Plugin instance that owns all ad and analytics state for one Godot host; the banner, rewarded
 * and interstitial sections share only the log helper, the debug switch and the activity.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class GodotYandexMobileSDK(godot: Godot) : GodotPlugin(godot) {

    /**
     * Constants shared with scripts. The DIMENSION_TYPE_* bit flags choose how the size setters
     * read their numbers, the SIGNAL_* strings must match the names registered in
     * getPluginSignals, and the DEMO_* strings are ad unit ids.
     */
    companion object {
        /**
         * Width flags occupy bits 0 to 2 and height flags bits 3 to 5, each height flag being its
         * width counterpart times 8. calculateDimension relies on this layout to find a side's
         * bit. Flags for both sides can be OR-ed, e.g. WIDTH_PERCENT or
         * HEIGHT_DENSITY_INDEPENDENT_PIXEL = 0x2 or 0x8 = 0xA.
         */
        const val DIMENSION_TYPE_WIDTH_DENSITY_INDEPENDENT_PIXEL = 0x1
        const val DIMENSION_TYPE_WIDTH_PERCENT = 0x1 shl 1
        const val DIMENSION_TYPE_WIDTH_PIXEL = 0x1 shl 2
        const val DIMENSION_TYPE_HEIGHT_DENSITY_INDEPENDENT_PIXEL = 0x1 shl 3
        const val DIMENSION_TYPE_HEIGHT_PERCENT = 0x1 shl 4
        const val DIMENSION_TYPE_HEIGHT_PIXEL = 0x1 shl 5
        /**
         * 0x4 or 0x20 = 0x24. The pixel bits are never tested directly: a side is read as pixels
         * whenever neither its dp bit nor its percent bit is set, so any mask without those bits
         * behaves like this one.
         */
        const val DIMENSION_TYPE_SIZE_PIXEL = DIMENSION_TYPE_WIDTH_PIXEL or DIMENSION_TYPE_HEIGHT_PIXEL

        const val SIGNAL_INIT_APP_METRICS_COMPLETED = "on_init_app_metrics_completed"
        const val SIGNAL_INIT_MOBILE_ADS_COMPLETED = "on_init_mobile_ads_completed"

        /**
         * getActualID substitutes the *_YANDEX id of each group when a load call receives an empty
         * id.
         */
        const val DEMO_BANNER_YANDEX = "demo-banner-yandex"
        const val DEMO_BANNER_ADMOB = "demo-banner-admob"
        const val DEMO_BANNER_MYTARGET = "demo-banner-mytarget"
        const val DEMO_BANNER_UNITYADS = "demo-banner-unityads"
        const val SIGNAL_BANNER_LOADED = "on_banner_loaded"
        const val SIGNAL_BANNER_FAILED_TO_LOAD = "on_banner_failed_to_load"
        const val SIGNAL_BANNER_LOAD_STATUS = "on_banner_load_status"
        const val SIGNAL_BANNER_CLICKED = "on_banner_clicked"
        const val SIGNAL_BANNER_LEFT_APPLICATION = "on_banner_left_application"
        const val SIGNAL_BANNER_RETURNED_TO_APPLICATION_AFTER_BANNER = "on_banner_returned_to_application_after_banner"
        const val SIGNAL_BANNER_IMPRESSION = "on_banner_impression"

        const val DEMO_REWARDED_YANDEX = "demo-rewarded-yandex"
        const val DEMO_REWARDED_ADMOB = "demo-rewarded-admob"
        const val DEMO_REWARDED_MYTARGET = "demo-rewarded-mytarget"
        const val DEMO_REWARDED_UNITYADS = "demo-rewarded-unityads"
        const val SIGNAL_REWARDED_AD_LOADED = "on_rewarded_ad_loaded"
        const val SIGNAL_REWARDED_AD_FAILED_TO_LOAD = "on_rewarded_ad_failed_to_load"
        const val SIGNAL_REWARDED_AD_LOAD_STATUS = "on_rewarded_ad_load_status"
        const val SIGNAL_REWARDED_AD_SHOW = "on_rewarded_ad_show"
        const val SIGNAL_REWARDED_AD_FAILED_TO_SHOW = "on_rewarded_ad_failed_to_show"
        const val SIGNAL_REWARDED_AD_DISMISSED = "on_rewarded_ad_dismissed"
        const val SIGNAL_REWARDED_AD_CLICKED = "on_rewarded_ad_clicked"
        const val SIGNAL_REWARDED_AD_IMPRESSION = "on_rewarded_ad_impression"
        const val SIGNAL_REWARDED_AD_REWARDED = "on_rewarded_ad_rewarded"

        const val DEMO_INTERSTITIAL_YANDEX = "demo-interstitial-yandex"
        const val DEMO_INTERSTITIAL_ADMOB = "demo-interstitial-admob"
        const val DEMO_INTERSTITIAL_MYTARGET = "demo-interstitial-mytarget"
        const val DEMO_INTERSTITIAL_UNITYADS = "demo-interstitial-unityads"
        const val SIGNAL_INTERSTITIAL_AD_LOADED = "on_interstitial_ad_loaded"
        const val SIGNAL_INTERSTITIAL_AD_FAILED_TO_LOAD = "on_interstitial_ad_failed_to_load"
        const val SIGNAL_INTERSTITIAL_AD_LOAD_STATUS = "on_interstitial_ad_load_status"
        const val SIGNAL_INTERSTITIAL_AD_SHOW = "on_interstitial_ad_show"
        const val SIGNAL_INTERSTITIAL_AD_FAILED_TO_SHOW = "on_interstitial_ad_failed_to_show"
        const val SIGNAL_INTERSTITIAL_AD_DISMISSED = "on_interstitial_ad_dismissed"
        const val SIGNAL_INTERSTITIAL_AD_CLICKED = "on_interstitial_ad_clicked"
        const val SIGNAL_INTERSTITIAL_AD_IMPRESSION = "on_interstitial_ad_impression"
    }

    /**
     * Gates all output of log. It is off by default, so exceptions caught in the pause, resume and
     * reportEvent handlers leave no trace unless setDebug(true) was called.
     */
    private var debug = false

    override fun getPluginName(): String {
        return "GodotYandexMobileSDK"
    }

    /**
     * Container for banner views, created in onMainCreate. It is null before that and after
     * onMainDestroy; then initBanner adds nothing and removeBanner only logs.
     */
    private var layout: FrameLayout? = null

    /**
     * Unit id the current bannerAdView was set up with. loadBanner compares it with the requested
     * id to decide between reloading and rebuilding the view. removeBanner clears it together with
     * bannerAdView and bannerAdViewLoaded.
     */
    private var bannerAdViewUnitId: String? = null
    private var bannerAdView: BannerAdView? = null
    /**
     * Set only by the listener's onAdLoaded and reset before each loadAd, so isBannerLoaded reads
     * false while a reload is pending.
     */
    private var bannerAdViewLoaded = false
    /**
     * Edge used when the current view was built, kept so applyBannerAdSize can rebuild the banner
     * in the same place.
     */
    private var isBannerOnTop: Boolean = false
    // Falls back to a sticky size for the full screen width when no size was set
    private var adSize: BannerAdSize? = null
        get() {
            // Yields null only when no size is stored and there is no activity; initBanner then
            // builds no view.
            return field ?: activity?.let {
                BannerAdSize.stickySize(
                    it,
                    getDpSize().width
                )
            }
        }

    /**
     * An empty id selects the given demo id. Any other string, including one made only of blanks,
     * passes through unchanged.
     */
    private fun getActualID(id: String, default: String): String {
        return if (id.isEmpty()) default else id
    }

    // Converts a value to dp according to the dp, percent or pixel flag set for the side in dimensionType
    @Suppress("SameParameterValue")
    private fun calculateDimension(value: Float, screenSide: Int, scale: Float, dimensionType: Int, isWidth: Boolean): Int {
        // Height flags equal the width flags times 8, so multiplying by this corrector picks the
        // bit for the side being computed.
        val widthOrHeightCorrector = if (isWidth) 1 else 8
        // Default used when no positive value is given: the whole screen width, but only half of
        // the screen height.
        val percentCorrector = if (isWidth) 1.0f else 0.5f
        // Non-zero when this side's dp flag is set. This branch wins even if the same side's
        // percent flag is also set.
        val calculateFromDensityIndependentPixelsType = dimensionType and (DIMENSION_TYPE_WIDTH_DENSITY_INDEPENDENT_PIXEL * widthOrHeightCorrector)
        val calculatedValue = if (calculateFromDensityIndependentPixelsType != 0) {
            // A positive value is already in dp and is used as is. Zero or a negative value falls
            // back to the default fraction of the screen, converted to dp.
            val proposedValue = value.takeIf { it > 0.0f }
            proposedValue ?: (percentCorrector * screenSide / scale)
        }
        else {
            // Reached when the dp bit for this side is clear; a clear percent bit as well means
            // pixel input.
            val calculateFromPercentType = DIMENSION_TYPE_WIDTH_PERCENT * widthOrHeightCorrector
            if ((dimensionType and calculateFromPercentType) == 0) {
                // Pixel input: a positive value is divided by density. For example, height 0 with
                // DIMENSION_TYPE_SIZE_PIXEL on a screen 2400 px high at density 2.75 gives 2400 *
                // 0.5 / 2.75 = 436.4, so 436 dp.
                val proposedValue = value.takeIf { it > 0.0f }
                val proposedValueFromPercent = screenSide * percentCorrector
                val realProposedValue = proposedValue ?: proposedValueFromPercent
                (realProposedValue / scale)
            } else {
                // The percent value is multiplied by the side directly, so 1.0 means the whole
                // side. Width 0.5 on a 1080 px screen at density 2.75 gives 0.5 * 1080 / 2.75 =
                // 196.4, so 196 dp. A non-positive value uses the default fraction.
                val realValueFromPercentWithCorrection = value.takeIf { it > 0.0f } ?: percentCorrector
                realValueFromPercentWithCorrection * screenSide / scale
            }
        }
        // Rounded to the nearest whole dp because Size and the BannerAdSize factories used with it
        // take Int values.
        return calculatedValue.roundToInt()
    }

    /**
     * The defaults (0, 0, pixel type) yield the full screen width and half the screen height in
     * dp. For example, 1080 x 2400 px at density 2.75 gives 393 x 436. Without an activity it
     * returns 0 x 0.
     */
    private fun getDpSize(widthDimension: Float = 0.0f, heightDimension: Float = 0.0f, type: Int = DIMENSION_TYPE_SIZE_PIXEL): Size {
        return activity?.let {
            val dm = it.resources.displayMetrics
            val calculatedWidth = calculateDimension(widthDimension, dm.widthPixels, dm.density, type, true)
            val calculatedHeight = calculateDimension(heightDimension, dm.heightPixels, dm.density, type, false)
            Size(calculatedWidth, calculatedHeight)
        } ?: Size(0, 0)
    }

    /**
     * A banner's size is set only when initBanner builds its view, so a new size is applied by
     * removing the current view and loading again with the stored unit id and edge. With no
     * banner, or no unit id, the new size just waits for the next loadBanner.
     */
    private fun applyBannerAdSize() {
        val self = this
        runOnUiThread {
            if (self.bannerAdView != null) {
                // Copied before removeBanner because removal clears bannerAdViewUnitId.
                val tempBannerAdViewUnitId = bannerAdViewUnitId
                if (tempBannerAdViewUnitId != null) {
                    self.removeBanner()
                    self.loadBanner(tempBannerAdViewUnitId, isBannerOnTop)

                }
            }
        }
    }

    @UsedByGodot
    fun resetBannerSize() {
        // Clearing the stored size makes the adSize getter supply a full-width sticky size again.
        adSize = null
        applyBannerAdSize()
    }

    /**
     * Converts width and height with the given flags through getDpSize. Without an activity the
     * call does nothing and the previous size stays in effect.
     */
    @UsedByGodot
    fun setFixedBannerSize(width: Float, height: Float, type: Int) {
        activity?.let {
            val size = getDpSize(width, height, type)
            adSize = BannerAdSize.fixedSize(it, size.width, size.height)
            applyBannerAdSize()
        }
    }

    /**
     * Same conversion as setFixedBannerSize, with maxHeight as the height limit passed to the
     * inline size.
     */
    @UsedByGodot
    fun setInlineBannerSize(width: Float, maxHeight: Float, type: Int) {
        activity?.let {
            val size = getDpSize(width, maxHeight, type)
            adSize = BannerAdSize.inlineSize(it, size.width, size.height)
            applyBannerAdSize()
        }
    }

    /**
     * Only the width is converted; the height part of the result is unused. With width 0 and pixel
     * type the banner spans the full screen width.
     */
    @UsedByGodot
    fun setStickyBannerSize(width: Float, type: Int) {
        activity?.let {
            val size = getDpSize(width, 0.0f, type)
            adSize = BannerAdSize.stickySize(it, size.width)
            applyBannerAdSize()
        }
    }

    /**
     * Writes under the "godot" tag only while debug is on. 'd', 'i', 'w' and 'e' pick the matching
     * level, and any other char logs as verbose.
     */
    private fun log(level: Char, message: String) {
        if (!isDebug()) {
            return
        }
        when (level) {
            'd' -> { Log.d("godot", message) }
            'i' -> { Log.i("godot", message) }
            'w' -> { Log.w("godot", message) }
            'e' -> { Log.e("godot", message) }
            else -> { Log.v("godot", message) }
        }
    }

    private fun log(message: String) {
        log('d', message)
    }

    /**
     * Stores an explicit full-width sticky size first. It then creates the FrameLayout that
     * banners are attached to and hands it to Godot as the plugin's view.
     */
    @Suppress("RedundantOverride")
    override fun onMainCreate(activity: Activity): View? {
        setStickyBannerSize(0.0f, DIMENSION_TYPE_SIZE_PIXEL)
        val layout = FrameLayout(activity)
        this.layout = layout
        return layout
    }

    @Suppress("RedundantOverride")
    override fun onMainDestroy() {
        removeBanner()

        // The destroy helpers receive the current ad as an argument, so nulling the field right
        // after does not change which ad they unhook.
        destroyRewardedAdLoader()
        destroyRewardedAd(rewardedAd)
        rewardedAd = null

        destroyInterstitialAdLoader()
        destroyInterstitialAd(interstitialAd)
        interstitialAd = null

        layout = null
    }

    /**
     * Pauses the AppMetrica session for the activity. Any exception is caught and only logged in
     * debug mode.
     */
    @Suppress("RedundantOverride")
    override fun onMainPause() {
        runOnUiThread {
            try {
                AppMetrica.pauseSession(activity)
            }

            catch (e: Exception) {
                log(e.toString())
            }
        }
    }

    @Suppress("RedundantOverride")
    override fun onMainResume() {
        runOnUiThread {
            try {
                AppMetrica.resumeSession(activity)
            }

            catch (e: Exception) {
                log(e.toString())
            }
        }
    }

    /**
     * Declares each signal with its argument types, which emitSignal calls must match in count and
     * order. Load failures carry (Int code, String description), impressions (Boolean data
     * present, String raw data), rewards (String type, Int amount), show failures one String, and
     * init results (Boolean success, String error text).
     */
    override fun getPluginSignals(): MutableSet<SignalInfo> {
        return mutableSetOf(
            SignalInfo(SIGNAL_BANNER_LOADED),
            SignalInfo(SIGNAL_BANNER_FAILED_TO_LOAD, Int::class.javaObjectType, String::class.java),
            SignalInfo(SIGNAL_BANNER_LOAD_STATUS, Boolean::class.javaObjectType),
            SignalInfo(SIGNAL_BANNER_CLICKED),
            SignalInfo(SIGNAL_BANNER_LEFT_APPLICATION),
            SignalInfo(SIGNAL_BANNER_RETURNED_TO_APPLICATION_AFTER_BANNER),
            SignalInfo(SIGNAL_BANNER_IMPRESSION, Boolean::class.javaObjectType, String::class.java),

            SignalInfo(SIGNAL_REWARDED_AD_LOADED),
            SignalInfo(SIGNAL_REWARDED_AD_FAILED_TO_LOAD, Int::class.javaObjectType, String::class.java),
            SignalInfo(SIGNAL_REWARDED_AD_LOAD_STATUS, Boolean::class.javaObjectType),
            SignalInfo(SIGNAL_REWARDED_AD_SHOW),
            SignalInfo(SIGNAL_REWARDED_AD_FAILED_TO_SHOW, String::class.java),
            SignalInfo(SIGNAL_REWARDED_AD_DISMISSED),
            SignalInfo(SIGNAL_REWARDED_AD_CLICKED),
            SignalInfo(SIGNAL_REWARDED_AD_IMPRESSION, Boolean::class.javaObjectType, String::class.java),
            SignalInfo(SIGNAL_REWARDED_AD_REWARDED, String::class.java, Int::class.javaObjectType),

            SignalInfo(SIGNAL_INTERSTITIAL_AD_LOADED),
            SignalInfo(SIGNAL_INTERSTITIAL_AD_FAILED_TO_LOAD, Int::class.javaObjectType, String::class.java),
            SignalInfo(SIGNAL_INTERSTITIAL_AD_LOAD_STATUS, Boolean::class.javaObjectType),
            SignalInfo(SIGNAL_INTERSTITIAL_AD_SHOW),
            SignalInfo(SIGNAL_INTERSTITIAL_AD_FAILED_TO_SHOW, String::class.java),
            SignalInfo(SIGNAL_INTERSTITIAL_AD_DISMISSED),
            SignalInfo(SIGNAL_INTERSTITIAL_AD_CLICKED),
            SignalInfo(SIGNAL_INTERSTITIAL_AD_IMPRESSION, Boolean::class.javaObjectType, String::class.java),

            SignalInfo(SIGNAL_INIT_APP_METRICS_COMPLETED, Boolean::class.javaObjectType, String::class.java),
            SignalInfo(SIGNAL_INIT_MOBILE_ADS_COMPLETED, Boolean::class.javaObjectType, String::class.java),
        )
    }

    /**
     * An empty apiKey skips activation yet still reports success. An exception during activation
     * reports false with the exception text, and a missing activity reports false with a fixed
     * message.
     */
    @UsedByGodot
    fun initAppMetrics(apiKey: String) {
        val self = this
        runOnUiThread {
            val localActivity = self.activity
            if (localActivity != null) {
                try {
                    if (apiKey.isNotEmpty()) {
                        val config = AppMetricaConfig.newConfigBuilder(apiKey).withLogs().build()
                        AppMetrica.activate(localActivity.applicationContext, config)
                        AppMetrica.enableActivityAutoTracking(localActivity.application)
                    }

                    self.emitSignal(SIGNAL_INIT_APP_METRICS_COMPLETED, true, "")
                }

                catch (e: Exception) {
                    self.log('e', e.toString())
                    self.emitSignal(SIGNAL_INIT_APP_METRICS_COMPLETED, false, e.toString())
                }
            }

            else {
                self.emitSignal(SIGNAL_INIT_APP_METRICS_COMPLETED, false, "Activity not found.")
            }
        }
    }

    /**
     * Success is emitted from the SDK's completion callback, not when initialize returns. False is
     * emitted only when there is no activity, since the callback here takes no error argument.
     */
    @UsedByGodot
    fun initMobileAds() {
        val self = this
        runOnUiThread {
            val localActivity = self.activity
            if (localActivity != null) {
                // Initializing the Mobile Ads SDK
                MobileAds.initialize(
                    localActivity
                ) {
                    self.log("${self.pluginName} initialized")
                    self.emitSignal(SIGNAL_INIT_MOBILE_ADS_COMPLETED, true, "")
                }
            }

            else {
                self.emitSignal(SIGNAL_INIT_MOBILE_ADS_COMPLETED, false, "Activity not found.")
            }
        }
    }

    @UsedByGodot
    fun setDebug(value: Boolean) {
        debug = value
    }

    @UsedByGodot
    fun isDebug(): Boolean {
        return debug
    }

    private fun logBannerNotFound() {
        log('w', "$pluginName: Banner not found")
    }

    /**
     * Returns null without an activity or an ad size. The view spans the layout's width with
     * wrapped height at the top or bottom edge. It is added to layout before any ad is requested,
     * so the caller still has to set the unit id and call loadAd.
     */
    private fun initBanner(isOnTop: Boolean): BannerAdView? {
        val localActivity = activity ?: return null
        val adSize = adSize ?: return null
        val param = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            if (isOnTop) {
                Gravity.TOP
            } else {
                Gravity.BOTTOM
            }
        )
        val adView = BannerAdView(localActivity)
        adView.setBackgroundColor(Color.TRANSPARENT)
        adView.setAdSize(adSize)
        // The listener captures this adView, so removals it triggers target this view even after
        // bannerAdView has been replaced.
        adView.setBannerAdEventListener(object : BannerAdEventListener {
            override fun onAdLoaded() {
                // If the activity was destroyed while the request was pending, the view is
                // detached and destroyed and no signal is sent.
                if (localActivity.isDestroyed) {
                    try {
                        removeBanner(adView)
                        adView.destroy()
                    }

                    catch (e: Exception) {
                        log('e', e.toString())
                    }
                } else {
                    log('w', "$pluginName: onBannerAdLoaded")
                    bannerAdViewLoaded = true
                    emitSignal(SIGNAL_BANNER_LOAD_STATUS, true)
                    emitSignal(SIGNAL_BANNER_LOADED)
                }
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                log('w', "$pluginName: onBannerAdFailedToLoad. Error: " + error.code + ". Description: \"" + error.description + "\"")
                // Removing the failed view also clears bannerAdView when it is the current banner,
                // so the next loadBanner builds a fresh view.
                removeBanner(adView)
                emitSignal(SIGNAL_BANNER_LOAD_STATUS, false)
                emitSignal(SIGNAL_BANNER_FAILED_TO_LOAD, error.code, error.description)
            }

            override fun onAdClicked() {
                log('w', "$pluginName: onBannerAdClicked")
                emitSignal(SIGNAL_BANNER_CLICKED)
            }

            override fun onLeftApplication() {
                log('w', "$pluginName: onBannerAdLeftApplication")
                emitSignal(SIGNAL_BANNER_LEFT_APPLICATION)
            }

            override fun onReturnedToApplication() {
                log('w', "$pluginName: onReturnedToApplicationAfterBannerAd")
                emitSignal(SIGNAL_BANNER_RETURNED_TO_APPLICATION_AFTER_BANNER)
            }

            override fun onImpression(data: ImpressionData?) {
                log('w', "$pluginName: onBannerAdImpression")
                // Emits false with an empty string when the SDK passes no impression data.
                emitSignal(SIGNAL_BANNER_IMPRESSION, data != null, data?.rawData ?: "")
            }
        })
        this.layout?.addView(adView, param)
        return adView
    }

    /**
     * Detaches and destroys the given view on the UI thread. Shared banner fields are cleared only
     * if it is still the current banner, so removing an older view cannot wipe a newer one's
     * state. Without a layout nothing is removed and the fields stay as they are.
     */
    private fun removeBanner(targetBannerAdView: BannerAdView?) {
        val self = this
        runOnUiThread {
            val localLayout = self.layout
            if (localLayout != null) {
                if (targetBannerAdView != null) {
                    localLayout.removeView(targetBannerAdView)
                    targetBannerAdView.destroy()
                    if (targetBannerAdView == self.bannerAdView) {
                        self.bannerAdView = null
                        self.bannerAdViewUnitId = null
                        self.bannerAdViewLoaded = false
                    }
                    self.log("${self.pluginName}: Remove Banner")
                } else {
                    self.logBannerNotFound()
                }
            } else {
                self.log('w', "${self.pluginName}: Layout not found")
            }
        }
    }

    @UsedByGodot
    fun isBannerLoaded(): Boolean {
        // True only between a successful onAdLoaded and the next loadBanner or removal of that
        // banner.
        return bannerAdView != null && bannerAdViewLoaded
    }

    /**
     * An empty id means DEMO_BANNER_YANDEX. A new id removes the current view so another is built
     * with that id. The same id reloads the existing view and keeps its edge, so isOnTop only
     * takes effect when a view is built: loadBanner("", true) then loadBanner("", false) leaves
     * the banner on top.
     */
    @UsedByGodot
    fun loadBanner(id: String, isOnTop: Boolean) {
        val self = this
        runOnUiThread {
            val tempBannerAdViewUnitId = self.getActualID(id, DEMO_BANNER_YANDEX)
            if (self.bannerAdViewUnitId != tempBannerAdViewUnitId) {
                self.removeBanner()
            }
            if (self.bannerAdView == null) {
                // Recorded only when a view is built, matching the edge that view actually uses.
                self.isBannerOnTop = isOnTop
                self.bannerAdView = self.initBanner(isOnTop)
            }
            self.bannerAdView?.let {
                self.bannerAdViewLoaded = false
                // After a removal the stored id is null, so a newly built view always gets its id
                // here. On a reload with the same id, setAdUnitId is skipped.
                if (tempBannerAdViewUnitId != self.bannerAdViewUnitId) {
                    self.bannerAdViewUnitId = tempBannerAdViewUnitId
                    it.setAdUnitId(tempBannerAdViewUnitId)
                }
                it.loadAd(AdRequest.Builder().build())
            }
        }
    }

    @UsedByGodot
    fun removeBanner() {
        removeBanner(bannerAdView)
    }

    /**
     * False without a banner. A banner counts as visible from creation until hideBanner, whether
     * or not an ad has loaded. The visibility is read directly, not on the UI thread.
     */
    @UsedByGodot
    fun isBannerVisible(): Boolean {
        return bannerAdView?.let {
            it.visibility == View.VISIBLE
        } ?: false
    }

    @UsedByGodot
    fun showBanner() {
        val self = this
        runOnUiThread {
            val tempBannerAdView = self.bannerAdView
            if (tempBannerAdView != null) {
                tempBannerAdView.visibility = View.VISIBLE
                self.log("${pluginName}: Show Banner")
            } else {
                self.logBannerNotFound()
            }
        }
    }

    @UsedByGodot
    fun hideBanner() {
        val self = this
        runOnUiThread {
            val tempBannerAdView = self.bannerAdView
            if (tempBannerAdView != null) {
                // GONE rather than INVISIBLE, so the hidden banner takes no room in the layout.
                // The view is kept, not destroyed, and showBanner restores it.
                tempBannerAdView.visibility = View.GONE
                self.log("${pluginName}: Hide Banner")
            } else {
                self.logBannerNotFound()
            }
        }
    }

    /**
     * Moves the current banner to the top or bottom edge. Existing FrameLayout params are reused
     * with only their gravity changed; otherwise full-width, wrapped-height params are built as in
     * initBanner. isBannerOnTop is updated only when the layout exists, so a later size change
     * rebuilds the banner at this edge.
     */
    @UsedByGodot
    fun setBannerOnTop(isOnTop: Boolean) {
        val self = this
        runOnUiThread {
            val tempBannerAdView = self.bannerAdView
            if (tempBannerAdView != null) {
                val param = (tempBannerAdView.layoutParams as? FrameLayout.LayoutParams)?.also {
                    it.gravity = if (isOnTop) {
                        Gravity.TOP
                    } else {
                        Gravity.BOTTOM
                    }
                } ?: FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    if (isOnTop) {
                        Gravity.TOP
                    } else {
                        Gravity.BOTTOM
                    }
                )
                tempBannerAdView.layoutParams = param
                self.layout?.let {
                    it.invalidate()
                    self.isBannerOnTop = isOnTop
                }
            } else {
                self.logBannerNotFound()
            }
        }
    }

    /**
     * Busy flags for the rewarded flow. The loader flag is true from loadRewardedAd until a load
     * callback, and rewardedAdActive from showRewardedAd until dismissal or show failure. Either
     * flag blocks a new load.
     */
    private var rewardedAdLoaderActive = false
    private var rewardedAdLoader: RewardedAdLoader? = null

    private var rewardedAdActive = false
    /**
     * The latest loaded ad, kept until it is dismissed or fails to show; isRewardedAdLoaded reads
     * it.
     */
    private var rewardedAd: RewardedAd? = null

    private fun logRewardedAdNotFound() {
        log('w', "$pluginName: Rewarded AD not found")
    }

    private fun rewardedAdLoadFinished() {
        rewardedAdLoaderActive = false
    }

    /**
     * Builds a loader bound to the activity whose listener clears the busy flag on both outcomes.
     * On success the previous ad's listener is unhooked and the new ad replaces it, then
     * LOAD_STATUS true and LOADED are emitted in that order. Returns null without an activity.
     */
    private fun initRewardedAdLoader(): RewardedAdLoader? {
        return activity?.let { localActivity ->
            val localRewardedAdLoader = RewardedAdLoader(localActivity)
            localRewardedAdLoader.setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    rewardedAdLoadFinished()
                    destroyRewardedAd(this@GodotYandexMobileSDK.rewardedAd)
                    this@GodotYandexMobileSDK.rewardedAd = rewardedAd
                    log('w', "$pluginName: onRewardedVideoAdLoaded")
                    emitSignal(SIGNAL_REWARDED_AD_LOAD_STATUS, true)
                    emitSignal(SIGNAL_REWARDED_AD_LOADED)
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    rewardedAdLoadFinished()
                    log('w', "$pluginName: onRewardedVideoAdFailedToLoad. Error: " + error.code + ". Description: \"" + error.description + "\"")
                    emitSignal(SIGNAL_REWARDED_AD_LOAD_STATUS, false)
                    emitSignal(SIGNAL_REWARDED_AD_FAILED_TO_LOAD, error.code, error.description)
                }
            })
            localRewardedAdLoader
        }
    }

    /**
     * Unhooks the listener, drops the loader and clears its busy flag; the next loadRewardedAd
     * builds a new loader lazily.
     */
    private fun destroyRewardedAdLoader() {
        val self = this
        runOnUiThread {
            self.rewardedAdLoader?.setAdLoadListener(null)
            self.rewardedAdLoader = null
            self.rewardedAdLoaderActive = false
        }
    }

    /**
     * Only unhooks the ad's event listener and clears rewardedAdActive. It does not null the
     * field, so callers do that themselves.
     */
    private fun destroyRewardedAd(targetRewardedAd: RewardedAd?) {
        val self = this
        runOnUiThread {
            targetRewardedAd?.setAdEventListener(null)
            self.rewardedAdActive = false
        }
    }

    @UsedByGodot
    fun isRewardedAdLoaded(): Boolean {
        return rewardedAd != null
    }

    /**
     * The loader is built on first use. A request made while a load is pending or an ad is on
     * screen is refused with code -1000 and no SDK call. Otherwise the busy flag is set before
     * loadAd and cleared by the listener. An empty id uses DEMO_REWARDED_YANDEX.
     */
    @UsedByGodot
    fun loadRewardedAd(id: String) {
        val self = this
        runOnUiThread {
            if (self.rewardedAdLoader == null) {
                self.rewardedAdLoader = initRewardedAdLoader()
            }
            if (self.rewardedAdLoaderActive || self.rewardedAdActive) {
                emitSignal(SIGNAL_REWARDED_AD_LOAD_STATUS, false)
                emitSignal(SIGNAL_REWARDED_AD_FAILED_TO_LOAD, -1000, "Rewarded ad load is started already")
            } else {
                self.rewardedAdLoaderActive = true
                val configuration = AdRequestConfiguration.Builder(getActualID(id, DEMO_REWARDED_YANDEX)).build()
                self.rewardedAdLoader?.loadAd(configuration)
            }
        }
    }

    /**
     * Refuses while an ad is on screen. Otherwise it attaches a new event listener and shows the
     * ad. Without a loaded ad it only logs and emits nothing, and without an activity it does
     * nothing. Dismissal or show failure drops the ad, so each loaded ad is shown at most once.
     */
    @UsedByGodot
    fun showRewardedAd() {
        val self = this
        runOnUiThread {
            if (self.rewardedAdActive) {
                emitSignal(SIGNAL_REWARDED_AD_FAILED_TO_SHOW, "Rewarded ad was already presented. Rewarded can be presented just once.")
            } else {
                activity?.let { localActivity ->
                    this.rewardedAd?.let { localRewardedAd ->
                        this.rewardedAdActive = true
                        localRewardedAd.setAdEventListener(object : RewardedAdEventListener {
                            override fun onAdShown() {
                                log('w', "$pluginName: onRewardedAdShown")
                                emitSignal(SIGNAL_REWARDED_AD_SHOW)
                            }

                            override fun onAdFailedToShow(adError: AdError) {
                                destroyRewardedAd(this@GodotYandexMobileSDK.rewardedAd)
                                this@GodotYandexMobileSDK.rewardedAd = null
                                log('w', "$pluginName: onRewardedAdFailedToShown")
                                emitSignal(SIGNAL_REWARDED_AD_FAILED_TO_SHOW, adError.description)
                            }

                            override fun onAdDismissed() {
                                destroyRewardedAd(this@GodotYandexMobileSDK.rewardedAd)
                                this@GodotYandexMobileSDK.rewardedAd = null
                                log('w', "$pluginName: onRewardedAdDismissed")
                                emitSignal(SIGNAL_REWARDED_AD_DISMISSED)
                            }

                            override fun onAdClicked() {
                                log('w', "$pluginName: onRewardedAdClicked")
                                emitSignal(SIGNAL_REWARDED_AD_CLICKED)
                            }

                            override fun onAdImpression(data: ImpressionData?) {
                                log('w', "$pluginName: onRewardedAdImpression")
                                emitSignal(SIGNAL_REWARDED_AD_IMPRESSION, data != null, data?.rawData ?: "")
                            }

                            // The reward arrives in its own callback, separate from dismissal, and
                            // is emitted as (String type, Int amount).
                            override fun onRewarded(reward: Reward) {
                                log('w', "$pluginName: onRewarded. Type: ${reward.type}. Amount: ${reward.amount}")
                                emitSignal(SIGNAL_REWARDED_AD_REWARDED, reward.type, reward.amount)
                            }
                        })
                        localRewardedAd.show(localActivity)
                    } ?: logRewardedAdNotFound()
                }
            }
        }
    }

    /**
     * Interstitial counterparts of the rewarded busy flags, set and cleared at the same points.
     */
    private var interstitialAdLoaderActive = false
    private var interstitialAdLoader: InterstitialAdLoader? = null

    private var interstitialAdActive = false
    private var interstitialAd: InterstitialAd? = null

    private fun logInterstitialAdNotFound() {
        log('w', "$pluginName: Interstitial AD not found")
    }

    private fun interstitialAdLoadFinished() {
        interstitialAdLoaderActive = false
    }

    /**
     * Mirrors initRewardedAdLoader: both outcomes clear the busy flag, and a successful load
     * unhooks the previous ad before replacing it. Returns null without an activity.
     */
    private fun initInterstitialAdLoader(): InterstitialAdLoader? {
        return activity?.let { localActivity ->
            val localInterstitialAdLoader = InterstitialAdLoader(localActivity)
            localInterstitialAdLoader.setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    interstitialAdLoadFinished()
                    destroyInterstitialAd(this@GodotYandexMobileSDK.interstitialAd)
                    this@GodotYandexMobileSDK.interstitialAd = interstitialAd
                    log('w', "$pluginName: onInterstitialAdLoaded")
                    emitSignal(SIGNAL_INTERSTITIAL_AD_LOAD_STATUS, true)
                    emitSignal(SIGNAL_INTERSTITIAL_AD_LOADED)
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    interstitialAdLoadFinished()
                    log('w', "$pluginName: onInterstitialAdFailedToLoad. Error: " + error.code + ". Description: ${error.description}")
                    emitSignal(SIGNAL_INTERSTITIAL_AD_LOAD_STATUS, false)
                    emitSignal(SIGNAL_INTERSTITIAL_AD_FAILED_TO_LOAD, error.code, error.description)
                }
            })
            localInterstitialAdLoader
        }
    }

    private fun destroyInterstitialAdLoader() {
        val self = this
        runOnUiThread {
            self.interstitialAdLoader?.setAdLoadListener(null)
            self.interstitialAdLoader = null
            self.interstitialAdLoaderActive = false
        }
    }

    private fun destroyInterstitialAd(targetInterstitialAd: InterstitialAd?) {
        val self = this
        runOnUiThread {
            targetInterstitialAd?.setAdEventListener(null)
            self.interstitialAdActive = false
        }
    }

    @UsedByGodot
    fun isInterstitialAdLoaded(): Boolean {
        return interstitialAd != null
    }

    /**
     * Follows the same rule as loadRewardedAd: a request made while a load is pending or an ad is
     * shown is refused with code -1000. An empty id uses DEMO_INTERSTITIAL_YANDEX.
     */
    @UsedByGodot
    fun loadInterstitialAd(id: String) {
        val self = this
        runOnUiThread {
            if (self.interstitialAdLoader == null) {
                self.interstitialAdLoader = initInterstitialAdLoader()
            }
            if (self.interstitialAdLoaderActive || self.interstitialAdActive) {
                emitSignal(SIGNAL_INTERSTITIAL_AD_LOAD_STATUS, false)
                emitSignal(SIGNAL_INTERSTITIAL_AD_FAILED_TO_LOAD, -1000, "Interstitial ad load is started already")
            } else {
                self.interstitialAdLoaderActive = true
                val configuration = AdRequestConfiguration.Builder(getActualID(id, DEMO_INTERSTITIAL_YANDEX)).build()
                self.interstitialAdLoader?.loadAd(configuration)
            }
        }
    }

    /**
     * Follows the same one-show rule as showRewardedAd. A missing ad is only logged, and dismissal
     * or show failure drops the ad so it must be loaded again.
     */
    @UsedByGodot
    fun showInterstitialAd() {
        val self = this
        runOnUiThread {
            if (self.interstitialAdActive) {
                emitSignal(SIGNAL_INTERSTITIAL_AD_FAILED_TO_SHOW, "Interstitial ad was already presented. Interstitial can be presented just once.")
            } else {
                activity?.let { localActivity ->
                    this.interstitialAd?.let { localInterstitialAd ->
                        this.interstitialAdActive = true
                        localInterstitialAd.setAdEventListener(object : InterstitialAdEventListener {
                            override fun onAdShown() {
                                log('w', "$pluginName: onInterstitialAdShown")
                                emitSignal(SIGNAL_INTERSTITIAL_AD_SHOW)
                            }

                            override fun onAdFailedToShow(adError: AdError) {
                                destroyInterstitialAd(this@GodotYandexMobileSDK.interstitialAd)
                                this@GodotYandexMobileSDK.interstitialAd = null
                                log('w', "$pluginName: onInterstitialAdFailedToShown. Error: " + adError.description)
                                emitSignal(SIGNAL_INTERSTITIAL_AD_FAILED_TO_SHOW, adError.description)
                            }

                            override fun onAdDismissed() {
                                destroyInterstitialAd(this@GodotYandexMobileSDK.interstitialAd)
                                this@GodotYandexMobileSDK.interstitialAd = null
                                log('w', "$pluginName: onInterstitialAdDismissed")
                                emitSignal(SIGNAL_INTERSTITIAL_AD_DISMISSED)
                            }

                            override fun onAdClicked() {
                                log('w', "$pluginName: onInterstitialAdClicked")
                                emitSignal(SIGNAL_INTERSTITIAL_AD_CLICKED)
                            }

                            override fun onAdImpression(data: ImpressionData?) {
                                log('w', "$pluginName: onInterstitialAdImpression")
                                emitSignal(SIGNAL_INTERSTITIAL_AD_IMPRESSION, data != null, data?.rawData ?: "")
                            }
                        })
                        localInterstitialAd.show(localActivity)
                    } ?: logInterstitialAdNotFound()
                }
            }
        }
    }

    /**
     * Sends a named event to AppMetrica on the UI thread. Failures are caught and logged only in
     * debug mode.
     */
    @UsedByGodot
    fun reportEvent(eventName: String) {
        val self = this
        runOnUiThread {
            try {
                AppMetrica.reportEvent(eventName)
            } catch (e: Exception) {
                self.log(e.toString())
            }
        }
    }

    /**
     * The json string is passed to AppMetrica as the event's parameters without being parsed here.
     * Any exception is caught the same way as in the single-argument overload.
     */
    @UsedByGodot
    fun reportEvent(eventName: String, json: String) {
        val self = this
        runOnUiThread {
            try {
                AppMetrica.reportEvent(eventName, json)
            } catch (e: Exception) {
                self.log(e.toString())
            }
        }
    }

}
