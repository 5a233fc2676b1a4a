/*
 * Provides a settings entry that stores a colour as an ARGB int and shows it as a tinted block of
 * characters followed by its hex code. Opening it builds a dialog with a swatch, a hex label and
 * three sliders for hue, saturation and lightness. Each slider change rebuilds `pending` and
 * redraws the swatch. `value` changes only when the dialog closes with OK and the change listener
 * accepts `pending`; otherwise `pending` is dropped.
 */
package org.norlalio.frutixr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference that shows the current colour as a swatch and opens a dialog
 * with a hue/saturation/lightness picker (SeekBars + live swatch).
 * The value is an ARGB int.
 */
public class ColorPreference extends DialogPreference {

	/**
	 * This initial colour is also the fallback default when the XML default is missing or cannot
	 * be parsed.
	 */
	private int value = 0xFF3FA9F5;
	/**
	 * `pending` holds the dialog's working colour. It is reset from `value` each time the dialog
	 * view is built.
	 */
	private int pending;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		String hex = array.getString(index);
		try {
			// A null or unparseable colour string falls back to the current `value` instead of
			// failing.
			return hex == null ? value : Color.parseColor(hex);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When nothing is restored, the default is written at once, so later reads find a stored
		// int.
		value = restore ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restore) persistInt(value);
		updateSummary();
	}

	private void updateSummary() {
		// The hex code shows only the RGB part, because the mask drops alpha.
		SpannableString summary = new SpannableString("███  " + String.format("#%06X", value & 0xFFFFFF));
		// The tint covers only the three block characters. Alpha is forced to opaque so the swatch
		// stays visible even when the stored alpha is 0.
		summary.setSpan(new ForegroundColorSpan(value | 0xFF000000), 0, 3,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setSummary(summary);
	}

	private int dp(float v) {
		// Converts density-independent pixels to pixels, truncating toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
				getContext().getResources().getDisplayMetrics());
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(dp(24), dp(16), dp(24), dp(8));
		final View swatch = new View(context);
		container.addView(swatch, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
		final TextView hexText = new TextView(context);
		hexText.setPadding(0, dp(6), 0, dp(10));
		container.addView(hexText);
		// Sliders work in whole degrees of hue and percent of saturation/lightness.
		pending = value;
		final float[] base = Palette.hslOf(pending);
		// Rounding a hue such as 359.6 gives 360, and `% 360` folds that back to 0 to fit the hue
		// bar's max of 359. Saturation and lightness are scaled by 100 to match their 0..100 bars.
		final int[] hsl = { Math.round(base[0]) % 360, Math.round(base[1] * 100),
				Math.round(base[2] * 100) };
		// Rebuilds `pending` as an opaque colour from the slider values. For example, hue 0,
		// saturation 100 and lightness 50 give #FF0000.
		final Runnable refresh = () -> {
			float[] rgb = Colour.hslToSrgb(hsl[0], hsl[1] / 100f, hsl[2] / 100f);
			pending = Color.rgb(Math.round(rgb[0] * 255), Math.round(rgb[1] * 255),
					Math.round(rgb[2] * 255));
			swatch.setBackgroundColor(pending);
			hexText.setText(String.format("#%06X", pending & 0xFFFFFF));
		};
		String[] labels = { "Hue", "Saturation", "Lightness" };
		int[] maxes = { 359, 100, 100 };
		for (int channel = 0; channel < 3; channel++) {
			TextView label = new TextView(context);
			label.setText(labels[channel]);
			container.addView(label);
			SeekBar bar = new SeekBar(context);
			bar.setMax(maxes[channel]);
			// The progress is set before the listener is attached, so building the bars triggers
			// no refresh. One refresh runs after the loop instead.
			bar.setProgress(hsl[channel]);
			// Copies the loop index into a final local so each listener updates its own channel.
			final int index = channel;
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					hsl[index] = progress;
					refresh.run();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			container.addView(bar, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
		}
		// Draws the first swatch. `pending` now holds the rounded HSL round-trip, so pressing OK
		// without moving a slider can store a slightly different colour.
		refresh.run();
		return container;
	}

	@Override
	protected void onDialogClosed(boolean positive) {
		// The change listener can veto the new colour, in which case nothing is stored or redrawn.
		if (positive && callChangeListener(pending)) {
			value = pending;
			persistInt(value);
			updateSummary();
			notifyChanged();
		}
	}
}
