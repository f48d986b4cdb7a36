/*
 * Keeps static handles to the application object and to a replaceable context, which DCBellaRen
 * casts to the current Activity. getContext falls back to the application context when no context
 * has been set.
 */
package com.galmemex.dcnative;

import android.app.Application;
import android.content.Context;

import org.qtproject.qt.android.bindings.QtApplication;

// Application subclass that keeps static access to the application and the
// current context.
public class DCApplication extends QtApplication {
    private static Application m_application;
    private static Context m_context;

    public static Application getApplication() {
        return m_application;
    }

    public static Context getContext() {
        // Before onCreate has assigned m_application, this only works if setContext supplied a
        // non-null context.
        return m_context != null ? m_context : getApplication().getApplicationContext();
    }

    public static void setContext(Context context) {
        m_context = context;
    }

    @Override
    public void onCreate() {
        DCNatives.dcLog("DCApplication", "onCreate");
        super.onCreate();
        m_application = this;
    }
}
