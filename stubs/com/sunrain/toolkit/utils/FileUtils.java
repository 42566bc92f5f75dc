package com.sunrain.toolkit.utils;

import java.io.File;
import java.io.FileFilter;

/** Replacement for the toolkit's FileUtils (stubs/). */
public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes a file, or a folder with all it holds; true when nothing is left at that place. */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory() && !deleteFilesInDirWithFilter(file, f -> true)) {
            return false;
        }
        return file.delete() || !file.exists();
    }

    /** Deletes the entries of dir that the filter accepts and keeps dir itself. */
    public static boolean deleteFilesInDirWithFilter(File dir, FileFilter filter) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return dir != null && !dir.isFile();
        }
        boolean success = true;
        for (File file : files) {
            if (filter.accept(file)) {
                success &= delete(file);
            }
        }
        return success;
    }
}
