// Stands in for the phone maker's advertising-id (OAID) service, a device part this host lacks.
package standin.oaid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Answers this device's advertising id: the same for every app on the device, made from the
 * device's ANDROID_ID (or, without one, its build fingerprint).
 */
public final class OaidService {

    private OaidService() {
    }

    public static String getOaid(Context context) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(device)) {
            device = Build.FINGERPRINT;
        }
        return UUID.nameUUIDFromBytes(("oaid:" + device).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
