// Stand-in for the Yandex Mobile Ads SDK's banners (an ad service, not rebuilt): the view measures
// to its BannerAdSize in dp; a demo unit loads and reports one impression, and a click on a loaded
// banner reports clicked, left application and returned to application.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.impressionData
import com.yandex.mobile.ads.common.postToMain
import com.yandex.mobile.ads.common.requestError
import kotlin.math.roundToInt

/** A size in dp. */
class BannerAdSize private constructor(val width: Int, val height: Int) {
    @Suppress("UNUSED_PARAMETER")
    companion object {
        private const val STICKY_HEIGHT = 50

        /**
         * Height is fixed at 50 dp here; the real SDK picks a sticky banner's height for the
         * device.
         */
        fun stickySize(context: Context, width: Int) = BannerAdSize(width, STICKY_HEIGHT)

        fun fixedSize(context: Context, width: Int, height: Int) = BannerAdSize(width, height)

        fun inlineSize(context: Context, width: Int, maxHeight: Int) = BannerAdSize(width, maxHeight)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(data: ImpressionData?)
}

class BannerAdView(context: Context) : View(context) {
    private var adSize: BannerAdSize? = null
    private var adUnitId = ""
    private var listener: BannerAdEventListener? = null
    private var loaded = false

    fun setAdSize(size: BannerAdSize) {
        adSize = size
        requestLayout()
    }

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) {
        val error = requestError(adUnitId, "banner")
        val impression = impressionData(adUnitId)
        loaded = false
        postToMain {
            if (error != null) {
                listener?.onAdFailedToLoad(error)
            } else {
                loaded = true
                listener?.onAdLoaded()
                listener?.onImpression(impression)
            }
        }
    }

    /** Nothing reaches the listener any more. */
    fun destroy() {
        listener = null
    }

    override fun performClick(): Boolean {
        if (loaded) {
            postToMain {
                listener?.onAdClicked()
                listener?.onLeftApplication()
                listener?.onReturnedToApplication()
            }
        }
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(((adSize?.width ?: 0) * density).roundToInt(), ((adSize?.height ?: 0) * density).roundToInt())
    }
}
