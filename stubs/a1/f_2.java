/* Stand-in for the obfuscated consent SDK (not served, not rebuilt): its entry points. */
package a1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {

    public interface FormDismissedListener {
        void onConsentFormDismissed(e_2 formError);
    }

    /** The consent information of the app. */
    public static c a(Context context) {
        return new c(context.getApplicationContext());
    }

    /**
     * Shows the consent form where consent is required, which it never is here; reports a form
     * error, later on the main thread, when the consent information was not updated first.
     */
    public static void b(Activity activity, FormDismissedListener onDismissed) {
        boolean updated = a(activity).getConsentStatus() != c.UNKNOWN;
        new Handler(Looper.getMainLooper()).post(() -> onDismissed.onConsentFormDismissed(
                updated ? null : new e_2(3, "Consent information not updated")));
    }
}
