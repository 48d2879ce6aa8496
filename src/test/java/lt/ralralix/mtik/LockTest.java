/*
 * Checks the app's biometric lock under Robolectric. supportLock makes ShadowBiometricManager
 * report strong biometrics or none. ShadowBiometricPrompt ends each open prompt with a success, a
 * failed try or an error, and idle runs the main-looper work that follows. The first test drives
 * the lock checkboxes in the settings dialog. The second starts the app on a MikrotikRouter from
 * stubs with the fingerprint lock on and checks which actions ask first.
 */
package lt.ralralix.mtik;

import static android.os.Looper.getMainLooper;
import static lt.ralralix.mtik.MainActivityTest.row;
import static lt.ralralix.mtik.MainActivityTest.openSettings;
import static lt.ralralix.mtik.MainActivityTest.preferences;
import static lt.ralralix.mtik.MainActivityTest.save;
import static lt.ralralix.mtik.MainActivityTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.biometric.BiometricPrompt;

import java.nio.file.Paths;

import lt.ralralix.mtik.items.ConfigDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import stubs.MikrotikRouter;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Before
    public void clearAuthorization() {
        // authTime is static, so zeroing it stops an authorization from an earlier test from
        // counting as recent.
        MainActivity.authTime = 0;
        // This class starts no router on port 1; the first test needs only the settings dialog,
        // and the second saves its own port.
        save(1, "admin", "secret", "");
    }

    static void supportLock(boolean supported) {
        ShadowBiometricManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(supported);
        // With no support the authenticator type is 0, and the settings dialog then hides the lock
        // options, as the first test's GONE check shows.
        manager.setAuthenticatorType(supported ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
    }

    static void idle() {
        // Prompt results, and the toasts and checkbox changes they cause, are posted to the main
        // looper, so tests idle it before asserting.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void lockSetupShowsSupportedBoxesAndKeepsOnlyAConfirmedChoice() {
        supportLock(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = openSettings(activity);
        assertEquals(View.GONE, dialog.findViewById(R.id.user_authorization_wrap).getVisibility());
        dialog.findViewById(R.id.close).performClick();

        supportLock(true);
        dialog = openSettings(activity);
        CheckBox fingerprint = dialog.findViewById(R.id.fingerprint_setting);
        CheckBox credential = dialog.findViewById(R.id.credential_setting);
        assertTrue(fingerprint.isShown() && credential.isShown());

        fingerprint.performClick();
        idle();
        // A failed try leaves the session open: the box stays checked, and the success below
        // completes the same prompt, which stores "fingerprint".
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertTrue(fingerprint.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(preferences().getBoolean("fingerprint", false));

        credential.performClick();
        idle();
        // Choosing credentials unchecks the fingerprint box at once, before its own prompt has any
        // result.
        assertFalse(fingerprint.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "lockout");
        idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.authorization_failed_too_many_attemps)));

        fingerprint.performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "canceled");
        idle();
        assertFalse(fingerprint.isChecked());
        // After a lockout and a cancel, the stored choice is still the last confirmed one,
        // fingerprint, although neither box is checked.
        assertTrue(preferences().getBoolean("fingerprint", false));
        assertFalse(preferences().getBoolean("credentials", false));
    }

    @Test
    public void lockedAppAsksOnStartAndBeforeSettingsOrATapOnceAMinuteHasPassed() throws Exception {
        MikrotikRouter router = new MikrotikRouter(0, "admin", "secret", Paths.get("stubs/rules.txt"));
        save(router.port(), "admin", "secret", "");
        supportLock(true);
        preferences().edit().putBoolean("fingerprint", true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rules are listed while the start-up prompt is still open.
        waitForRows(activity, MainActivityTest.ALL_ROWS);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "lockout");
        idle();
        assertEquals(activity.getString(R.string.authorization_failed_too_many_attemps), ShadowToast.getTextOfLatestToast());

        // Without a recent authorization, a settings tap raises a prompt instead of the dialog; a
        // cancel gives the plain authorization_failed toast, while a lockout gives the
        // too-many-attempts one.
        activity.findViewById(R.id.settings).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConfigDialogFragment.DIALOG_TAG));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "canceled");
        idle();
        assertEquals(activity.getString(R.string.authorization_failed), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.settings).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // Within a minute of the success the dialog opens, which openSettings asserts.
        openSettings(activity).findViewById(R.id.close).performClick();
        idle();

        // Moving authTime back 61,000 ms makes the last authorization more than a minute old, so
        // the next settings tap must prompt again.
        MainActivity.authTime -= 61_000;
        activity.findViewById(R.id.settings).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConfigDialogFragment.DIALOG_TAG));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "lockout");
        idle();
        row(activity, 0).performClick();
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // The locked tap only raised a prompt; after 200 ms, rule 0 on the router is still
        // "false", so it was not flipped.
        Thread.sleep(200);
        assertEquals("false", router.rules.get(0).get("disabled"));
        // This class has no @After, so the test disconnects the app and closes its router itself.
        AppClass.disconnect();
        router.close();
    }
}
