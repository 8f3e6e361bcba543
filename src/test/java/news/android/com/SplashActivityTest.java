/*
 * Robolectric tests that run SplashActivity once under each of two setups and check what it
 * starts. With overlays allowed and the admin receiver active, it must finish, open no activity
 * and start BubbleService, whose creation adds an ImageView window. With overlays denied, it must
 * open the admin request and the overlay settings screen, start no service and still finish.
 */
package news.android.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import news.android.com.service.BubbleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Equal by value to the component CommonFunctions builds, so the extra in the admin request
     * can be compared against it.
     */
    private final ComponentName admin = new ComponentName(app, AdminReceiver.class);

    @Test
    public void startsBubbleWhenOverlaysAllowedAndAdminActive() {
        ShadowSettings.setCanDrawOverlays(true);
        // With the receiver marked active, SplashActivity skips the admin request, so no activity
        // should be queued.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BubbleService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is created by hand to get
        // its window.
        Robolectric.buildService(BubbleService.class, service).create();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        // The bubble is expected to be the most recently added window.
        assertTrue(windows.get(windows.size() - 1) instanceof ImageView);
    }

    @Test
    public void asksForOverlayAndAdminRightsFirst() {
        // The admin receiver is left inactive here, so both permission screens are expected.
        ShadowSettings.setCanDrawOverlays(false);

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // the newest started activity comes first
        Intent adminScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminScreen.getAction());
        assertEquals(admin, adminScreen.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.screenoff.poweroff", overlay.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
