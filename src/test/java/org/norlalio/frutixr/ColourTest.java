/*
 * Unit tests for the colour helpers in Colour and Palette and for Cam.update's geometry. They
 * cover HSL and sRGB conversion, the sRGB transfer curve and the Lab round trip, then hue shifting
 * and wrapping. They also check which params Palette.shift and Palette.recolor must leave alone,
 * and where the camera and sun land for known gene values. The tests that need a schema build it
 * from Fx.schema() and set genes by name through s.off.
 */
package org.norlalio.frutixr;

import static org.junit.Assert.*;

import org.junit.Test;

public class ColourTest {

    /**
     * Divides by the peak only when it exceeds 1, so HDR colours fit the sRGB curve before the hue
     * is read; for {3,1,.5} m is 3, giving {1,.333,.167}.
     */
    static float hue(float[] lin) {
        float m = Math.max(1, Math.max(lin[0], Math.max(lin[1], lin[2])));
        return Colour.srgbToHsl(Colour.l2s(lin[0] / m), Colour.l2s(lin[1] / m), Colour.l2s(lin[2] / m))[0];
    }

    static float peak(float[] c) { return Math.max(c[0], Math.max(c[1], c[2])); }

    @Test public void conversionsRoundTrip() {
        assertArrayEquals(new float[] {1, 0, 0}, Colour.hslToSrgb(0, 1, .5f), 1e-6f);
        // A negative hue must wrap: -120 with full saturation and lightness .25 gives pure blue at
        // half strength, the same as hue 240.
        assertArrayEquals(new float[] {0, 0, .5f}, Colour.hslToSrgb(-120, 1, .25f), 1e-6f);
        for (int h = 15; h < 360; h += 30)
            for (int sl = 1; sl < 4; sl++) {
                // Hues 15..345 in steps of 30, each with saturation .3, .6 or .9 and lightness
                // .25, .5 or .75, must come back within 1e-3.
                float[] hsl = {h, sl * .3f, sl * .25f};
                float[] rgb = Colour.hslToSrgb(hsl[0], hsl[1], hsl[2]);
                assertArrayEquals(hsl, Colour.srgbToHsl(rgb[0], rgb[1], rgb[2]), 1e-3f);
            }
        assertEquals(.21404f, Colour.s2l(.5f), 1e-5f);
        for (int i = 0; i <= 1000; i++)
            assertEquals(i / 1000f, Colour.s2l(Colour.l2s(i / 1000f)), 1e-5f);
        // White maps to lightness 1 with zero a and b, so L runs 0..1 here; the loop below
        // includes an HDR colour with a channel of 2, and black.
        assertArrayEquals(new float[] {1, 0, 0}, Colour.toLab(new float[] {1, 1, 1}), 1e-4f);
        for (float[] c : new float[][] {{.2f, .5f, .9f}, {1, 0, 0}, {2, .5f, .1f}, {0, 0, 0}})
            assertArrayEquals(c, Colour.fromLab(Colour.toLab(c)), 1e-4f);
    }

    @Test public void hueShiftKeepsPeakAndWrap() {
        float[] a = {.8f, .2f, .1f}, hdr = {3, 1, .5f};
        float[] sa = Colour.hueShift(a, 120), sh = Colour.hueShift(hdr, -90);
        // hueShift rotates the hue but keeps the largest channel, both for .8 and for the HDR peak
        // of 3.
        assertEquals(.8f, peak(sa), 1e-5f);
        assertEquals(3, peak(sh), 1e-5f);
        assertEquals(120, Palette.wrap(hue(sa) - hue(a)), .5f);
        assertEquals(-90, Palette.wrap(hue(sh) - hue(hdr)), .5f);
        // Each pair is input and expected wrap; -180, 180 and 540 all give 180, so wrap lands in
        // (-180, 180].
        float[][] wraps = {{-190, 170}, {190, -170}, {180, 180}, {-180, 180}, {540, 180}, {360, 0}, {-90, -90}};
        for (float[] w : wraps) assertEquals(w[0] + "", w[1], Palette.wrap(w[0]), 1e-4f);
    }

