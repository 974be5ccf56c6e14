package com.valvofen.paint.fileutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Deletes the folder with everything inside it. A plain file is deleted too.
     */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    /**
     * Copies src over dst. With preserveFileDate the copy keeps the source's modification date.
     */
    public static void copyFile(File src, File dst, boolean preserveFileDate) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (preserveFileDate) {
            dst.setLastModified(src.lastModified());
        }
    }

    /**
     * Creates the folder and its parents when missing, and returns it.
     */
    public static File checkDir(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Replaces dir/name with a new empty file.
     */
    public static File recreateFile(File dir, String name) throws IOException {
        File file = new File(checkDir(dir), name);
        file.delete();
        file.createNewFile();
        return file;
    }
}
