// Stand-in for the Singular SDK's deep-link handler interface (Singular is not on Maven Central).
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams link);
}
