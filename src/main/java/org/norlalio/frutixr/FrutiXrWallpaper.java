package org.norlalio.frutixr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The live-wallpaper entry. Draws the current selection of packs with OpenGL ES and reacts
 * to the {@code skipNonce} / {@code favNonce} prefs and other settings changes.
 */
public class FrutiXrWallpaper extends WallpaperService {

    /** The asset schema, loaded once per process. */
    private static Schema schema;

    /** Asset-index key → its loaded pack (loaded once per pack per process). */
    private static final Map<String, Pack> packs = new HashMap<>();

    /** The merged pack for the chosen set, keyed by the chosen keys joined with "+". */
    private static final Map<String, Pack> merged = new HashMap<>();

    /** The schema, loaded once per process; null if schema.txt is missing/unreadable. */
    static synchronized Schema schema(Context context) {
        if (schema == null) {
            try {
                schema = Schema.load(context.getAssets().open("schema.txt"));
            } catch (IOException e) {
                Log.e("FrutiXr", "schema load failed", e);
            }
        }
        // A failed load leaves the field null, so the next call tries again.
        return schema;
    }

    /** The pack for one asset folder, loading it once. Falls back to the first bundled
     *  folder. */
    static synchronized Pack pack(Context context, String key) {
        final Schema schema = schema(context);
        if (schema == null) return null;
        final Pack.Opener open = context.getAssets()::open;
        try {
            List<String> keys = Pack.index(open);
            // An unknown key falls back to the first bundled folder, so several chosen keys can
            // resolve to the same pack; an empty index yields null.
            if (!keys.contains(key)) key = keys.isEmpty() ? null : keys.get(0);
            if (key == null) return null;
            Pack pack = packs.get(key);
            if (pack == null) {
                pack = Pack.load(open, key, schema);
                packs.put(key, pack);
            }
            return pack;
        } catch (IOException e) {
            Log.e("FrutiXr", "pack load failed: " + key, e);
            return null;
        }
    }

    /** Every bundled asset folder. */
    static List<String> packKeys(Context context) {
        try {
            return Pack.index(context.getAssets()::open);
        } catch (IOException e) {
            Log.e("FrutiXr", "pack index failed", e);
            return new ArrayList<>();
        }
    }

    /** The folders the user picked; none picked means all of them. */
    static List<String> chosenPacks(Context context, SharedPreferences prefs) {
        List<String> keys = packKeys(context);
        List<String> chosen = new ArrayList<>();
        Set<String> selected = prefs.getStringSet("packs", null);
        for (String key : keys) if (selected == null || selected.contains(key)) chosen.add(key);
        // A saved selection that matches no bundled folder is treated like no selection, so all
        // folders are used.
        return chosen.isEmpty() ? keys : chosen;
    }

    /** The already-loaded merged pack for a key. */
    static synchronized Pack packFor(String key) { return merged.get(key); }

    /** The merged pack for the current selection, built and cached on first request.
     *  Only the most recent selection is kept. */
    static synchronized Pack currentPack(Context context, SharedPreferences prefs) {
        List<String> chosen = chosenPacks(context, prefs);
        // The cache key is the chosen folders in index order, e.g. [a, b] gives "a+b".
        String key = String.join("+", chosen);
        Pack pack = merged.get(key);
        if (pack != null) return pack;
        List<Pack> sets = new ArrayList<>();
        for (String folder : chosen) {
            Pack one = pack(context, folder);
            // Skips packs that failed to load, and skips duplicates that appear when unknown keys
            // fall back to the same first folder.
            if (one != null && !sets.contains(one)) sets.add(one);
        }
        if (sets.isEmpty()) return null;
        pack = Pack.merge(sets);
        // Clearing first keeps only the latest selection, so switching selections rebuilds the
        // merged pack instead of reusing an older one.
        merged.clear();
        merged.put(key, pack);
        return pack;
    }

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    /** GLES3 (or GLES2) engine with touch + double-tap + parallax + prefs reload. */
    final class GLEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        private MainRenderer renderer;
        private GLView view;
        private SharedPreferences prefs;
        private Config cfg;
        private GestureDetector taps;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            Schema sch = schema(FrutiXrWallpaper.this);
            Pack pack = currentPack(FrutiXrWallpaper.this,
                    prefs = PreferenceManager.getDefaultSharedPreferences(FrutiXrWallpaper.this));
            // Without a schema or pack the engine keeps no view or renderer; the other callbacks
            // check for null and do nothing.
            if (sch == null || pack == null) return;
            cfg = Config.read(prefs, pack);
            // Use GLES3 where the device reports support for it, else GLES2.
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // reqGlEsVersion holds the major version in the upper 16 bits, so 0x30000 is GLES 3.0.
            boolean gles3 = am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;
            view = new GLView(FrutiXrWallpaper.this);
            view.setEGLContextClientVersion(gles3 ? 3 : 2);
            // 8-bit RGB with no alpha, depth or stencil buffer.
            view.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            // Keeps the GL context, and so its textures and buffers, while the wallpaper is
            // hidden.
            view.setPreserveEGLContextOnPause(true);
            renderer = new MainRenderer(FrutiXrWallpaper.this, sch, pack, gles3, cfg);
            view.setRenderer(renderer);
            view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(true);
            taps = new GestureDetector(FrutiXrWallpaper.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // cfg is never null here, because the detector is only created after cfg is
                    // read; a later settings change replaces it.
                    if (cfg.doubleTap) renderer.skipScene();
                    return true;
                }
            });
            // Registered last, so change callbacks only run once the renderer exists.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (view == null) return;
            if (visible) view.onResume();
            else view.onPause();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (taps != null) taps.onTouchEvent(event);
            super.onTouchEvent(event);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                                     float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            if (renderer != null) renderer.setParallax(xOffset);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            if (renderer == null) return;
            if ("skipNonce".equals(key)) {
                renderer.skipScene();
            } else if ("favNonce".equals(key)) {
                renderer.favoritesChanged();
            } else {
                // Any other setting: rebuild the config against the current selection.
                Pack pack = currentPack(FrutiXrWallpaper.this, p);
                if (pack == null) return;
                cfg = Config.read(p, pack);
                renderer.setConfig(cfg);
            }
        }

        @Override
        public void onDestroy() {
            // Unregistering before tearing down the view stops prefs changes from reaching a
            // destroyed renderer.
            if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
            if (view != null) view.destroy();
            super.onDestroy();
        }

        /** A GLSurfaceView that draws into the wallpaper engine's surface. */
        final class GLView extends GLSurfaceView {
            GLView(Context context) { super(context); }

            @Override
            public SurfaceHolder getHolder() {
                // The wallpaper surface isn't attached via View, so hand GL the engine's.
                return GLEngine.this.getSurfaceHolder();
            }

            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {
                requestRender();
            }

            @Override
            public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable runnable) {
                // Ask for a frame and signal completion right away.
                requestRender();
                // Completion is reported before the requested frame is drawn.
                runnable.run();
            }

            /** Tears down the GL thread; a failing detach is only logged. */
            void destroy() {
                try {
                    // GLSurfaceView stops its GL thread here, because the view is never attached
                    // to a window.
                    super.onDetachedFromWindow();
                } catch (RuntimeException e) {
                    Log.w("FrutiXr", "detach", e);
                }
            }
        }
    }
}
