// Stand-in for the Singular SDK's configuration: API key and secret, the deferred deep-link
// handler holder, the link handler and its timeout in seconds, and the link the app was opened
// with (isOpenedWithDeepLink = opened through ACTION_VIEW).
package com.singular.sdk;

import android.net.Uri;

public class SingularConfig {
    public String apiKey;
    public String secret;
    public DDLHandler ddlHandler;
    public Uri singularLink;
    public SingularLinkHandler linkCallback;
    public long shortlinkTimeoutSec;
    public boolean isOpenedWithDeepLink;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public static class DDLHandler {
    }
}
