package org.norlalio.frutixr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Picks the next scene, mutates and crossbreeds scenes, and morphs between them. */
final class Evolver {

    /**
     * Entry holds a scene's genes plus metadata; g is the only array, and each Entry built here
     * gets its own copy rather than sharing one with the library or favourites.
     */
    static final class Entry {
        float[] g;
        String name;
        String pack;
        int style = -1;     // originating style (-1: hybrid or favourite)
        int scheme = -1;    // scheme the genes carry (<= -2: custom palette)
        int libIndex = -1;  // source scene in the library
        boolean favorite;

        /**
         * Copies the metadata only: the copy's g stays null, so every caller assigns its own genes
         * afterwards.
         */
        Entry meta() {
            Entry c = new Entry();
            c.name = name; c.pack = pack; c.style = style; c.scheme = scheme;
            c.libIndex = libIndex; c.favorite = favorite;
            return c;
        }
    }

    /** Everything the selector needs. */
    static final class Choices {
        float[] styleW;            // effective weight per style
        float[] schemeW;           // effective weight per palette
        /** Custom scheme palettes + their share of the draw. */
        float[][][] customs = new float[0][][];
        float customShare = 0f;
        /** Passed on to Palette.recolor for custom palettes. */
        boolean customWorld = true;
        int mood;                  // 0 neutral, 1..4 bias the mood classes
        int variety = 1;           // 0 calm, 1 normal, 2 wild
        boolean hybrids = true;
        boolean mutations = true;
        boolean freeze;
        float favShare;            // chance a pick is drawn from favourites
        float holdBase = 24f, morphBase = 37f, animSpeed = 1f, cameraMotion = 1f;
        Set<Integer> hidden = new HashSet<>(); // library index -> excluded
    }

    final Schema schema;
    final Pack pack;
    final Library lib;
    final Random rnd;
    /** Current fractal parameters, rendered every frame. */
    final float[] cur;
    /** Accumulated dynamic phases. */
    final float[] phases;
    private final int orbitPhase;

    Choices ch;

    Entry info;          // what is on screen
    Entry target;        // what we are morphing into / holding

    boolean morphing;
    float t, dur = 1f, holdDur = 20f;
    float[] from, to;
    private float[][] windows;
    private float[][][] labTriples; // per colour param: Lab from/to

    List<Entry> favorites = new ArrayList<>();

    Evolver(Schema schema, Pack pack, long seed, Choices choices) {
        this.schema = schema; this.pack = pack; this.lib = pack.lib;
        this.rnd = new Random(seed);
        setChoices(choices);
        phases = new float[schema.nph];
        // Phase slot that cameraMotion scales in update.
        orbitPhase = schema.idx.get("camOrbit").phase;
        // The favourites list is still empty and prev is null, so the first scene is a fresh or
        // hybrid pick.
        Entry first = pickNext(null);
        cur = first.g.clone();
        info = target = first;
        holdDur = hold();
    }

    void setChoices(Choices c) {
        // Missing or mismatched weights default to 1.
        if (c.styleW == null || c.styleW.length != pack.styles.size()) {
            c.styleW = new float[pack.styles.size()];
            Arrays.fill(c.styleW, 1f);
        }
        if (c.schemeW == null || c.schemeW.length != pack.schemes.size()) {
            c.schemeW = new float[pack.schemes.size()];
            Arrays.fill(c.schemeW, 1f);
        }
        this.ch = c;
    }

    float r(float a, float b) { return a + (b - a) * rnd.nextFloat(); }
    boolean chance(float p) { return rnd.nextFloat() < p; }
    /**
     * Sum of four uniforms, shifted by its mean of 2; the result always lies within [-2.4, 2.4].
     */
    float gauss() {
        // Roughly gaussian around 0, sigma ~1.2.
        float s = 0;
        for (int i = 0; i < 4; i++) s += rnd.nextFloat();
        return (s - 2f) * 1.2f;
    }

    private float hold() {
        // Jitters the hold by ±25%; e.g. holdBase 24 gives 18 to 30.
        return ch.holdBase * r(0.75f, 1.25f);
    }

