/*
 * `read` turns SharedPreferences and a Pack into a settings snapshot. The snapshot covers display
 * options, overlay toggles, look adjustments and an `Evolver.Choices` with style and scheme
 * weights, custom palettes and hidden object indices. Numeric settings stored as strings are
 * parsed by `f`, and missing or bad values fall back to defaults. `applyLook` later writes the
 * look settings into a scene parameter array through schema offsets.
 */
package org.norlalio.frutixr;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Snapshot of the user's settings. */
final class Config {
	String pack = "aero";
	String engine = "smooth";
	String tier = "lite";
	float detail = .75f, resolution = .75f;
	int fps = 30;
	boolean reflections = true;
	boolean overlays = true;
	/**
	 * `read` fills this set with every name in `OVERLAYS` when the preference is absent, so this
	 * empty default applies only to a bare `new Config()`.
	 */
	Set<String> overlayTypes = new HashSet<>();
	float brightness = 0, contrast = 1, glow = 1, vignette = 1, grain = 1, saturation = 1, hueShift = 0;
	boolean parallax = true, doubleTap = true;
	Evolver.Choices choices;

	/**
	 * These names are the default overlay set in `read`, and they match the first column of the
	 * layer table in `applyLook`.
	 */
	static final String[] OVERLAYS = {"dots", "bokeh", "lines", "streak", "spark", "flare"};
	/** Default palette seeds for the three custom slots. */
	static final int[][] CUSTOM_DEFAULTS = {
			{0xFFFF7A3D, 0xFFFF3D8B, 0xFFFFD166},
			{0xFF3DDCB0, 0xFF2B8CFF, 0xFFE0FFF6},
			{0xFF8A4DFF, 0xFFFF4FD8, 0xFF4FD8FF}};

	static Config read(SharedPreferences prefs, Pack pack) {
		Config c = new Config();
		// The pack comes from the given Pack, not from preferences.
		c.pack = pack.key;
		c.engine = prefs.getString("engine", c.engine);
		// The tier is stored under the "shader" key.
		c.tier = prefs.getString("shader", c.tier);
		c.detail = f(prefs, "detail", .75f);
		c.resolution = f(prefs, "resolution", .75f);
		// The frame rate is parsed as a float and truncated, so "29.9" gives 29.
		c.fps = (int) f(prefs, "fps", 30);
		c.reflections = prefs.getBoolean("reflections", true);
		c.overlays = prefs.getBoolean("overlays", true);
		Set<String> all = new HashSet<>();
		Collections.addAll(all, OVERLAYS);
		// The set is copied, so the set returned by SharedPreferences is never modified.
		c.overlayTypes = new HashSet<>(prefs.getStringSet("overlaytypes", all));
		c.brightness = f(prefs, "brightness", 0);
		c.contrast = f(prefs, "contrast", 1);
		c.glow = f(prefs, "glow", 1);
		c.vignette = f(prefs, "vignette", 1);
		c.grain = f(prefs, "grain", 1);
		c.saturation = f(prefs, "saturation", 1);
		c.hueShift = f(prefs, "hueshift", 0);
		c.parallax = prefs.getBoolean("parallax", true);
		c.doubleTap = prefs.getBoolean("doubletap", true);

		// Evolver user set: disallow = weight 0, favorite = weight 3.
		Evolver.Choices ch = new Evolver.Choices();
		ch.styleW = new float[pack.styles.size()];
		for (int i = 0; i < ch.styleW.length; i++) {
			Pack.Style s = pack.styles.get(i);
			// The allow and favourite list keys are built from the style's own `pack` value, so
			// those lists are kept separately for each source.
			ch.styleW[i] = weight(prefs, "styles." + s.pack, "favstyles." + s.pack, s.key);
		}
		ch.schemeW = new float[pack.schemes.size()];
		for (int i = 0; i < ch.schemeW.length; i++) {
			Pack.Scheme s = pack.schemes.get(i);
			ch.schemeW[i] = weight(prefs, "schemes." + s.pack, "favschemes." + s.pack, s.key);
		}
		ch.mood = (int) f(prefs, "mood", 0);
		ch.variety = (int) f(prefs, "variety", 1);
		ch.hybrids = prefs.getBoolean("hybrids", true);
		ch.mutations = prefs.getBoolean("mutations", true);
		ch.freeze = prefs.getBoolean("freeze", false);
		ch.favShare = f(prefs, "favshare", .15f);
		// The hold and morph times are read from the "scenetime" and "transition" keys.
		ch.holdBase = f(prefs, "scenetime", 25);
		ch.morphBase = f(prefs, "transition", 35);
		ch.animSpeed = f(prefs, "animspeed", 1);
		ch.cameraMotion = f(prefs, "cammotion", 1);
		ch.customShare = f(prefs, "customshare", .5f);
		ch.customWorld = prefs.getBoolean("customworld", true);
		List<float[][]> customs = new ArrayList<>();
		for (int slot = 0; slot < CUSTOM_DEFAULTS.length; slot++) {
			// Disabled slots are skipped, so `customs` holds 0 to 3 entries and an index may not
			// match its slot number. For example, with only slot 3 on, slot 3 ends up at index 0.
			if (!prefs.getBoolean("custom" + (slot + 1) + ".on", false)) continue;
			float[][] hsl = new float[3][];
			String[] roles = {"a", "b", "c"};
			for (int role = 0; role < 3; role++)
				hsl[role] = Palette.hslOf(prefs.getInt("custom" + (slot + 1) + "." + roles[role],
						CUSTOM_DEFAULTS[slot][role]));
			customs.add(hsl);
		}
		ch.customs = customs.toArray(new float[0][][]);
		// Per-object visibility toggles: stored per part, added as global indices
		for (int p = 0; p < pack.parts.size(); p++) {
			// Hidden objects are stored as indices local to each part, and `libOffset[p]` makes
			// them global. For example, "4" in a part with offset 20 becomes 24. Non-numeric
			// entries are ignored.
			for (String k : prefs.getStringSet("hidden." + pack.parts.get(p).key, new HashSet<>()))
				try { ch.hidden.add(Integer.parseInt(k) + pack.libOffset[p]); }
				catch (NumberFormatException ignored) {}
		}
		c.choices = ch;
		return c;
	}

