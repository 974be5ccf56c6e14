package com.valvofen.paint.fileutils;

import android.os.Environment;

import com.ralrevex.fingerpaintfree.FileManager;

import java.io.File;

/**
 * The app's folders on external storage. Paths are built on each call, under the app root:
 * database, projects (a folder per project id), temp, shared and thumbnails.
 */
public class StorageHelper {

    public static File getAppRoot() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ralrevex.fingerpaintfree");
    }

    /**
     * The folder of the older versions' pictures; it is removed once they are converted.
     */
    public static File getLegacyAppRoot() {
        return new File(FileManager.getAppFolder());
    }

    public static File getDatabaseDir() {
        return new File(getAppRoot(), "database");
    }

    public static File getProjectsDir() {
        return new File(getAppRoot(), "projects");
    }

    public static File getProjectDir(String projectId) {
        return new File(getProjectsDir(), projectId);
    }

    public static File getProjectPreviewFile(String projectId) {
        return new File(getProjectDir(projectId), "preview");
    }

    /**
     * The background picture of the drawing being edited; a save copies it into the project.
     */
    public static File getProjectTempBackgroundFile() {
        return new File(getTempDir(), "background");
    }

    public static File getTempDir() {
        return new File(getAppRoot(), "temp");
    }

    public static File getSharedDir() {
        return new File(getAppRoot(), "shared");
    }

    public static File getThumbnailsDir() {
        return new File(getAppRoot(), "thumbnails");
    }

    /**
     * Creates the app's folders that are missing.
     */
    public static void checkFileSystem() {
        FileUtils.checkDir(getDatabaseDir());
        FileUtils.checkDir(getProjectsDir());
        FileUtils.checkDir(getTempDir());
        FileUtils.checkDir(getSharedDir());
        FileUtils.checkDir(getThumbnailsDir());
    }

    /**
     * True when no picture folder of an older version is left to convert.
     */
    public static boolean isUpdated() {
        return !getLegacyAppRoot().exists();
    }
}
