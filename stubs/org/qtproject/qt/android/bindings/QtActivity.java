// Stand-in for the Qt for Android binding's activity (Qt's own runtime and the game's native
// library are not on the JVM): a plain android.app.Activity, so the shell's activity runs under
// Robolectric.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
