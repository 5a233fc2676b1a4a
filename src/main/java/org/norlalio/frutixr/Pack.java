package org.norlalio.frutixr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A scene pack: its own styles, colour schemes, library and brightness moods.  Several packs
 *  can be shown together as one merged pack ({@link #merge}): the styles, schemes and scenes of
 *  every part are concatenated, so the rest of the app sees one flat list. */
final class Pack {
    /** Brightness buckets a scene can be tagged with, by its sky. */
    static final int DARK = 0, MID = 1, BRIGHT = 2;

    /** Where {@link #load} reads the files from. */
    interface Opener {
        java.io.InputStream open(String path) throws java.io.IOException;
    }

    String key, name, desc;
    /** The styles of every part, merged.  Each remembers its part's key. */
    final List<Style> styles = new ArrayList<>();
    /** The colour schemes of every part, merged the same way; likewise keyed by their part. */
    final List<Scheme> schemes = new ArrayList<>();
    /** The parts themselves -- just this pack for a single one, two or more when merged. */
    final List<Pack> parts = new ArrayList<>();
    Library lib;
    /** Where each part's scenes start in the merged library. */
    int[] libOffset = {0};
    /** One {@link #DARK}/{@link #MID}/{@link #BRIGHT} mood per scene. */
    byte[] mood;

    static final class Style {
        String key, name;
        float weight;
        String pack;   // which part it came from
    }

    static final class Scheme {
        String key, name;
        float hue;
        String pack;   // which part it came from
    }

    /** {@code packs/index.txt}: one pack key per line. */
    static List<String> index(Opener opener) throws java.io.IOException {
        List<String> out = new ArrayList<>();
        for (String line : read(opener.open("packs/index.txt")))
            if (!line.trim().isEmpty())
                out.add(line.trim());
        return out;
    }

    static Pack load(Opener opener, String key, Schema schema) throws java.io.IOException {
        Pack p = new Pack();
        for (String line : read(opener.open("packs/" + key + "/pack.txt"))) {
            // Each line is a tag character, one separator character, then the body. Shorter lines
            // carry nothing.
            if (line.length() < 2)
                continue;
            String body = line.substring(2);
            // Split on single spaces. Everything after the second field is rejoined as the name,
            // so "C warm 30 Warm Sunset" gives key warm, hue 30 and name "Warm Sunset".
            String[] f = body.split(" ");
            switch (line.charAt(0)) {
            case 'K': p.key = body.trim(); break;
            case 'N': p.name = body.trim(); break;
            case 'D': p.desc = body.trim(); break;
            case 'C':
                Scheme sc = new Scheme();
                sc.key = f[0];
                sc.hue = Float.parseFloat(f[1]);
                sc.name = String.join(" ", Arrays.copyOfRange(f, 2, f.length));
                p.schemes.add(sc);
                break;
            case 'A':
                Style st = new Style();
                st.key = f[0];
                st.weight = Float.parseFloat(f[1]);
                st.name = String.join(" ", Arrays.copyOfRange(f, 2, f.length));
                p.styles.add(st);
                break;
            }
        }
        // Stamped after the loop, so a K line anywhere in the file still reaches every style and
        // scheme.
        for (Style st : p.styles)
            st.pack = p.key;
        for (Scheme sc : p.schemes)
            sc.pack = p.key;
        p.lib = Library.load(opener.open("packs/" + key + "/library.bin"), p.styles.size());

        // A scene's mood is the luminance of its sky, horizon weighted over the top.
        int hor = schema.off("skyHor"), top = schema.off("skyTop");
        p.mood = new byte[p.lib.scenes.size()];
        for (int i = 0; i < p.mood.length; i++) {
            float[] v = p.lib.scenes.get(i).g;
            float b = lum(v, hor) * 0.6f + lum(v, top) * 0.4f;
            // For example, horizon 0.3 and top 0.1 give 0.22, which is BRIGHT. Below 0.045 is DARK
            // and anything between is MID.
            p.mood[i] = (byte) (b > 0.200f ? BRIGHT : b < 0.045f ? DARK : MID);
        }
        // A single pack is its own only part, which matches libOffset {0} and partOf.
        p.parts.add(p);
        return p;
    }

    /** These packs shown together, styles, schemes and scenes merged.  One part is itself. */
    static Pack merge(java.util.List<Pack> packs) {
        // One pack is returned as is, with no merged copy.
        if (packs.size() == 1)
            return packs.get(0);
        Pack m = new Pack();
        StringBuilder key = new StringBuilder(), name = new StringBuilder();
        m.lib = new Library();
        int scenes = 0, styleCount = 0;
        for (Pack p : packs) {
            styleCount += p.styles.size();
            scenes += p.lib.scenes.size();
        }
        m.lib.byStyle = new List[styleCount];
        m.mood = new byte[scenes];
        m.libOffset = new int[packs.size()];

        int sceneAt = 0, styleAt = 0, schemeAt = 0;
        for (int pi = 0; pi < packs.size(); pi++) {
            Pack p = packs.get(pi);
            if (pi > 0) {
                key.append('+');
                name.append(" + ");
            }
            key.append(p.key);
            name.append(p.name);
            m.parts.add(p);
            m.styles.addAll(p.styles);
            m.schemes.addAll(p.schemes);
            // Recorded before sceneAt advances, so it marks where this part starts.
            m.libOffset[pi] = sceneAt;
            for (int s = 0; s < p.styles.size(); s++) {
                List<Integer> idx = new ArrayList<>(p.lib.byStyle[s].size());
                for (int id : p.lib.byStyle[s])
                    idx.add(id + sceneAt);
                m.lib.byStyle[styleAt + s] = idx;
            }
            for (Library.Scene sc : p.lib.scenes) {
                Library.Scene ns = new Library.Scene();
                // Style and palette indices are rebased onto the merged lists; a palette of -1
                // (none) stays -1. The g array is shared with the part's scene.
                ns.style = sc.style + styleAt;
                ns.palette = sc.palette < 0 ? sc.palette : sc.palette + schemeAt;
                ns.g = sc.g;
                m.lib.scenes.add(ns);
            }
            System.arraycopy(p.mood, 0, m.mood, sceneAt, p.mood.length);
            styleAt += p.styles.size();
            schemeAt += p.schemes.size();
            sceneAt += p.lib.scenes.size();
        }
        m.key = key.toString();
        m.name = name.toString();
        m.desc = "";
        return m;
    }

    /** Which part a merged scene belongs to. */
    int partOf(int scene) {
        int part = 0;
        // libOffset ascends. For offsets {0,40,70}, scene 45 falls in part 1, and anything at 70
        // or above falls in the last part.
        while (part + 1 < libOffset.length && scene >= libOffset[part + 1])
            part++;
        return part;
    }

    /** The [start, end) span of {@link #schemes} that {@code packKey} contributed. */
    int[] schemeRange(String packKey) {
        int a = -1, b = -1;
        for (int i = 0; i < schemes.size(); i++)
            if (schemes.get(i).pack.equals(packKey)) {
                if (a < 0)
                    a = i;
                b = i + 1;
            }
        // A key with no schemes yields the empty span {0,0}. The span runs from the first to the
        // last match.
        return new int[]{a >= 0 ? a : 0, b >= 0 ? b : 0};
    }

    private static float lum(float[] v, int off) {
        // Rec. 709 luminance weights on the three channels.
        return 0.2126f * v[off] + 0.7152f * v[off + 1] + 0.0722f * v[off + 2];
    }

    /** Merged position of the style with this key, or -1. */
    int styleIndex(String want) {
        // With duplicate keys across parts, the first match wins.
        for (int i = 0; i < styles.size(); i++)
            if (styles.get(i).key.equals(want))
                return i;
        return -1;
    }

    private static List<String> read(java.io.InputStream in) throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null)
                lines.add(l);
        }
        return lines;
    }

}
