/*
 * Robolectric tests drive GodotApp through its launcher intent and its lifecycle. They check the
 * splash frame hold, the refresh-rate mode choice, the bad-surface watcher, the reapplied window
 * flags, force quit and picture in picture. Each test calls launch, which stores the controller in
 * a field that the test then uses for pause, resume and userLeaving. The watcher test sets the GL
 * view's private bad-surface mark by reflection.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.gl.GLSurfaceView;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the start test runs before any GodotApp exists
public class GodotAppTest {
    /**
     * Set by launch; it belongs to the most recently launched activity.
     */
    private ActivityController<GodotApp> controller;

    /** Starts the app as the launcher does, from the manifest's launcher intent. */
    private ActivityController<GodotApp> launch(boolean disableGodotSplash) {
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Proves that the manifest's launcher intent resolves to GodotApp.
        assertEquals(GodotApp.class.getName(), intent.getComponent().getClassName());
        // The Godot stub's getDisableGodotSplash reads this extra back.
        controller = Robolectric.buildActivity(GodotApp.class, intent.putExtra("disable_godot_splash", disableGodotSplash));
        return controller;
    }

    /**
     * dispatchOnPreDraw returns true when any pre-draw listener returned false, so true means the
     * first frame is still held back.
     */
    private static boolean frameHeldBack(GodotApp app) {
        return app.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void appStartsFromLauncherIntent() throws Exception {
        // No activity exists yet, so the static setRefreshRate must report false.
        assertFalse(GodotApp.setRefreshRate(60));

        // The Godot splash is disabled here, yet the frame stays held until the engine has
        // started.
        GodotApp app = launch(true).create().get();
        assertNotNull(app.getGodot());
        assertTrue(((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0) instanceof GLSurfaceView);
        // A transparent status bar shows that the window is laid out edge-to-edge.
        assertEquals(Color.TRANSPARENT, app.getWindow().getStatusBarColor());
        assertTrue(frameHeldBack(app));
        // The lifecycle calls run the main looper, so the stub's posted engine start has run
        // before the next check.
        controller.start().postCreate(null).resume().visible();
        assertEquals(Godot.RunStatus.STARTED, app.getGodot().getRunStatus());
        assertFalse(frameHeldBack(app));

        // With the Godot splash enabled, the first frame is not held back.
        assertFalse(frameHeldBack(launch(false).create().get()));
    }

    @Test
    public void refreshRatePicksModeOfSameResolution() throws Exception {
        GodotApp app = launch(false).setup().get();
        Display display = app.getWindowManager().getDefaultDisplay();
        Display.Mode base = display.getMode();
        int width = base.getPhysicalWidth();
        int height = base.getPhysicalHeight();
        // Modes: the current one at 60 Hz, id 7 at 90 Hz with the same size, and id 8 at 120 Hz
        // with twice the size.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(base.getModeId(), width, height, 60),
                new Display.Mode(7, width, height, 90),
                new Display.Mode(8, width * 2, height * 2, 120));

        // 120 Hz exists only in mode 8, at another resolution, so it is refused and the preferred
        // mode id stays 0.
        assertFalse(GodotApp.setRefreshRate(120));
        ShadowLooper.idleMainLooper();
        assertEquals(0, app.getWindow().getAttributes().preferredDisplayModeId);

        // 90 Hz matches mode 7 at the current size, so both the mode id and the rate are set.
        assertTrue(GodotApp.setRefreshRate(90));
        ShadowLooper.idleMainLooper();
        WindowManager.LayoutParams params = app.getWindow().getAttributes();
        assertEquals(7, params.preferredDisplayModeId);
        assertEquals(90f, params.preferredRefreshRate, 0f);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Marks the surface bad as the GL thread would, and tells whether the watcher hid the view within ms. */
    private static boolean hiddenWithin(View glView, long ms) throws Exception {
        Object thread = field(GLSurfaceView.class, "mGLThread").get(glView);
        Field bad = field(thread.getClass(), "mSurfaceIsBad");
        // Sets the mark directly, as the GL thread would.
        bad.setBoolean(thread, true);
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        boolean hidden = glView.getVisibility() == View.INVISIBLE;
        // 50 ms later the view must be visible again.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, glView.getVisibility());
        // Shown again, the view has a new surface and the mark is gone.
        assertEquals(!hidden, bad.getBoolean(thread));
        return hidden;
    }

    @Test
    public void surfaceWatcherRecreatesBadSurface() throws Exception {
        GodotApp app = launch(false).setup().get();
        View glView = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        // First recreation: the view is hidden within 700 ms.
        assertTrue(hiddenWithin(glView, 700));

        controller.pause();
        // While paused the watcher does nothing, even for 3000 ms, so the mark stays set.
        assertFalse(hiddenWithin(glView, 3000));

        controller.resume();
        assertTrue(hiddenWithin(glView, 700));
        // Together with the two recreations above, this loop makes recreations 3 to 20.
        for (int fix = 3; fix <= 20; fix++) {
            assertTrue(hiddenWithin(glView, 950));
        }
        // The 21st bad surface is not hidden within 950 ms.
        assertFalse(hiddenWithin(glView, 950));
    }

    @Test
    public void windowAppearanceIsAppliedAgain() throws Exception {
        GodotApp app = launch(false).setup().get();
        app.getGodot().enableImmersiveMode(true, false);
        View decor = app.getWindow().getDecorView();

        // Clears the flags, as the system might, so that a later call has to set them again.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        decor.setSystemUiVisibility(0);
        // Starting the main loop also reapplies the flags, after a posted step that the looper
        // idle runs.
        app.onGodotMainLoopStarted();
        ShadowLooper.idleMainLooper();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void forceQuitFinishesActivity() throws Exception {
        GodotApp app = launch(false).setup().get();
        app.onGodotForceQuit(app.getGodot());
        assertTrue(app.isFinishing());
    }

    @Test
    public void leavingEntersPictureInPicture() throws Exception {
        GodotApp app = launch(false).setup().get();
        // Calls onUserLeaveHint; the stub enters picture in picture only when isPiPEnabled returns
        // true.
        controller.userLeaving();
        assertTrue(app.isInPictureInPictureMode());
    }
}
