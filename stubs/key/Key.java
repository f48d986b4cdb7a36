// Stand-in for the image library's cache key interface (the library is an AAR).
package key;

public interface Key {
}
