// Stand-in for the Yandex Mobile Ads SDK's rewarded ads (an ad service, not rebuilt): a demo unit
// loads, and show() reports shown, an impression, a reward, then dismissed.
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.impressionData
import com.yandex.mobile.ads.common.postToMain
import com.yandex.mobile.ads.common.requestError

class Reward(val amount: Int, val type: String)

interface RewardedAdLoadListener {
    fun onAdLoaded(rewardedAd: RewardedAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface RewardedAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(data: ImpressionData?)
    fun onRewarded(reward: Reward)
}

@Suppress("UNUSED_PARAMETER")
class RewardedAdLoader(context: Context) {
    private var listener: RewardedAdLoadListener? = null

    fun setAdLoadListener(listener: RewardedAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(configuration: AdRequestConfiguration) {
        val error = requestError(configuration.adUnitId, "rewarded")
        postToMain {
            if (error != null) listener?.onAdFailedToLoad(error) else listener?.onAdLoaded(RewardedAd(configuration.adUnitId))
        }
    }
}

class RewardedAd internal constructor(private val adUnitId: String) {
    private var listener: RewardedAdEventListener? = null

    fun setAdEventListener(listener: RewardedAdEventListener?) {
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
            // The reward is fixed here; the real SDK reports the amount and type set for the ad
            // unit.
            listener?.onRewarded(Reward(1, "demo"))
            listener?.onAdDismissed()
        }
    }
}
