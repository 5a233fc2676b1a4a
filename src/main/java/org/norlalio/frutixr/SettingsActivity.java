/*
 * Shows the settings screen from the XML preferences and then, once the schema and current pack
 * load, adds multi-select pickers for each part of the pack and wires click handlers. Those
 * handlers edit SharedPreferences or call Favorites. They signal change by writing timestamps
 * under "skipNonce" and "favNonce". Actions on the current scene read the static
 * `Favorites.current` and `Favorites.currentPack`. If loading fails, `onCreate` returns before
 * anything is added or wired.
 */
package org.norlalio.frutixr;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings screen: the shared defaults in xml/prefs.xml plus the parts
 * a static XML cannot express — the installed packs, the per-pack style /
 * colour-scheme / favourites lists built from every pack's own vocabulary,
 * the favourites actions with real summaries, and the maintenance actions.
 */
public class SettingsActivity extends PreferenceActivity {

    private SharedPreferences prefs;
    private Schema schema;
    /**
     * Set only in `onCreate`; every later method assumes it is non-null, which the early return
     * guarantees.
     */
    private Pack pack;

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        addPreferencesFromResource(R.xml.prefs);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        schema = FrutiXrWallpaper.schema(this);
        pack = FrutiXrWallpaper.currentPack(this, prefs);
        // On failure the XML entries still appear, but none of the action handlers are attached.
        if (pack == null || schema == null) {
            Toast.makeText(this, "FrutiXr's content could not be loaded",
                    Toast.LENGTH_LONG).show();
            return;
        }
        buildPackChoices();
        wireActions();
    }

    // ----------------------------------------------------- the pack choices

    private void buildPackChoices() {
        PreferenceCategory cat = (PreferenceCategory) findPreference("cat_pack");
        List<String> names = new ArrayList<>(), keys = new ArrayList<>();
        for (String k : FrutiXrWallpaper.packKeys(this)) {
            Pack p = FrutiXrWallpaper.pack(this, k);
            // Packs that fail to load are dropped from both lists together, so entries and values
            // stay aligned index for index.
            if (p != null) { keys.add(k); names.add(p.name); }
        }

        // The packs to show, persisted under "packs".
        MultiSelectListPreference packs = new MultiSelectListPreference(this);
        packs.setKey("packs");
        packs.setTitle("Packs");
        packs.setDialogTitle("Packs to show");
        packs.setEntries(names.toArray(new CharSequence[0]));
        packs.setEntryValues(keys.toArray(new CharSequence[0]));
        packs.setPersistent(true);
        cat.addPreference(packs);
        // Shows the selection `chosenPacks` resolves rather than whatever raw set may be stored.
        packs.setValues(new HashSet<>(FrutiXrWallpaper.chosenPacks(this, prefs)));
        StringBuilder summary = new StringBuilder();
        for (Pack p : pack.parts)
            summary.append(summary.length() > 0 ? " + " : "").append(p.name);
        // With parts A and B this reads "A + B, mixed together"; with part A alone it reads "A: "
        // followed by A's description.
        packs.setSummary(summary + (pack.parts.size() == 1 ? ": " + pack.desc
                : ", mixed together"));
        packs.setOnPreferenceChangeListener((prefr, value) -> {
            Set<String> sel = (Set<String>) value;
            // An empty selection is refused and the stored set is left unchanged.
            if (sel.isEmpty()) {
                toast("Choose at least one pack");
                return false;
            }
            // Persists a copy itself and returns false so the preference does not write again.
            // `recreate` then rebuilds the per-part pickers for the new selection.
            prefs.edit().putStringSet("packs",
                    new HashSet<>(sel)).apply();
            recreate(); // rebuild everything from the new selection
            return false; // we persisted ourselves
        });

        // Styles and colour schemes, per installed pack.
        PreferenceCategory schemes = (PreferenceCategory) findPreference("cat_schemes");
        boolean several = pack.parts.size() > 1;
        for (Pack p : pack.parts) {
            // The pack name is appended only when several parts exist, so the titles can tell the
            // parts apart.
            String suffix = several ? " (" + p.name + ")" : "";
            // Keys and display names are parallel arrays with matching indices.
            String[] sk = new String[p.styles.size()], sn = new String[sk.length];
            for (int i = 0; i < sk.length; i++) {
                sk[i] = p.styles.get(i).key;
                sn[i] = p.styles.get(i).name;
            }
            String[] ck = new String[p.schemes.size()], cn = new String[ck.length];
            for (int i = 0; i < ck.length; i++) {
                ck[i] = p.schemes.get(i).key;
                cn[i] = p.schemes.get(i).name;
            }
            // Style pickers go into the pack category and scheme pickers into "cat_schemes". Each
            // preference key carries the part's key, for example "styles.<key>".
            cat.addPreference(multi("styles." + p.key, "Styles" + suffix,
                    "Which styles appear", sk, sn, true));
            cat.addPreference(multi("favstyles." + p.key, "Favourite styles" + suffix,
                    "Shown three times as often", sk, sn, false));
            schemes.addPreference(multi("schemes." + p.key, "Colour schemes" + suffix,
                    "Which colour schemes appear", ck, cn, true));
            schemes.addPreference(multi("favschemes." + p.key, "Favourite colour schemes"
                    + suffix, "Shown three times as often", ck, cn, false));
        }
    }

    /** A multi-select picker over the given keys; all are chosen by default when showCount is set. */
    private MultiSelectListPreference multi(String key, String title, String what,
                                            String[] values, String[] labels,
                                            boolean showCount) {
        MultiSelectListPreference p = new MultiSelectListPreference(this);
        p.setKey(key);
        p.setTitle(title);
        p.setDialogTitle(title);
        p.setEntries(labels);
        p.setEntryValues(values);
        Set<String> defaults = new HashSet<>();
        // Pickers with counts default to every value; favourite pickers default to none.
        if (showCount) Collections.addAll(defaults, values);
        p.setDefaultValue(defaults);
        p.setPersistent(true);
        p.setOnPreferenceChangeListener((prefr, value) -> {
            // Returning true lets the preference persist the new set; the summary is refreshed by
            // hand because nothing else updates it.
            p.setSummary(summary(what, (Set<String>) value, values, labels, showCount));
            return true;
        });
        // Falls back to the defaults when the key has never been stored.
        p.setSummary(summary(what, prefs.getStringSet(key, defaults), values, labels, showCount));
        return p;
    }

    /**
     * Suppose there are 6 values. Two chosen gives the two labels joined by commas. Five chosen
     * gives "5 of 6". With `showCount`, both zero and six chosen give "all 6". Without
     * `showCount`, zero chosen gives "none".
     */
    private static String summary(String what, Set<String> chosen, String[] values,
                                  String[] labels, boolean showCount) {
        StringBuilder names = new StringBuilder();
        int n = 0;
        // Walks `values` rather than the set, so labels come out in the declared order whatever
        // the set's iteration order.
        for (int i = 0; i < values.length; i++)
            if (chosen.contains(values[i])) {
                names.append(n++ > 0 ? ", " : "").append(labels[i]);
            }
        if (showCount && (n == 0 || n == values.length))
            return what + ": all " + values.length;
        if (n == 0) return what + ": none";
        return n > 4 ? what + ": " + n + " of " + values.length
                : what + ": " + names;
    }

    // ------------------------------------------------------------- actions

    private void action(String key, Runnable r) {
        Preference p = findPreference(key);
        // The handler returns true, which marks the click as consumed.
        if (p != null) p.setOnPreferenceClickListener(q -> { r.run(); return true; });
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Nudge the wallpaper by bumping a timestamp preference. */
    private void poke(String key) {
        // The current time gives the key a new value on each call, unless two calls fall in the
        // same millisecond, so anything watching the key sees a change.
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /** The scene to act on: the one on screen, if it belongs to the current pack. */
    private Evolver.Entry currentScene() {
        Evolver.Entry e = Favorites.current;
        // Returns null, after a toast, unless the scene on screen belongs to this pack's key;
        // callers must check for null.
        if (e == null || !pack.key.equals(Favorites.currentPack)) {
            toast("Set FrutiXr as your wallpaper first, then come back here");
            return null;
        }
        return e;
    }

    private void wireActions() {
        // Opens the system screen where FrutiXr is applied to the desktop.
        action("set", this::setWallpaper);
        action("skip", () -> {
            poke("skipNonce");
            toast("Moving on to the next scene");
        });

        // Save the scene on screen right now, under the pack that owns it.
        action("favsave", () -> {
            Evolver.Entry e = currentScene();
            if (e == null) return;
            try {
                // The entry is saved under its own pack when it has one, otherwise under the first
                // part. A negative result is reported as the favourites being full.
                int n = Favorites.add(this,
                        e.pack != null ? e.pack : pack.parts.get(0).key, e, schema);
                if (n < 0) toast("Favourites are full (" + Favorites.MAX + "); clear some first");
                else {
                    toast("Saved “" + e.name + "” (" + n + " favourites)");
                    poke("favNonce");
                    updateFavSummary();
                }
            } catch (IOException ex) {
                toast("Could not save the favourite");
            }
        });

        action("favclear", () -> confirm("Clear all favourites?",
                "Every saved scene in " + pack.name + " will be removed.", () -> {
            Favorites.clear(this, pack);
            poke("favNonce");
            updateFavSummary();
            toast("Favourites cleared");
        }));

        // Hiding removes a scene from the rotation permanently.
        action("hide", () -> {
            Evolver.Entry e = currentScene();
            if (e == null) return;
            // Entries with no library index, or marked favourite, cannot be hidden.
            if (e.libIndex < 0 || e.favorite) {
                toast("Favourites can't be hidden; clear them instead");
                return;
            }
            int part = pack.partOf(e.libIndex);
            String hk = "hidden." + pack.parts.get(part).key;
            // Copies the stored set before adding, since sets returned by SharedPreferences must
            // not be modified in place.
            Set<String> set = new HashSet<>(prefs.getStringSet(hk, new HashSet<>()));
            // Stores the index relative to its part. With `libOffset` {0, 40}, library index 45 in
            // part 1 is stored as "5" under "hidden." plus part 1's key.
            set.add(String.valueOf(e.libIndex - pack.libOffset[part]));
            prefs.edit().putStringSet(hk, set).apply();
            poke("skipNonce");
            updateHiddenSummary();
            toast("“" + e.name + "” won't be shown again");
        });

        action("unhide", () -> {
            SharedPreferences.Editor ed = prefs.edit();
            // Clears hidden lists only for the parts of the current pack.
            for (Pack p : pack.parts) ed.remove("hidden." + p.key);
            ed.apply();
            updateHiddenSummary();
            toast("Every scene can appear again");
        });

        action("reset", () -> confirm("Reset all settings?",
                "Every setting goes back to its default. Favourites are kept.", () -> {
            // A synchronous commit finishes the wipe before `setDefaultValues` rewrites the XML
            // defaults; `readAgain` true forces them back in even though they were applied before.
            prefs.edit().clear().commit();
            PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
            toast("Settings reset");
            recreate();
        }));

        // Fills both summaries once at startup; each action refreshes them afterwards.
        updateFavSummary();
        updateHiddenSummary();
    }

    private void updateFavSummary() {
        Preference p = findPreference("favsave");
        int n = Favorites.count(this, pack, schema);
        if (p != null) p.setSummary("Keep the scene on screen now ("
                + n + " saved)");
    }

    private void updateHiddenSummary() {
        Preference p = findPreference("unhide");
        int total = 0;
        for (Pack part : pack.parts)
            total += prefs.getStringSet("hidden." + part.key,
                    new HashSet<>()).size();
        // Totals the hidden entries across all parts of the current pack.
        if (p != null) p.setSummary(total == 0 ? "No scenes are hidden"
                : total + (total == 1 ? " scene is" : " scenes are") + " hidden");
    }

    private void confirm(String title, String what, Runnable ok) {
        // The negative button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(what)
                .setPositiveButton(android.R.string.ok, (d, w) -> ok.run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Opens the system wallpaper picker for FrutiXr. */
    private void setWallpaper() {
        Intent i = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // Naming the component asks the system to open this wallpaper's preview directly, rather
        // than a general list.
        i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, FrutiXrWallpaper.class));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Fall back to the generic live wallpaper chooser.
            try {
                startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
            } catch (ActivityNotFoundException e2) {
                toast("This device has no live wallpaper picker");
            }
        }
    }
}
