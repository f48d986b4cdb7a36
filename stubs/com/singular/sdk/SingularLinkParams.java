// Stand-in for the Singular SDK's resolved link (deep link, passthrough, deferred flag).
package com.singular.sdk;

public class SingularLinkParams {
    public String deeplink;
    public String passthrough;
    public boolean isDeferred;

    public SingularLinkParams(String deepLink, String passthrough, boolean isDeferred) {
        this.deeplink = deepLink;
        this.passthrough = passthrough;
        this.isDeferred = isDeferred;
    }
}
