package com.galmemex.dcnative;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushPermissionStateTest {
    @Test
    public void smoke() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getString(com.bellaren.sdk.R.string.app_name));
    }
}
