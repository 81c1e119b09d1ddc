/*
 * java.io.File wrappers; mkdirs returns false if it created nothing, as when the directory exists.
 */
package utils;

import java.io.File;

public class FS {
    public static boolean isDir(String path) {
        return new File(path).isDirectory();
    }

    public static boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }
}
