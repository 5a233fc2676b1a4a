/*
 * Tests of the gene schema, pack loading, pack merging and the binary library. Schemas and packs
 * come either from the bundled assets through Fx, or from small hand-written text and library
 * bytes. These probe parsing edge cases: infinite bounds, unknown and blank lines, short lines,
 * padded names and truncated files. The merge test checks that a combined pack re-bases style,
 * palette and scene indices by the parts before it.
 */
package org.norlalio.frutixr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import org.junit.Test;

public class SchemaPackTest {

    @Test public void bundledSchemaIsConsistent() throws Exception {
        Schema s = Fx.schema();
        float[] b = s.blank();
        int off = 0;
        // Params must sit back to back in file order. Each param's phase index must equal its
        // name's position in rates (-1 when absent, as indexOf gives), and blank() must fill each
        // slot with that param's defaults.
        for (Schema.Param p : s.params) {
            assertEquals(p.name, off, p.off);
            off += p.size;
            assertEquals(p.name, Arrays.asList(s.rates).indexOf(p.name), p.phase);
            for (int i = 0; i < p.size; i++) assertEquals(p.name, p.def[i], b[p.off + i], 0);
        }
        assertEquals(s.nfloat, off);
        assertEquals(s.nph, s.rates.length);
        assertEquals(s.params.size(), s.idx.size());
        // Each group weight must name a param belonging to that group, and every family and
        // overlay group must have a weight.
        s.groupWeight.forEach((g, w) -> assertEquals(g, s.idx.get(w).grp));
        for (String[] gs : new String[][] {s.families, s.overlays})
            for (String g : gs) assertTrue(g, s.groupWeight.containsKey(g));
    }

    @Test public void schemaBoundsTagsAndActivity() throws Exception {
        Schema s = Schema.load(new ByteArrayInputStream(("N 4 0\nP a g1 f 1 0 0.1 -inf inf -1 0.5\n"
                + "Z junk\n\nP b g2 c 3 1 0 0 5 -1 1,2,3\nW g1 a\n").getBytes(UTF_8)));
        assertEquals(2, s.params.size());
        assertEquals(Float.NEGATIVE_INFINITY, s.idx.get("a").lo, 0);
        assertEquals(Float.POSITIVE_INFINITY, s.idx.get("a").hi, 0);
        assertEquals(5, s.idx.get("b").hi, 0);
        assertArrayEquals(new float[] {.5f, 1, 2, 3}, s.blank(), 0);
        // g1 is judged by its weight param a: 0.01 counts as inactive and 0.011 as active. g2,
        // which has no W line, is reported inactive.
        float[] g = {.01f, 9, 9, 9};
        assertFalse(s.active(g, "g1"));
        g[0] = .011f;
        assertTrue(s.active(g, "g1"));
        assertFalse(s.active(g, "g2"));
    }

    @Test public void loadParsesPackFilesAndMoods() throws Exception {
        Schema s = Fx.schema();
        Pack a = Fx.packs(s, "aero");
        assertEquals("Floating Blocks", a.styles.get(2).name);
        assertEquals(List.of(a), a.parts);
        assertArrayEquals(new byte[] {0, 1, 2}, Arrays.copyOf(a.mood, 3));

        // key last, short lines, padded name; sky luminance (hor, top) around the thresholds
        String txt = "A one 2 Big Glass Style\nC c1 30 Warm Sunset Glow\nX\n\nN  Hand Made \nA two .5 Two\nK hand\n";
        // Sky luminance pairs sit just below and above two thresholds. 0.044 and 0.046 land in
        // moods 0 and 1, and 0.199 and 0.201 land in 1 and 2. A 0.02 horizon with a 0.08 top gives
        // 0.
        float[][] sky = {{.044f, .044f}, {.046f, .046f}, {.199f, .199f}, {.201f, .201f}, {.02f, .08f}};
        float[][] rows = new float[sky.length + 1][];
        for (int i = 0; i < rows.length; i++) {
            // Each row is style 0 and palette 0, with all-zero genes apart from the two sky
            // colours set below.
            rows[i] = new float[s.nfloat + 2]; // style 0, palette 0
            for (int c = 0; c < 3; c++) {
                // Sky rows set all three channels to the same grey; the extra last row is pure
                // blue.
                rows[i][2 + s.off("skyHor") + c] = i < sky.length ? sky[i][0] : c == 2 ? 1 : 0;
                rows[i][2 + s.off("skyTop") + c] = i < sky.length ? sky[i][1] : c == 2 ? 1 : 0;
            }
        }
        byte[] lib = Fx.lib(rows);
        // One loader serves both files: a name ending in .bin gets the library bytes, and every
        // other name gets the text.
        Pack p = Pack.load(f -> new ByteArrayInputStream(f.endsWith(".bin") ? lib : txt.getBytes(UTF_8)), "x", s);
        assertEquals("hand", p.key);
        assertEquals("Hand Made", p.name);
        assertEquals("Big Glass Style", p.styles.get(0).name);
        assertEquals(2, p.styles.get(0).weight, 0);
        assertEquals("Warm Sunset Glow", p.schemes.get(0).name);
        assertEquals(30, p.schemes.get(0).hue, 0);
        assertEquals(List.of("hand", "hand"), List.of(p.styles.get(1).pack, p.schemes.get(0).pack));
        assertTrue(p.lib.byStyle[1].isEmpty());
        // last row: a blue sky (0,0,1), 0.0722 by Rec. 709
        assertArrayEquals(new byte[] {0, 1, 1, 2, 0, 1}, p.mood);
    }

