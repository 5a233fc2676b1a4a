/*
 * Robolectric tests of the settings screen acting on a wallpaper started through Host. Each test
 * writes preferences through Host and, where the wallpaper matters, starts the engine and draws a
 * frame. It then clicks preferences on a freshly built SettingsActivity and checks the toast, the
 * summary, the stored preference or the scene in Favorites.current. Writing a new skipNonce value
 * and then drawing a frame is how these tests make the wallpaper take its next pick.
 */
package org.norlalio.frutixr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The settings screen's jobs, clicked on a running wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each test gets a new Host, but its SharedPreferences are the application's defaults, so
     * settings written here reach both the activity and the wallpaper.
     */
    private final Host host = new Host();

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Presses the latest dialog's positive button, then idles the main looper so work posted by
     * the click runs before the assertions.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenHoldsEverySettingAndThePackChoices() {
        SettingsActivity a = open();
        for (String key : new String[]{"set", "skip", "favsave", "favclear", "hide", "unhide", "reset",
                "engine", "shader", "detail", "resolution", "fps", "brightness", "contrast", "glow",
                "vignette", "grain", "saturation", "hueshift", "reflections", "overlays", "overlaytypes",
                "parallax", "doubletap", "mood", "variety", "hybrids", "mutations", "freeze", "favshare",
                "scenetime", "transition", "animspeed", "cammotion", "customshare", "customworld",
                "custom1.on", "custom3.c"})
            assertNotNull(key, a.findPreference(key));
        MultiSelectListPreference packs = (MultiSelectListPreference) a.findPreference("packs");
        // With two packs bundled, the summary names both as mixed. Per-pack style and
        // favourite-scheme lists appear under each pack's key.
        assertEquals(2, packs.getEntryValues().length);
        assertEquals("Aero + Nocturne, mixed together", packs.getSummary());
        assertEquals("Which styles appear: all 3", a.findPreference("styles.nocturne").getSummary());
        assertEquals("Shown three times as often: none", a.findPreference("favschemes.aero").getSummary());
        assertNotNull(a.findPreference("schemes.nocturne"));

        // The change listener returns false for an empty set, so the preference keeps its old
        // value and a toast is shown.
        assertFalse("an empty choice is refused",
                packs.getOnPreferenceChangeListener().onPreferenceChange(packs, new HashSet<String>()));
        assertEquals("Choose at least one pack", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWallpaperOpensThePicker() {
        SettingsActivity a = open();
        Host.click(a, "set");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.getAction());
        assertNotNull(i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // checkActivities makes intents that no activity resolves fail to start, so the second
        // click ends in the toast. Once a chooser activity is registered, the third click starts
        // the generic chooser instead.
        shadowOf(a.getApplication()).checkActivities(true);
        Host.click(a, "set");
        assertEquals("This device has no live wallpaper picker", ShadowToast.getTextOfLatestToast());
        Intent chooser = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "Chooser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(chooser, info);
        Host.click(a, "set");
        assertEquals("the fallback chooser", chooser.getAction(), shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void skipMovesTheWallpaperOn() {
        // A frame is drawn first so that Favorites.current holds the scene on screen; the skip
        // shows only after the next frame.
        host.start().frame();
        Evolver.Entry shown = Favorites.current;
        Host.click(open(), "skip");
        host.frame();
        assertNotSame(shown, Favorites.current);
    }

    @Test
    public void favouritesAreSavedCountedCappedReturnedAndCleared() throws Exception {
        host.start().frame();
        SettingsActivity a = open();
        Evolver.Entry shown = Favorites.current;
        Host.click(a, "favsave");
        Pack pack = host.evolver().pack;
        // Favourites are read back for the running pack and schema, and their genes must match the
        // scene shown when it was saved.
        List<Evolver.Entry> saved = Favorites.load(a, pack, host.evolver().schema);
        assertEquals(1, saved.size());
        assertArrayEquals(shown.g, saved.get(0).g, 0f);
        assertEquals("Keep the scene on screen now (1 saved)", a.findPreference("favsave").getSummary());

        // favshare 1 with a new skipNonce makes the next pick come from the favourites.
        host.set("favshare", "1", "skipNonce", "1");
        host.frame();
        assertTrue("favourites come back", Favorites.current.favorite);

        // Once the list is filled to MAX copies of one entry, the next save is refused with a
        // toast.
        Favorites.save(a, shown.pack, Collections.nCopies(Favorites.MAX, saved.get(0)));
        Host.click(a, "favsave");
        assertEquals("Favourites are full (100); clear some first", ShadowToast.getTextOfLatestToast());

        Host.click(a, "favclear");
        // favclear asks first, so the count is checked only after the dialog is confirmed.
        confirm();
        assertEquals(0, Favorites.count(a, pack, host.evolver().schema));
    }

    @Test
    public void hiddenScenesLeaveTheRotationUntilUnhidden() {
        // With mutations and hybrids off, the hidden scene is tracked by its libIndex across 100
        // fresh picks.
        host.set("mutations", false, "hybrids", false).start().frame();
        SettingsActivity a = open();
        Evolver.Entry shown = Favorites.current;
        Host.click(a, "hide");
        assertEquals("1 scene is hidden", a.findPreference("unhide").getSummary());
        for (int i = 0; i < 100; i++) {
            host.frame();
            assertTrue(Favorites.current.libIndex != shown.libIndex);
            // A new skipNonce on each pass moves the next frame on to another pick.
            host.set("skipNonce", String.valueOf(i));
        }
        Host.click(a, "unhide");
        host.frame();
        assertTrue(host.evolver().ch.hidden.isEmpty());
        assertEquals("No scenes are hidden", a.findPreference("unhide").getSummary());
    }

    @Test
    public void resetRestoresDefaultsAndKeepsFavourites() {
        // Non-default values are set first so the reset shows. It must write brightness back to
        // "0" and parallax to true, while the saved favourite stays.
        host.set("brightness", "1", "parallax", false).start().frame();
        SettingsActivity a = open();
        Host.click(a, "favsave");
        Host.click(a, "reset");
        confirm();
        assertEquals("0", host.prefs.getString("brightness", null));
        assertTrue(host.prefs.getBoolean("parallax", false));
        assertEquals(1, Favorites.count(a, host.evolver().pack, host.evolver().schema));
    }

    @Test
    public void customColourIsPickedStoredAndRecoloursScenes() {
        host.set("custom1.on", true, "customshare", "1", "mutations", false, "hybrids", false).start();
        SettingsActivity a = open();
        ColorPreference pref = (ColorPreference) a.findPreference("custom1.a");
        List<SeekBar> bars = new ArrayList<>();
        // The dialog view is built directly and its SeekBars are collected in order. The first bar
        // sets the hue, so progress 200 stores a colour whose hue is about 200 degrees.
        ViewGroup dialog = (ViewGroup) pref.onCreateDialogView();
        for (int i = 0; i < dialog.getChildCount(); i++)
            if (dialog.getChildAt(i) instanceof SeekBar) bars.add((SeekBar) dialog.getChildAt(i));
        bars.get(0).setProgress(200);
        pref.onDialogClosed(true);
        // hslOf returns the hue first, which is compared within one degree.
        assertEquals(200f, Palette.hslOf(host.prefs.getInt("custom1.a", 0))[0], 1f);

        host.set("skipNonce", "1");
        host.frame();
        Evolver ev = host.evolver();
        // With custom1 on and customshare 1, the next pick uses the custom scheme, marked by
        // scheme -2. Its genes then differ from those of the library scene it came from.
        assertEquals("the custom scheme is drawn", -2, ev.target.scheme);
        assertEquals(200f, ev.ch.customs[0][0][0], 1f);
        assertFalse("and recolours the scene",
                java.util.Arrays.equals(ev.lib.scenes.get(ev.target.libIndex).g, ev.target.g));
    }
}
