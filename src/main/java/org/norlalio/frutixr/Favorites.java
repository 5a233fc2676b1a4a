/*
 * Keeps favourite scenes for each pack part in a binary file in the app's files directory. The
 * file holds a count, then for each entry a UTF name, a reserved int, a float count and the
 * floats. The per-part load pads each entry's genes into a blank schema array, and the whole-pack
 * load joins all parts. add reloads the list, refuses to write after a failed read, appends a copy
 * and saves through a temp file that is renamed over the old one. The per-part methods lock the
 * class, so the readFailed flag set by load is still intact when add checks it.
 */
package org.norlalio.frutixr;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Per-pack persistence: favorites.<packKey>.bin. */
final class Favorites {

    /**
     * Only add enforces this cap; load returns however many entries the file holds.
     */
    static final int MAX = 100;

    private Favorites() {}

    /** Set by the last per-part load when its file could not be read whole; read under the lock. */
    private static boolean readFailed;

    private static File file(Context ctx, String packKey) {
        return new File(ctx.getFilesDir(), "favorites." + packKey + ".bin");
    }

    /** All favourites across every part of the pack. */
    static List<Evolver.Entry> load(Context ctx, Pack pack, Schema schema) {
        List<Evolver.Entry> all = new ArrayList<>();
        for (Pack part : pack.parts) {
            all.addAll(load(ctx, part.key, schema));
        }
        return all;
    }

    static synchronized List<Evolver.Entry> load(Context ctx,
            String packKey, Schema schema) {
        List<Evolver.Entry> out = new ArrayList<>();
        // Reset on every call so a failure in an earlier part does not carry into add's check.
        readFailed = false;
        File f = file(ctx, packKey);
        // A missing file counts as an empty list, not a failure, so the first add on a part starts
        // from zero.
        if (!f.exists()) return out;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Evolver.Entry e = new Evolver.Entry();
                e.name = in.readUTF();
                in.readInt();                 // reserved, written as -1
                int nf = in.readInt();
                float[] raw = new float[nf];
                for (int j = 0; j < nf; j++) raw[j] = in.readFloat();
                // Longer entries are still read, which keeps the stream aligned, but they are
                // dropped; a shorter entry keeps the blank's values past nf.
                if (nf <= schema.nfloat) {
                    float[] g = schema.blank();
                    System.arraycopy(raw, 0, g, 0, nf);
                    e.g = g;
                    e.pack = packKey;
                    e.favorite = true;
                    out.add(e);
                }
            }
        } catch (IOException ex) {
            // On a read error, the entries parsed so far are still returned, and add won't save.
            readFailed = true;
            Log.w("FrutiXr", "could not read favourites", ex);
        }
        return out;
    }

    static synchronized void save(Context ctx, String packKey,
            List<Evolver.Entry> list) throws IOException {
        // Writing to a separate file first leaves the existing favourites whole if the write stops
        // partway.
        File tmp = new File(ctx.getFilesDir(), "favorites." + packKey + ".tmp");
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(tmp))) {
            o.writeInt(list.size());
            for (Evolver.Entry e : list) {
                o.writeUTF(e.name == null ? "Scene" : e.name);
                o.writeInt(-1);
                o.writeInt(e.g.length);
                for (float v : e.g) o.writeFloat(v);
            }
        }
        // This throws, so add never reports a size for a list that was not stored.
        if (!tmp.renameTo(file(ctx, packKey))) {
            throw new IOException("could not replace favourites file");
        }
    }

    /** Appends; returns resulting size, or -1 when full. */
    static synchronized int add(Context ctx, String packKey,
            Evolver.Entry e, Schema schema) throws IOException {
        List<Evolver.Entry> list = load(ctx, packKey, schema);
        // Saving a partial list would delete the entries that could not be read.
        if (readFailed) throw new IOException("could not read favourites file");
        // With 100 entries already stored, nothing is written.
        if (list.size() >= MAX) return -1;
        Evolver.Entry copy = e.meta();
        // meta copies only metadata, so the genes are cloned separately.
        copy.g = e.g.clone();
        copy.favorite = true;
        list.add(copy);
        save(ctx, packKey, list);
        return list.size();
    }

    static synchronized void clear(Context ctx, Pack pack) {
        for (Pack part : pack.parts) {
            File f = file(ctx, part.key);
            // A failed delete is only logged, so count can still be nonzero afterwards.
            if (f.exists() && !f.delete()) {
                Log.w("FrutiXr", "could not delete favourites");
            }
        }
    }

    /**
     * This parses every part file in full just to count its entries.
     */
    static int count(Context ctx, Pack pack, Schema schema) {
        return load(ctx, pack, schema).size();
    }

    // ---- shared across threads -------
    static volatile Evolver.Entry current;
    /**
     * Volatile, so threads reading these fields see the latest write without taking the class
     * lock.
     */
    static volatile String currentPack;
}
