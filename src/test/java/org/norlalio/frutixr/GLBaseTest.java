/*
 * Robolectric tests of the shared renderer base: frame pacing, post-processing buffer sizes and
 * the frame snapshot. Each test gets a fresh Evolver over the aero and nocturne assets and a
 * RasterRenderer holding the same cfg, so a test changes settings by writing cfg fields before
 * calling the renderer.
 */
package org.norlalio.frutixr;

import static org.junit.Assert.*;

import android.content.res.AssetManager;
import android.os.SystemClock;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLBaseTest {
    /**
     * Nanoseconds in a millisecond, used to turn the nanosecond clock and pace's result into
     * milliseconds.
     */
    static final long MS = 1_000_000;
    final Config cfg = new Config();
    Evolver ev;
    GLBase r;

    @Before public void setUp() throws Exception {
        AssetManager am = RuntimeEnvironment.getApplication().getAssets();
        Schema s = Schema.load(am.open("schema.txt"));
        Pack p = Pack.merge(List.of(Pack.load(am::open, "aero", s), Pack.load(am::open, "nocturne", s)));
        ev = new Evolver(s, p, 3, new Evolver.Choices());
        r = new RasterRenderer(am, s, ev, false, cfg);
    }

    /** Runs pace after workMs of work; returns {work reported, clock advance} in ms. */
    long[] pace(int workMs) {
        long t0 = SystemClock.elapsedRealtimeNanos();
        SystemClock.sleep(workMs);
        long work = r.pace(t0);
        return new long[] {work / MS, (SystemClock.elapsedRealtimeNanos() - t0) / MS};
    }

    @Test public void paceSleepsOutFramePeriod() {
        cfg.fps = 20;
        // At 20 fps the period is 50 ms. 10 ms of work is reported as 10 and padded with sleep to
        // 50, while 70 ms of work overruns the period and gets no sleep.
        assertArrayEquals(new long[] {10, 50}, pace(10));
        assertArrayEquals(new long[] {70, 70}, pace(70));
        cfg.fps = 1; // floored at 5 fps
        assertArrayEquals(new long[] {0, 200}, pace(0));
    }

    @Test public void allocPostSizesPyramid() {
        GLBase.Post p = new GLBase.Post();
        int[][] sizes = {{800, 600}, {800, 600}, {40, 3}};
        float[] res = {.5f, 1, 1};
        // The first bloom level is half the scene scaled by resolution: 800x600 at 0.5 gives
        // 200x150, and a height of 3 gives 2. Each later level halves, rounding down (75 to 37),
        // and never falls below 1.
        int[][][] want = {
                {{200, 150}, {100, 75}, {50, 37}, {25, 18}, {12, 9}},
                {{400, 300}, {200, 150}, {100, 75}, {50, 37}, {25, 18}},
                {{20, 2}, {10, 1}, {5, 1}, {2, 1}, {1, 1}}};
        for (int c = 0; c < 3; c++) {
            cfg.resolution = res[c];
            assertTrue(r.allocPost(p, sizes[c][0], sizes[c][1]));
            // The scene buffer keeps the full surface size; resolution does not shrink it.
            assertEquals(sizes[c][0], p.scene.w);
            assertEquals(sizes[c][1], p.scene.h);
            assertEquals(5, p.bloom.length);
            for (int i = 0; i < 5; i++) {
                assertEquals(want[c][i][0], p.bloom[i].w);
                assertEquals(want[c][i][1], p.bloom[i].h);
            }
        }
    }

    @Test public void snapshotAppliesLookToCopy() {
        GLBase.Post p = new GLBase.Post();
        r.allocPost(p, 100, 50);
        cfg.overlays = false;
        cfg.brightness = 1;
        cfg.glow = 0;
        float[] before = ev.cur.clone(), want = before.clone();
        cfg.applyLook(r.schema, want);
        // snapshot must leave ev.cur untouched and put the looked copy in p.g, the phases in p.ph
        // and the given time in p.time.
        r.snapshot(p, 4);
        assertArrayEquals(before, ev.cur, 0);
        assertArrayEquals(want, p.g, 0);
        assertArrayEquals(ev.phases, p.ph, 0);
        assertEquals(4, p.time, 0);
    }
}
