/*
 * Robolectric tests for Favorites, which keeps each pack's saved entries in favorites.<pack>.bin
 * under the app's files dir. They check that a save and load round trip pads short gene arrays and
 * skips over-long ones, and that add caps a pack at MAX. They also check that clear removes every
 * part's file, and that add refuses to rewrite a file it cannot read whole.
 */
package org.norlalio.frutixr;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Style 2 is set so the test can see that load returns style -1 rather than the saved one.
     */
    static Evolver.Entry entry(String name, float[] g) {
        Evolver.Entry e = new Evolver.Entry();
        e.name = name;
        e.g = g;
        e.style = 2;
        return e;
    }

    @Test public void saveLoadPadsAndSkips() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Schema s = Fx.schema();
        float[] full = s.blank(), pad = s.blank();
        full[0] = 7;
        pad[0] = 1;
        pad[1] = 2;
        Favorites.save(ctx, "aero", List.of(entry("A", full), entry(null, new float[] {1, 2}),
                entry("Long", new float[s.nfloat + 1])));
        List<Evolver.Entry> l = Favorites.load(ctx, "aero", s);
        // The over-long entry is skipped, the nameless one is named "Scene", and its two floats
        // are padded with the schema's blank values.
        assertEquals(2, l.size());
        assertEquals("A", l.get(0).name);
        assertArrayEquals(full, l.get(0).g, 0);
        assertTrue(l.get(0).favorite);
        assertEquals("aero", l.get(0).pack);
        assertEquals(-1, l.get(0).style);
        assertEquals("Scene", l.get(1).name);
        assertArrayEquals(pad, l.get(1).g, 0);
        assertTrue(Favorites.load(ctx, "nocturne", s).isEmpty());
    }

    @Test public void addCapsAndClearCoversParts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Schema s = Fx.schema();
        Pack m = Fx.packs(s, "aero", "nocturne");
        Evolver.Entry e = entry("E", s.blank());
        // add returns the new count up to MAX, then -1 once full; nocturne counts on its own, and
        // count over the merged pack sums both parts.
        for (int i = 1; i <= Favorites.MAX; i++) assertEquals(i, Favorites.add(ctx, "aero", e, s));
        assertEquals(-1, Favorites.add(ctx, "aero", e, s));
        assertEquals(1, Favorites.add(ctx, "nocturne", e, s));
        assertEquals(Favorites.MAX + 1, Favorites.count(ctx, m, s));
        Favorites.clear(ctx, m);
        assertEquals(0, Favorites.count(ctx, m, s));
        for (String k : new String[] {"aero", "nocturne"})
            assertFalse(new File(ctx.getFilesDir(), "favorites." + k + ".bin").exists());
    }

    @Test public void addKeepsAFileItCannotReadWhole() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Schema s = Fx.schema();
        Favorites.save(ctx, "aero", List.of(entry("A", s.blank()), entry("B", s.blank())));
        File f = new File(ctx.getFilesDir(), "favorites.aero.bin");
        // Cutting the last 4 bytes leaves load with just the first entry, and add must then throw
        // without touching the file's bytes.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(f.toPath()), (int) f.length() - 4);
        Files.write(f.toPath(), cut);
        assertEquals(1, Favorites.load(ctx, "aero", s).size());
        assertThrows(IOException.class, () -> Favorites.add(ctx, "aero", entry("C", s.blank()), s));
        assertArrayEquals(cut, Files.readAllBytes(f.toPath()));
    }
}
