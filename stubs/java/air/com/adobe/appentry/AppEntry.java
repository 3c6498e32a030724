package air.com.adobe.appentry;

import android.app.Activity;

/**
 * Stand-in for the Adobe AIR runtime's activity, the host that runs the game.
 * The runtime is not rebuilt here: the game screen is a plain Activity.
 */
public class AppEntry extends Activity {
}
