package org.norlalio.frutixr;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renders on the GL thread via whichever {@link GLBase} matches the chosen engine.  Settings,
 *  skips and favourite changes are handed in as volatiles and applied here at the top of the
 *  frame, so every swap happens on the GL thread, never mid-draw. */
final class MainRenderer implements GLSurfaceView.Renderer {

    /**
     * Written from other threads and taken once per frame; if setConfig runs twice before a frame,
     * only the later config is applied.
     */
    private volatile Config pending;
    private Config cfg;

    private final Context ctx;
    private final Schema schema;
    private Evolver evolver;
    private Pack pack;
    private GLBase engine;
    private final boolean es3;
    /**
     * Set once the GL surface exists. Until then a swapped-in engine is only built, and
     * onSurfaceCreated brings it up later.
     */
    private boolean created;
    private int width, height;
    private volatile boolean skip;
    private volatile boolean reloadFavorites;
    /** Live parallax (0..1 across the screen); passed on to the engine only while the config
     *  has parallax enabled, otherwise the engine is held centred. */
    private volatile float parallax = 0.5f;

    MainRenderer(Context ctx, Schema schema, Pack pack, boolean es3, Config cfg) {
        this.ctx = ctx;
        this.schema = schema;
        this.es3 = es3;
        this.cfg = cfg;
        this.pack = pack;
        evolver = newEvolver();
        engine = make(cfg);
    }

    private Evolver newEvolver() {
        // Seeded from the clock, so each new evolver starts on a different sequence.
        Evolver e = new Evolver(schema, pack, System.currentTimeMillis(), cfg.choices);
        e.favorites = Favorites.load(ctx, pack, schema);
        return e;
    }

    private GLBase make(Config c) {
        // Any engine value other than "ray" gets the raster renderer.
        return c.engine.equals("ray")
                ? new SceneRenderer(ctx.getAssets(), schema, evolver, es3, c)
                : new RasterRenderer(ctx.getAssets(), schema, evolver, es3, c);
    }

    void setConfig(Config c) { pending = c; }

    void skipScene() { skip = true; }

    void favoritesChanged() { reloadFavorites = true; }

    void setParallax(float p) { parallax = p; }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        created = true;
        engine.surfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        engine.surfaceChanged(w, h);
    }

    private void swapEngine() {
        // The old engine is released on the GL thread before its replacement is built.
        engine.release();
        engine = make(cfg);
        if (created) {
            engine.surfaceCreated();
            engine.surfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Reads the volatile once into a local, so the whole update uses the same config.
        Config c = pending;
        if (c != null) {
            pending = null;
            Log.i("FrutiXr", "settings: " + c.choices.customs.length + " custom schemes, share "
                    + c.choices.customShare + ", favourites " + c.choices.favShare);
            Config old = cfg;
            cfg = c;
            // Merged packs have keys like "a+b", so a different combination also counts as a new
            // pack.
            if (!c.pack.equals(pack.key)) {
                // New pack: reseed the evolver on it and bring up a fresh engine.
                Pack p = FrutiXrWallpaper.packFor(c.pack);
                // If no pack has that key, the current pack, evolver and engine are kept.
                if (p != null) {
                    pack = p;
                    // This must come before swapEngine, because make hands the current evolver to
                    // the new engine.
                    evolver = newEvolver();
                    swapEngine();
                }
            } else {
                evolver.setChoices(c.choices);
                if (!c.engine.equals(old.engine)) {
                    swapEngine();
                } else {
                    // The same engine is kept and updated in place; it gets the old config so it
                    // can see what changed.
                    engine.cfg = c;
                    engine.configChanged(old, c);
                }
            }
        }
        if (reloadFavorites) {                      // a star changed -- reread the favourite list
            reloadFavorites = false;
            evolver.favorites = Favorites.load(ctx, pack, schema);
        }
        if (skip) {
            // Several skip requests between two frames collapse into one advance.
            skip = false;
            evolver.next(true);
        }
        // Holds the view centred at 0.5 whenever parallax is off in the config.
        engine.parallaxTarget = cfg.parallax ? parallax : 0.5f;
        engine.drawFrame();
        // Log what is on screen whenever the evolver's target changes.
        if (evolver.target != last) {
            last = evolver.target;
            Evolver.Entry t = evolver.target;
            // A negative scheme index has no entry in the pack, so it is logged as a number.
            String scheme = t.scheme >= 0 ? pack.schemes.get(t.scheme).key : String.valueOf(t.scheme);
            Log.i("FrutiXr", "scene \"" + t.name + "\" pack " + t.pack + " scheme " + scheme
                    + " lib " + t.libIndex + (t.favorite ? " (favourite)" : ""));
        }
        // The scene and pack the favourites star acts upon.
        Favorites.current = evolver.target;
        Favorites.currentPack = pack.key;
    }

    /**
     * Compared by reference. It starts null, so the first frame always logs.
     */
    private Evolver.Entry last;
}
