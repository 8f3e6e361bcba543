package news.android.com;

import android.app.admin.DeviceAdminReceiver;

// The app's device-admin receiver; its force-lock policy lets BubbleService call lockNow.
public class AdminReceiver extends DeviceAdminReceiver {
}
