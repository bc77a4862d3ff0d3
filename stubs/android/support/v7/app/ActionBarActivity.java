// Stand-in for appcompat's ActionBarActivity (not served by any registry here): the platform's
// own action bar shows the menu.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat's class, this one adds no support action bar and no getSupportActionBar.
 */
public class ActionBarActivity extends Activity {
}
