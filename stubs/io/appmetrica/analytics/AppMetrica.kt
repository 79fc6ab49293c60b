// Small replacement for the AppMetrica analytics SDK, which Maven Central serves only as AARs: a
// plain Maven build looks for its 25 AAR dependencies as jars and finds none. It does the local
// part of the work and sends nothing. An API key that is not a UUID is refused, so is an event
// before activation; with logs on, accepted events with their JSON parameters, and session pauses
// and resumes, are logged.
package io.appmetrica.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import org.json.JSONObject

class AppMetricaConfig private constructor(val apiKey: String, val logs: Boolean) {
    class Builder internal constructor(private val apiKey: String) {
        private var logs = false

        fun withLogs() = apply { logs = true }

        fun build() = AppMetricaConfig(apiKey, logs)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

@Suppress("UNUSED_PARAMETER")
object AppMetrica {
    private const val TAG = "AppMetrica"
    private val API_KEY = Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

    private var config: AppMetricaConfig? = null

    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        require(API_KEY.matches(config.apiKey)) { "Invalid API key \"${config.apiKey}\": an API key is a UUID" }
        this.config = config
        log("Activated with API key ${config.apiKey}")
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        log("Activity auto tracking enabled")
    }

    @JvmStatic
    fun reportEvent(eventName: String) {
        reportEvent(eventName, null)
    }

    /** The parameters are a JSON object; an empty string or null means none. */
    @JvmStatic
    fun reportEvent(eventName: String, jsonValue: String?) {
        checkNotNull(config) { "AppMetrica is not activated: call activate first" }
        val parameters = jsonValue?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
        log("Event \"$eventName\"" + (parameters?.let { " with $it" } ?: ""))
    }

    @JvmStatic
    fun pauseSession(activity: Activity?) {
        log("Session paused")
    }

    @JvmStatic
    fun resumeSession(activity: Activity?) {
        log("Session resumed")
    }

    private fun log(message: String) {
        if (config?.logs == true) {
            Log.i(TAG, message)
        }
    }
}
