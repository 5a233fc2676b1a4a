package org.norlalio.frutixr;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/** Plays Android's part for the launcher and the tests: starts the wallpaper service and its
 *  engine as the system does, and drives the renderer that engine made as the GL thread would. */
class Host {
    final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    WallpaperService.Engine engine;
    MainRenderer renderer;

    /** Writes settings (key, value pairs) the way the settings screen stores them. */
    @SuppressWarnings("unchecked")
    Host set(Object... kv) {
        SharedPreferences.Editor ed = prefs.edit();
        for (int i = 0; i < kv.length; i += 2) {
            String key = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Boolean) ed.putBoolean(key, (Boolean) v);
            else if (v instanceof Set) ed.putStringSet(key, (Set<String>) v);
            else ed.putString(key, String.valueOf(v));
        }
        ed.apply();
        return this;
    }

    Host start() {
        FrutiXrWallpaper service = Robolectric.buildService(FrutiXrWallpaper.class).create().get();
        engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        renderer = ReflectionHelpers.getField(engine, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 2400);
        return this;
    }

    void frame() {
        renderer.onDrawFrame(null);
    }

    /** Draws frames for this many seconds of the shadowed clock. */
    void run(double seconds) {
        long end = SystemClock.elapsedRealtime() + Math.round(seconds * 1000);
        while (SystemClock.elapsedRealtime() < end) frame();
    }

    Evolver evolver() {
        return ReflectionHelpers.getField(renderer, "evolver");
    }

    GLBase gl() {
        return ReflectionHelpers.getField(renderer, "engine");
    }

    static void click(SettingsActivity a, String key) {
        Preference p = a.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }
}
