/*
 * Robolectric tests that create BubbleService and check its overlay window through the shadow
 * window manager. They cover the default size, place, opacity and icon, the icon stored in the
 * "screenoff" preferences, dragging and the saved position, opacity changes on touch, the restart
 * alarm after the task is removed, and window removal on destroy. They also cover what a tap does
 * with and without device-admin rights. Helpers build touches, read the newest window's layout
 * parameters, and set or read the lock and admin state.
 */
package news.android.com.service;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.screenoff.poweroff.R;

import java.time.Duration;
import java.util.List;

import news.android.com.AdminReceiver;
import news.android.com.ScreenOffActivity;
import news.android.com.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service reads its icon, width and position from this preference file, so writing to it
     * before startBubble changes the next bubble.
     */
    private final SharedPreferences pref = app.getSharedPreferences("screenoff", Context.MODE_PRIVATE);

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Each call creates a fresh service, so a test can restart the bubble and see restored
     * settings; the newest window is the one just added.
     */
    private ImageView startBubble() {
        Robolectric.buildService(BubbleService.class).create();
        return (ImageView) windows().get(windows().size() - 1);
    }

    private static WindowManager.LayoutParams params(View bubble) {
        return (WindowManager.LayoutParams) bubble.getLayoutParams();
    }

    private static void touch(View bubble, int action, float x, float y) {
        // Down time and event time are both zero; the tests rely only on the action and the
        // coordinates.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A down at (100, 100) and an up shifted by the given travel, with no move in between; the
     * travel decides whether the service sees a tap or a drag.
     */
    private static void press(View bubble, float travelX, float travelY) {
        touch(bubble, ACTION_DOWN, 100, 100);
        touch(bubble, ACTION_UP, 100 + travelX, 100 + travelY);
    }

    private void activateAdmin() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(devicePolicyManager).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked();
    }

    private static int iconOf(ImageView bubble) {
        return shadowOf(bubble.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bubbleShowsAsSquareOverlayWithDefaultIcon() {
        ImageView bubble = startBubble();

        assertEquals(1, windows().size());
        WindowManager.LayoutParams params = params(bubble);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(50, params.width);
        assertEquals(50, params.height);
        // An x + y of zero matches the Constants defaults X = 0 and Y = 0.
        assertEquals(0, params.x + params.y);
        // 120 is the resting opacity; a touch raises it to 255, as the touch test shows.
        assertEquals(120, bubble.getImageAlpha());
        assertEquals(R.drawable.icon4, iconOf(bubble));

        // Faking an SDK level below Oreo checks that older versions get TYPE_PHONE, because
        // TYPE_APPLICATION_OVERLAY exists only from API 26.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params(startBubble()).type);
    }

    @Test
    public void storedIconIsShownAndUnknownOneFallsBackToIcon4() {
        pref.edit().putInt("icon", 7).commit();
        assertEquals(R.drawable.icon7, iconOf(startBubble()));

        pref.edit().putInt("icon", 11).commit();
        // A stored 11 counts as unknown and falls back to icon4, just as when no value is stored.
        assertEquals(R.drawable.icon4, iconOf(startBubble()));
    }

    @Test
    public void dragMovesBubbleAndNextStartRestoresIt() {
        ImageView bubble = startBubble();
        touch(bubble, ACTION_DOWN, 300, 200);
        touch(bubble, ACTION_MOVE, 340, 260);
        touch(bubble, ACTION_UP, 340, 260);

        // The window moves by the finger's travel from the default 0, 0: 340 - 300 = 40 across and
        // 260 - 200 = 60 down.
        assertEquals(40, params(bubble).x);
        assertEquals(60, params(bubble).y);
        // Release saves the width along with the position, so the next start can read all three.
        assertEquals(50, pref.getInt("width", -1));
        assertEquals(40, pref.getInt("X", -1));
        assertEquals(60, pref.getInt("Y", -1));
        WindowManager.LayoutParams restored = params(startBubble());
        assertEquals(40, restored.x);
        assertEquals(60, restored.y);
    }

    @Test
    public void touchBrightensAndReleaseDimsAfterTwoSeconds() {
        ImageView bubble = startBubble();
        press(bubble, 10, 0);
        // This is one second into the two-second dim delay, so the bubble is still bright.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // a new press cancels the pending dim
        touch(bubble, ACTION_DOWN, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // By now two seconds have passed since the second down and three since the first release,
        // yet the bubble stays at full opacity.
        assertEquals(255, bubble.getImageAlpha());

        touch(bubble, ACTION_UP, 110, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The release on its own starts the two-second timer that brings opacity back to 120.
        assertEquals(120, bubble.getImageAlpha());
    }

    @Test
    public void taskRemovedSchedulesRestartInFiveSeconds() {
        Robolectric.buildService(BubbleService.class).create().get().onTaskRemoved(new Intent());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger is expected exactly 5000 ms after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
        // The alarm must start the service directly, not an activity or a broadcast.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(BubbleService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void destroyRemovesBubble() {
        ServiceController<BubbleService> service = Robolectric.buildService(BubbleService.class).create();
        service.destroy();

        assertTrue(windows().isEmpty());
    }

    @Test
    public void tapWithDeviceAdminLocksScreen() {
        activateAdmin();
        // A travel of 4 by 4 stays below the drag threshold that a travel of 5 on one axis reaches
        // in dragIsNoTap.
        press(startBubble(), 4, 4);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenOffActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from the service's context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(locked());
    }

    @Test
    public void tapWithoutDeviceAdminOpensSplash() {
        press(startBubble(), 0, 0);

        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Without admin rights nothing is locked, and the splash screen asks for the rights again.
        assertFalse(locked());
    }

    @Test
    public void dragIsNoTap() {
        activateAdmin();
        ImageView bubble = startBubble();
        // A travel of 5 pixels on either axis alone counts as a drag, so neither press locks the
        // screen or starts anything.
        press(bubble, 5, 0);
        press(bubble, 0, 5);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(locked());
    }

    @Test
    public void screenOffActivityFinishesItself() {
        // This is checked here because a tap on the bubble launches this activity.
        assertTrue(Robolectric.buildActivity(ScreenOffActivity.class).setup().get().isFinishing());
    }
}