	/** "allow" list (null=all): weight 0 if disallowed, 3 if faved. */
	private static float weight(SharedPreferences prefs, String allowKey, String favKey, String key) {
		Set<String> allow = prefs.getStringSet(allowKey, null);
		Set<String> favs = prefs.getStringSet(favKey, new HashSet<>());
		// With no allow list, a style gets 1, or 3 if it is a favourite. With an allow list that
		// lacks the key, it gets 0 even if it is a favourite.
		return (allow == null || allow.contains(key)) ? (favs.contains(key) ? 3f : 1f) : 0f;
	}

	// Float prefs are stored as strings; fall back to the default on any error.
	private static float f(SharedPreferences prefs, String key, float defaultValue) {
		// A missing key parses the default's string form. A value stored under another type makes
		// `getString` throw `ClassCastException`, which is also caught.
		try { return Float.parseFloat(prefs.getString(key, String.valueOf(defaultValue))); }
		catch (RuntimeException e) { return defaultValue; }
	}

	/** Applies the post-process settings (layer toggles, look, hue) to the scene params. */
	void applyLook(Schema schema, float[] scene) {
		// The "flare" toggle controls both flareAmt and burstAmt.
		String[][] layers = {
				{"dots", "dotsAmt"}, {"bokeh", "bokehAmt"}, {"lines", "linesAmt"}, {"streak", "streakAmt"},
				{"spark", "sparkAmt"}, {"flare", "flareAmt"}, {"flare", "burstAmt"}};
		for (String[] layer : layers)
			if (!overlays || !overlayTypes.contains(layer[0])) scene[schema.off(layer[1])] = 0f;
		// Brightness is measured in stops: 1 doubles the exposure and -1 halves it.
		scene[schema.off("exposure")] *= (float) Math.pow(2, brightness);
		// A contrast setting of 1 leaves the scene value unchanged. A scene value of 1.2 with a
		// setting of 2 gives 1 + 0.4 + 0.5 = 1.9.
		scene[schema.off("contrast")] = 1 + (scene[schema.off("contrast")] - 1) * contrast + (contrast - 1) * 0.5f;
		scene[schema.off("bloom")] *= glow;
		scene[schema.off("diffuse")] *= glow;
		scene[schema.off("shafts")] *= glow;
		scene[schema.off("vignette")] *= vignette;
		scene[schema.off("grain")] *= grain;
		scene[schema.off("saturation")] *= saturation;
		// The palette shift is skipped when the hue shift is exactly 0.
		if (hueShift != 0) Palette.shift(schema, scene, hueShift);
	}
}
