// Stand-in for an outlined string concatenation that the shrinker placed in Tink's shaded
// protobuf package (obfuscated T_2; not a class of the Tink jar).
package com.google.crypto.tink.shaded.protobuf;

public class T_2 {
    public static String f(String a, String b) {
        return a + b;
    }
}
