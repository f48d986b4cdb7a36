// Stand-in for the image library's per-object pool marker that app/cache creates (the library is an AAR).
package pooling;

public class ObjectPool {
}
