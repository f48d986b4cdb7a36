// Stand-in for the image library's disk-cache writer interface (the library is an AAR).
package disk;

import java.io.File;

public interface Writer {
    boolean write(File file);
}
