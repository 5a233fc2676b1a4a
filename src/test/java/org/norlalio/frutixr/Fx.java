/*
 * Test fixtures shared by the schema and pack tests. They read bundled assets straight from the
 * source tree, load one or more packs by key and merge them, write library.bin bytes in memory,
 * and compare one parameter's floats between two gene arrays. packs passes open as the loader, so
 * each key's files come from src/main/assets.
 */
package org.norlalio.frutixr;

import java.io.*;
import java.util.*;

/** Shared fixtures: the bundled assets (read from src/main/assets) and hand-made libraries. */
final class Fx {
    static InputStream open(String path) throws IOException {
        return new FileInputStream("src/main/assets/" + path);
    }

    static Schema schema() throws IOException { return Schema.load(open("schema.txt")); }

    static Pack packs(Schema s, String... keys) throws IOException {
        List<Pack> l = new ArrayList<>();
        for (String k : keys) l.add(Pack.load(Fx::open, k, s));
        return Pack.merge(l);
    }

    /** library.bin bytes; each row is {style, palette, genes...}. */
    static byte[] lib(float[]... rows) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(rows.length);
        for (float[] r : rows) {
            d.writeInt((int) r[0]);
            d.writeInt((int) r[1]);
            // The gene count is the row length minus the style and palette slots; those two are
            // cast to int, which drops any fraction.
            d.writeInt(r.length - 2);
            for (int i = 2; i < r.length; i++) d.writeFloat(r[i]);
        }
        return b.toByteArray();
    }

    static boolean same(Schema s, float[] a, float[] b, String name) {
        Schema.Param p = s.idx.get(name);
        return Arrays.equals(Arrays.copyOfRange(a, p.off, p.off + p.size),
                Arrays.copyOfRange(b, p.off, p.off + p.size));
    }
}
