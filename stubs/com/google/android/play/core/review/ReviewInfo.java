// Stand-in for Play In-App Review's ReviewInfo: the token of one review flow,
// here the package the flow was requested for.
package com.google.android.play.core.review;

public class ReviewInfo {

    private final String packageName;

    public ReviewInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
