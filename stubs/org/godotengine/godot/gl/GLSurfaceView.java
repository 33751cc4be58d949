// Stand-in for the Godot engine's GLSurfaceView (no GL driver here): a SurfaceView whose GL thread only
// carries the bad-surface mark, which a driver error would set and a new surface clears.
package org.godotengine.godot.gl;

import android.content.Context;
import android.view.SurfaceView;

public class GLSurfaceView extends SurfaceView {
    private final GLThread mGLThread = new GLThread();

    public GLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void setVisibility(int visibility) {
        boolean shownAgain = visibility == VISIBLE && getVisibility() != VISIBLE;
        super.setVisibility(visibility);
        if (shownAgain) {
            mGLThread.mSurfaceIsBad = false; // the surface is made anew
        }
    }

    private static class GLThread {
        private boolean mSurfaceIsBad;
    }
}