    @Test public void mergeRebasesParts() throws Exception {
        Schema s = Fx.schema();
        Pack a = Fx.packs(s, "aero"), n = Fx.packs(s, "nocturne");
        assertSame(a, Pack.merge(List.of(a)));
        n.lib.scenes.get(0).palette = -1; // carries no scheme, before and after the merge
        Pack m = Pack.merge(List.of(a, n));
        assertEquals("aero+nocturne", m.key);
        assertEquals("Aero + Nocturne", m.name);
        assertEquals(List.of(a, n), m.parts);
        // Aero holds 12 scenes and 3 styles, so nocturne's scenes start at 12 and its style and
        // palette indices shift by 3.
        assertArrayEquals(new int[] {0, 12}, m.libOffset);
        assertEquals("nocturne", m.styles.get(3).pack);
        for (int i = 0; i < 24; i++) {
            Pack src = i < 12 ? a : n;
            int at = i < 12 ? 0 : 3;
            Library.Scene x = m.lib.scenes.get(i), y = src.lib.scenes.get(i % 12);
            assertEquals(y.style + at, x.style);
            assertEquals(y.palette < 0 ? -1 : y.palette + at, x.palette);
            assertSame(y.g, x.g);
            assertEquals(src.mood[i % 12], m.mood[i]);
        }
        for (int st = 0; st < 6; st++) {
            List<Integer> want = new ArrayList<>();
            for (int i : (st < 3 ? a : n).lib.byStyle[st % 3]) want.add(i + (st < 3 ? 0 : 12));
            assertEquals(want, m.lib.byStyle[st]);
        }
        int[] part = {0, 0, 1, 1, 1};
        int[] scene = {0, 11, 12, 23, 99};
        // A scene index past the end (99) falls in the last part; a single pack answers 0.
        for (int i = 0; i < 5; i++) assertEquals(part[i], m.partOf(scene[i]));
        assertEquals(0, a.partOf(99));
        // Scheme ranges are half-open, so aero's three schemes are 0 to 3. An unknown key gets the
        // empty range 0 to 0.
        assertArrayEquals(new int[] {0, 3}, m.schemeRange("aero"));
        assertArrayEquals(new int[] {3, 6}, m.schemeRange("nocturne"));
        assertArrayEquals(new int[] {0, 0}, m.schemeRange("zzz"));
    }

    @Test public void libraryRoundTripAndTruncation() throws Exception {
        // Three rows: style 2 with palette -1 and genes 1,2; style 0 with no genes; style 2 with
        // gene 5. Library.load is told there are 3 styles.
        byte[] b = Fx.lib(new float[] {2, -1, 1, 2}, new float[] {0, 1}, new float[] {2, 0, 5});
        Library l = Library.load(new ByteArrayInputStream(b), 3);
        assertEquals(List.of(1), l.byStyle[0]);
        assertTrue(l.byStyle[1].isEmpty());
        assertEquals(List.of(0, 2), l.byStyle[2]);
        assertEquals(-1, l.scenes.get(0).palette);
        assertArrayEquals(new float[] {1, 2}, l.scenes.get(0).g, 0);
        assertEquals(0, l.scenes.get(1).g.length);
        assertArrayEquals(new float[] {5}, l.scenes.get(2).g, 0);
        // Dropping the last byte cuts a float short, and keeping only 3 bytes cuts the leading
        // count short; both must fail with IOException.
        for (int cut : new int[] {b.length - 1, 3})
            assertThrows(IOException.class,
                    () -> Library.load(new ByteArrayInputStream(Arrays.copyOf(b, cut)), 3));
    }
}
