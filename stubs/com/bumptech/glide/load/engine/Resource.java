// Stand-in for Glide's cached resource com.bumptech.glide.load.engine.Resource (the library is an
// AAR): a value with a size.
package com.bumptech.glide.load.engine;

public interface Resource {
    int getSize();
}
