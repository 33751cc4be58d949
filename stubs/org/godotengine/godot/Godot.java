// Stand-in for the Godot engine's Godot class (the engine itself is not rebuilt here): it keeps the
// run status and the window modes and applies them to the activity's window.
package org.godotengine.godot;

import android.app.Activity;
import android.view.View;

public class Godot {
    public enum RunStatus { INITIALIZED, STARTED }

    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Activity activity;
    RunStatus runStatus = RunStatus.INITIALIZED;
    private boolean immersive;
    private boolean edgeToEdge;

    Godot(Activity activity) {
        this.activity = activity;
    }

    public RunStatus getRunStatus() {
        return runStatus;
    }

    public boolean getDisableGodotSplash() {
        return activity.getIntent().getBooleanExtra("disable_godot_splash", false);
    }

    public boolean isInImmersiveMode() {
        return immersive;
    }

    public void enableImmersiveMode(boolean enabled, boolean override) {
        if (enabled == immersive && !override) {
            return;
        }
        immersive = enabled;
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(enabled ? flags | IMMERSIVE_FLAGS : flags & ~IMMERSIVE_FLAGS);
    }

    public boolean isInEdgeToEdgeMode() {
        return edgeToEdge;
    }

    public void enableEdgeToEdge(boolean enabled, boolean override) {
        if (enabled == edgeToEdge && !override) {
            return;
        }
        edgeToEdge = enabled;
        activity.getWindow().setDecorFitsSystemWindows(!enabled);
    }

    /** Light bar icons over the game's dark frames. */
    public void setSystemBarsAppearance() {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }
}
