/*
 * Starts the Godot engine through GodotActivity and manages the window around it. Before
 * super.onCreate it installs the splash screen and edge-to-edge drawing, and it keeps the splash
 * up until the engine reports STARTED. The static setRefreshRate reaches the last created instance
 * to request a display mode. While the activity is resumed, a main-thread handler polls the GL
 * view once a second and recreates its surface when the render thread flags it as bad. Window
 * appearance is reapplied on resume and when the engine main loop starts.
 */
package com.syvora.game;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import java.lang.reflect.Field;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.gl.GLSurfaceView;

/**
 * Точка входа Android-приложения на основе штатного org.godotengine.godot.GodotActivity.
 */
public class GodotApp extends GodotActivity {

    static {
        // Нативная библиотека .NET грузится только в сборке mono.
        if ("standard".equals("mono")) {
            try {
                Log.v("GODOT", "Loading System.Security.Cryptography.Native.Android library");
                System.loadLibrary("System.Security.Cryptography.Native.Android");
            } catch (UnsatisfiedLinkError e) {
                Log.e("GODOT", "Unable to load System.Security.Cryptography.Native.Android library");
            }
        }
    }

    /**
     * Set in onCreate and never cleared, so it holds the most recently created activity;
     * setRefreshRate reads it from any thread.
     */
    private static GodotApp self;

    /**
     * Запросить частоту экрана (Гц) через preferredDisplayModeId для режима
     * с тем же физическим разрешением.
     *
     * Возвращает true, если режим с такой частотой найден и задан.
     */
    public static boolean setRefreshRate(final int hz) {
        // Null until the first onCreate; until then every call returns false.
        final GodotApp app = self;
        if (app == null) {
            return false;
        }
        try {
            Display display = app.getWindowManager().getDefaultDisplay();
            Display.Mode base = display.getMode();
            Display.Mode best = null;
            for (Display.Mode mode : display.getSupportedModes()) {
                // Only modes with the current physical resolution are considered, so a
                // refresh-rate request never changes resolution.
                if (mode.getPhysicalWidth() != base.getPhysicalWidth()
                        || mode.getPhysicalHeight() != base.getPhysicalHeight()) {
                    continue;
                }
                // Tolerance is 1.5 Hz: for hz=60, a 59.94 mode (difference 0.06) matches but 58
                // (difference 2) does not. Later matches overwrite earlier ones, so the last
                // matching mode in getSupportedModes order wins.
                if (Math.abs(mode.getRefreshRate() - hz) < 1.5f) {
                    best = mode;
                }
            }
            // A mode id of 0 is rejected just like finding no match.
            if (best == null || best.getModeId() == 0) {
                return false;
            }
            final int modeId = best.getModeId();
            // Window attributes are changed on the UI thread, so true means only that the request
            // was posted, not that the display has switched.
            app.runOnUiThread(() -> {
                final Window window = app.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.preferredDisplayModeId = modeId;
                params.preferredRefreshRate = hz;
                window.setAttributes(params);

                // Прямая заявка частоты на поверхности (API 31+).
                String rate = "режим " + modeId;
                // Surface.setFrameRate with a change strategy exists only from API 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    View view = findGlView(window.getDecorView());
                    if (view instanceof SurfaceView) {
                        Surface surface = ((SurfaceView) view).getHolder().getSurface();
                        if (surface != null && surface.isValid()) {
                            // FIXED_SOURCE marks content rendered at a fixed rate, and
                            // CHANGE_FRAME_RATE_ALWAYS allows the switch even when it is not
                            // seamless.
                            surface.setFrameRate(hz,
                                    Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                                    Surface.CHANGE_FRAME_RATE_ALWAYS);
                            rate += ", поверхность сразу";
                        }
                    }
                }
                Log.i("GODOT", "K-003: экран " + hz + " Гц, " + rate);
            });
            return true;
        } catch (Throwable t) {
            Log.w("GODOT", "K-003: частота экрана: " + t);
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so setRefreshRate already works while the engine starts
        // up.
        GodotApp.self = this; // для setRefreshRate
        // The splash screen library requires this call before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        Godot godot = getGodot();
        if (godot != null && godot.getDisableGodotSplash()) {
            // The condition is rechecked until the run status becomes STARTED, and only then is
            // the splash dismissed.
            splashScreen.setKeepOnScreenCondition(() -> godot.getRunStatus() != Godot.RunStatus.STARTED);
        }
    }