    /**
     * Returns -1 when the weights sum to zero or less; otherwise returns an index with a positive
     * weight.
     */
    private int weighted(float[] w) {
        float total = 0;
        for (float v : w) total += v;
        if (total <= 0) return -1;
        float r = rnd.nextFloat() * total;
        for (int i = 0; i < w.length; i++) {
            r -= w[i];
            // The w[i] > 0 test stops a draw that lands exactly on a boundary from returning a
            // zero-weight entry.
            if (r <= 0 && w[i] > 0) return i;
        }
        // Float rounding can leave r slightly above zero after the loop; fall back to the last
        // positive weight.
        for (int i = w.length - 1; i >= 0; i--) if (w[i] > 0) return i;
        return -1;
    }

    /** Falls back to the styles' own weights when the user's are all zero. */
    int pickStyle() {
        int n = pack.styles.size();
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            w[i] = ch.styleW[i] * pack.styles.get(i).weight;
        }
        int s = weighted(w);
        if (s >= 0) return s;
        // If the styles' own weights are also all zero, this returns -1.
        for (int i = 0; i < n; i++) w[i] = pack.styles.get(i).weight;
        return weighted(w);
    }

    /** Custom scheme ids are negative: -2-i. -1 = use the scene's own. */
    int pickScheme(int s) {
        if (ch.customs.length > 0 && chance(ch.customShare)) {
            // Custom ids count down from -2: customs[0] is -2, customs[2] is -4; applyScheme maps
            // back with -2 - id.
            return -2 - rnd.nextInt(ch.customs.length);
        }
        // Only schemes from the style's pack are eligible.
        int[] range = pack.schemeRange(pack.styles.get(s).pack);
        // w spans every scheme, so the returned index is global; schemes outside the pack's range
        // keep weight 0.
        float[] w = new float[ch.schemeW.length];
        for (int i = range[0]; i < range[1]; i++) w[i] = ch.schemeW[i];
        return weighted(w); // empty set / all weights zero: -1, keep original
    }

    private float moodWeight(int cls) {
        switch (ch.mood) {
            // Moods 3 and 4 give the opposite class weight 0, so a style holding only such scenes
            // yields -1 from pickIndex.
            case 1: return cls == 2 ? 4f : (cls == 1 ? 1.5f : 0.5f);
            case 2: return cls == 0 ? 4f : (cls == 1 ? 1.5f : 0.5f);
            case 3: return cls == 2 ? 1.0f : (cls == 1 ? 0.25f : 0f);
            case 4: return cls == 0 ? 1.0f : (cls == 1 ? 0.25f : 0f);
            default: return 1f;
        }
    }

    private int pickIndex(int style, int preferPack) {
        List<Integer> pool = lib.byStyle[style];
        float[] w = new float[pool.size()];
        for (int i = 0; i < pool.size(); i++) {
            int idx = pool.get(i);
            if (ch.hidden.contains(idx)) continue;   // hidden -> 0
            float x = moodWeight(pack.mood[idx]);
            if (preferPack >= 0
                    && lib.scenes.get(idx).palette == preferPack) x *= 30f;
            w[i] = x;
        }
        int j = weighted(w);
        // Map the pool position back to a library index.
        return j < 0 ? -1 : pool.get(j);
    }

    /** Build an entry straight from a library index. */
    Entry fromLibrary(int i) {
        Library.Scene s = lib.scenes.get(i);
        Entry e = new Entry();
        e.g = s.g.clone();
        e.style = s.style;
        e.scheme = s.palette;
        e.libIndex = i;
        e.name = pack.styles.get(s.style).name;
        e.pack = pack.styles.get(s.style).pack;
        return e;
    }

    /** Fresh random scene, re-coloured by the scheme draw. */
    Entry pickScene() {
        // Several tries: style × scheme may hit pairs without members.
        int scene = -1, scheme = -1;
        // Up to 30 draws; scheme keeps the value from the last attempt.
        for (int attempt = 0; attempt < 30 && scene < 0; attempt++) {
            int style = pickStyle();
            scheme = pickScheme(style);
            scene = pickIndex(style, scheme);
        }
        int applied = -1;
        // Fallback: up to 50 uniform draws. If all 50 hit hidden scenes, the last one is still
        // used. No scheme is applied, so the scene keeps its own palette.
        if (scene < 0) { // safety net: any scene that is not hidden
            for (int attempt = 0; attempt < 50
                    && (scene < 0 || ch.hidden.contains(scene)); attempt++) {
                scene = rnd.nextInt(lib.scenes.size());
            }
        } else {
            applied = scheme;
        }
        Entry e = fromLibrary(scene);
        applyScheme(e, applied);
        return e;
    }

    /** Re-colour genes in-place for the given scheme id (or -1). */
    void applyScheme(Entry e, int scheme) {
        // Custom palettes recolour regardless of the entry's current scheme.
        if (scheme <= -2) { // custom palette
            Palette.recolor(schema, e.g,
                    ch.customs[-2 - scheme], ch.customWorld);
            e.scheme = scheme;
        } else if (scheme >= 0 && e.scheme != scheme && e.scheme >= 0) {
            float hue = pack.schemes.get(scheme).hue;
            float oldHue = pack.schemes.get(e.scheme).hue;
            if (!(hue < 0) && !(oldHue < 0)) {
                Palette.shift(schema, e.g,
                        Palette.wrap(hue - oldHue) + r(-10, 10));
                e.scheme = scheme;
            }
        }
    }

    Library.Scene anyScene() {
        return lib.scenes.get(rnd.nextInt(lib.scenes.size()));
    }

    /** Copies every parameter of group g from src into dst. */
    void graft(float[] dst, float[] src, String g) {
        // The group's weight parameter is copied too, so the group arrives with the donor's on/off
        // state.
        for (Schema.Param p : schema.params) {
            if (p.grp.equals(g)) {
                System.arraycopy(src, p.off, dst, p.off, p.size);
            }
        }
    }

    private boolean structural(String fam) {
        return !fam.equals("flr") && !fam.equals("ter");
    }

    /** Crossbreeds two scenes: structure, atmosphere and overlays from the second parent. */
    Entry hybrid() {
        // Draw through the user's selection so schemes fit the child.
        int pa = -1, scheme = -1;
        // The first parent is drawn with the scheme preference; the second is drawn without one.
        // pa and pb can still end up equal after 30 tries.
        for (int attempt = 0; attempt < 30 && pa < 0; attempt++) {
            int style = pickStyle();
            scheme = pickScheme(style);
            pa = pickIndex(style, scheme);
        }
        int pb = -1;
        for (int attempt = 0; attempt < 30 && (pb < 0 || pb == pa); attempt++) {
            pb = pickIndex(pickStyle(), -1);
        }
        if (pa < 0 || pb < 0) return pickScene();

        Entry child = fromLibrary(pa);
        Entry o = fromLibrary(pb);
        float[] g = child.g;
        int grafted = 0;
        // The first active structural family of the second parent is always grafted. Later ones
        // are grafted with 60% chance, and at most two are grafted.
        for (String f : schema.families) {
            if (!schema.active(o.g, f) || !structural(f)) continue;
            if (chance(0.6f) || grafted == 0) {
                graft(g, o.g, f);
                if (++grafted >= 2) break;
            }
        }
        // Occasionally borrow atmosphere from the other parent.
        if (chance(0.35f)) {
            for (String e : new String[] {"env", "cloud", "glow"}) {
                graft(g, o.g, e);
            }
        }
        for (String ov : schema.overlays) {
            if (schema.active(o.g, ov) && chance(0.4f)) {
                graft(g, o.g, ov);
            }
        }
        child.name = child.name + " × " + o.name;
        // style -1 marks the child as a hybrid.
        child.style = -1;
        applyScheme(child, scheme);
        return child;
    }

    /** Gaussian nudges; hue drift only when the colours are free. */
    float[] mutate(float[] base, float strength, boolean coloursFree) {
        float[] g = base.clone();
        if (coloursFree && chance(0.55f)) {
            Palette.shift(schema, g, r(-35f, 35f) * strength);
        }
        List<String> dyn = new ArrayList<>();
        // cam, env and pst always mutate; other groups mutate only while active.
        dyn.add("cam"); dyn.add("env"); dyn.add("pst");
        for (String s : schema.groupWeight.keySet()) {
            if (schema.active(g, s)) dyn.add(s);
        }
        for (Schema.Param p : schema.params) {
            if (p.kind != 'f' || !dyn.contains(p.grp)) continue;
            // The group's own weight is never nudged, so mutation cannot switch a group on or off
            // here.
            if (p.name.equals(schema.groupWeight.get(p.grp))) continue;
            if (!chance(0.35f)) continue;
            // Clamped to [lo, hi]; e.g. sig 0.1 at strength 1 moves a value by at most 0.24.
            g[p.off] = Math.min(p.hi, Math.max(p.lo,
                    g[p.off] + gauss() * p.sig * strength));
        }
        // Occasionally toggle an overlay: switch it off, or borrow it
        // from another scene.
        if (chance(0.25f)) {
            String ov = schema.overlays[rnd.nextInt(schema.overlays.length)];
            float[] donor = anyScene().g;
            if (schema.active(g, ov)) {
                g[schema.weightOff(ov)] = 0f;
            } else if (schema.active(donor, ov)) {
                graft(g, donor, ov);
            }
        }
        // Occasionally steal a whole structural group from another scene.
        if (chance(strength * 0.22f)) {
            float[] donor = anyScene().g;
            List<String> ok = new ArrayList<>();
            for (String f : schema.families) {
                if (schema.active(donor, f) && !schema.active(g, f)
                        && structural(f)) {
                    ok.add(f);
                }
            }
            if (!ok.isEmpty()) {
                graft(g, donor, ok.get(rnd.nextInt(ok.size())));
            }
        }
        // Occasionally drop a structural group (simplification).
        if (chance(0.15f)) {
            List<String> present = new ArrayList<>();
            for (String f : schema.families) {
                if (schema.active(g, f) && structural(f)) {
                    present.add(f);
                }
            }
            // Requires more than one group, so at least one structural group always survives.
            if (present.size() > 1) {
                g[schema.weightOff(present.get(
                        rnd.nextInt(present.size())))] = 0f;
            }
        }
        return g;
    }

    /** True when the user's colour settings are fully neutral. */
    private boolean coloursFree() {
        if (ch.customs.length > 0 && ch.customShare > 0) return false;
        for (float w : ch.schemeW) if (w != 1f) return false;
        return true;
    }

    /** What comes after 'prev' on screen (null = no history yet). */
    Entry pickNext(float[] prev) {
        // Genes are cloned so later edits never reach the stored favourite.
        if (!favorites.isEmpty() && ch.favShare > 0
                && chance(ch.favShare)) {
            Entry f = favorites.get(rnd.nextInt(favorites.size()));
            Entry e = f.meta();
            e.g = f.g.clone();
            e.favorite = true;
            return e;
        }
        // A single draw r picks the path. Mutation takes r < mut and hybrid takes r > 1 - hyb; the
        // two never overlap, since mut + hyb is at most 0.65. Normal variety: 30% mutate, 15%
        // hybrid, 55% fresh. With prev null the mutation band falls through to a fresh or hybrid
        // pick.
        float mut = !ch.mutations ? 0f
                : ch.variety == 0 ? 0.20f
                : ch.variety == 2 ? 0.35f : 0.30f;
        float hyb = !ch.hybrids ? 0f
                : ch.variety == 0 ? 0.05f
                : ch.variety == 2 ? 0.30f : 0.15f;
        float strength = ch.variety == 0 ? 0.6f
                : ch.variety == 2 ? 1.6f : 1.0f;
        float r = rnd.nextFloat();
        if (prev != null && r < mut) {
            // The mutated child keeps the on-screen entry's name, style, scheme and libIndex.
            Entry e = info.meta();
            // While the user's colours are in play, evolution must not
            // drift away from them.
            e.g = mutate(prev, strength, coloursFree());
            e.favorite = false;
            return e;
        }
        if (r > 1 - hyb) return hybrid();
        return pickScene();
    }

    /** Picks the next entry and starts morphing toward it. */
    void next(boolean firstContact) {
        // Evolves from the target's genes, not from the half-morphed cur.
        begin(pickNext(target.g), firstContact);
    }

    /** Begin morphing toward a prepared destination entry. */
    void begin(Entry dest, boolean firstContact) {
        // Clones keep cur and dest.g untouched by the alignment below.
        float[] a = cur.clone();
        float[] b = dest.g.clone();
        for (String grp : schema.groupWeight.keySet()) {
            int wo = schema.weightOff(grp);
            boolean wasOn = a[wo] > 0.01f, nowOn = b[wo] > 0.01f;
            for (Schema.Param p : schema.params) {
                if (!p.grp.equals(grp) || p.off == wo) continue;
                for (int j = 0; j < p.size; j++) {
                    int k = p.off + j;
                    // A group switching on starts from the target's shape, so only its weight
                    // fades in. A group switching off, and any discrete value, holds the current
                    // shape while the weight moves.
                    if (!wasOn) a[k] = b[k];        // switching on: push from b
                    else if (!nowOn || p.kind == 'd') b[k] = a[k]; // off/discrete
                }
            }
        }
        from = a; to = b;
        // Each group gets its own window (start, length) within the morph.
        Map<String, float[]> win = new HashMap<>();
        windows = new float[schema.params.size()][];
        labTriples = new float[schema.params.size()][][];
        for (int i = 0; i < schema.params.size(); i++) {
            Schema.Param p = schema.params.get(i);
            // All parameters of a group share one window. Start is in [0, 0.45] and length in
            // [0.4, 1 - start], so every window ends by p = 1.
            float[] w = win.get(p.grp);
            if (w == null) {
                float start = r(0f, 0.45f);
                w = new float[] {start, r(0.4f, 1f - start)};
                win.put(p.grp, w);
            }
            windows[i] = w;
            if (p.kind == 'c') {
                labTriples[i] = new float[][] {
                    Colour.toLab(new float[] {a[p.off], a[p.off+1], a[p.off+2]}),
                    Colour.toLab(new float[] {b[p.off], b[p.off+1], b[p.off+2]})};
            }
        }
        info = dest;
        target = dest;
        morphing = true;
        t = 0;
        // First contact is short: morphBase 37 gives factor 1 and 9 to 14; morphBase 10 gives 0.8
        // and 7.2 to 11.2. Otherwise ±20%: 37 gives 29.6 to 44.4.
        dur = firstContact
                ? r(9f, 14f) * Math.min(1f, ch.morphBase / 20f + 0.3f)
                : ch.morphBase * r(0.8f, 1.2f);
    }

    float progress() { return morphing ? t / dur : t / holdDur; }

    private static float smoother(float t) {
        // 6t^5 - 15t^4 + 10t^3: maps 0 to 0 and 1 to 1, with flat first and second derivatives at
        // both ends.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    void update(float dt) {
        // Freeze stops the hold timer only; a running morph still completes.
        if (!ch.freeze || morphing) t += dt;
        if (morphing) {
            float p = Math.min(t / dur, 1f);
            for (int i = 0; i < schema.params.size(); i++) {
                Schema.Param param = schema.params.get(i);
                float[] w = windows[i];
                // Local progress in the group's window; e.g. start 0.2, length 0.5 gives u = 0.5
                // at p = 0.45.
                float u = Math.min(Math.max((p - w[0]) / w[1], 0f), 1f);
                float e = smoother(u);
                if (param.kind == 'c') {
                    // Blend in Lab, not a muddy RGB lerp.
                    float[][] ab = labTriples[i];
                    float[] mixed = new float[3];
                    for (int k = 0; k < 3; k++) {
                        mixed[k] = ab[0][k] + (ab[1][k] - ab[0][k]) * e;
                    }
                    System.arraycopy(Colour.fromLab(mixed), 0, cur, param.off, 3);
                } else if (param.kind == 'd') {
                    cur[param.off] = to[param.off]; // discrete: take the target value
                } else {
                    cur[param.off] = from[param.off] + (to[param.off] - from[param.off]) * e;
                }
            }
            if (p >= 1f) {
                // Snap exactly to the target, discarding Lab round-trip drift, then start a fresh
                // hold.
                System.arraycopy(to, 0, cur, 0, cur.length);
                morphing = false;
                t = 0;
                holdDur = hold();
            }
        } else if (!ch.freeze && t >= holdDur) {
            next(false);
        }
        // Phase integration: angles stay continuous at any speed.
        for (String s : schema.rates) {
            Schema.Param p = schema.idx.get(s);
            // Integrating rate × dt keeps phases continuous when rates change. Only the orbit
            // phase is scaled by cameraMotion.
            phases[p.phase] += cur[p.off] * dt * ch.animSpeed
                    * (p.phase == orbitPhase ? ch.cameraMotion : 1f);
        }
    }

    float v(String name) { return cur[schema.off(name)]; }
}
