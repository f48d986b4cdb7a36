// Stand-in for Glide's cache key interface com.bumptech.glide.load.Key (the library is an AAR).
package com.bumptech.glide.load;

public interface Key {
}
