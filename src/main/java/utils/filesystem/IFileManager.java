/*
 * Abstraction over the app's storage locations and external storage state, so callers need not use
 * the Android context directly.
 */
package utils.filesystem;

import java.io.File;

public interface IFileManager {
    File getInternalDir();
    File getExternalDir();
    File getExternalDir(String type);
    boolean isExternalDirWritable();
    boolean isExternalDirReadable();
    long getExternalStorageFreeSpace();
}
