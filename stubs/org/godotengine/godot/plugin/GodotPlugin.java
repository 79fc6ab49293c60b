// Stand-in for Godot's plugin base class (the engine is not rebuilt): the members that plugins call.
// Like Godot, emitSignal drops, with a warning, a signal that getPluginSignals() does not declare or
// whose arguments do not match the declared types; an accepted one goes to the host through Godot.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private static final String TAG = "GodotPlugin";

    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public View onMainCreate(Activity activity) {
        return null;
    }

    public void onMainDestroy() {
    }

    public void onMainPause() {
    }

    public void onMainResume() {
    }

    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(signalName)) {
                continue;
            }
            Class<?>[] types = signal.getParamTypes();
            if (types.length != signalArgs.length) {
                Log.w(TAG, "Wrong argument count for signal " + signalName);
                return;
            }
            for (int i = 0; i < types.length; i++) {
                if (!types[i].isInstance(signalArgs[i])) {
                    Log.w(TAG, "Wrong type of argument " + i + " for signal " + signalName);
                    return;
                }
            }
            List<Object> emitted = new ArrayList<>();
            emitted.add(signalName);
            emitted.addAll(Arrays.asList(signalArgs));
            godot.getSignals().add(emitted);
            return;
        }
        Log.w(TAG, "Signal " + signalName + " is not declared by " + getPluginName());
    }
}
