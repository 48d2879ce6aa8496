/*
 * Lists the device's firewall filter rules and lets the user flip a rule on or off by tapping it.
 * On resume it reads host, port and credentials from shared preferences and connects through
 * AppClass. After a good login it prints the rule table; rows arrive on the API thread, are
 * gathered on the main thread, then narrowed by a saved comment filter before they reach the
 * adapter. Settings and rule taps are gated by an optional fingerprint or credential check that
 * lasts about a minute. A broadcast with the settings dialog's action makes it reconnect.
 */
package lt.ralralix.mtik;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lt.ralralix.mtik.adapters.FirewallFilterAdapter;
import lt.ralralix.mtik.interfaces.ConnectionChangeListener;
import lt.ralralix.mtik.items.ConfigDialogFragment;
import lt.ralralix.mtik.items.FirewallFilter;
import lt.ralralix.mtik.utils.DeviceAuthHelper;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;
import me.legrange.mikrotik.ResultListener;

public class MainActivity extends AppCompatActivity {

    private final String TAG = getClass().getName();

    public static DeviceAuthHelper deviceAuthHelper;
    /**
     * Wall-clock millis of the last successful authorization. It is zero until the first success,
     * so isAuthorized fails while a lock option is on.
     */
    public static long authTime;

    private FirewallFilterAdapter firewallFilterAdapter;
    /**
     * Every rule row from the last print, in the order received; cleared before each new print.
     */
    private List<FirewallFilter> firewallFilters = new ArrayList<>();
    /**
     * The subset of firewallFilters whose comment matches the saved filter. This same list
     * instance is what the adapter is given.
     */
    private List<FirewallFilter> filteredFirewallFilters = new ArrayList<>();
    private ProgressDialog pd = null;
    /**
     * Set while a print is running so repeated refreshes do not start overlapping prints;
     * completed and error clear it.
     */
    private boolean gettingList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        deviceAuthHelper = new DeviceAuthHelper(this, getString(R.string.authorize_title), "", getString(R.string.close));

        firewallFilterAdapter = new FirewallFilterAdapter(this, itemClickListener);

