// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt): the common classes that the
// plugin calls. Every callback is posted to the main looper, as the SDK does. Only the demo units
// load: a real unit needs Yandex's ad network, which is not here.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

class AdError(val description: String)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdRequestConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequestConfiguration(adUnitId)
    }
}

class AdRequestError(val code: Int, val description: String)

class ImpressionData(val rawData: String)

fun interface InitializationListener {
    fun onInitializationCompleted()
}

object MobileAds {
    fun initialize(context: Context, listener: InitializationListener) {
        postToMain { listener.onInitializationCompleted() }
    }
}

internal fun postToMain(callback: () -> Unit) {
    Handler(Looper.getMainLooper()).post(callback)
}

/** Null when the unit loads here: a demo unit of the loader's own kind, such as demo-banner-yandex. */
internal fun requestError(adUnitId: String, kind: String): AdRequestError? =
    if (adUnitId.startsWith("demo-$kind-")) null
    else AdRequestError(3, "No ad for unit \"$adUnitId\": only demo-$kind-… units load without Yandex's ad network")

internal fun impressionData(adUnitId: String) = ImpressionData("{\"ad_unit_id\":\"$adUnitId\"}")
