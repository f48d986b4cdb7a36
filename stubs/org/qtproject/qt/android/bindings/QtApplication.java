// Stand-in for the Qt for Android binding's application class (Qt's own runtime is not on the JVM):
// a plain android.app.Application, so the shell's application runs under Robolectric.
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
