/*
 * Stand-in for the obfuscated consent SDK (not served, not rebuilt): the consent information.
 * The update needs a network, as the real service does; this stand-in's service finds consent
 * not required, and keeps that in the app's preferences, as the SDK keeps its state.
 */
package a1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class c {

    public static final int UNKNOWN = 0;
    public static final int NOT_REQUIRED = 1;

    public interface UpdateSuccessListener {
        void onConsentInfoUpdated();
    }

    public interface UpdateFailureListener {
        void onConsentInfoUpdateFailed(e_2 error);
    }

    private final SharedPreferences preferences;

    c(Context context) {
        preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return preferences.getInt("status", UNKNOWN);
    }

    /** Privacy options are needed only where consent is, which this service never asks for. */
    public int getPrivacyOptionsRequirementStatus() {
        return getConsentStatus();
    }

    public boolean canRequestAds() {
        return getConsentStatus() == NOT_REQUIRED;
    }

    /** Answers later on the main thread: failure when the device has no network. */
    public void requestConsentInfoUpdate(Activity activity, d params, UpdateSuccessListener onSuccess,
                                         UpdateFailureListener onFailure) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!online) {
                onFailure.onConsentInfoUpdateFailed(new e_2(2, "Network unavailable"));
                return;
            }
            preferences.edit().putInt("status", NOT_REQUIRED).apply();
            onSuccess.onConsentInfoUpdated();
        });
    }
}
