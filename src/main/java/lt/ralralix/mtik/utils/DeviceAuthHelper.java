/*
 * Runs device authentication and reports one result to a listener. The constructor registers an
 * activity-result launcher, and the two support checks tell callers which methods the device can
 * use. authorize stores the listener and starts either a BiometricPrompt or the system credential
 * screen. Whichever path finishes calls authorizationSuccess or authorizationFailed, which notify
 * the stored listener and then clear it, so each authorize call gets at most one result.
 */
package lt.ralralix.mtik.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class DeviceAuthHelper {

    /**
     * Kinds of authentication passed to showBiometricPrompt: FINGERPRINT_AUTH selects strong
     * biometrics and DEVICE_AUTH selects the device credential.
     */
    public final static int FINGERPRINT_AUTH = 1;
    public final static int DEVICE_AUTH = 2;

    private final String TAG = getClass().getName();
    private AppCompatActivity activity;

    /**
     * Set by authorize and cleared after the first result. A second authorize call before a result
     * replaces it, so only the later caller is told.
     */
    private AuthorizationResultListener authorizationResultListener;

    private String promptTitle="", promptSubtitle="", promptNegativeButton="";

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;
    private ActivityResultLauncher<Intent> intentActivityResultLauncher;


    public DeviceAuthHelper(AppCompatActivity activity, String promptTitle, String promptSubtitle, String promptNegativeButton) {
        this.activity = activity;
        this.promptTitle = promptTitle;
        this.promptSubtitle = promptSubtitle;
        this.promptNegativeButton = promptNegativeButton;

        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // so this helper has to be constructed early in the activity's life, such as in onCreate.
        createActivityResultLauncher();
    }

    private void createActivityResultLauncher() {
        intentActivityResultLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only RESULT_OK counts as success; any other result, such as cancelling
                        // the credential screen, is reported as a failure with code -1.
                        if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                            authorizationSuccess();
                        } else {
                            authorizationFailed(-1);
                        }
                    }
                });
    }

    @SuppressLint("MissingPermission")
    public boolean isFingerPrintSupported() {
        // From Q, BiometricManager reports whether strong biometrics are enrolled and usable.
        // Before Q, the fingerprint hardware, an enrolled finger and the USE_FINGERPRINT
        // permission are each checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints() && activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public boolean isCredentialsAuthorizationSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Before Q, a secure keyguard is taken as credential support.
            return BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            return ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
        }
    }

    /**
     * Replaces any pending listener. From R both methods go through BiometricPrompt. Earlier,
     * false opens the system credential screen, as BiometricPrompt takes the device credential
     * alone only from R.
     */
    public void authorize(boolean tryFingerPrintFirst, AuthorizationResultListener authorizationResultListener) {
        this.authorizationResultListener = authorizationResultListener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showBiometricPrompt(tryFingerPrintFirst ? FINGERPRINT_AUTH : DEVICE_AUTH);
        } else {
            if (tryFingerPrintFirst) {
                showBiometricPrompt(FINGERPRINT_AUTH);
            } else {
                showCredentialsAuthorization();
            }
        }
    }

    private void showCredentialsAuthorization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showBiometricPrompt(DEVICE_AUTH);
        } else {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

            Intent intent = km.createConfirmDeviceCredentialIntent(null, null);

            // When the keyguard is not secure, no intent is returned, nothing is launched and the
            // stored listener gets no result.
            if (intent != null) {
                intentActivityResultLauncher.launch(intent);
            }
        }
    }

    private void authorizationSuccess() {
        if (authorizationResultListener != null) {
            authorizationResultListener.onAuthorizationResult(true,0);
        }

        // Cleared after the call, so a late or repeated callback is not delivered to a listener
        // that already has its answer.
        authorizationResultListener = null;
    }

    private void authorizationFailed(int error) {
        if (authorizationResultListener != null) {
            authorizationResultListener.onAuthorizationResult(false,error);
        }

        authorizationResultListener = null;
    }

    private void showBiometricPrompt(int type) {
        // A new prompt is built on each call. The main executor runs its callbacks on the UI
        // thread, where listeners may touch views.
        executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.d(TAG, "onAuthenticationError: " + errorCode + " " + errString);

                // Errors include the user cancelling or pressing the negative button. errorCode is
                // passed on, so callers can tell a lockout apart from other failures.
                authorizationFailed(errorCode);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                authorizationSuccess();
            }

            // BiometricPrompt calls this for a rejected attempt while the prompt stays open. It is
            // only logged, so the listener gets the prompt's final result.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                Log.d(TAG, "onAuthenticationFailed");
            }
        });

        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setAllowedAuthenticators(type == FINGERPRINT_AUTH ? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .setTitle(promptTitle)
                .setSubtitle(promptSubtitle);

        // A negative button is only allowed when device credential is not an accepted authenticator
        if (type == FINGERPRINT_AUTH) {
            promptBuilder.setNegativeButtonText(promptNegativeButton);
        }

        promptInfo = promptBuilder.build();

        // This call returns at once, and the result arrives later through the callback above.
        biometricPrompt.authenticate(promptInfo);

    }

    public interface AuthorizationResultListener {
        void onAuthorizationResult(boolean success, int errorCode);
    }
}
