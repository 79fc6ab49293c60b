package com.weldaro.godotyandexmobilesdk

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.yandex.mobile.ads.banner.BannerAdView
import java.io.File
import java.lang.reflect.Method
import javax.xml.parsers.DocumentBuilderFactory
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.w3c.dom.Element
import kotlin.math.roundToInt

/**
 * Does Godot's part for the plugin, with Robolectric as Android: takes the plugin class from the
 * manifest's meta-data, creates it with the Godot stand-in on a resumed Activity, lays the view
 * that onMainCreate returns over the activity, and calls the plugin's public @UsedByGodot methods
 * by name, as Godot finds them, running the main looper until idle after each step.
 */
class Host {
    /**
     * Field initializers run top to bottom, so the activity is set up and resumed before Godot and
     * the plugin are built from it.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity = controller.get()
    val godot = Godot(activity)
    /**
     * The plugin class needs a public constructor taking only a Godot, or getConstructor throws
     * and no Host can be built.
     */
    val plugin = pluginClass().getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
    /**
     * If onMainCreate returns null or a view that is not a ViewGroup, layout is null, views is
     * empty and tap clicks nothing.
     */
    val layout = plugin.onMainCreate(activity) as? ViewGroup

    init {
        // MATCH_PARENT makes the plugin's layout fill the window, so a child's top or bottom
        // gravity places it at the screen's edge.
        layout?.let { activity.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        // Runs whatever the plugin posted while being created, before the first script line or
        // test step.
        idle()
    }

    private fun pluginClass(): Class<*> {
        // The path is relative to the working directory, so this only works when run from the
        // module folder holding src/main.
        val metaData = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data")
        // first throws when no meta-data name starts with the v2 plugin prefix. With several
        // matches, the earliest in the manifest wins.
        val entry = (0 until metaData.length).map { metaData.item(it) as Element }
            .first { it.getAttribute("android:name").startsWith("org.godotengine.plugin.v2.") }
        // The parser is not namespace aware by default, so "android:name" and "android:value" are
        // matched as literal attribute names.
        return Class.forName(entry.getAttribute("android:value"))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Argument types are not compared, so among overloads with the same count the first one that
     * reflection lists is used.
     */
    private fun method(name: String, argumentCount: Int): Method =
        plugin.javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == argumentCount && it.isAnnotationPresent(UsedByGodot::class.java)
        } ?: error("No @UsedByGodot method $name with $argumentCount arguments")

    /**
     * Exceptions thrown by the plugin arrive wrapped in InvocationTargetException. With idle =
     * false, posted callbacks stay pending, so a caller can look at the state mid-load.
     */
    fun call(name: String, vararg args: Any?, idle: Boolean = true): Any? =
        method(name, args.size).invoke(plugin, *args).also { if (idle) idle() }

    fun pause() = controller.pause().also { plugin.onMainPause(); idle() }

    fun resume() = controller.resume().also { plugin.onMainResume(); idle() }

    fun destroy() = controller.destroy().also { plugin.onMainDestroy(); idle() }

    /**
     * Read fresh on each access, so it reflects views the plugin has added or removed since.
     */
    val views: List<View> get() = layout?.let { l -> (0 until l.childCount).map(l::getChildAt) } ?: emptyList()

    /**
     * also applies to the nullable result, so idle runs even when there is no banner to click.
     */
    fun tap() = views.filterIsInstance<BannerAdView>().firstOrNull()?.performClick().also { idle() }

    /** Runs one script line and prints it with what it returned, the signals and the views. */
    fun run(line: String) {
        println("> $line")
        // Each word after the first is one argument, so an argument cannot contain spaces;
        // "loadBanner demo-banner-admob true" calls loadBanner with two arguments.
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "pause" -> pause()
            "resume" -> resume()
            "destroy" -> destroy()
            "tap" -> tap()
            else -> {
                // Looked up here for its parameter and return types; call finds the same method
                // again by name and count.
                val method = method(words[0], words.size - 1)
                // Words become the parameter's primitive type: toBooleanStrict accepts only true
                // or false, and toInt and toFloat throw on other text. The word made of two quote
                // marks becomes an empty string, which splitting cannot yield.
                val args = method.parameterTypes.zip(words.drop(1)) { type, word ->
                    when (type) {
                        java.lang.Boolean.TYPE -> word.toBooleanStrict()
                        Integer.TYPE -> word.toInt()
                        java.lang.Float.TYPE -> word.toFloat()
                        else -> if (word == "\"\"") "" else word
                    }
                }
                val result = call(words[0], *args.toTypedArray())
                // A void method prints no result line; a Boolean one prints, for example, "  =
                // true".
                if (method.returnType != Void.TYPE) println("  = $result")
            }
        }
        // Strings are quoted, so a load status prints as signal on_banner_load_status(true).
        godot.signals.forEach { signal ->
            println("  signal ${signal[0]}(${signal.drop(1).joinToString { if (it is String) "\"$it\"" else "$it" }})")
        }
        // Clearing limits each line's output to the signals that this line caused.
        godot.signals.clear()
        // Sizes are printed in dp: at density 3, a 960 x 150 pixel view prints 320x50 dp.
        val density = activity.resources.displayMetrics.density
        views.forEach {
            // Only the vertical bits are compared, so TOP combined with a horizontal gravity still
            // prints top, while no gravity prints bottom. The cast throws if a child's layout
            // params are not a FrameLayout's.
            val top = ((it.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
            println("  view ${it.javaClass.simpleName} ${if (top) "top" else "bottom"} ${if (it.visibility == View.VISIBLE) "visible" else "hidden"}" +
                " ${(it.width / density).roundToInt()}x${(it.height / density).roundToInt()} dp")
        }
    }
}

/** The example: runs the script named by -Dscript, one line at a time (see README). */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // Sends android.util.Log output to standard output, so logs interleave with the script
        // trace.
        ShadowLog.stream = System.out
        val host = Host()
        // Without the property, the test fails with this message. Blank lines are skipped, and
        // other lines are trimmed before running.
        File(System.getProperty("script") ?: error("Name a script: -Dscript=FILE")).forEachLine {
            if (it.isNotBlank()) host.run(it.trim())
        }
    }
}
