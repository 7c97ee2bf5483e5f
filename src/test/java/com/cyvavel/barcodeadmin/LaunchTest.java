/*
 * Starts the app the way a launcher would and follows the intents it produces. Robolectric's
 * shadows record the services and activities started, without running them. The first test walks
 * from WelcomeActivity to MainActivity and prints the settings tree. The second test checks that
 * the isFirst flag in PrefsHelper decides whether the service is started and whether the decode
 * type is forwarded.
 */
package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.robolectric.RuntimeEnvironment;

import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app started as a device starts it: the launcher intent into WelcomeActivity, on to
 * MainActivity, whose settings are printed (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void launcherOpensTheSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BarcodeApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // WelcomeActivity finishes itself once it has started the service and MainActivity;
        // shadowOf(app) records the service start without running it.
        assertTrue(welcome.isFinishing());
        assertEquals(BarcodeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("== " + main.getTitle());
        // The first fragment in MainActivity's fragment manager is expected to be the
        // PreferenceFragment; the cast fails the test if it is not.
        PreferenceFragment fragment = (PreferenceFragment) main.getFragmentManager().getFragments().get(0);
        assertNotNull(fragment);
        print(fragment.getPreferenceScreen(), "");
        // The title must end with "V-" followed by the manifest versionName cut at its first
        // hyphen, as versionOf computes it.
        assertTrue(main.getTitle().toString().endsWith("V-" + versionOf(app)));
        assertNotNull(fragment.findPreference("enable_barcode_service"));
        assertNotNull(fragment.findPreference("factory"));
    }

    @Test
    public void onlyTheFirstLaunchStartsTheServiceAndForwardsTheDecodeType() {
        Application app = RuntimeEnvironment.getApplication();
        // Saved before the first launch, so the extra forwarded to MainActivity can be checked
        // against it.
        PrefsHelper.saveString(app, "decodeType", "2");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertNotNull(shadowOf(app).getNextStartedService());
        // isFirst defaults to true when it is absent, so reading false shows that the first launch
        // wrote it.
        assertFalse(PrefsHelper.loadBoolean(app, "isFirst", true));
        assertEquals("2", shadowOf(first).getNextStartedActivity().getStringExtra("DecodeType"));

        // The same launch intent again: isFirst is now false, so no service should start and no
        // DecodeType extra should be added.
        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // getNextStartedService consumes entries, and the first launch's start was already taken
        // above, so null here means the second launch started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("DecodeType"));
        assertTrue(second.isFinishing());
    }

    static String versionOf(Application app) {
        try {
            // Example: a versionName of "1.2.3-debug" gives "1.2.3"; a name without a hyphen is
            // returned whole.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName.split("-")[0];
        } catch (Exception e) {
            // Wraps the checked lookup exception, so a missing package fails the test at once.
            throw new AssertionError(e);
        }
    }

    /**
     * A depth-first walk that prints each preference's title, with its summary in brackets when
     * set. Children are indented by two more spaces per level.
     */
    static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            CharSequence summary = p.getSummary();
            System.out.println(indent + p.getTitle() + (summary == null ? "" : "  [" + summary + "]"));
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }
}
