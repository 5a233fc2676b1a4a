/*
 * Tests for Evolver built over the merged aero and nocturne packs. They cover weighted style and
 * scheme picks, exclusion by mood and by hidden index, and the limits on mutate. They also check
 * how a morph ends on its target, that freeze stops the hold timer but not a morph, and that
 * phases integrate rates. Each test makes a fresh Evolver through ev with its own Choices and then
 * adjusts e.ch directly.
 */
package org.norlalio.frutixr;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Before;
import org.junit.Test;

public class EvolverTest {
    Schema s;
    Pack p;

    @Before public void load() throws Exception {
        s = Fx.schema();
        p = Fx.packs(s, "aero", "nocturne");
    }

    Evolver ev(Evolver.Choices c) { return new Evolver(s, p, 7, c); }

    /**
     * Samples 400 picks into a sorted set, so an assertion compares the set of outcomes reached,
     * which relies on 400 draws hitting every allowed value.
     */
    Set<Integer> draw(java.util.function.IntSupplier f) {
        Set<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 400; i++) seen.add(f.getAsInt());
        return seen;
    }

    @Test public void weightedPicks() {
        Evolver e = ev(new Evolver.Choices());
        // Only styles 1 and 4 carry weight, so only they appear; with every weight 0 the picks
        // spread over all six styles.
        e.ch.styleW = new float[] {0, 1, 0, 0, 2, 0};
        assertEquals(Set.of(1, 4), draw(e::pickStyle));
        Arrays.fill(e.ch.styleW, 0);
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), draw(e::pickStyle));
        // pickScheme stays within the pack its argument belongs to and skips zero weights: 4 gives
        // {4,5}, 0 gives {0,1,2}.
        e.ch.schemeW = new float[] {1, 1, 1, 0, 1, 1};
        assertEquals(Set.of(4, 5), draw(() -> e.pickScheme(4)));
        assertEquals(Set.of(0, 1, 2), draw(() -> e.pickScheme(0)));
        e.ch.schemeW = new float[] {1, 1, 1, 0, 0, 0};
        // Every nocturne scheme weighs 0, so pickScheme(3) has nothing to choose and returns -1.
        assertEquals(-1, e.pickScheme(3));
        // With three custom slots and a share of 1, picks return only the negative codes -4, -3
        // and -2.
        e.ch.customs = new float[3][][];
        e.ch.customShare = 1;
        assertEquals(Set.of(-4, -3, -2), draw(() -> e.pickScheme(0)));
    }

    @Test public void moodsAndHiddenExcludeScenes() {
        Evolver e = ev(new Evolver.Choices());
        e.ch.hidden = Set.of(2, 14);
        // Mood 3 must only yield scenes of mood class 1 or 2 and mood 4 only classes 0 or 1, never
        // index 2 or 14.
        for (int mood = 3; mood <= 4; mood++) {
            e.ch.mood = mood;
            Set<Integer> classes = draw(() -> {
                int i = e.pickScene().libIndex;
                assertFalse(e.ch.hidden.contains(i));
                return (int) p.mood[i];
            });
            assertEquals(mood == 3 ? Set.of(1, 2) : Set.of(0, 1), classes);
        }
    }

    @Test public void mutateClampsAndOnlyTogglesWeights() {
        Evolver e = ev(new Evolver.Choices());
        float[] base = p.lib.scenes.get(3).g.clone();
        e.graft(base, p.lib.scenes.get(12).g, "hlx"); // two structural families on
        Set<String> weights = new HashSet<>(s.groupWeight.values());
        Set<String> toggled = new HashSet<>(List.of(s.families));
        toggled.addAll(List.of(s.overlays));
        // Alternately pins each bounded, non-weight float at its hi or lo, so any step outward
        // must be clamped back into range.
        int n = 0;
        for (Schema.Param q : s.params)
            if (q.kind == 'f' && !weights.contains(q.name) && Float.isFinite(q.hi))
                base[q.off] = n++ % 2 == 0 ? q.hi : q.lo;
        boolean moved = false, zeroed = false;
        for (int i = 0; i < 300; i++) {
            float[] g = e.mutate(base, 10, false);
            for (Schema.Param q : s.params) {
                float v = g[q.off];
                if (q.kind == 'f') assertTrue(q.name + "=" + v, v >= q.lo && v <= q.hi);
                if (v == base[q.off]) continue;
                if (!weights.contains(q.name)) { moved |= q.kind == 'f'; continue; }
                // a weight only changes when a family/overlay is dropped (0) or grafted from a scene
                assertTrue(q.name, toggled.contains(q.grp));
                zeroed |= v == 0;
                assertTrue(q.name, v == 0 || p.lib.scenes.stream().anyMatch(x -> x.g[q.off] == v));
            }
        }
        // Over 300 mutations at least one float param must move and at least one weight must drop
        // to 0.
        assertTrue(moved && zeroed);
    }

    @Test public void morphEndsOnTarget() {
        Evolver e = ev(new Evolver.Choices());
        // Starts from scene 0 and morphs to scene 3; at half of dur the morph is still running,
        // and after a full dur cur equals to exactly.
        float[] src = p.lib.scenes.get(0).g;
        System.arraycopy(src, 0, e.cur, 0, src.length);
        Evolver.Entry d = e.fromLibrary(3);
        e.begin(d, false);
        e.update(e.dur / 2);
        assertTrue(e.morphing);
        float[] mid = e.cur.clone();
        e.update(e.dur);
        assertFalse(e.morphing);
        assertSame(d, e.target);
        assertArrayEquals(e.to, e.cur, 0);
        for (Schema.Param q : s.params) {
            // w is the offset of the param's group weight; grp holds for a grouped param that is
            // not the weight itself, on when the source had that group above .01.
            int w = s.weightOff(q.grp);
            boolean grp = w >= 0 && w != q.off, on = grp && src[w] > .01f;
            // a group switching on has the target's shape at once; one that was on holds its
            // shape when switching off, and its discrete values
            for (int k = q.off; k < q.off + q.size; k++) {
                if (grp && !on && d.g[w] > .01f) assertEquals(q.name, d.g[k], mid[k], 1e-5f);
                if (!on || d.g[w] > .01f && q.kind != 'd') assertEquals(q.name, d.g[k], e.cur[k], 0);
            }
        }
    }

    /**
     * With freeze set, five later updates of 1000 keep the same target and t at 0; after
     * unfreezing, one update longer than holdDur must start a morph to a new entry.
     */
    @Test public void freezeStopsHoldButNotMorph() {
        Evolver.Choices c = new Evolver.Choices();
        c.freeze = true;
        Evolver e = ev(c);
        Evolver.Entry d = e.fromLibrary(5);
        e.begin(d, false);
        e.update(e.dur + 1);
        assertFalse(e.morphing);
        for (int i = 0; i < 5; i++) e.update(1000);
        assertSame(d, e.target);
        assertEquals(0, e.t, 0);
        c.freeze = false;
        e.update(e.holdDur + 1);
        assertNotSame(d, e.target);
        assertTrue(e.morphing);
    }

    @Test public void phasesIntegrateRates() {
        Evolver.Choices c = new Evolver.Choices();
        c.animSpeed = 2;
        c.cameraMotion = .25f;
        // A huge holdBase keeps the scene from changing during the two updates, which add up to
        // one unit of time.
        c.holdBase = 1e6f;
        Evolver e = ev(c);
        e.update(.5f);
        e.update(.5f);
        // camOrbit's phase is its rate times animSpeed 2 times cameraMotion .25, while camTravel's
        // ignores cameraMotion.
        assertEquals(e.v("camOrbit") * 2 * .25f, e.phases[s.idx.get("camOrbit").phase], 1e-6f);
        assertEquals(e.v("camTravel") * 2, e.phases[s.idx.get("camTravel").phase], 1e-6f);
    }
}
