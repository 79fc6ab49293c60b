// Stand-in for the Yandex Mobile Ads SDK's interstitial ads (an ad service, not rebuilt): a demo
// unit loads, and show() reports shown, an impression, then dismissed.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.impressionData
import com.yandex.mobile.ads.common.postToMain
import com.yandex.mobile.ads.common.requestError

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface InterstitialAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(data: ImpressionData?)
}

@Suppress("UNUSED_PARAMETER")
class InterstitialAdLoader(context: Context) {
    private var listener: InterstitialAdLoadListener? = null

    fun setAdLoadListener(listener: InterstitialAdLoadListener?) {
        this.listener = listener
    }

    /**
     * No network request is made here: only the unit's name decides the result, unlike the real
     * SDK.
     */
    fun loadAd(configuration: AdRequestConfiguration) {
        val error = requestError(configuration.adUnitId, "interstitial")
        postToMain {
            if (error != null) listener?.onAdFailedToLoad(error) else listener?.onAdLoaded(InterstitialAd(configuration.adUnitId))
        }
    }
}

class InterstitialAd internal constructor(private val adUnitId: String) {
    private var listener: InterstitialAdEventListener? = null

    fun setAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    /**
     * Nothing is drawn here; the real SDK shows a full-screen ad.
     */
    @Suppress("UNUSED_PARAMETER")
    fun show(activity: Activity) {
        postToMain {
            listener?.onAdShown()
            listener?.onAdImpression(impressionData(adUnitId))
            listener?.onAdDismissed()
        }
    }
}
