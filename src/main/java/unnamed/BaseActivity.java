package unnamed;

import android.app.Activity;

/**
 * The app's base activity. MainActivity uses only Activity's own members through it.
 */
public class BaseActivity extends Activity {
}
