/*
 * Exposes the app's private internal directory and its app-specific external directories, plus
 * external storage state and free space, through IFileManager.
 */
package utils.filesystem;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileManager implements IFileManager {
    private final Context m_context;

    public FileManager(Context context) {
        m_context = context;
    }

    @Override
    public File getInternalDir() {
        return m_context.getFilesDir();
    }

    @Override
    public boolean isExternalDirWritable() {
        final String state = Environment.getExternalStorageState();
        // Writable only when fully mounted; a read-only mount counts as readable but not writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public boolean isExternalDirReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    @Override
    public File getExternalDir() {
        return getExternalDir(null);
    }

    @Override
    public File getExternalDir(String type) {
        // The context returns null for this directory when shared storage is not available.
        return m_context.getExternalFilesDir(type);
    }

    @Override
    public long getExternalStorageFreeSpace() {
        // Reports free bytes on the volume holding the default app-specific external directory.
        return getExternalDir().getFreeSpace();
    }
}
