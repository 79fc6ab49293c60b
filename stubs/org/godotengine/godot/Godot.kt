// Stand-in for the Godot engine's Godot object (org.godotengine.godot.Godot): the engine itself,
// with its native code for Android devices, is not rebuilt. It holds the host's Activity and hands
// the host every signal that a plugin emitted and that was accepted.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity?) {
    /** Each accepted signal in order: its name, then its arguments. */
    val signals = mutableListOf<List<Any?>>()
}
