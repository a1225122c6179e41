/*
 * Keeps one Java-serialized object in a named file under the app's private files directory.
 * readOrDefault returns the stored object, or the supplied default when there is none. It deletes
 * a file that cannot be deserialized, so later reads fall back to the default instead of failing
 * again. write replaces the file's whole content with the newly serialized object. I/O and
 * deserialization failures are logged rather than thrown.
 */
package net.tornetro.sdk.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileObjectStore {

    private String fileName;
    private File file;

    public FileObjectStore(Context context, String fileName) {
        this.fileName = fileName;
        file = new File(context.getFilesDir(), fileName);
    }

    /**
     * The cast is unchecked, so a stored object of another type is returned unchanged and only
     * fails where the caller uses it as T.
     */
    public <T> T readOrDefault(T defaultValue) {
        T value = defaultValue;

        // A missing file is the normal first-run case and yields defaultValue without logging.
        if (file.exists()) {
            boolean fileIsNotUsable = false;
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                InputStream buffer = new BufferedInputStream(fis);
                ois = new ObjectInputStream(buffer);
                value = (T) ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                Logger.e(e, "Failed to extract", fileName, "file");
                fileIsNotUsable = true;
            } finally {
                IOUtils.closeQuietly(fis);
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        Logger.w(Logger.LOG_GENERAL, "Failed to close input stream for", fileName);
                    }
                }

                // An unreadable file, e.g. one holding a class that can no longer be found, is
                // deleted so the next read returns the default.
                if (fileIsNotUsable) {
                    file.delete();
                }
            }
        }
        return value;
    }

    public <T> void write(T content) {
        if (file != null) {
            ObjectOutput output = null;
            OutputStream buffer = null;
            try {
                FileOutputStream fileOut = new FileOutputStream(file);
                buffer = new BufferedOutputStream(fileOut);
                output = new ObjectOutputStream(buffer);
                output.writeObject(content);
            } catch (IOException e) {
                Logger.e(e, "Failed to update", fileName, "file");
            } finally {
                // Closing the ObjectOutputStream flushes and closes the buffered and file streams
                // beneath it. If it was never created, the buffer is closed directly instead.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Logger.w(Logger.LOG_PREFETCH, "Failed to close output stream for", fileName);
                    }
                } else {
                    IOUtils.closeQuietly(buffer);
                }
            }
        }
    }
}
