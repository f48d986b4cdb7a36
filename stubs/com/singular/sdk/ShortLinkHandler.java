// Stand-in for the Singular SDK's short-link callback (Singular is not on Maven Central).
package com.singular.sdk;

public interface ShortLinkHandler {
    void onError(String error);

    void onSuccess(String shortLink);
}