    @Test public void shiftAndRecolorSkipProtectedParams() throws Exception {
        Schema s = Fx.schema();
        String[] neutral = {"cloudCol", "sunCol", "tintCol", "lift"};
        String[] world = {"skyHor", "skyTop", "glowCol", "waterCol", "terCol", "treeCol"};
        float[] g = s.blank();
        g[s.off("lift")] = .1f; // non-black, so only the neutral rule protects it
        float[] o = g.clone();
        // A shift of .4 must leave every value exactly unchanged, while the shift of 90 below
        // moves skyHor but none of the neutral params.
        Palette.shift(s, o, .4f);
        assertArrayEquals(g, o, 0);
        Palette.shift(s, o, 90);
        for (String n : neutral) assertTrue(n, Fx.same(s, g, o, n));
        assertFalse(Fx.same(s, g, o, "skyHor"));
        // Three fully saturated anchors at hues 0, 120 and 240; with sky false the world params
        // and skyHor keep their values, with sky true skyHor changes, and tunCol changes either
        // way.
        float[][] anchors = {{0, 1, .5f}, {120, 1, .5f}, {240, 1, .5f}};
        for (boolean sky : new boolean[] {false, true}) {
            o = g.clone();
            Palette.recolor(s, o, anchors, sky);
            for (String n : neutral) assertTrue(n, Fx.same(s, g, o, n));
            for (String n : world) assertTrue(n, sky || Fx.same(s, g, o, n));
            assertEquals(!sky, Fx.same(s, g, o, "skyHor"));
            assertFalse(Fx.same(s, g, o, "tunCol"));
        }
    }

    @Test public void camOrbitGeometry() throws Exception {
        Schema s = Fx.schema();
        float[] g = s.blank(), ph = new float[s.nph];
        String[] n = {"camYaw", "camPitch", "camRoll", "camDist", "camTX", "camTY", "camTZ", "sunElev", "sunYaw", "camZoom"};
        // Yaw, pitch and sun angles of 0, distance 10 and target (1,2,3) put the camera 10 along
        // +z from the target, at (1,2,13), looking down -z.
        float[] v = {0, 0, .3f, 10, 1, 2, 3, 0, 0, 1};
        for (int i = 0; i < n.length; i++) g[s.off(n[i])] = v[i];
        Cam c = new Cam();
        c.update(s, g, ph, 5, 1, 0, 0);
        assertArrayEquals(new float[] {1, 2, 13}, c.pos, 1e-5f);
        assertArrayEquals(new float[] {0, 0, -1}, c.f, 1e-6f);
        // Rows of rot must be orthonormal: each dot product is 1 with itself and 0 with another
        // row.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                float d = 0;
                for (int k = 0; k < 3; k++) d += c.rot[i * 3 + k] * c.rot[j * 3 + k];
                assertEquals(i == j ? 1 : 0, d, 1e-5f);
            }
        assertEquals(1, c.sunVis, 1e-6f);
        g[s.off("sunYaw")] = (float) Math.PI; // behind the camera
        c.update(s, g, ph, 5, 1, 0, 0);
        assertEquals(0, c.sunVis, 0);
        assertEquals(.5f, c.sunU, 0);
        // A yaw of pi/2 with pitch .5 moves the camera into the x-y plane: target plus 10*(cos .5,
        // sin .5, 0).
        g[s.off("camYaw")] = (float) Math.PI / 2;
        g[s.off("camPitch")] = .5f;
        c.update(s, g, ph, 5, 1, 0, 0);
        assertArrayEquals(new float[] {1 + 10 * (float) Math.cos(.5), 2 + 10 * (float) Math.sin(.5), 3}, c.pos, 1e-5f);
        g[s.off("camPitch")] = 0;
        // With flrY at 25, flrW .5 leaves the camera at the target height 2, while flrW 1 lifts it
        // to 25.25.
        g[s.off("flrY")] = 25;
        for (float w : new float[] {.5f, 1}) {
            g[s.off("flrW")] = w;
            c.update(s, g, ph, 5, 1, 0, 0);
            assertEquals(w > .5f ? 25.25f : 2, c.pos[1], 1e-5f);
        }
    }
}
