// Stand-in for the image library's poolable-object interface that app/cache touches (the library is an AAR).
package pooling;

public interface Poolable {
    ObjectPool getPool();
}
