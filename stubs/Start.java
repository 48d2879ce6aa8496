// The app's start in its host: Robolectric stands in for the phone. It starts the stand-in router
// (MikrotikRouter) on a free loopback port, stores its address and login in the app's preferences
// as an earlier Save in the settings dialog would have, runs the manifest's AppClass and
// MainActivity through create, start and resume, waits for the list, prints what the screen shows
// and stops. Run it with: mvn -q test -Dtest=Start
// Other values: -Dpassword=... (the password the app sends; the router's is "secret"),
// -Dusername=..., -Dfilter=... (the comment filter), -Drouter=none (no router listening).
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lt.ralralix.mtik.MainActivity;
import lt.ralralix.mtik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MikrotikRouter router = "none".equals(System.getProperty("router"))
                ? null : new MikrotikRouter(0, "admin", "secret", Paths.get("stubs/rules.txt"));
        int port;
        if (router != null) {
            port = router.port();
        } else {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("lt.ralralix.mtik", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1")
                .putString("port", String.valueOf(port))
                .putString("username", System.getProperty("username", "admin"))
                .putString("password", System.getProperty("password", "secret"))
                .putString("filter", System.getProperty("filter", ""))
                .apply();
        System.out.println("application " + app.getClass().getName() + ", router on 127.0.0.1:" + port
                + (router == null ? " (none running)" : ""));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The list is there once the progress dialog has stayed hidden for half a second.
        for (int hidden = 0, waited = 0; hidden < 500 && waited < 10000; waited += 50) {
            shadowOf(getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            hidden = progress != null && !progress.isShowing() ? hidden + 50 : 0;
            Thread.sleep(50);
        }

        List<String> rows = rows(activity);
        System.out.println("rows (text | time | colour, border): " + rows.size());
        for (String row : rows) {
            System.out.println("  " + row);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        controller.pause().stop();
        if (router != null) {
            router.close();
        }
    }

    /** Lays the list out as a screen would and reads each row as "text | time | colour, border". */
    public static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.filters_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView comment = list.getChildAt(i).findViewById(R.id.comment);
            TextView time = list.getChildAt(i).findViewById(R.id.time);
            int color = comment.getCurrentTextColor();
            String name = color == activity.getColor(R.color.gray) ? "gray"
                    : color == activity.getColor(R.color.red) ? "red"
                    : color == activity.getColor(R.color.black) ? "black" : "other";
            int border = shadowOf(list.getChildAt(i).getBackground()).getCreatedFromResId();
            rows.add(comment.getText() + " | " + time.getText() + " | " + name
                    + (time.getCurrentTextColor() == color ? "" : " (time in another colour)")
                    + ", " + activity.getResources().getResourceEntryName(border));
        }
        return rows;
    }
}
