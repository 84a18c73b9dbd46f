/*
 * Replays capture images stored as PGM files through a FrameProcessor, as if they had come from
 * the camera. loadCaptures fetches the file list first. processCaptures then creates a timestamped
 * output folder and posts one task per file to the given handler. Each task checks that the image
 * size matches the configured capture size, runs detection with saving enabled, and passes the
 * processor to the saver along with the source file.
 */
package com.elronix.detector.app.generic;

import android.content.Context;
import android.os.Handler;

import com.elronix.detector.app.generic.resources.Settings;
import com.elronix.detector.app.generic.saving.Saver;
import com.elronix.detector.library.Dimensions;
import com.elronix.detector.library.PgmImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

class LoadedCaptureProcessor {
	@SuppressWarnings("WeakerAccess")
	class InvalidCaptureSizeException extends Exception {
		private static final long serialVersionUID = 1L;

		InvalidCaptureSizeException(String message) {
			super(message);
		}
	}

	private final Context context;
	private final FileManager fileManager;
	private final FrameProcessor frameProcessor;
	private final Saver saver;
	private final Dimensions captureDimensions;
	private ArrayList<File> captures = new ArrayList<>();

	LoadedCaptureProcessor(Context context, FileManager fileManager, FrameProcessor frameProcessor, Saver saver) {
		this.context = context;
		this.fileManager = fileManager;
		captureDimensions = Settings.getCaptureDimensions(context);
		this.frameProcessor = frameProcessor;
		this.saver = saver;
	}

	private void loadAndProcessCapture(File f) throws IOException, InvalidCaptureSizeException {
		PgmImage capture;
		try (FileInputStream stream = new FileInputStream(f)) {
			capture = new PgmImage(stream);
		}
		// The width and height are compared separately, so a transposed image is rejected too.
		if (capture.getDimensions().getWidth() != captureDimensions.getWidth() || capture.getDimensions().getHeight() != captureDimensions.getHeight())
			throw new InvalidCaptureSizeException(MessageFormat.format(context.getString(R.string.invalid_capture_size), capture.getDimensions().getWidth(), capture.getDimensions().getHeight(), captureDimensions.getWidth(), captureDimensions.getHeight()));

		frameProcessor.processCapture(capture.getByteBuffer(), true, new int[]{});

		saver.Save(frameProcessor, f);
	}

	public int loadCaptures() {
		captures = fileManager.getCaptureFiles();
		return captures.size();
	}

	/**
	 * Files are processed later on the handler's thread. A failing file only prints its stack
	 * trace and does not stop the files after it.
	 */
	public void processCaptures(Handler handler) throws IOException {
		saver.newTimestampedFolder();

		for (final File capture: captures)
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						loadAndProcessCapture(capture);
					} catch (IOException | InvalidCaptureSizeException e) {
						e.printStackTrace();
					}
				}
			});
	}
}
