/*
 * Loads grayscale PGM images from the app's assets. Each file in a subfolder of "patterns" becomes
 * one pattern, and a named kernel is read from the kernels folder. Files with the "enc" extension
 * go through SimpleDecryptor before parsing, and all others are parsed directly. getPatterns
 * returns the names and images in matching index order inside a Patterns holder.
 */
package com.elronix.detector.app.generic.resources;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.elronix.detector.app.generic.encryption.SimpleDecryptor;
import com.elronix.detector.library.PgmImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetManager {
    private static final String ENCRYPTED_PATTERN_EXTENSION = "enc";
    private static final String KERNEL_EXTENSION = ".pgm";
    private static final String KERNELS_FOLDER = "center_detection_kernels";
    private static final String PATTERNS_FOLDER = "patterns";

    private final android.content.res.AssetManager assetManager;

    public AssetManager(Context context) {
        assetManager = context.getAssets();
    }

    public Patterns getPatterns(String patternsSubfolder) throws IOException {
        final String patternsRelativePath = PATTERNS_FOLDER + File.separator + patternsSubfolder;

        // The names come back without the folder path, so each one is joined to
        // patternsRelativePath below, and filenames[i] stays paired with patterns[i] by index.
        String[] filenames = assetManager.list(patternsRelativePath);

        PgmImage[] patterns = new PgmImage[filenames.length];

        for (int i = 0; i < filenames.length; i++) {
            String patternRelativePath = patternsRelativePath + File.separator + filenames[i];
            // The extension is the text after the last dot, so "patterns/sub/a.enc" gives "enc"
            // and takes the decrypting branch, while any other extension uses the default branch.
            String extension = MimeTypeMap.getFileExtensionFromUrl(patternRelativePath);

            try (InputStream pattern = assetManager.open(patternRelativePath)) {
                switch (extension) {
                    case ENCRYPTED_PATTERN_EXTENSION:
                        SimpleDecryptor simpleDecryptor = new SimpleDecryptor();
                        try (InputStream decryptedPattern = simpleDecryptor.decrypt(pattern)) {
                            patterns[i] = new PgmImage(decryptedPattern);
                        } catch (IOException e) {
                            // A decryption-stage IOException is rethrown unchecked; the outer
                            // try-with-resources still closes the raw asset stream.
                            throw new RuntimeException(e);
                        }
                        break;

                    default:
                        patterns[i] = new PgmImage(pattern);
                }
            }
        }

        return new Patterns(filenames, patterns);
    }

    public PgmImage getKernel(String kernelFilename) throws IOException {
        // For example, "k1" resolves to "center_detection_kernels/k1.pgm" when File.separator is
        // "/".
        final String kernelRelativePath = KERNELS_FOLDER + File.separator + kernelFilename + KERNEL_EXTENSION;

        PgmImage pgmKernel;
        try (InputStream inputStream = assetManager.open(kernelRelativePath)) {
            pgmKernel = new PgmImage(inputStream);
        }

        return pgmKernel;
    }

    /**
     * Patterns is a non-static inner class, so each instance keeps a reference to its
     * AssetManager, and both arrays are handed out exactly as they were stored.
     */
    public class Patterns {
        private final String[] filenames;
        private final PgmImage[] images;

        Patterns(String[] filenames, PgmImage[] images) {
            this.filenames = filenames;
            this.images = images;
        }

        public String[] getFilenames() {
            return filenames;
        }

        public PgmImage[] getImages() {
            return images;
        }
    }
}
