/*
 * Resolves and creates paths on external storage: the public directory for a given type, a
 * directory tree, and an empty file within a directory.
 */
package com.fennevex.esign.utils.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Storage {

    private final Context context;

    public Storage(Context context) {
        this.context = context;
    }

    /**
     * @param type an Environment.DIRECTORY_* name
     */
    public String getExternalStorageDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
    }

    public boolean createDirectory(String path) {
        File directory = new File(path);
        // True when the directory already exists or mkdirs creates it. False when a file already
        // holds that name or creation fails.
        return directory.isDirectory() || directory.mkdirs();
    }

    public File createNewFile(String path, String name) throws IOException {
        File file = new File(path, name);
        // An existing file is returned as it is, not truncated. A failed creation throws instead
        // of returning false.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Unable to create " + file);
        }
        return file;
    }
}
