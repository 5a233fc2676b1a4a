package org.norlalio.frutixr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A pack's scene library: packs/<key>/library.bin. */
final class Library {

    /** One stored scene: its style, the scheme its genes carry (-1: none) and the genes. */
    static final class Scene {
        int style;
        int palette;
        float[] g;
    }

    final List<Scene> scenes = new ArrayList<>();
    /** Scene indexes per style; a style with no scenes has an empty list. */
    List<Integer>[] byStyle;

    @SuppressWarnings("unchecked")
    static Library load(InputStream in, int styles) throws IOException {
        Library lib = new Library();
        lib.byStyle = new List[styles];
        for (int s = 0; s < styles; s++) lib.byStyle[s] = new ArrayList<>();
        try (DataInputStream d = new DataInputStream(in)) {
            // Format: scene count, then per scene its style, its palette, a float count and the
            // floats.
            int n = d.readInt();
            for (int i = 0; i < n; i++) {
                Scene sc = new Scene();
                sc.style = d.readInt();
                sc.palette = d.readInt();
                sc.g = new float[d.readInt()];
                for (int j = 0; j < sc.g.length; j++) sc.g[j] = d.readFloat();
                lib.byStyle[sc.style].add(lib.scenes.size());
                lib.scenes.add(sc);
            }
        }
        return lib;
    }
}