        RecyclerView recyclerView = findViewById(R.id.filters_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(firewallFilterAdapter);

        // When authorization has lapsed, a tap only asks for it; the user must tap again after it
        // succeeds.
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAuthorized()) {
                    authorizeRequest();
                } else {
                    showConfigDialog();
                }
            }
        });

        findViewById(R.id.refresh_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFiltersList();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        authorizeRequest();
    }

    /**
     * Prompts only when a lock option is saved and the last authorization has lapsed, and passes
     * the fingerprint flag to the helper. Success stamps authTime; a lockout error gets its own
     * message.
     */
    private void authorizeRequest() {
        boolean fingerprint = getSharedPreferences("lt.ralralix.mtik", MODE_PRIVATE).getBoolean("fingerprint", false);
        boolean credentials = getSharedPreferences("lt.ralralix.mtik", MODE_PRIVATE).getBoolean("credentials", false);

        if (!isAuthorized() && (fingerprint || credentials)) {
            deviceAuthHelper.authorize(fingerprint, new DeviceAuthHelper.AuthorizationResultListener() {
                @Override
                public void onAuthorizationResult(boolean success, int error) {
                    if (success) {
                        authTime = System.currentTimeMillis();
                    } else if (error == BiometricPrompt.ERROR_LOCKOUT) {
                        showToast(getString(R.string.authorization_failed_too_many_attemps));
                    } else {
                        showToast(getString(R.string.authorization_failed));
                    }
                }
            });
        }
    }

    /**
     * With neither lock option saved, everything is allowed. Otherwise access holds for 60015 ms
     * after authTime: authorized at 10000 and checked at 70000, the difference 60000 is under the
     * limit; checked at 70020 it is 60020, so a new prompt is needed.
     */
    private boolean isAuthorized() {
        boolean fingerprint = getSharedPreferences("lt.ralralix.mtik", MODE_PRIVATE).getBoolean("fingerprint", false);
        boolean credentials = getSharedPreferences("lt.ralralix.mtik", MODE_PRIVATE).getBoolean("credentials", false);
        if (!fingerprint && !credentials) {
            return true;
        }

        long timeDifference = System.currentTimeMillis() - authTime;
        return timeDifference < 60015;
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConfigDialogFragment.DIALOG_ACTION);
        // Unregistered in onStop. Not exported, so broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        showProgress();
        connect();
    }

    /**
     * The port is stored as text; a missing value or one that won't parse, such as "abc", falls
     * back to 8728.
     */
    private void connect() {
        SharedPreferences sharedPreferences = getSharedPreferences("lt.ralralix.mtik", MODE_PRIVATE);
        int port;
        try {
            // Here we convert the string into integer.
            port = Integer.parseInt(sharedPreferences.getString("port", "8728"));
        } catch (Exception e) {
            port = 8728;
        }

        ((AppClass) getApplication()).connectToDevice(sharedPreferences.getString("ip", ""),
                port, sharedPreferences.getString("username", ""),
                sharedPreferences.getString("password", ""), new ConnectionChangeListener() {
                    @Override
                    public void onConnectionChanged(final boolean connected) {
                        // Called on AppClass's worker thread; the list is only touched on the
                        // main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectionChanged(connected);
                            }
                        });
                    }
                });
    }


    /**
     * Receives the action registered in onResume. It closes the connection and drops the shown
     * list, then reconnects with the newly saved settings.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppClass.disconnect();
            firewallFilters.clear();
            // Refiltering the now empty list empties the adapter, so rules from the old connection
            // vanish before the reconnect.
            filterByComments();
            showProgress();
            connect();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the connection whenever the activity leaves the screen; onResume connects again.
        unregisterReceiver(broadcastReceiver);
        AppClass.disconnect();
    }

    /**
     * Removing a dialog still shown under the same tag in the same transaction means only one
     * config dialog is open.
     */
    private void showConfigDialog() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(ConfigDialogFragment.DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ConfigDialogFragment configDialogFragment = ConfigDialogFragment.newInstance();
        configDialogFragment.show(ft, ConfigDialogFragment.DIALOG_TAG);
    }

    /**
     * Reads the shared static on each call, so it sees a connection that AppClass has replaced or
     * cleared, including null.
     */
    private ApiConnection mikrotikApi() {
        return AppClass.mikrotikApi;
    }

    /**
     * Runs on the main thread. A missing or closed connection means the device was not reached; an
     * open one with connected false means login was rejected. Only a good login goes on to load
     * the list.
     */
    private void connectionChanged(boolean connected) {
        hideProgress();
        if (mikrotikApi() == null || !mikrotikApi().isConnected()) {
            showToast(getString(R.string.not_reachable));
        } else if (!connected) {
            showToast(getString(R.string.bad_login));
        }
        if (connected) {
            getFiltersList();
        }
    }

    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With no connection it reconnects instead, and connectionChanged calls back here after a good
     * login. The guard ignores a request while a print is running. The old rows are cleared and
     * the adapter emptied before the new rows come in.
     */
    private void getFiltersList() {
        if (mikrotikApi() == null) {
            gettingList = false;
            showProgress();
            connect();
            return;
        }

        if (gettingList) return;

        showProgress();

        gettingList = true;
        firewallFilters.clear();
        filterByComments();

        new Thread() {
            @Override
            public void run() {
                try {
                    mikrotikApi().execute("/ip/firewall/filter/print", resultListener);
                } catch (MikrotikApiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * receive is called once per rule row and only collects it. The shown list is rebuilt in
     * completed. The API calls these on its reader thread, so each posts its work to the main
     * thread, in order.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void receive(final Map<String, String> data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firewallFilters.add(new FirewallFilter(data));
                }
            });
        }

        @Override
        public void error(final MikrotikApiException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(e.getMessage());
                    e.printStackTrace();
                    hideProgress();
                    gettingList = false;
                }
            });
        }

        @Override
        public void completed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onCompleted: " + firewallFilters.size());
                    filterByComments();
                    gettingList = false;
                    hideProgress();
                }
            });
        }
    };

    /**
     * The rule's isEnabled value is sent as the disabled value, so true becomes disabled=true and
     * false becomes disabled=false, and each tap flips the rule. The id is the .id field from the
     * print.
     */
    private void toggleFilter(final boolean enabled, final String id) {
        new Thread() {
            @Override
            public void run() {
                String command = "/ip/firewall/filter/set .id=" + id + " disabled=" + (enabled ? "true" : "false");
                try {
                    mikrotikApi().execute(command, enableResultListener);
                } catch (MikrotikApiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * After a set succeeds or fails, the list is reloaded on the main thread so the shown states
     * match the device.
     */
    ResultListener enableResultListener = new ResultListener() {
        @Override
        public void receive(Map<String, String> data) {
            Log.i(TAG, "receive: " + data);
        }

        @Override
        public void error(MikrotikApiException e) {
            e.printStackTrace();
            // showToast and hideProgress post to the main looper themselves, so they can be called
            // from the API thread here.
            showToast(e.getMessage());
            hideProgress();
            runOnUiThread(reloadList);
        }

        @Override
        public void completed() {
            runOnUiThread(reloadList);
        }
    };

    private final Runnable reloadList = new Runnable() {
        @Override
        public void run() {
            getFiltersList();
        }
    };

    /**
     * Each tap checks the time-limited authorization again; when it has lapsed the tap only
     * prompts and does not toggle.
     */
    FirewallFilterAdapter.ItemClickListener itemClickListener = new FirewallFilterAdapter.ItemClickListener() {
        @Override
        public void onItemClicked(FirewallFilter firewallFilter) {
            if (!isAuthorized()) {
                authorizeRequest();
            } else {
                toggleFilter(firewallFilter.isEnabled(), firewallFilter.getParam(".id"));
            }
        }
    };

    /**
     * Matching is a case-insensitive substring test on each comment: with filter "web", a comment
     * "Allow WEB" is kept and "ssh rule" is dropped. An empty filter keeps every rule.
     */
    private void filterByComments() {
        String filter = getSharedPreferences("lt.ralralix.mtik", MODE_PRIVATE).getString("filter", "");
        if (filter.isEmpty()) {
            filteredFirewallFilters.clear();
            filteredFirewallFilters.addAll(firewallFilters);
        } else {
            filteredFirewallFilters.clear();
            for (int i = 0; i < firewallFilters.size(); i++) {
                if (firewallFilters.get(i).getParam("comment").toLowerCase().contains(filter.toLowerCase())) {
                    filteredFirewallFilters.add(firewallFilters.get(i));
                }
            }
        }
        firewallFilterAdapter.setFirewallFilters(filteredFirewallFilters);
    }

    /**
     * Posted to the main looper so it works from any thread. One dialog is created on first use
     * and reused, dismissed and shown again rather than stacking new ones.
     */
    private void showProgress() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pd == null) {
                    pd = new ProgressDialog(MainActivity.this);
                }
                pd.dismiss();
                pd.show();
            }
        });
    }

    private void hideProgress() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pd != null) pd.dismiss();
            }
        });
    }

    public interface MikrotikDataListener {
        void onDataReceived(String data);

        void onCompleted();

        void onTimeout();
    }

}
