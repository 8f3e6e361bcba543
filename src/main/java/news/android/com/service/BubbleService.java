/*
 * Shows a draggable floating icon over other apps; a tap locks the screen through the device
 * policy service, or opens the splash screen when admin rights are not active. onCreate loads the
 * icon choice and the saved size and position from private preferences into the shared static
 * Constants fields, builds square overlay layout params and attaches the view. onTouch moves the
 * overlay while dragging, saves its position on every release, and restores full opacity until a
 * Handler dims it two seconds later. onTaskRemoved schedules an alarm that starts the service
 * again.
 */
package news.android.com.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bsk.simple.FloatingBubbleService;
import com.screenoff.poweroff.R;

import news.android.com.CommonFunctions;
import news.android.com.Constants;
import news.android.com.ScreenOffActivity;
import news.android.com.SplashActivity;

public class BubbleService extends FloatingBubbleService implements View.OnTouchListener {

    protected static final int REQUEST_CODE_ENABLE_ADMIN = 1;
    /**
     * The only message code sent to the handler; it marks a pending dim of the icon.
     */
    private static final int ALPHA_IMG = 0;

    private WindowManager windowManager;
    private ImageView bubbleView;
    private WindowManager.LayoutParams params;
    private Context context;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private PowerManager mPowerManager;
    private WindowManager mWindowManager;
    private PowerManager.WakeLock mWakeLock;
    private DevicePolicyManager devicePolicyManager;

    /**
     * Raw screen coordinates of the finger and the overlay position, both captured at ACTION_DOWN;
     * each move is computed from these starting values.
     */
    private float oldX, oldY;
    private int paramOldX, paramOldY;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        bubbleView = new ImageView(this);
        // ImageView.setAlpha(int) takes 0 to 255, so 120 is the dimmed resting look and 255 is
        // fully opaque.
        bubbleView.setAlpha(120);

        pref = getApplicationContext().getSharedPreferences("screenoff", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.apply();

        loadicon();

        // If reading fails, the Constants keep whatever values they already held.
        try {
            Constants.WIDTH = getWidth();
            Constants.X = getX();
            Constants.Y = getY();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // TYPE_APPLICATION_OVERLAY is required from Android O on, while older releases use
        // TYPE_PHONE; WIDTH is passed as both width and height, so the bubble is square.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(Constants.WIDTH, Constants.WIDTH, Constants.X, Constants.Y, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(Constants.WIDTH, Constants.WIDTH, Constants.X, Constants.Y, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        windowManager.addView(bubbleView, params);

        bubbleView.setOnTouchListener(this);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void loadicon() {
        // Stored values 1 to 10 pick a drawable; any other value falls back to icon4, matching the
        // default in geticon.
        switch (geticon()) {
            case 1:
                bubbleView.setImageResource(R.drawable.icon1);
                break;
            case 2:
                bubbleView.setImageResource(R.drawable.icon2);
                break;
            case 3:
                bubbleView.setImageResource(R.drawable.icon3);
                break;
            case 4:
                bubbleView.setImageResource(R.drawable.icon4);
                break;
            case 5:
                bubbleView.setImageResource(R.drawable.icon5);
                break;
            case 6:
                bubbleView.setImageResource(R.drawable.icon6);
                break;
            case 7:
                bubbleView.setImageResource(R.drawable.icon7);
                break;
            case 8:
                bubbleView.setImageResource(R.drawable.icon8);
                break;
            case 9:
                bubbleView.setImageResource(R.drawable.icon9);
                break;
            case 10:
                bubbleView.setImageResource(R.drawable.icon10);
                break;
            default:
                bubbleView.setImageResource(R.drawable.icon4);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == bubbleView) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    paramOldX = params.x;
                    paramOldY = params.y;
                    oldX = event.getRawX();
                    oldY = event.getRawY();

                    bubbleView.setAlpha(255);
                    // Cancels a queued dim so the icon stays opaque while it is held.
                    handler.removeMessages(ALPHA_IMG);
                    break;
                case MotionEvent.ACTION_UP:
                    // Position is saved on every release, whether the gesture was a tap or a drag.
                    writefile(Constants.WIDTH, params.x, params.y);

                    // barely moved: treat as a tap
                    if (Math.abs(event.getRawX() - oldX) < 5 && Math.abs(event.getRawY() - oldY) < 5) {

                        // lockNow only works for an active device admin, so without that right the
                        // tap opens the splash screen instead.
                        if (!CommonFunctions.isActiveAdmin(context)) {
                            Intent intent = new Intent(context, SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            try {
                                Intent intent = new Intent(context, ScreenOffActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
                                mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                mWindowManager.getDefaultDisplay();

                                mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
                                devicePolicyManager.lockNow();
                                mWakeLock.acquire();
                                mWakeLock.release();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // After 2000 ms the handler sets the alpha back to 120.
                    handler.sendEmptyMessageDelayed(ALPHA_IMG, 2000);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Offset is the finger's travel since ACTION_DOWN: down at raw (100, 200) with
                    // params (10, 20), then a move to (130, 190), gives params (40, 10).
                    params.x = paramOldX + (int) (event.getRawX() - oldX);
                    params.y = paramOldY + (int) (event.getRawY() - oldY);

                    windowManager.updateViewLayout(bubbleView, params);
                    break;
                default:
                    break;
            }
        }
        // Consuming every event keeps the full down, move and up sequence coming to this listener.
        return true;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            bubbleView.setAlpha(120);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay window so it does not outlive the service.
        if (bubbleView != null) {
            windowManager.removeView(bubbleView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), BubbleService.class);
        // FLAG_ONE_SHOT lets the pending intent fire once; the alarm starts the service 5000 ms
        // after the task is removed, waking the device if needed.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The keys are cleared and committed, then rewritten and committed again; both commits are
     * synchronous, and the getters read these same width, X and Y keys on the next onCreate.
     */
    public void writefile(int width, int x, int y) {
        try {
            editor.remove("width");
            editor.remove("X");
            editor.remove("Y");
            editor.commit();
            editor.putInt("width", width);
            editor.putInt("X", x);
            editor.putInt("Y", y);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        // Before anything is saved, the bubble is 50 pixels wide and sits at (0, 0).
        return pref.getInt("width", 50);
    }

    public int getX() {
        return pref.getInt("X", 0);
    }

    public int getY() {
        return pref.getInt("Y", 0);
    }

    public int geticon() {
        // Default 4 selects the same icon4 that loadicon uses for unknown values.
        return pref.getInt("icon", 4);
    }
}
