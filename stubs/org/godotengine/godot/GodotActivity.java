// Stand-in for the Godot engine's GodotActivity (the engine itself is not rebuilt here): it hosts a Godot
// stand-in and its GL view, starts the engine once the activity resumes, and calls back as the engine does.
package org.godotengine.godot;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.godotengine.godot.gl.GLSurfaceView;

public class GodotActivity extends Activity {
    private Godot godot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        setContentView(new GLSurfaceView(this));
    }

    public Godot getGodot() {
        return godot;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (godot.runStatus != Godot.RunStatus.STARTED) {
            // The engine's thread reports its start later, not within onResume.
            new Handler(Looper.getMainLooper()).post(() -> {
                godot.runStatus = Godot.RunStatus.STARTED;
                Log.i("GODOT", "Engine started");
                onGodotMainLoopStarted();
            });
        }
    }

    public void onGodotMainLoopStarted() {
    }

    public void onGodotForceQuit(Godot instance) {
        finish();
    }

    protected boolean isPiPEnabled() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (isPiPEnabled()) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}
