// Stand-in for the image library's cached resource (the library is an AAR): a value with a size.
package engine;

public interface Resource {
    int getSize();
}