    /**
     * Reapplies the engine's current immersive, edge-to-edge and system-bar settings. It is shared
     * by onResume and onGodotMainLoopStarted.
     */
    private final Runnable updateWindowAppearance = () -> {
        Godot godot = getGodot();
        if (godot != null) {
            godot.enableImmersiveMode(godot.isInImmersiveMode(), true);
            // Call after `enableImmersiveMode` to ensure that immersive edge-to-edge mode
            // preferences are applied.
            godot.enableEdgeToEdge(godot.isInEdgeToEdgeMode(), true);
            godot.setSystemBarsAppearance();
        }
    };

    // --- Наблюдатель за поверхностью отрисовки -----------------------
    // Если поток GL пометил поверхность испорченной, коротко скрываем GL-вид,
    // чтобы поверхность пересоздалась. Не более 20 попыток.
    private final Handler surfaceWatch = new Handler(Looper.getMainLooper());
    private boolean resumed = false;
    /**
     * Never reset, so the cap of 20 recreations covers the whole life of the activity.
     */
    private int surfaceFixes = 0;

    private final Runnable checkSurface = new Runnable() {
        @Override
        public void run() {
            // Ends the polling chain after onPause even if a callback was already queued.
            if (!resumed) {
                return;
            }
            try {
                View glView = findGlView(getWindow().getDecorView());
                // Once the cap is reached, polling continues but the view is no longer hidden.
                if (glView != null && surfaceIsBad(glView) && surfaceFixes < 20) {
                    surfaceFixes++;
                    Log.w("GODOT", "K-002: поверхность отрисовки испорчена (EGL_BAD_SURFACE) — пересоздаю, раз " + surfaceFixes);
                    // Hiding a SurfaceView releases its surface, and making it visible again 50 ms
                    // later makes a new one.
                    glView.setVisibility(View.INVISIBLE);
                    surfaceWatch.postDelayed(() -> glView.setVisibility(View.VISIBLE), 50);
                }
            } catch (Throwable t) {
                // Returning without reposting stops the polling for good until the next onResume.
                Log.w("GODOT", "K-002: сторож поверхности: " + t); // рефлексия упала — прекращаем наблюдение
                return;
            }
            surfaceWatch.postDelayed(this, 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updateWindowAppearance.run();
        resumed = true;
        // Removing first keeps a single polling chain; the first check runs 700 ms after resume.
        surfaceWatch.removeCallbacks(checkSurface);
        surfaceWatch.postDelayed(checkSurface, 700);
    }

    @Override
    public void onPause() {
        resumed = false;
        // Cleared before super.onPause so no check runs during teardown.
        surfaceWatch.removeCallbacks(checkSurface);
        super.onPause();
    }

    /**
     * Depth-first search in child order that returns the first GLSurfaceView found, or null if
     * there is none.
     */
    private static View findGlView(View view) {
        if (view instanceof GLSurfaceView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findGlView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean surfaceIsBad(View glView) throws ReflectiveOperationException {
        // Reads private fields by name from the GL view and its render thread; a missing field
        // throws NoSuchFieldException, which stops the watcher.
        Field threadField = GLSurfaceView.class.getDeclaredField("mGLThread");
        threadField.setAccessible(true);
        Object thread = threadField.get(glView);
        // With no render thread yet, the surface counts as fine.
        if (thread == null) {
            return false;
        }
        Field badField = thread.getClass().getDeclaredField("mSurfaceIsBad");
        badField.setAccessible(true);
        return badField.getBoolean(thread);
    }

    @Override
    public void onGodotMainLoopStarted() {
        super.onGodotMainLoopStarted();
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(updateWindowAppearance);
    }

    @Override
    public void onGodotForceQuit(Godot instance) {
        if ("standard".equals("instrumented")) {
            return;
        }
        super.onGodotForceQuit(instance);
    }

    @Override
    protected boolean isPiPEnabled() {
        // Always reports picture-in-picture as enabled.
        return true;
    }
}
