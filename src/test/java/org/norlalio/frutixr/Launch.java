package org.norlalio.frutixr;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its host (not one of the tests): the wallpaper as the system
 * starts it, its renderer driven as the GL thread would for -Dseconds of clock (60 by default),
 * then the settings screen, printed. Prefs given as -Dpref.KEY=VALUE are written first.
 * Run: mvn test -Dtest=Launch [-Dseconds=120] [-Dpref.engine=ray]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Host host = new Host();
        for (String name : System.getProperties().stringPropertyNames()) {
            String v = System.getProperty(name);
            if (name.startsWith("pref.")) host.set(name.substring(5),
                    v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v);
        }
        host.start();
        host.run(Long.getLong("seconds", 60));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        print(settings.getPreferenceScreen(), "");
        host.engine.onDestroy();
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle() + (p.getSummary() != null ? " — " + p.getSummary() : ""));
            if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "  ");
        }
    }
}
