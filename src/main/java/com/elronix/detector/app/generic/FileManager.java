/*
 * Builds File paths under external storage from the folder names in Settings: a saving folder for
 * capture data, and a loading folder whose .pgm files are collected recursively. New capture
 * folders are named from a UTC timestamp, and a loaded capture's path relative to the loading
 * folder is mirrored under a detection folder. Only paths are returned; nothing here creates
 * directories.
 */
package com.elronix.detector.app.generic;

import android.content.Context;
import android.os.Environment;

import com.elronix.detector.app.generic.resources.ProcessedImageType;
import com.elronix.detector.app.generic.resources.Settings;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class FileManager {
    private final File savedCaptureData;
    private final File loadedCaptures;

    public FileManager(Context context) {
        // Layout is <external storage>/<app folder>/<saving folder>/<capture saving folder>; the
        // loading folder sits directly under the app folder.
        File applicationDataFolder = new File(Environment.getExternalStorageDirectory(), Settings.getApplicationDataFolderName(context));
        File capturesFolder = new File(applicationDataFolder, Settings.getSavingFolderName(context, null));
        savedCaptureData = new File(capturesFolder, Settings.getSavingFolderName(context, ProcessedImageType.CAPTURE));
        loadedCaptures = new File(applicationDataFolder, Settings.getCaptureLoadingFolder(context));
    }

    public File newTimestampedFolder() {
        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        String timestamp = sdf.format(currentTimestamp);

        // Return the new folder
        return new File(savedCaptureData, timestamp);
    }

    public File newDetectionFolder(File captureFile, File savedDetectionData) {
        // Example: with loading folder /a/load and capture /a/load/x/y.pgm, the relative path is
        // x/y.pgm, giving savedDetectionData/x/y.pgm.
        URI relativePath = loadedCaptures.toURI().relativize(captureFile.toURI());
        return new File(savedDetectionData, relativePath.getPath());
    }

    /**
     * Within each folder its own .pgm files come before those of its subfolders, depth-first;
     * order within one listing follows listFiles.
     */
    private static ArrayList<File> getCaptureFiles(File root) {
        // List sub folders
        File[] subFolders = root.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // A missing or unreadable folder has no captures.
        if (subFolders == null)
            return new ArrayList<>();

        // List files in the current folder
        ArrayList<File> captureFiles = new ArrayList<>();
        Collections.addAll(captureFiles, root.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".pgm");
            }
        }));

        // List files in each sub folder and in their sub folders recursively
        for (File subfolder : subFolders)
            captureFiles.addAll(getCaptureFiles(subfolder));

        return captureFiles;
    }

    public ArrayList<File> getCaptureFiles() {
        return getCaptureFiles(loadedCaptures);
    }
}
