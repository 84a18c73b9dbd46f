/*
 * Writes detection results from a FrameProcessor to disk: a PNG for each available pipeline image,
 * plus one CSV row appended to an information file in the current timestamped folder. As a
 * detection listener, it saves when a single save was requested, or when burst saving is on and
 * the best cross-correlation SNR reaches the threshold. newTimestampedFolder creates the folder
 * and writes the header line, and Save creates one lazily if none exists yet. Each save ends with
 * a toast posted to the UI thread.
 */
package com.elronix.detector.app.generic.saving;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.Toast;

import com.elronix.detector.app.generic.FileManager;
import com.elronix.detector.app.generic.FrameProcessor;
import com.elronix.detector.app.generic.R;
import com.elronix.detector.app.generic.resources.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Saver implements FrameProcessor.DetectionListener {
    private static final Character COLUMN_SEPARATOR = ',';
    private static final Point center = new Point(0, 0);

    private final Activity activity;
    private final FileManager fileManager;

    /**
     * forceSaving is a one-shot request cleared by the next detection, and a null savingThreshold
     * means burst saving is off.
     */
    private boolean forceSaving = false;
    private File timestampedFolder;
    private Float savingThreshold;

    public Saver(Activity activity, FileManager fileManager) {
        this.activity = activity;
        this.fileManager = fileManager;
    }

    private void Save(Bitmap image, File destinationFile) throws IOException {
        // A null bitmap is skipped, so a stage that produced no image leaves no file. PNG is
        // lossless, so the quality argument has no effect.
        if (image != null) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(destinationFile)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }
        }
    }

    private void SaveInformation(FrameProcessor frameProcessor, File pattern) throws IOException {
        File destinationFile = new File(timestampedFolder, Settings.getInformationSavingFilename(activity));
        // Opening in append mode adds one row under the header that createInformationFile wrote;
        // the column order has to match that header line.
        try (PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(destinationFile, true)))) {
            // "Camera" marks a frame with no pattern file; otherwise the canonical path is
            // written, and resolving it can throw IOException.
            printWriter.print(pattern == null ? "Camera" : pattern.getCanonicalFile());
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().hasSucceeded());
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().hasValidationSucceeded());
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().getInputImagePreprocessingResult().getValue());
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().getPatternDetectionResult().getValue());
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(center.x);
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(center.y);
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getSnr().getValue());
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getSnr().getLocation().x);
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getSnr().getLocation().y);
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getDetectedPattern());
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getPatternVariation().getCenterOffset().x);
            printWriter.print(COLUMN_SEPARATOR);
            printWriter.print(frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getPatternVariation().getCenterOffset().y);
            printWriter.println();
        }
    }

    private void createInformationFile() throws IOException {
        // This writer does not append, so it truncates any existing file and leaves only the
        // header line.
        try (PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(new File(timestampedFolder, Settings.getInformationSavingFilename(activity)))))) {
            printWriter.println(activity.getString(R.string.logged_information_headers));
        }
    }

    public void newTimestampedFolder() throws IOException {
        timestampedFolder = fileManager.newTimestampedFolder();
        // The result of mkdirs is ignored; if the folder can't be created, the FileWriter in
        // createInformationFile throws an IOException.
        timestampedFolder.mkdirs();

        createInformationFile();
    }

    public void Save(FrameProcessor frameProcessor, File pattern) throws IOException {
        if (timestampedFolder == null) {
            newTimestampedFolder();
        }

        File destinationFolder;

        // A pattern file gets its own subfolder from fileManager.newDetectionFolder inside the
        // timestamped folder, while camera frames are written straight into the timestamped
        // folder.
        if (pattern != null) {
            destinationFolder = fileManager.newDetectionFolder(pattern, timestampedFolder);
        } else {
            destinationFolder = timestampedFolder;
        }

        destinationFolder.mkdirs();

        Save(frameProcessor.getResult().getInputImage(), new File(destinationFolder, Settings.getInputImageSavingFilename(activity)));
        Save(frameProcessor.getResult().getInputImagePreprocessingResult().getCroppedImage(), new File(destinationFolder, Settings.getCroppedImageSavingFilename(activity)));
        Save(frameProcessor.getResult().getInputImagePreprocessingResult().getResizedImage(), new File(destinationFolder, Settings.getResizedImageSavingFilename(activity)));
        Save(frameProcessor.getResult().getInputImagePreprocessingResult().getFilteredImage(), new File(destinationFolder, Settings.getFilteredImageSavingFilename(activity)));
        Save(frameProcessor.getResult().getInputImagePreprocessingResult().getCompensationResult().getAutocorrelation(), new File(destinationFolder, Settings.getAutocorrelationSavingFilename(activity)));
        Save(frameProcessor.getResult().getInputImagePreprocessingResult().getCompensationResult().getTransformedImage(), new File(destinationFolder, Settings.getTransformedImageSavingFilename(activity)));
        Save(frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getImage(), new File(destinationFolder, Settings.getCrossCorrelationSavingFilename(activity)));

        SaveInformation(frameProcessor, pattern);

        // Toast has to be shown on the UI thread, so posting through runOnUiThread lets Save be
        // called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.detection_saved_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void saveSingleDetection() {
        forceSaving = true;
    }

    /**
     * Passing null here has the same effect as stopBurstSaving.
     */
    public void startBurstSaving(Float savingThreshold) {
        this.savingThreshold = savingThreshold;
    }

    public void stopBurstSaving() {
        this.savingThreshold = null;
    }

    @Override
    public void detectionOccured(FrameProcessor frameProcessor) {
        // A pending single save skips the threshold check. Otherwise, with a threshold of 5.0, an
        // SNR of 5.0 saves and 4.9 does not.
        if (forceSaving || (savingThreshold != null && frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getSnr().getValue() >= savingThreshold)) {
            // Clearing the flag makes one request save exactly one frame.
            if (forceSaving) {
                forceSaving = false;
            }

            try {
                // Each saved frame gets a fresh timestamped folder and header, so burst frames
                // never share an information file.
                newTimestampedFolder();
                Save(frameProcessor, null);
            } catch (IOException e) {
                e.printStackTrace();
                new AlertDialog.Builder(activity).setMessage(e.getMessage()).show();
            }
        }
    }
}
