/*
 * Edits the app's connection settings and lock option in a full-screen dialog. onCreateView fills
 * the fields from the preferences and shows only the lock methods that
 * MainActivity.deviceAuthHelper reports as supported. Ticking a lock box runs an authorization
 * through that helper and, on success, stores that choice at once. save() writes every field back,
 * broadcasts DIALOG_ACTION and closes the dialog, while the close button dismisses without writing
 * the text fields.
 */
package lt.ralralix.mtik.items;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.DialogFragment;

import lt.ralralix.mtik.MainActivity;
import lt.ralralix.mtik.R;
import lt.ralralix.mtik.utils.DeviceAuthHelper;

/**
 * Full-screen dialog for the connection fields, the list filter text and the lock option. All of
 * them live in the "lt.ralralix.mtik" preferences.
 */
public class ConfigDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "ConfigDialogFragment";
    /**
     * Intent action that save() broadcasts once the preferences are written.
     */
    public static final String DIALOG_ACTION = "lt.ralralix.mtik.ConfigDialogFragment";

    /**
     * Set in onCreateView and read by the checkbox listener, the authorization callback and
     * save(), all of which run after it is inflated.
     */
    View mainView = null;

    public static ConfigDialogFragment newInstance() {
        return new ConfigDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window exists by onStart, so the full-screen size is set here rather than at
        // view creation.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout size from the XML is not applied; onStart
        // sizes the window instead.
        mainView = inflater.inflate(R.layout.config_dialog, null, false);

        mainView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mainView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The fields below fall back to empty when nothing is saved, except the port, which falls
        // back to "8728".
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lt.ralralix.mtik", Context.MODE_PRIVATE);

        ((EditText) mainView.findViewById(R.id.ip)).setText(sharedPreferences.getString("ip", ""));
        ((EditText) mainView.findViewById(R.id.port)).setText(sharedPreferences.getString("port", "8728"));
        ((EditText) mainView.findViewById(R.id.username)).setText(sharedPreferences.getString("username", ""));
        ((EditText) mainView.findViewById(R.id.password)).setText(sharedPreferences.getString("password", ""));
        ((EditText) mainView.findViewById(R.id.filter)).setText(sharedPreferences.getString("filter", ""));

        // With neither method supported, the whole lock section is hidden; otherwise each
        // unsupported box is hidden on its own. Hidden boxes stay in the layout, and save() still
        // reads their state.
        if (!MainActivity.deviceAuthHelper.isFingerPrintSupported() && !MainActivity.deviceAuthHelper.isCredentialsAuthorizationSupported()) {
            mainView.findViewById(R.id.user_authorization_wrap).setVisibility(View.GONE);
        } else {
            // The saved state is restored before the listener is attached, so opening the dialog
            // with a lock already on does not start a new authorization.
            if (MainActivity.deviceAuthHelper.isFingerPrintSupported()) {
                ((CheckBox) mainView.findViewById(R.id.fingerprint_setting)).setChecked(sharedPreferences.getBoolean("fingerprint", false));
                ((CheckBox) mainView.findViewById(R.id.fingerprint_setting)).setOnCheckedChangeListener(onCheckedChangeListener);
            } else {
                mainView.findViewById(R.id.fingerprint_setting).setVisibility(View.GONE);
            }

            if (MainActivity.deviceAuthHelper.isCredentialsAuthorizationSupported()) {
                ((CheckBox)mainView.findViewById(R.id.credential_setting)).setChecked(sharedPreferences.getBoolean("credentials",false));
                ((CheckBox)mainView.findViewById(R.id.credential_setting)).setOnCheckedChangeListener(onCheckedChangeListener);
            } else {
                mainView.findViewById(R.id.credential_setting).setVisibility(View.GONE);
            }
        }

        return mainView;
    }

    // Fingerprint and credential options are mutually exclusive; enabling one asks for confirmation
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener =new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unticking does nothing here. When the other box is unticked below, it re-enters this
            // listener with false and stops. A cleared box is only persisted by save().
            if (isChecked) {
                if (buttonView.getId() == R.id.fingerprint_setting) {
                    ((CheckBox)mainView.findViewById(R.id.credential_setting)).setChecked(false);
                    confirmAuthorization(DeviceAuthHelper.FINGERPRINT_AUTH);
                } else if (buttonView.getId() == R.id.credential_setting) {
                    ((CheckBox)mainView.findViewById(R.id.fingerprint_setting)).setChecked(false);
                    confirmAuthorization(DeviceAuthHelper.DEVICE_AUTH);
                }
            }
        }
    };

    private void confirmAuthorization(int type) {
        // The fingerprint type maps to tryFingerPrintFirst, and the result arrives later through
        // the listener below.
        MainActivity.deviceAuthHelper.authorize(type == DeviceAuthHelper.FINGERPRINT_AUTH, new DeviceAuthHelper.AuthorizationResultListener() {
            @Override
            public void onAuthorizationResult(boolean isSuccess, int errorCode) {
                // On lockout a toast is shown too, and the box is unticked like on any failure.
                if (!isSuccess && errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                    Toast.makeText(getActivity(), getString(R.string.authorization_failed_too_many_attemps), Toast.LENGTH_SHORT).show();
                }
                // type is the value this method was called with, so the box that started the
                // prompt is the one unticked or stored.
                switch (type) {
                    case DeviceAuthHelper.FINGERPRINT_AUTH:
                        if (!isSuccess) {
                            ((CheckBox) mainView.findViewById(R.id.fingerprint_setting)).setChecked(false);
                        } else {
                            // A successful check records its time in MainActivity.authTime and
                            // writes the lock pair right away, one flag true and the other false,
                            // without waiting for save().
                            MainActivity.authTime = System.currentTimeMillis();
                            getActivity().getSharedPreferences("lt.ralralix.mtik", Context.MODE_PRIVATE).edit().putBoolean("fingerprint", true).putBoolean("credentials", false).apply();
                        }
                        break;
                    case DeviceAuthHelper.DEVICE_AUTH:
                        if (!isSuccess) {
                            ((CheckBox) mainView.findViewById(R.id.credential_setting)).setChecked(false);
                        } else {
                            MainActivity.authTime = System.currentTimeMillis();
                            getActivity().getSharedPreferences("lt.ralralix.mtik", Context.MODE_PRIVATE).edit().putBoolean("credentials", true).putBoolean("fingerprint", false).apply();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Text fields are trimmed before storing, the password included. The box states written here
     * overwrite any pair already stored by confirmAuthorization.
     */
    private void save() {
        getActivity().getSharedPreferences("lt.ralralix.mtik", Context.MODE_PRIVATE)
                .edit()
                .putString("ip", ((EditText) mainView.findViewById(R.id.ip)).getText().toString().trim())
                .putString("port", ((EditText) mainView.findViewById(R.id.port)).getText().toString().trim())
                .putString("username", ((EditText) mainView.findViewById(R.id.username)).getText().toString().trim())
                .putString("password", ((EditText) mainView.findViewById(R.id.password)).getText().toString().trim())
                .putString("filter", ((EditText) mainView.findViewById(R.id.filter)).getText().toString().trim())
                .putBoolean("fingerprint", ((CheckBox)mainView.findViewById(R.id.fingerprint_setting)).isChecked())
                .putBoolean("credentials", ((CheckBox)mainView.findViewById(R.id.credential_setting)).isChecked())
                .apply();

        // apply() updates the in-memory preferences at once, so receivers of this broadcast read
        // the new values even while the disk write is pending.
        getActivity().sendBroadcast(new Intent(DIALOG_ACTION));
        dismiss();
    }
}
