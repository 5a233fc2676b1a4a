package org.norlalio.frutixr;

/** Palette recolouring: anchor palette colours onto a custom colour scheme, or shift their hue. */
final class Palette {

    private Palette() {}

    /**
     * These params are never hue-shifted or recoloured.
     */
    private static boolean neutral(String n) {
        return n.equals("cloudCol") || n.equals("sunCol")
                || n.equals("tintCol") || n.equals("lift");
    }

    /** The sky/glow/water/terrain/tree/checker colour params, which {@link #recolor} leaves alone
     *  unless asked to recolour the world as well. */
    private static boolean world(String n) {
        return n.startsWith("sky") || n.startsWith("glowCol") || n.equals("waterCol")
                || n.startsWith("terCol") || n.equals("treeCol") || n.startsWith("checkCol");
    }

    /** Wrap an angular difference to (-180, 180]. */
    static float wrap(float degrees) {
        // Java's % keeps the sign, so -190 becomes 170 and 190 becomes -170. Exactly 180 stays
        // 180.
        float d = degrees % 360f;
        if (d < 0)
            d += 360f;
        return d > 180f ? d - 360f : d;
    }

    /** Rotate the hue of every non-neutral colour param. */
    static void shift(Schema s, float[] u, float degrees) {
        // Shifts under half a degree are skipped.
        if (Math.abs(degrees) < 0.5f)
            return;
        for (Schema.Param p : s.params) {
            if (p.kind != 'c' || neutral(p.name))
                continue;
            float[] shifted = Colour.hueShift(
                    new float[]{u[p.off], u[p.off + 1], u[p.off + 2]}, degrees);
            System.arraycopy(shifted, 0, u, p.off, 3);
        }
    }

    /** Anchor the palette onto a custom colour scheme's three anchors, preserving each param's
     *  lightness and brightness.  The anchor is chosen by the param's hue distance from the
     *  scene's dominant hue.  World params are recoloured only when {@code sky} is set. */
    static void recolor(Schema s, float[] u, float[][] anchors, boolean sky) {
        // Dominant hue: circular mean weighted by saturation and mid-lightness.
        double sx = 0, sy = 0;
        for (Schema.Param p : s.params) {
            if (p.kind != 'c' || neutral(p.name) || (!sky && world(p.name)))
                continue;
            float[] h = hslOf(u, p.off);
            if (h == null) continue;
            // Weight is saturation times a lightness falloff. With s 0.8, l 0.5 gives 0.8 and l
            // 0.9 gives 0.352. Lightness at 0 or 1 still keeps 0.3 of it.
            double w = h[1] * Math.max(0, 1 - 1.4 * Math.abs(h[2] - .5));
            sx += w * Math.cos(Math.toRadians(h[0]));
            sy += w * Math.sin(Math.toRadians(h[0]));
        }
        // With no weighted params, atan2(0, 0) makes the dominant hue 0.
        float dominant = (float) Math.toDegrees(Math.atan2(sy, sx));
        for (Schema.Param p : s.params) {
            if (p.kind != 'c' || neutral(p.name) || (!sky && world(p.name)))
                continue;
            float[] h = hslOf(u, p.off);
            if (h == null || h[1] < 0.12f)   // neutrals carry no family
                continue;
            float off = wrap(h[0] - dominant);
            // Within 50 degrees of dominant picks anchor 0, under 115 picks anchor 1, and anything
            // else picks anchor 2. The anchors need three entries.
            float[] a = Math.abs(off) < 50 ? anchors[0]
                    : Math.abs(off) < 115 ? anchors[1] : anchors[2];
            // An offset of 30 degrees lands 3.6 degrees from the anchor.
            float hue = a[0] + off * 0.12f;   // its own footprint around the anchor
            float sat = h[1] * 0.35f + a[1] * 0.65f;
            // Keep brightness above one: the colour is rebuilt normalised and scaled back up.
            float gain = Math.max(1f, Math.max(u[p.off], Math.max(u[p.off + 1], u[p.off + 2])));
            float[] rgb = Colour.hslToSrgb(hue, sat, h[2]);
            for (int i = 0; i < 3; i++)
                u[p.off + i] = Colour.s2l(rgb[i]) * gain;
        }
    }

    /** HSL of a uniform colour param, max-normalised (HDR-safe).  Null for off colours. */
    private static float[] hslOf(float[] u, int off) {
        float mx = Math.max(u[off], Math.max(u[off + 1], u[off + 2]));
        // Near-black has no usable hue and returns null, so callers skip it.
        if (mx <= 1e-5f)
            return null;
        float gain = mx > 1f ? mx : 1f;
        return Colour.srgbToHsl(Colour.l2s(Math.min(u[off] / gain, 1f)),
                Colour.l2s(Math.min(u[off + 1] / gain, 1f)),
                Colour.l2s(Math.min(u[off + 2] / gain, 1f)));
    }

    /** HSL of a packed 0xRRGGBB colour. */
    static float[] hslOf(int c) {
        // Ignores anything above bit 23. Each channel is scaled to 0..1.
        return Colour.srgbToHsl(((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f,
                (c & 0xff) / 255f);
    }
}
