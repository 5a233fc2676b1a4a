/*
 * Robolectric tests of the running wallpaper, each started through Host on a 1080x2400 surface.
 * They drive frames on Robolectric's clock and watch Favorites.current, along with the Evolver and
 * GL engine read by reflection. This covers scene timing for the raster and ray engines,
 * double-tap skipping, parallax from launcher offsets, and settings changes applied live.
 */
package org.norlalio.frutixr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The wallpaper's jobs: scenes evolving with each engine, taps, parallax, live settings. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private final Host host = new Host();

    /** Runs frames until the scene on screen changes, at most this many seconds of clock. */
    private Evolver.Entry nextScene(double seconds) {
        // The check is by identity: the scene counts as moved once Favorites.current holds a
        // different Entry object, and that must happen before the time limit.
        Evolver.Entry first = Favorites.current;
        long end = SystemClock.elapsedRealtime() + Math.round(seconds * 1000);
        while (Favorites.current == first && SystemClock.elapsedRealtime() < end) host.frame();
        assertNotSame("the scene moved on", first, Favorites.current);
        return Favorites.current;
    }

    @Test
    public void rasterEngineHoldsMorphsAndMovesOn() {
        // Scenes hold for 10 s and then morph for 10 s. The first frame is still holding, a new
        // target arrives within 15 s and starts the morph, and 13 more seconds end it with cur
        // equal to the target.
        host.set("scenetime", "10", "transition", "10").start();
        assertTrue(host.gl() instanceof RasterRenderer);
        host.frame();
        Evolver ev = host.evolver();
        assertFalse("holds first", ev.morphing);
        nextScene(15);
        assertTrue("then morphs", ev.morphing);
        host.run(13);
        assertFalse(ev.morphing);
        assertArrayEquals("the morph ends on its target", ev.to, ev.cur, 0f);
        nextScene(15);
    }

    @Test
    public void rayEngineTracesRowsAndMovesOn() {
        host.set("engine", "ray", "scenetime", "10").start();
        assertTrue(host.gl() instanceof SceneRenderer);
        for (int i = 0; i < 4; i++) host.frame();
        // The ray engine finishes some rows per frame: after four frames at least one row is done,
        // but fewer than 1800 of the surface's 2400.
        int rows = ReflectionHelpers.getField(host.gl(), "rowDone");
        assertTrue("a few rows a frame: " + rows, rows > 0 && rows < 1800);
        // The next scene is allowed up to 90 s of clock here.
        nextScene(90);
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        // Two taps at 300,300: each down and up are 60 ms apart, and the second tap starts 120 ms
        // after the first, with a downTime 100 ms later.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++)
            host.engine.onTouchEvent(MotionEvent.obtain(t + (i / 2) * 100, t + i * 60, actions[i], 300, 300, 0));
    }

    @Test
    public void doubleTapSkipsOnlyWhenEnabled() {
        host.start().frame();
        Evolver.Entry shown = Favorites.current;
        doubleTap();
        host.frame();
        assertNotSame(shown, Favorites.current);

        host.set("doubletap", false);
        host.frame();
        shown = Favorites.current;
        doubleTap();
        host.frame();
        assertSame(shown, Favorites.current);
    }

    @Test
    public void offsetsPanTheViewOnlyWithParallax() {
        host.start().frame();
        // An x offset of 1 with a 0.25 step sets the parallax target to 1. With parallax off, the
        // target holds at 0.5.
        host.engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        host.frame();
        assertEquals(1f, host.gl().parallaxTarget, 0f);

        host.set("parallax", false);
        host.frame();
        assertEquals("held centred", 0.5f, host.gl().parallaxTarget, 0f);
    }

    @Test
    public void settingsChangesReachTheRunningWallpaper() {
        host.start().frame();
        GLBase engine = host.gl();
        Evolver ev = host.evolver();
        host.set("brightness", "1", "shader", "potato", "detail", "0.5");
        host.frame();
        // Look, tier and detail are updated on the same engine object. Switching to ray replaces
        // the engine but keeps the Evolver, while a new pack selection builds a new Evolver and
        // moves Favorites to that pack.
        assertSame("look, tier and detail change the engine in place", engine, host.gl());
        assertEquals("potato", engine.cfg.tier);
        assertEquals(0.5f, engine.cfg.detail, 0f);
        assertEquals(1f, engine.cfg.brightness, 0f);

        host.set("engine", "ray");
        host.frame();
        assertTrue(host.gl() instanceof SceneRenderer);
        assertSame(ev, host.evolver());

        host.set("packs", Collections.singleton("nocturne"));
        host.frame();
        assertNotSame("a new evolver for a new selection", ev, host.evolver());
        assertEquals("nocturne", host.evolver().pack.key);
        assertEquals("nocturne", Favorites.currentPack);
        assertEquals("nocturne", Favorites.current.pack);
    }

    @Test
    public void lookSettingsShapeTheFrame() {
        host.set("brightness", "1", "overlays", false, "saturation", "0.5").start();
        host.frame();
        RasterRenderer engine = (RasterRenderer) host.gl();
        GLBase.Post post = ReflectionHelpers.getField(engine, "post");
        Schema s = host.evolver().schema;
        float[] cur = host.evolver().cur;
        // Brightness 1 doubles exposure in the snapshot, saturation 0.5 halves it, and overlays
        // off zero every overlay amount.
        assertEquals("one stop brighter", cur[s.off("exposure")] * 2, post.g[s.off("exposure")], 1e-6f);
        assertEquals(cur[s.off("saturation")] * 0.5f, post.g[s.off("saturation")], 1e-6f);
        for (String ov : Config.OVERLAYS) assertEquals(0f, post.g[s.off(ov + "Amt")], 0f);
    }

    @Test
    public void selectionSettingsSteerThePicks() {
        Set<String> aero = new HashSet<>();
        Collections.addAll(aero, "arches", "blocks");
        // Aero allows only arches and blocks and nocturne favours helix, with favshare 0 and no
        // mutations or hybrids. 300 skips then count the style of each pick.
        host.set("styles.aero", aero, "favstyles.nocturne", Collections.singleton("helix"),
                "mutations", false, "hybrids", false, "favshare", "0").start();
        Pack pack = host.evolver().pack;
        int[] count = new int[pack.styles.size()];
        for (int i = 0; i < 300; i++) {
            host.set("skipNonce", String.valueOf(i));
            host.frame();
            count[Favorites.current.style]++;
        }
        // tunnel is left out of the aero set and must never appear. helix must come more than 1.5
        // times as often as the busier of ribbons and orbs.
        assertEquals("a disallowed style never comes", 0, count[pack.styleIndex("tunnel")]);
        int helix = count[pack.styleIndex("helix")];
        assertTrue("a favourite style comes more often", helix > 1.5f * Math.max(
                count[pack.styleIndex("ribbons")], count[pack.styleIndex("orbs")]));
    }
}
