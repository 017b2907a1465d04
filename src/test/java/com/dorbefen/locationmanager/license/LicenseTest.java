/*
 * Runs the licence checks under Robolectric on the test application and records what each refusal
 * leaves behind. Each refusal writes one framed error to the log. It also posts a toast to the
 * main looper. The first test checks the toast only after the looper runs, so the posting stays
 * observable. The others count repeated refusals and the outcome of plugin registration.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** With no key anywhere, every licence check refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts only ERROR entries containing the box-drawing character, so framed licence banners
     * are counted and other errors in the same test are not.
     */
    private static long errorsLogged() {
        return ShadowLog.getLogs().stream().filter(log -> log.type == Log.ERROR && log.msg.contains("║")).count();
    }

    @Test
    public void settingsLicenceCheckRefusesAndShowsTheError() {
        assertEquals("com.dravador.fergusmobile", context.getPackageName());
        assertFalse(Settings.isLocationReady(context));
        assertEquals(1, errorsLogged());
        // The toast is posted rather than shown at once, so nothing is visible until the main
        // looper runs its queued tasks on the next line.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkLicenseRefusesAgainEachTime() {
        Settings.applyHelper(context);
        LocationHelper.checkLicense(context);
        // Two calls leave two banners here and two toasts after idling, so the first refusal is
        // not cached to silence later ones.
        assertEquals(2, errorsLogged());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(LocationHelper.isLicensed(context));
    }

    @Test
    public void pluginRegistrationIsStoredAndRefused() {
        a.a().a(context, 1);
        assertEquals(1, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(a.a().a(context));
    }

    @Test
    public void pluginClassesThatCannotLoadAreLogged() throws Exception {
        a.a().a(context, new JSONObject().put("first", 1).put("second", 2));
        // The JSON holds two entries and exactly two ERROR logs under the empty tag are expected,
        // one per entry.
        assertEquals(2, ShadowLog.getLogsForTag("").stream().filter(log -> log.type == Log.ERROR).count());
    }
}
