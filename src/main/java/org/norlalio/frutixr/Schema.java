/*
 * Parses a line-based text format in which each line starts with a one-letter tag followed by
 * space-separated fields. It fills a list of parameters, a name index into that list, a few string
 * arrays and a group-to-parameter map. Callers query it by name for float offsets, test a group's
 * activity in a float vector, and get a vector filled with every parameter's defaults. `load` must
 * build the instance before any query makes sense.
 */
package org.norlalio.frutixr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Loads and indexes the parameter schema. */
final class Schema {
    /**
     * One entry per "P" line; `def` holds the default values that `blank` copies to `off`.
     */
    static final class Param {
        String name;
        String grp;
        char kind;
        int size;
        int off;
        float sig, lo, hi;
        int phase;
        float[] def;
    }

    final List<Param> params = new ArrayList<>();
    /**
     * Shares its objects with `params`; a repeated name keeps both entries in the list, but the
     * index points only at the later one.
     */
    final Map<String, Param> idx = new HashMap<>();
    int nfloat, nph;
    /**
     * Stay empty arrays until an "R", "F" or "O" line replaces them; a later line of the same tag
     * overwrites an earlier one.
     */
    String[] rates = {};
    final Map<String, String> groupWeight = new HashMap<>();
    String[] families = {};
    String[] overlays = {};

    static Schema load(InputStream in) throws IOException {
        Schema s = new Schema();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.isEmpty()) continue;
            // Fields must be separated by exactly one space, because repeated spaces yield empty
            // tokens. Unknown tags are skipped, and a line with too few fields throws
            // ArrayIndexOutOfBoundsException.
            String[] t = line.split(" ");
            switch (t[0]) {
                case "N":
                    s.nfloat = Integer.parseInt(t[1]);
                    s.nph = Integer.parseInt(t[2]);
                    break;
                case "P":
                    Param p = new Param();
                    p.name = t[1];
                    p.grp = t[2];
                    p.kind = t[3].charAt(0);
                    p.size = Integer.parseInt(t[4]);
                    p.off = Integer.parseInt(t[5]);
                    p.sig = Float.parseFloat(t[6]);
                    p.lo = num(t[7]);
                    p.hi = num(t[8]);
                    p.phase = Integer.parseInt(t[9]);
                    // Defaults are comma-separated; for example, "0.5,1,0" gives three floats.
                    String[] ds = t[10].split(",");
                    p.def = new float[ds.length];
                    for (int i = 0; i < ds.length; i++) p.def[i] = Float.parseFloat(ds[i]);
                    s.params.add(p);
                    s.idx.put(p.name, p);
                    break;
                case "R":
                    s.rates = rest(t);
                    break;
                case "W":
                    s.groupWeight.put(t[1], t[2]);
                    break;
                case "F":
                    s.families = rest(t);
                    break;
                case "O":
                    s.overlays = rest(t);
                    break;
            }
        }
        return s;
    }

    /**
     * Maps the literals "inf" and "-inf", which `Float.parseFloat` would reject.
     */
    private static float num(String t) {
        if (t.equals("inf")) return Float.POSITIVE_INFINITY;
        if (t.equals("-inf")) return Float.NEGATIVE_INFINITY;
        return Float.parseFloat(t);
    }

    private static String[] rest(String[] t) {
        // Drops the tag; for example, "F a b" gives {"a", "b"}.
        String[] out = new String[t.length - 1];
        System.arraycopy(t, 1, out, 0, out.length);
        return out;
    }

    int off(String name) {
        // A name missing from the index raises NullPointerException.
        return idx.get(name).off;
    }

    /** Float offset of a group's amplitude weight (for activity queries). */
    int weightOff(String group) {
        String w = groupWeight.get(group);
        // Returns -1 when the group has no "W" line.
        return w == null ? -1 : idx.get(w).off;
    }

    boolean active(float[] g, String group) {
        int o = weightOff(group);
        // Weights at or below 0.01 count as inactive.
        return o >= 0 && g[o] > 0.01f;
    }

    float[] blank() {
        // Copies `size` values from each default array. `def` needs at least that many entries,
        // and `off + size` must fit in `nfloat`. Overlapping ranges keep the later parameter's
        // values.
        float[] g = new float[nfloat];
        for (Param p : params) System.arraycopy(p.def, 0, g, p.off, p.size);
        return g;
    }
}
