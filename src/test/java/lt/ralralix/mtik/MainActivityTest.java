/*
 * Tests MainActivity end to end under Robolectric against MikrotikRouter servers from stubs on
 * loopback ports, with the connection settings written straight into the app's preferences.
 * Network work runs on worker threads, so waitFor sleeps and idles the main looper in turns until
 * the screen reaches the expected state. Rows are compared in Start.rows's "comment | time |
 * colour, border" form. Routers made through router() are closed after each test, once AppClass
 * has dropped its connection. LockTest reuses the static helpers.
 */
package lt.ralralix.mtik;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lt.ralralix.mtik.items.ConfigDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MikrotikRouter;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the rows stubs/rules.txt gives with no filter, numbered in order. Only the Kids
     * rule has a time, and the colour and border tell rule states apart; the refresh test shows
     * gray marks a disabled rule.
     */
    static final String[] ALL_ROWS = {
            "1. Guest LAN block |  | black, black_border",
            "2. Kids LAN evening | 20h-23h59m,sun,mon,tue,wed,thu | black, black_border",
            "3. Winbox from WAN |  | gray, gray_border",
            "4. Old guest LAN rule |  | red, red_border"};

    /**
     * Holds every router from router(), so stop() can close it even when a test fails.
     */
    final List<MikrotikRouter> routers = new ArrayList<>();
    /**
     * Set by start(); tests pause and stop the activity through it, which drops the connection.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void clearAuthorization() {
        MainActivity.authTime = 0;
    }

    @After
    public void stop() throws IOException {
        // AppClass keeps its API connection in a static field, so it is dropped here to keep one
        // test's connection out of the next.
        AppClass.disconnect();
        for (MikrotikRouter router : routers) {
            router.close();
        }
    }

    MikrotikRouter router(int port) throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        MikrotikRouter router = new MikrotikRouter(port, "admin", "secret", Paths.get("stubs/rules.txt"));
        routers.add(router);
        return router;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lt.ralralix.mtik", Context.MODE_PRIVATE);
    }

    /** Stores the settings as an earlier Save in the settings dialog would have. */
    static void save(Object port, String username, String password, String filter) {
        // The port goes through String.valueOf, so a non-numeric value such as "not a number" can
        // be stored as well.
        preferences().edit().putString("ip", "127.0.0.1").putString("port", String.valueOf(port))
                .putString("username", username).putString("password", password).putString("filter", filter).apply();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app on the router with no filter and waits for all of its rules. */
    MainActivity startListed(MikrotikRouter router) throws InterruptedException {
        save(router.port(), "admin", "secret", "");
        MainActivity activity = start();
        waitForRows(activity, ALL_ROWS);
        return activity;
    }

    /** Idles the main looper while the worker threads work, until the condition holds or 5 s pass. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for at most 5000 ms, about 250 rounds; on timeout it returns quietly,
        // so callers assert afterwards to get a clear failure.
        for (int waited = 0; waited < 5000 && !condition.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    static void waitForToast(Context context, int message) throws InterruptedException {
        waitFor(() -> ShadowToast.showedToast(context.getString(message)));
        // showedToast matches any toast so far; this assertion also demands that the message is
        // the latest one.
        assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The row's view, once the list is laid out as the screen shows it. */
    static View row(MainActivity activity, int index) {
        // Start.rows measures and lays out the list first; without that, the RecyclerView has no
        // child views to return.
        Start.rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.filters_list_view)).getChildAt(index);
    }

    static void waitForRows(MainActivity activity, String... expected) throws InterruptedException {
        waitFor(() -> Start.rows(activity).equals(List.of(expected)));
        assertEquals(List.of(expected), Start.rows(activity));
    }

    @Test
    public void startConnectsWithSavedSettingsAndStopDisconnects() throws Exception {
        save(router(0).port(), "admin", "secret", "");
        MainActivity activity = start();

        assertTrue(activity.getApplication() instanceof AppClass);
        assertTrue(activity.findViewById(R.id.settings).isShown());
        assertTrue(activity.findViewById(R.id.refresh_list).isShown());
        // A ProgressDialog shows while connecting; the wait ends once the API exists and that
        // dialog is hidden.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> AppClass.mikrotikApi != null && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppClass.mikrotikApi.isConnected());

        controller.pause().stop();
        // Stopping the activity clears the static connection.
        assertNull(AppClass.mikrotikApi);
    }

    @Test
    public void unreachableDeviceAndRefusedLoginShowToasts() throws Exception {
        MikrotikRouter router = router(0);
        save(router.port(), "admin", "wrong", "");
        waitForToast(start(), R.string.bad_login);
        controller.pause().stop();

        // Resetting the toasts keeps the first bad_login from satisfying the next wait.
        ShadowToast.reset();
        save(router.port(), "", "secret", "");
        waitForToast(start(), R.string.bad_login);
        controller.pause().stop();

        ShadowToast.reset();
        // Closing the router's server socket leaves its port with no listener, which the app
        // reports as not reachable.
        router.close();
        save(router.port(), "admin", "secret", "");
        waitForToast(start(), R.string.not_reachable);
    }

    @Test
    public void listsRulesInTheirStateColours() throws Exception {
        startListed(router(0));
    }

    @Test
    public void filterShowsOnlyMatchingCommentsWithTheTextCutOut() throws Exception {
        save(router(0).port(), "admin", "secret", "GUEST");
        // The filter matches case-insensitively and cuts the match out, so "Guest LAN block"
        // becomes " LAN block", hence the double space. The kept rows are renumbered 1 and 2.
        waitForRows(start(), "1.  LAN block |  | black, black_border", "2. Old  LAN rule |  | red, red_border");
    }

    @Test
    public void refreshReloadsTheListFromTheDevice() throws Exception {
        MikrotikRouter router = router(0);
        MainActivity activity = startListed(router);

        // The rule changes only in the router's memory, so the gray row proves that refresh read
        // the list again.
        router.rules.get(0).put("disabled", "true");
        activity.findViewById(R.id.refresh_list).performClick();
        waitFor(() -> Start.rows(activity).contains("1. Guest LAN block |  | gray, gray_border"));
        assertEquals("1. Guest LAN block |  | gray, gray_border", Start.rows(activity).get(0));
    }

    @Test
    public void tappingARowFlipsItOnTheDeviceAndAnErrorToastsAndReloads() throws Exception {
        MikrotikRouter router = router(0);
        MainActivity activity = startListed(router);

        row(activity, 0).performClick();
        waitFor(() -> Start.rows(activity).contains("1. Guest LAN block |  | gray, gray_border"));
        assertEquals("true", router.rules.get(0).get("disabled"));
        // Row 2 starts disabled (gray), so a tap enables it.
        row(activity, 2).performClick();
        waitFor(() -> Start.rows(activity).contains("3. Winbox from WAN |  | black, black_border"));
        assertEquals("false", router.rules.get(2).get("disabled"));

        // The rule leaves the router but stays on screen. Tapping it makes the router trap "no
        // such item", which the app toasts before reloading the 3 remaining rules.
        router.rules.remove(3);
        row(activity, 3).performClick();
        waitFor(() -> ShadowToast.showedToast("no such item") && Start.rows(activity).size() == 3);
        assertEquals("no such item", ShadowToast.getTextOfLatestToast());
        assertEquals(3, Start.rows(activity).size());
    }

    @Test
    public void settingsShowSavedValuesCloseStoresNothingSaveStoresTrimmedAndReconnects() throws Exception {
        MikrotikRouter first = router(0);
        MikrotikRouter second = router(0);
        // Disabling rule 0 on the second router gives it a gray first row, which shows which
        // router is connected after Save.
        second.rules.get(0).put("disabled", "true");
        MainActivity activity = startListed(first);

        View dialog = openSettings(activity);
        assertEquals("127.0.0.1", text(dialog, R.id.ip));
        assertEquals(String.valueOf(first.port()), text(dialog, R.id.port));
        assertEquals("admin", text(dialog, R.id.username));
        assertEquals("secret", text(dialog, R.id.password));
        assertEquals("", text(dialog, R.id.filter));
        ((EditText) dialog.findViewById(R.id.port)).setText("1");
        dialog.findViewById(R.id.close).performClick();
        shadowOf(getMainLooper()).idle();
        // Close discarded the edited port 1.
        assertEquals(String.valueOf(first.port()), preferences().getString("port", null));

        dialog = openSettings(activity);
        ((EditText) dialog.findViewById(R.id.port)).setText(" " + second.port() + " ");
        ((EditText) dialog.findViewById(R.id.username)).setText(" admin ");
        ((EditText) dialog.findViewById(R.id.filter)).setText(" guest ");
        // The padded port, username and filter are saved trimmed, and the lowercase filter still
        // matches "Guest".
        dialog.findViewById(R.id.save).performClick();
        waitForRows(activity, "1.  LAN block |  | gray, gray_border", "2. Old  LAN rule |  | red, red_border");
        assertEquals(String.valueOf(second.port()), preferences().getString("port", null));
        assertEquals("admin", preferences().getString("username", null));
        assertEquals("guest", preferences().getString("filter", null));
    }

    @Test
    public void portThatIsNotANumberFallsBackTo8728() throws Exception {
        // The stored port can't be parsed, so the app is expected to use 8728, where this router
        // listens.
        router(8728);
        save("not a number", "admin", "secret", "");
        waitForRows(start(), ALL_ROWS);
    }

    static View openSettings(MainActivity activity) {
        activity.findViewById(R.id.settings).performClick();
        // Idling lets the fragment transaction commit before the lookup by DIALOG_TAG.
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfigDialogFragment.DIALOG_TAG);
        // A dialog still being removed after a close counts as not open.
        assertFalse(dialog == null || dialog.isRemoving());
        return dialog.requireView();
    }

    static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
