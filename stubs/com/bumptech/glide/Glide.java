// Stand-in for Glide's entry point (com.bumptech.glide.Glide): only with(Context), which the project
// chains as with(context).load(url).into(imageView).
package com.bumptech.glide;

import android.content.Context;

public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context.getApplicationContext());
    }
}
