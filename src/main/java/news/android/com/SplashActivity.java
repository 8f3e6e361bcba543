package news.android.com;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import news.android.com.service.BubbleService;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bubble is an overlay window, so drawing over other apps must be allowed first.
        boolean canDrawOverlays = Settings.canDrawOverlays(this);
        // canDrawOverlays is read before the settings screen opens, so the service starts only on
        // a later launch, after the user grants the right.
        if (!canDrawOverlays) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
        // lockNow needs device-admin rights, so the user is asked to activate the receiver.
        if (!CommonFunctions.isActiveAdmin(this)) {
            // This is started after the overlay screen, so it lands on top and the user sees it
            // first.
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, CommonFunctions.getAdminComponent(this));
            startActivity(intent);
        }
        if (canDrawOverlays) {
            startService(new Intent(this, BubbleService.class));
        }
        // Finishes even when settings screens were opened, since those run as separate activities.
        finish();
    }
}
