/*
 * Holds static colour helpers: conversions between HSL and sRGB, the sRGB transfer curves in both
 * directions, a hue shift on linear RGB, and conversions to and from OKLAB. `hueShift` chains the
 * others. It converts linear values to sRGB with `l2s`, moves the hue through the HSL pair, and
 * returns to linear with `s2l`.
 */
package org.norlalio.frutixr;

/**
 * Colour-space math: sRGB/linear transfer, HSL conversion, hue shift and OKLAB.
 */
final class Colour {
    private Colour() {}

	/** Hue in degrees; saturation and lightness in 0..1. */
	static float[] hslToSrgb(float hueDegrees, float s, float l) {
		// The hue is wrapped into 0..1 even when negative, so -30° becomes 330°, which is 0.9167.
		// With lightness 0.5 and saturation 1, q = 1 and p = 0.
		float h = ((hueDegrees % 360f) + 360f) % 360f / 360f, q = l < .5f ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
		// The red, green and blue channels sample the same ramp at hue + 1/3, the hue itself, and
		// hue - 1/3.
		return new float[]{ch(p, q, h + 1f / 3f), ch(p, q, h), ch(p, q, h - 1f / 3f)};
	}

	static float[] srgbToHsl(float r, float g, float b) {
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), l = (max + min) / 2f;
		// Grey input has no hue, so hue and saturation are both 0.
		if (max == min)
			return new float[]{0, 0, l};
		float d = max - min, s = l > .5f ? d / (2f - max - min) : d / (max + min), h;
		// In the red sector, adding 6 when g < b keeps the hue positive. For example, (1, 0, 0.5)
		// gives d = 1 and h = -0.5 + 6 = 5.5, which is 330°.
		if (max == r)
			h = (g - b) / d + (g < b ? 6 : 0);
		else if (max == g)
			h = (b - r) / d + 2;
		else
			h = (r - g) / d + 4;
		return new float[] { h * 60f, s, l };
	}

	/** Hue shift preserving brightness (the peak channel). */
	static float[] hueShift(float[] rgb, float degrees) {
		float m = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
		// A non-positive peak returns the same input array, not a copy.
		if (m <= 0)
			return rgb;
		// Values above 1 are divided by the peak so the HSL step works in 0..1, then multiplied
		// back after. For example, (2, 1, 0) is handled as (1, 0.5, 0) and restored with a peak of
		// 2.
		float scale = m > 1 ? m : 1;
		float[] hsl = srgbToHsl(l2s(Math.min(rgb[0] / scale, 1)), l2s(Math.min(rgb[1] / scale, 1)),
				l2s(Math.min(rgb[2] / scale, 1)));
		float[] out = hslToSrgb(hsl[0] + degrees, hsl[1], hsl[2]);
		return new float[]{s2l(out[0]) * scale, s2l(out[1]) * scale, s2l(out[2]) * scale};
	}

	// ---- OKLAB ----

	static float[] toLab(float[] rgb) {
		double r = rgb[0], g = rgb[1], b = rgb[2];
		// Applies the standard OKLAB matrices with a cube root between them, which treats the
		// input as linear RGB.
		double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
		double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
		double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
		return new float[]{(float) (0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s),
				(float) (1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s),
				(float) (0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s)};
	}

	static float[] fromLab(float[] lab) {
		// Cubes the intermediate values, then clamps negative output channels to 0. High output
		// channels are not capped.
		double l = Math.pow(0.3963377774 * lab[1] + lab[0] + 0.2158037573 * lab[2], 3);
		double m = Math.pow(lab[0] - 0.1055613458 * lab[1] - 0.0638541728 * lab[2], 3);
		double s = Math.pow(lab[0] - 0.0894841775 * lab[1] - 1.291485548 * lab[2], 3);
		return new float[]{(float) Math.max(4.0767416621 * l - 3.3077085500 * m + 0.230946847 * s, 0),
				(float) Math.max(-1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s, 0),
				(float) Math.max(-0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s, 0)};
	}

	static float s2l(float v) { return v <= .04045f ? v / 12.92f : (float) Math.pow((v + .055) / 1.055, 2.4); }
	static float l2s(float v) { return v <= .0031308f ? v * 12.92f : (float) (1.055 * Math.pow(v, 1 / 2.4) - .055); }
	private static float ch(float p, float q, float t) {
		// Wraps `t` into [0, 1), including negative values.
		t = (t % 1f + 1f) % 1f;
		// Gives the piecewise HSL ramp: rising from p to q, holding at q, falling back to p, then
		// holding at p.
		return t < 1f / 6f ? p + (q - p) * 6 * t : t < .5f ? q : t < 2f / 3f ? p + (q - p) * (2f / 3f - t) * 6 : p;
	}
}
