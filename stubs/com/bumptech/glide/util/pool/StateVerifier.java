// Stand-in for Glide's StateVerifier, the per-object marker a poolable object hands out (the library
// is an AAR).
package com.bumptech.glide.util.pool;

public class StateVerifier {
}
