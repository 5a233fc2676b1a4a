/*
 * Robolectric tests for Config. One test checks that Config.read turns shared preferences into
 * Evolver choices and numeric settings. The other checks how applyLook rewrites a gene array's
 * look params from the user settings. Preferences come from the Robolectric application, and the
 * two packs are aero and nocturne.
 */
package org.norlalio.frutixr;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test public void readWeightsHiddenCustomsAndNumbers() throws Exception {
        Schema s = Fx.schema();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
        // Keys carry the pack key after a dot; custom3 is switched on without a colour, so all its
        // colours fall back to CUSTOM_DEFAULTS.
        sp.edit().putStringSet("styles.aero", Set.of("tunnel", "arches"))
                .putStringSet("favstyles.aero", Set.of("arches", "blocks"))
                .putStringSet("favstyles.nocturne", Set.of("orbs"))
                .putStringSet("styles.aero+nocturne", Set.of()) // not a part's key: unused
                .putStringSet("schemes.nocturne", Set.of("jade"))
                .putStringSet("favschemes.nocturne", Set.of("jade", "ember"))
                .putStringSet("hidden.aero", Set.of("1", "x"))
                .putStringSet("hidden.nocturne", Set.of("0", "11"))
                .putBoolean("custom2.on", true).putInt("custom2.a", 0xFF0000FF)
                .putBoolean("custom3.on", true)
                .putString("fps", "29.9").putString("detail", "abc").putInt("resolution", 2)
                .putString("scenetime", "12").commit();
        Config c = Config.read(sp, Fx.packs(s, "aero", "nocturne"));
        Evolver.Choices ch = c.choices;
        // Per pack, a style in the enabled set weighs 1 and 3 if also a favourite, a favourite
        // outside the set weighs 0, and a pack with no set enables all; schemes follow the same
        // rule below.
        assertArrayEquals(new float[] {1, 3, 0, 1, 1, 3}, ch.styleW, 0);
        assertArrayEquals(new float[] {1, 1, 1, 0, 3, 0}, ch.schemeW, 0);
        // Hidden indexes for nocturne are offset by 12 into the merged list ("0" becomes 12), and
        // the non-numeric "x" is dropped.
        assertEquals(Set.of(1, 12, 23), ch.hidden);
        assertEquals(2, ch.customs.length);
        // The ARGB int 0xFF0000FF is pure blue, HSL {240,1,.5}.
        assertArrayEquals(new float[] {240, 1, .5f}, ch.customs[0][0], 1e-4f);
        for (int r = 0; r < 3; r++) {
            if (r > 0) assertArrayEquals(Palette.hslOf(Config.CUSTOM_DEFAULTS[1][r]), ch.customs[0][r], 0);
            assertArrayEquals(Palette.hslOf(Config.CUSTOM_DEFAULTS[2][r]), ch.customs[1][r], 0);
        }
        // "29.9" truncates to 29, unparsable "abc" and an int stored where a string is read both
        // give the default .75, and "12" becomes holdBase.
        assertEquals(29, c.fps);
        assertEquals(.75f, c.detail, 0);
        assertEquals(.75f, c.resolution, 0);
        assertEquals(12, ch.holdBase, 0);
    }

    @Test public void applyLook() throws Exception {
        Schema s = Fx.schema();
        float[] g = s.blank();
        // Every overlay amount, and burstAmt, starts at .5, so the ones applyLook keeps and the
        // ones it zeroes can be told apart.
        for (String o : Config.OVERLAYS) g[s.off(o + "Amt")] = .5f;
        g[s.off("burstAmt")] = .5f;
        g[s.off("contrast")] = 1.2f;
        Config c = new Config();
        c.overlayTypes = new HashSet<>(List.of("dots", "bokeh", "lines", "streak", "spark"));
        c.brightness = -1; // stops: halves exposure
        c.contrast = 1.5f;
        c.glow = 2;
        c.vignette = 0;
        c.grain = 3;
        c.saturation = .5f;
        float[] o = g.clone();
        c.applyLook(s, o);
        // Selected overlays keep .5; flare, which is not selected, drops to 0, and burstAmt drops
        // to 0 too.
        for (String n : c.overlayTypes) assertEquals(.5f, o[s.off(n + "Amt")], 0);
        assertEquals(0, o[s.off("flareAmt")], 0);
        assertEquals(0, o[s.off("burstAmt")], 0);
        // Contrast is not a plain product: a gene of 1.2 with setting 1.5 must give 1.55.
        assertEquals(1.55f, o[s.off("contrast")], 1e-6f);
        String[] n = {"exposure", "bloom", "diffuse", "shafts", "vignette", "grain", "saturation"};
        float[] k = {.5f, 2, 2, 2, 0, 3, .5f};
        // Each of these is the gene times its factor: a brightness of -1 gives exposure times .5,
        // and glow 2 doubles bloom, diffuse and shafts.
        for (int i = 0; i < n.length; i++) assertEquals(n[i], g[s.off(n[i])] * k[i], o[s.off(n[i])], 1e-6f);
        // With overlays off, every overlay amount is zeroed, even flare just added to the selected
        // types.
        c.overlays = false;
        c.overlayTypes.add("flare");
        o = g.clone();
        c.applyLook(s, o);
        for (String v : Config.OVERLAYS) assertEquals(v, 0, o[s.off(v + "Amt")], 0);
    }
}
