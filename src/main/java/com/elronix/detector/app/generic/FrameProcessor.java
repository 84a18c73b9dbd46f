/*
 * Builds the detector configuration for a product from per-product settings and runs detection on
 * each raw capture buffer. Listeners are notified after each frame and read the results back
 * through the getters. setForProduct must run before processCapture, getCroppedImage,
 * getIndexTemplate or getDetectedPattern, because it creates the detector, its settings and the
 * pattern filename list they use. Each processCapture replaces the current capture and result,
 * invalidates cached data such as the cropped image, and updates the best SNR and its frame. The
 * best SNR and its frame persist until reset.
 */
package com.elronix.detector.app.generic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;

import com.elronix.detector.app.generic.exceptions.UnhandledCaseException;
import com.elronix.detector.app.generic.resources.AssetManager;
import com.elronix.detector.app.generic.resources.ProcessedImageType;
import com.elronix.detector.app.generic.resources.Settings;
import com.elronix.detector.app.generic.resources.Settings.Filtering;
import com.elronix.detector.library.Detector;
import com.elronix.detector.library.Detector.BoxFlattenerSettings;
import com.elronix.detector.library.Detector.CompensatorSettings;
import com.elronix.detector.library.Detector.DetectionPixelArrays;
import com.elronix.detector.library.Detector.DetectionResult;
import com.elronix.detector.library.Detector.DetectorSettings;
import com.elronix.detector.library.Detector.DiskCenterLocatorSettings;
import com.elronix.detector.library.Detector.FilterSettings;
import com.elronix.detector.library.Detector.HistogramValidatorSettings;
import com.elronix.detector.library.Detector.ImagePreprocessorSettings;
import com.elronix.detector.library.Detector.InjectionPointLocatorSettings;
import com.elronix.detector.library.Detector.LocalEqualizerSettings;
import com.elronix.detector.library.Detector.LocatorSettings;
import com.elronix.detector.library.Detector.LogPolarMapperSettings;
import com.elronix.detector.library.Detector.MapperSettings;
import com.elronix.detector.library.Detector.PatternDetectorSettings;
import com.elronix.detector.library.Detector.SpecularSpotValidatorSettings;
import com.elronix.detector.library.Detector.ValidatorSettings;
import com.elronix.detector.library.Dimensions;
import com.elronix.detector.library.PgmImage;
import com.elronix.sdk.detector.TemplateList;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class FrameProcessor {
	/**
	 * Listeners receive the processor itself and pull what they need through getResult,
	 * getCapture, getCroppedImage and the other getters.
	 */
	public interface DetectionListener {
		void detectionOccured(FrameProcessor sender);
	}
	/**
	 * processCapture clears the validity flag on every registered cache, so cached data is
	 * refilled lazily on the next read for the current frame.
	 */
	private abstract class Cache {
		private boolean valid = false;
		boolean isValid() {
			return valid;
		}
		void setValid(boolean valid) {
			this.valid= valid;
		}
	}
	/**
	 * Holds one reusable object whose reference never changes; only its contents are refreshed
	 * when the cache is invalid.
	 */
	private class CachedData<T> extends Cache {
		private final T data;
		CachedData(T data) {
			this.data = data;
		}
		T getData() {
			return data;
		}
	}
	/**
	 * Every cache added here is invalidated at the start of each processCapture.
	 */
	private final ArrayList<Cache> cachedObjects = new ArrayList<>();
	/**
	 * Allocated on the first getCroppedImage call and set to null by setForProduct, so the next
	 * call allocates a buffer with the new product's crop dimensions.
	 */
	private CachedData<PgmImage> croppedImage;

	private final Activity activity;
	private final AssetManager assetManager;
	private Detector detector;
	/**
	 * Passed unchanged to Detector.detect on every frame.
	 */
	private File savedCaptureData = null;
	/**
	 * Set by createSavedDataFolder and handed to the pattern detector settings only when saving of
	 * pattern processing images is requested.
	 */
	private File savedPatternData = null;
	private DetectorSettings detectorSettings;
	private DetectionPixelArrays detectionPixelArrays;
	/**
	 * Filenames of the patterns loaded in setForProduct; getDetectedPattern and getIndexTemplate
	 * index into it by pattern position.
	 */
	private String[] patternFilenames;
	private PgmImage capture;
	private DetectionResult result;
	/**
	 * Overwritten with the product's SNR threshold each time getPatternDetectorSettings runs.
	 */
	public float thresholdSnr= 0.0f;
	/**
	 * Highest SNR seen since construction or the last reset. It starts at 0, so a frame with SNR 0
	 * or below never wins the comparison in processCapture.
	 */
	private float maxSNR=0;
	Bitmap bestResult;

	private final ArrayList<DetectionListener> detectionListeners = new ArrayList<>();
	private final ArrayList<DetectionListener> positiveDetectionListeners = new ArrayList<>();
	private final ArrayList<DetectionListener> detectionWithImagesListeners = new ArrayList<>();
	private final ArrayList<DetectionListener> validationListeners = new ArrayList<>();

	/**
	 * Only the saving folders are prepared here; no detector exists until setForProduct is called.
	 */
	public FrameProcessor(Activity activity, AssetManager assetManager) {
		this.activity = activity;
		this.assetManager= assetManager;
		createSavedDataFolder(activity);
	}

	/**
	 * The folder path is external storage / application folder / saving folder / pattern
	 * subfolder. The boolean from mkdirs is ignored, so an existing or uncreatable folder does not
	 * raise an error here.
	 */
	private void createSavedDataFolder(Activity activity){
		File root = new File(Environment.getExternalStorageDirectory(), Settings.getApplicationDataFolderName(activity));
		File captureFolder = new File(root, Settings.getSavingFolderName(activity, null));
		savedPatternData = new File(captureFolder, Settings.getSavingFolderName(activity, ProcessedImageType.PATTERN));
		savedPatternData.mkdirs();
	}
	
	/**
	 * Returns the indexes of pattern filenames that contain the name given by
	 * TemplateList.getTemplatePrefixName, in ascending order. For example, with filenames {"a1",
	 * "b1", "a2"} and the name "a", the result is {0, 2}. The result is empty when shopId is null or
	 * no name is found. patternFilenames must already be set by setForProduct.
	 */
	public int[] getIndexTemplate(String shopId){
		if( shopId!= null){
			String templateName= TemplateList.getTemplatePrefixName(shopId);
			// A shop with no template prefix gets the same empty result as a null shopId.
			if( templateName==null)
				return new int[]{};
				 
			Vector<Integer> values= new Vector<Integer>();
			for(int i=0; i<patternFilenames.length; i++){
				// contains matches the name anywhere, not only as a prefix; for example, "x_a3"
				// also matches the name "a".
				if( patternFilenames[i].contains(templateName)){
					values.add(i);
				}
			}
			int[] indexes= new int[values.size()];
			for( int i= 0; i<values.size(); i++){
				indexes[i]= values.elementAt(i);
			}
			return indexes;
		}
		return new int[]{};
	}


	/**
	 * Returns null when histogram validation is not requested, so getValidatorSettings leaves it
	 * out.
	 */
	private HistogramValidatorSettings getHistogramValidatorSettings(String assetPrefix) {
		if (!Settings.isCaptureHistogramValidationRequested(activity, assetPrefix))
			return null;

		return new HistogramValidatorSettings(Settings.getCaptureHistogramValidationRoiCenter(activity, assetPrefix),
				Settings.getCaptureHistogramValidationRoiDimensions(activity, assetPrefix),
				Settings.getCaptureHistogramValidationHighestBinSearchRangeLeft(activity, assetPrefix),
				Settings.getCaptureHistogramValidationHighestBinSearchRangeRight(activity, assetPrefix),
				Settings.getCaptureHistogramValidationRightMinThreshold(activity, assetPrefix));
	}

	private SpecularSpotValidatorSettings getSpecularSpotValidatorSettings(String assetPrefix) {
		if (!Settings.isCaptureSpecularSpotValidationRequested(activity, assetPrefix))
			return null;

		return new SpecularSpotValidatorSettings(Settings.getCaptureSpecularSpotValidationRoiCenter(activity, assetPrefix),
				Settings.getCaptureSpecularSpotValidationRoiDimensions(activity, assetPrefix),
				Settings.getCaptureSpecularSpotValidationMinTotalDiameter(activity, assetPrefix),
				Settings.getCaptureSpecularSpotValidationMinCompactDiameter(activity, assetPrefix),
				Settings.getCaptureSpecularSpotValidationMinDiameterDelta(activity, assetPrefix),
				Settings.isCaptureSpecularSpotValidationLenientRoiRequested(activity, assetPrefix),
				Settings.areCaptureSpecularSpotValidationLenientAxesRequested(activity, assetPrefix));
	}

	/**
	 * The array holds histogram settings first, then specular spot settings. It is empty, not
	 * null, when neither validation is requested.
	 */
	private ValidatorSettings[] getValidatorSettings(String assetPrefix) {
		ArrayList<ValidatorSettings> validatorSettingsList = new ArrayList<>();
		HistogramValidatorSettings histogramValidatorSettings = getHistogramValidatorSettings(assetPrefix);
		if (histogramValidatorSettings != null)
			validatorSettingsList.add(histogramValidatorSettings);

		SpecularSpotValidatorSettings specularSpotValidatorSettings = getSpecularSpotValidatorSettings(assetPrefix);
		if (specularSpotValidatorSettings != null)
			validatorSettingsList.add(specularSpotValidatorSettings);

		ValidatorSettings[] validatorSettings = new ValidatorSettings[validatorSettingsList.size()];
		validatorSettingsList.toArray(validatorSettings);
		return validatorSettings;
	}

	/**
	 * Returns null for NONE. INJECTION_POINT loads a kernel from the assets, which is where the
	 * IOException can come from. The default branch throws for any method value without a case.
	 */
	private LocatorSettings getCenterDetectorSettings(String assetPrefix, ProcessedImageType processedImageType) throws IOException {
		Dimensions centerDetectionAreaDimensions = Settings.getCenterDetectionAreaDimensions(activity, assetPrefix, processedImageType);
		LocatorSettings centerDetectorSettings;
		switch (Settings.getCenterDetectionMethod(activity, assetPrefix, processedImageType)) {
			case NONE:
				centerDetectorSettings = null;
				break;
			case DISK_CENTER:
				centerDetectorSettings = new DiskCenterLocatorSettings(centerDetectionAreaDimensions);
				break;
			case INJECTION_POINT:
				centerDetectorSettings = new InjectionPointLocatorSettings(centerDetectionAreaDimensions, assetManager.getKernel(assetPrefix));
				break;
			default:
				throw new UnhandledCaseException(activity, Settings.getCenterDetectionMethod(activity, assetPrefix, processedImageType).toString());
		}
		return centerDetectorSettings;
	}

	/**
	 * NONE yields null; each other known mode builds its filter from the settings for this asset
	 * prefix and image type.
	 */
	private FilterSettings getFilterSettings(String assetPrefix, ProcessedImageType processedImageType) {
		FilterSettings filterSettings;
		Filtering filtering = Settings.getFiltering(activity, assetPrefix, processedImageType);
		switch (filtering) {
			case NONE:
				filterSettings = null;
				break;
			case BOX_FLATTENING:
				filterSettings = new BoxFlattenerSettings(Settings.getBoxFlatteningWindowSize(activity, assetPrefix, processedImageType));
				break;
			case LOCAL_EQUALIZATION:
				filterSettings = new LocalEqualizerSettings(Settings.getLocalEqualizationType(activity, assetPrefix, processedImageType),
						Settings.getLocalEqualizationRadius(activity, assetPrefix, processedImageType));
				break;
			default:
				throw new UnhandledCaseException(activity, filtering.toString());
		}
		return filterSettings;
	}

	/**
	 * Returns null unless log-polar mapping is requested; otherwise the radius range comes from
	 * the settings.
	 */
	private MapperSettings getMapperSettings(String assetPrefix, ProcessedImageType processedImageType) {
		MapperSettings mapperSettings;
		// angular range of the mapping: 0 to 2 * pi
		if (Settings.isLogPolarMappingRequested(activity, assetPrefix, processedImageType))
			mapperSettings = new LogPolarMapperSettings(Settings.getLogPolarMappingRadiusMin(activity, assetPrefix, processedImageType),
					Settings.getLogPolarMappingRadiusMax(activity, assetPrefix, processedImageType),
					0f,
					6.2831855f);
		else
			mapperSettings = null;
		return mapperSettings;
	}

	/**
	 * Returns null unless compensation is requested; the only parameter used is the
	 * autocorrelation center peak radius.
	 */
	private CompensatorSettings getCompensatorSettings(String assetPrefix, ProcessedImageType processedImageType) {
		CompensatorSettings compensatorSettings;
		if (Settings.isCompensationRequested(activity, assetPrefix, processedImageType)) {
			compensatorSettings = new CompensatorSettings(Settings.getCompensationAutocorrelationCenterPeakRadius(activity,
					assetPrefix, processedImageType));
		}
		else
			compensatorSettings = null;
		return compensatorSettings;
	}

	/**
	 * The same builders serve both capture and pattern preprocessing. processedImageType selects
	 * which set of settings is read for each stage.
	 */
	private ImagePreprocessorSettings getPreprocessorSettings(String assetPrefix, ProcessedImageType processedImageType) throws IOException {
		return new ImagePreprocessorSettings(Settings.getPoi(activity, assetPrefix, processedImageType),
				getCenterDetectorSettings(assetPrefix, processedImageType),
				Settings.getCropDimensions(activity, assetPrefix, processedImageType),
				Settings.getResizeDimensions(activity, assetPrefix, processedImageType),
				Settings.getMinImageMean(activity, assetPrefix, processedImageType),
				Settings.getMaxImageMean(activity, assetPrefix, processedImageType),
				getFilterSettings(assetPrefix, processedImageType),
				getCompensatorSettings(assetPrefix, processedImageType),
				getMapperSettings(assetPrefix, processedImageType));
	}


	/**
	 * As a side effect, this publishes the product's SNR threshold in thresholdSnr before the
	 * settings object is built.
	 */
	private PatternDetectorSettings getPatternDetectorSettings(String productName) throws IOException {
		thresholdSnr=Settings.getSnrThreshold(activity, productName);
		return new PatternDetectorSettings(Settings.getPatternMinShift(activity, productName),
				Settings.getPatternMaxShift(activity, productName),
				getPreprocessorSettings(productName, ProcessedImageType.PATTERN),
				Settings.isPhaseCrossCorrelationRequested(activity, productName),
				Settings.isRectificationRequested(activity, productName),
				Settings.getSnrCoefficient(activity, productName),
				Settings.getSnrMetric(activity, productName),
				Settings.isValidationRequested(activity, productName),
				thresholdSnr,
				Settings.isProcessingImagesSavingRequested(activity, ProcessedImageType.PATTERN) ? savedPatternData : null);
	}

	/**
	 * Builds the capture preprocessor and the pattern detector settings for the same product. An
	 * IOException from kernel loading in either one propagates to setForProduct.
	 */
	private DetectorSettings getDetectorSettings(String productName) throws IOException {

		return new DetectorSettings(Settings.getCaptureDimensions(activity),
				Settings.getDetectorDimensions(activity, productName),
				getValidatorSettings(productName),
				getPreprocessorSettings(productName, ProcessedImageType.CAPTURE),
				getPatternDetectorSettings(productName));
	}

	/**
	 * The pixel arrays and filenames are stored before the detector is rebuilt. If settings
	 * building throws, these fields already hold the new product's values while detector is null.
	 */
	public void setForProduct(String productName, DetectionPixelArrays detectionPixelArrays) throws IOException {
		this.detectionPixelArrays= detectionPixelArrays;
		AssetManager.Patterns patterns= assetManager.getPatterns(productName);
		patternFilenames = patterns.getFilenames();
		if (detector != null)
			detector.release();
		// A failure below leaves no released detector behind.
		detector = null;
		detectorSettings = getDetectorSettings(productName);

		detector = new Detector(detectorSettings, patterns.getImages());
		// Drops the old cropped-image holder because its buffer size came from the previous
		// product's crop dimensions.
		croppedImage= null;
	}
	public DetectionPixelArrays getDetectionPixelArrays(){
		return detectionPixelArrays;
	}

	/**
	 * Wraps the buffer as the current capture and invalidates caches. It then runs detection with
	 * the origin as offset, updates the best SNR frame, and notifies listeners in this order:
	 * positive, validation, detection, then with-images.
	 */
	public void processCapture(ByteBuffer byteBuffer, boolean saveCapture, int[] index) {
		capture= new PgmImage(byteBuffer, detectorSettings.getCaptureDimensions());
		for(Cache cache: cachedObjects)
			cache.setValid(false);
		result = detector.detect(byteBuffer, new Point(0, 0), savedCaptureData, detectionPixelArrays, saveCapture, index);
		float snr= result.getPatternDetectionResult().getBestCrossCorrelation().getSnr().getValue();

		// The first frame after reset gives the crop until a frame with a higher SNR replaces it.
		if( bestResult== null)
			bestResult= result.getInputImage();
		// The comparison is strict, so an equal SNR keeps the earlier frame. For example, after
		// reset a frame with SNR 3.2 is stored, and a later frame also at 3.2 does not replace it.
		if( snr> maxSNR){
			maxSNR= snr;
			bestResult= result.getInputImage();


		}
		
		// Positive-detection listeners fire only when the result reports success; validation and
		// detection listeners fire on every frame.
		if( getResult().hasSucceeded() ){
			for (DetectionListener positiveDetectionListener: positiveDetectionListeners) {
				positiveDetectionListener.detectionOccured(this);
			}
		}
		for (DetectionListener validationListener: validationListeners) {
			validationListener.detectionOccured(this);
		}
		for (DetectionListener detectionListener: detectionListeners) {
			detectionListener.detectionOccured(this);
		}

		// With-images listeners fire only when the caller asked for the capture to be saved, as
		// LoadedCaptureProcessor does.
		if (saveCapture) {
			for (DetectionListener detectionWithImagesListener: detectionWithImagesListeners)
				detectionWithImagesListener.detectionOccured(this);
		}
	}
	
	/**
	 * Clears the running maximum SNR and its crop.
	 */
	public void reset(){
		// With bestResult cleared, the next processed frame becomes the best crop through the null
		// check in processCapture, whatever its SNR.
		maxSNR= 0;
		bestResult= null;
	}
	
	public float getBestSnr(){
		return maxSNR;
	}

	public Bitmap getBestCrop(){
		return bestResult;
	}
	/**
	 * Requires a prior processCapture. A pattern index outside the filename list, including a
	 * negative one, yields an empty string.
	 */
	public String getDetectedPattern(){
		int index= result.getPatternDetectionResult().getBestCrossCorrelation().getPatternVariation().getPatternIndex();
		if( index< 0 || index>= patternFilenames.length)
			return "";
		return patternFilenames[index];
	}
	public DetectionResult getResult() {
		return result;
	}

	public PgmImage getCapture() {
		return capture;
	}

	/**
	 * setForProduct also releases the previous detector before creating a new one.
	 */
	public void release() {
		detector.release();
	}

	public void addDetectionListener(DetectionListener listener) {
		detectionListeners.add(listener);
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice is still
	 * called once per frame after one removal.
	 */
	public void removeDetectionListener(DetectionListener listener) {
		detectionListeners.remove(listener);
	}

	public void addPositiveDetectionListener(DetectionListener listener) {
		positiveDetectionListeners.add(listener);
	}

	public void removePositiveDetectionListener(DetectionListener listener) {
		positiveDetectionListeners.remove(listener);
	}

	public void addDetectionWithImagesListener(DetectionListener listener) {
		detectionWithImagesListeners.add(listener);
	}

	public void removeDetectionWithImagesListener(DetectionListener listener) {
		detectionWithImagesListeners.remove(listener);
	}

	public void addValidationListener(DetectionListener listener) {
		validationListeners.add(listener);
	}

	/**
	 * The buffer is sized to the capture preprocessor's cropped dimensions and registered for
	 * invalidation. It is filled from the detector at most once per processed frame, and later
	 * calls return the same object.
	 */
	public PgmImage getCroppedImage() {
		if (croppedImage == null) {
			croppedImage = new CachedData<>(new PgmImage(detectorSettings.getCapturePreprocessorSettings().getCroppedImageDimensions()));
			cachedObjects.add(croppedImage);
		}

		if (!croppedImage.isValid()) {
			detector.readCroppedImage(croppedImage.getData().getByteBuffer());
			croppedImage.setValid(true);
		}

		return croppedImage.getData();
	}
}
