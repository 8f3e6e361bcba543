package news.android.com;

import android.app.Activity;
import android.os.Bundle;

// Brought up by a tap on the bubble just before the screen is locked; it has no screen of its own
// and closes at once, so nothing of the app is left in front when the screen comes back.
public class ScreenOffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing inside onCreate, before onStart, means the activity never draws a window.
        finish();
    }
}
