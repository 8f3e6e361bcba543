/*
 * Builds the component name of the app's device-admin receiver and asks DevicePolicyManager
 * whether the user has activated it.
 */
package news.android.com;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class CommonFunctions {

    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context, AdminReceiver.class);
    }

    public static boolean isActiveAdmin(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // True only once the user has accepted the admin request that SplashActivity opens.
        return devicePolicyManager.isAdminActive(getAdminComponent(context));
    }
}
