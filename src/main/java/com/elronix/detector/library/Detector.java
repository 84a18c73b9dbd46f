/*
 * Wraps a native image-detection library: nested settings objects are turned into a tree of native
 * objects, each held on the Java side only as a long address. The constructor builds that tree
 * bottom-up through the private create helpers. Validators come first, then one FFT object that
 * every FFT-aware part shares, then the capture preprocessor and the pattern detector with its own
 * preprocessor, and finally the native detector that links them. The Heap subclasses keep every
 * address that was created, so release can hand each one to its matching native delete call in a
 * fixed order. Between construction and release, detect and readCroppedImage pass the top-level or
 * capture-preprocessor address back into native code.
 */
package com.elronix.detector.library;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Instances own native memory through detectorHeap, which is freed only when release is called.
 */
public class Detector {
    /**
     * Root of the address tree built by createDetector; detect uses its top address and
     * readCroppedImage uses its capture preprocessor.
     */
    private final DetectorHeap detectorHeap;
    /**
     * Kept only so that each detect call can pass the capture width and height to native code,
     * since the native detector is created without them.
     */
    private final Dimensions captureDimensions;

    static {
        // The library must be loaded before any native method in this class runs, so it happens in
        // the static initializer, once per class load and before any constructor call.
        System.loadLibrary("detector");
        initialize();
    }

    /**
     * Selects the native validator constructor from the runtime subclass of the settings and
     * returns the address it yields. A null element also reaches the final else, because
     * instanceof is false for null, and throws the same RuntimeException.
     */
    private static long createValidator(ValidatorSettings validatorSettings) {
        long validatorAddress;

        if (validatorSettings instanceof HistogramValidatorSettings) {
            HistogramValidatorSettings histogramValidatorSettings = (HistogramValidatorSettings) validatorSettings;

            // The ROI centre and size go first, then the two search-range bounds as Java bytes
            // (signed, -128..127), then the float threshold, in the order the native signature
            // declares.
            validatorAddress = createHistogramValidator(
                    histogramValidatorSettings.getRoiCenter().x,
                    histogramValidatorSettings.getRoiCenter().y,
                    histogramValidatorSettings.getRoiDimensions().getWidth(),
                    histogramValidatorSettings.getRoiDimensions().getHeight(),
                    histogramValidatorSettings.getHighestBinSearchRangeLeft(),
                    histogramValidatorSettings.getHighestBinSearchRangeRight(),
                    histogramValidatorSettings.getHistogramRightMinThreshold()
            );
        } else if (validatorSettings instanceof SpecularSpotValidatorSettings) {
            SpecularSpotValidatorSettings specularSpotValidatorSettings = (SpecularSpotValidatorSettings) validatorSettings;

            // The two lenient flags arrive as the last two arguments, roiLenient before
            // axesLenient.
            validatorAddress = createSpecularSpotValidator(
                    specularSpotValidatorSettings.getRoiCenter().x,
                    specularSpotValidatorSettings.getRoiCenter().y,
                    specularSpotValidatorSettings.getRoiDimensions().getWidth(),
                    specularSpotValidatorSettings.getRoiDimensions().getHeight(),
                    specularSpotValidatorSettings.getMinSpotTotalDiameter(),
                    specularSpotValidatorSettings.getMinSpotCompactDiameter(),
                    specularSpotValidatorSettings.getMinSpotDiameterDelta(),
                    specularSpotValidatorSettings.isRoiLenient(),
                    specularSpotValidatorSettings.areAxesLenient()
            );
        } else {
            throw new RuntimeException("Unknown type of validator settings");
        }

        return validatorAddress;
    }

    /**
     * Builds the locator that becomes the preprocessor's center detector, dispatching on the
     * settings subclass in the same way as createValidator. Null never arrives here, because
     * createImagePreprocessor substitutes address 0 itself.
     */
    private static long createCenterDetector(LocatorSettings locatorSettings) {
        long locatorAddress;

        if (locatorSettings instanceof InjectionPointLocatorSettings) {
            InjectionPointLocatorSettings injectionPointLocatorSettings = (InjectionPointLocatorSettings) locatorSettings;

            // The ROI width and height fill the parameters named sub width and sub height. The
            // kernel bytes and the kernel's own size follow, and InjectionPointLocatorSettings has
            // already forced the two sizes to be equal.
            locatorAddress = createInjectionPointLocator(
                    injectionPointLocatorSettings.getRoiDimensions().getWidth(),
                    injectionPointLocatorSettings.getRoiDimensions().getHeight(),
                    injectionPointLocatorSettings.getKernel().getByteBuffer(),
                    injectionPointLocatorSettings.getKernel().getDimensions().getWidth(),
                    injectionPointLocatorSettings.getKernel().getDimensions().getHeight()
            );
        } else if (locatorSettings instanceof DiskCenterLocatorSettings) {
            DiskCenterLocatorSettings diskCenterLocatorSettings = (DiskCenterLocatorSettings) locatorSettings;

            locatorAddress = createDiskCenterLocator(
                    diskCenterLocatorSettings.getRoiDimensions().getWidth(),
                    diskCenterLocatorSettings.getRoiDimensions().getHeight()
            );
        } else {
            throw new RuntimeException("Unknown type of center detector settings");
        }

        return locatorAddress;
    }

    /**
     * Returns the address of the first filtering stage. Null settings do not mean no filter: they
     * yield an eight-bit-to-float converter, so every preprocessor built here gets a filter
     * address. spatialDimensions is read only by the box flattener branch.
     */
    private static long createFilter(FilterSettings filterSettings, Dimensions spatialDimensions) {
        long filterAddress;

        if (filterSettings == null) {
            filterAddress = createEightBitToFloatConverter();
        } else {
            if (filterSettings instanceof Detector.LocalEqualizerSettings) {
                Detector.LocalEqualizerSettings localEqualizerSettings = (Detector.LocalEqualizerSettings) filterSettings;

                // Each equalization type has its own native constructor, and all three take only
                // the radius. A null type makes the enum switch throw NullPointerException before
                // any case is reached.
                switch (localEqualizerSettings.getType()) {
                    case STANDARD:
                        filterAddress = createLocalEqualizer(
                                localEqualizerSettings.getRadius()
                        );
                        break;
                    case MAXIMALLY_BALANCED:
                        filterAddress = createMaximallyBalancedLocalEqualizer(
                                localEqualizerSettings.getRadius()
                        );
                        break;
                    case UNIFORMLY_BALANCED:
                        filterAddress = createUniformlyBalancedLocalEqualizer(
                                localEqualizerSettings.getRadius()
                        );
                        break;
                    default:
                        throw new RuntimeException("Unknown type of local equalizer");
                }
            } else if (filterSettings instanceof Detector.BoxFlattenerSettings) {
                Detector.BoxFlattenerSettings boxFlattenerSettings = (Detector.BoxFlattenerSettings) filterSettings;

                // The caller passes the resized image dimensions here rather than the FFT
                // dimensions, and the window size fills the native parameter named halfBoxWidth.
                filterAddress = createBoxFlattener(
                        spatialDimensions.getWidth(),
                        spatialDimensions.getHeight(),
                        boxFlattenerSettings.getWindowSize()
                );
            } else {
                throw new RuntimeException("Unknown type of filter settings");
            }
        }

        return filterAddress;
    }

    /**
     * Only log-polar mapping is supported, and any other MapperSettings subclass throws. The four
     * float bounds are followed by the spatial size that the caller supplies, which is the FFT
     * spatial size.
     */
    private static long createMapper(MapperSettings mapperSettings, Dimensions spatialDimensions) {
        long mapperAddress;

        if (mapperSettings instanceof Detector.LogPolarMapperSettings) {
            Detector.LogPolarMapperSettings logPolarMapperSettings = (Detector.LogPolarMapperSettings) mapperSettings;

            mapperAddress = createLogPolarMapper(
                    logPolarMapperSettings.getRadiusMin(),
                    logPolarMapperSettings.getRadiusMax(),
                    logPolarMapperSettings.getAngleMin(),
                    logPolarMapperSettings.getAngleMax(),
                    spatialDimensions.getWidth(),
                    spatialDimensions.getHeight()
            );
        } else {
            throw new RuntimeException("Unknown type of mapper settings");
        }

        return mapperAddress;
    }

    /**
     * Creates every validator first so that their addresses can be handed to the native vector
     * constructor as one array. Both the vector address and the element addresses are kept,
     * because ValidatorVectorHeap.release deletes each of them separately. An empty settings array
     * produces a vector built from an empty address array.
     */
    private static ValidatorVectorHeap createValidatorVector(ValidatorSettings[] validatorSettingsArray) {
        final long[] validatorAddressArray = new long[validatorSettingsArray.length];

        for (int i = 0; i < validatorSettingsArray.length; ++i) {
            validatorAddressArray[i] = createValidator(validatorSettingsArray[i]);
        }

        final long validatorVectorAddress = createEightBitValidatorVector(validatorAddressArray);

        return new ValidatorVectorHeap(validatorVectorAddress, validatorAddressArray);
    }

    /**
     * Creates the optional parts of one preprocessor, then the preprocessor itself from their
     * addresses, and records all of them for release. Missing settings for the center detector,
     * compensator or mapper become address 0, which is the value ImagePreprocessorHeap.release
     * checks before deleting. The shared FFT address is passed in and is not recorded in the
     * returned heap, so this heap never deletes it.
     */
    private static ImagePreprocessorHeap createImagePreprocessor(ImagePreprocessorSettings imagePreprocessorSettings, long fftAddress, Dimensions spatialDimensions) {
        long centerDetectorAddress = (imagePreprocessorSettings.getCenterDetectorSettings() == null)
                ? 0
                : createCenterDetector(imagePreprocessorSettings.getCenterDetectorSettings());

        // The filter is sized by the resized image, while the mapper further down is sized by the
        // spatialDimensions argument. The two sizes come from different settings.
        final long filterAddress = createFilter(imagePreprocessorSettings.getFilterSettings(), imagePreprocessorSettings.getResizedImageDimensions());

        // The compensator is built on the same FFT object as everything else, with only the
        // autocorrelation centre-peak radius as its own setting.
        long compensatorAddress =
                (imagePreprocessorSettings.getCompensatorSettings() == null)
                        ? 0
                        : createCompensator(
                        fftAddress,
                        imagePreprocessorSettings.getCompensatorSettings().getAutocorrelationCenterPeakRadius()
                );

        long mapperAddress = (imagePreprocessorSettings.getMapperSettings() == null)
                ? 0
                : createMapper(imagePreprocessorSettings.getMapperSettings(), spatialDimensions);

        // The POI, crop size, resize size and mean bounds are read without null checks, so a null
        // in any of them throws NullPointerException here, after the sub-objects above have
        // already been created.
        final long imagePreprocessorAddress = createImagePreprocessor(
                imagePreprocessorSettings.getPoi().x,
                imagePreprocessorSettings.getPoi().y,
                centerDetectorAddress,
                fftAddress,
                imagePreprocessorSettings.getCroppedImageDimensions().getWidth(),
                imagePreprocessorSettings.getCroppedImageDimensions().getHeight(),
                imagePreprocessorSettings.getResizedImageDimensions().getWidth(),
                imagePreprocessorSettings.getResizedImageDimensions().getHeight(),
                imagePreprocessorSettings.getMinMean(),
                imagePreprocessorSettings.getMaxMean(),
                filterAddress,
                compensatorAddress,
                mapperAddress
        );

        return new ImagePreprocessorHeap(
                imagePreprocessorAddress,
                centerDetectorAddress,
                filterAddress,
                compensatorAddress,
                mapperAddress
        );
    }

    /**
     * Pattern images get their own preprocessor, built by the same helper as the capture one but
     * from the pattern settings, and it shares the caller's FFT. The native pattern detector then
     * receives that preprocessor's address together with the pattern array. The returned heap
     * keeps the preprocessor so that release can free it too.
     */
    private static PatternDetectorHeap createPatternDetector(PatternDetectorSettings patternDetectorSettings, long fftAddress, PgmImage[] patternArray, Dimensions spatialDimensions) {
        final ImagePreprocessorHeap patternPreprocessorHeap =
                createImagePreprocessor(
                        patternDetectorSettings.getPatternPreprocessorSettings(),
                        fftAddress,
                        spatialDimensions
                );

        // The native parameter names differ from the setting names: the center-offset variations
        // fill minTxOffset and maxTxOffset, and rectification fills the parameter named rotation.
        // The metric goes across as the int from SnrMetric.getValue.
        final long patternDetectorAddress = createPatternDetector(
                fftAddress,
                patternDetectorSettings.getMinCenterOffsetVariation(),
                patternDetectorSettings.getMaxCenterOffsetVariation(),
                patternArray,
                patternPreprocessorHeap.getSelfAddress(),
                patternDetectorSettings.isPhaseCrossCorrelationEnabled(),
                patternDetectorSettings.isRectificationEnabled(),
                patternDetectorSettings.getSnrCoefficient(),
                patternDetectorSettings.getMetric().getValue(),
                patternDetectorSettings.isValidationEnabled(),
                patternDetectorSettings.getSnrThreshold(),
                patternDetectorSettings.getSavingDirectory() != null
                        ? patternDetectorSettings.getSavingDirectory().toString()
                        : null
        );

        return new PatternDetectorHeap(patternDetectorAddress, patternPreprocessorHeap);
    }

    /**
     * Construction order is validators, then one FFT sized by the FFT spatial dimensions, then the
     * capture preprocessor, the pattern detector and finally the detector. Every FFT-dependent
     * piece receives the same fftAddress, and only DetectorHeap keeps it for deletion.
     */
    private static DetectorHeap createDetector(DetectorSettings detectorSettings, PgmImage[] patternArray) {
        final ValidatorVectorHeap validatorVectorHeap = createValidatorVector(detectorSettings.getValidatorSettingsArray());
        final long fftAddress = createFft(detectorSettings.getFftSpatialDimensions().getWidth(), detectorSettings.getFftSpatialDimensions().getHeight());

        final ImagePreprocessorHeap capturePreprocessorHeap =
                createImagePreprocessor(
                        detectorSettings.getCapturePreprocessorSettings(),
                        fftAddress,
                        detectorSettings.getFftSpatialDimensions()
                );

        final PatternDetectorHeap patternDetectorHeap = createPatternDetector(detectorSettings.getPatternDetectorSettings(), fftAddress, patternArray, detectorSettings.getFftSpatialDimensions());

        // The native detector is linked to the three sub-objects through their top addresses only.
        // The component addresses stay on the Java side, in the heaps, for release.
        final long detectorAddress = createDetector(fftAddress, validatorVectorHeap.getSelfAddress(), capturePreprocessorHeap.getSelfAddress(), patternDetectorHeap.getSelfAddress());

        return new DetectorHeap(detectorAddress, fftAddress, validatorVectorHeap, capturePreprocessorHeap, patternDetectorHeap);
    }

    /**
     * Builds the whole native tree immediately. The capture size is read from the same settings,
     * but it is kept only on the Java side.
     */
    public Detector(DetectorSettings detectorSettings, PgmImage[] patternArray) {
        detectorHeap = createDetector(detectorSettings, patternArray);
        captureDimensions = detectorSettings.getCaptureDimensions();
    }

    /**
     * Copies data out of the capture preprocessor, never the pattern preprocessor, into the
     * caller's buffer; the native side decides how much to write.
     */
    public void readCroppedImage(ByteBuffer cropped ) {
        readCroppedImage(detectorHeap.getCapturePreprocessorHeap().getSelfAddress(), cropped);
    }

    /**
     * Hands every stored address to its native delete call, in the order set by
     * DetectorHeap.release. The Java fields keep the old addresses afterwards.
     */
    public void release() {
        detectorHeap.release();
    }

    /**
     * Flattens the arguments for native code: the Point becomes x and y, the File becomes its path
     * or null, and the stored capture size is added. The POI here is given per call, separately
     * from the POI in the preprocessor settings, and the pixel arrays and roi array are passed
     * through untouched.
     */
    public DetectionResult detect(ByteBuffer inputImage, Point poi, File patternSavingDirectory, DetectionPixelArrays detectionPixelArrays, boolean quitValidation, int[] roi) {
        return detect(detectorHeap.getSelfAddress(), inputImage, captureDimensions.getWidth(), captureDimensions.getHeight(), poi.x, poi.y, patternSavingDirectory != null ? patternSavingDirectory.toString() : null, detectionPixelArrays, quitValidation, roi);
    }

    private native static DetectionResult detect(
            long detectorAddress,
            ByteBuffer inputImage,
            int captureWidth,
            int captureHeight,
            int poiX,
            int poiY,
            String patternSavingDirectory,
            DetectionPixelArrays detectionPixelArrays,
            boolean quitValidation,
            int[] roi
    );

    private native static long processImage(ByteBuffer inputImage, int captureWidth, int captureHeight, long fftAddress, int poiX, int poiY, int croppedWidth, int croppedHeight,
                                               long centerDetectorAddress, long filterAddress, long compensatorAddress, long mapperAddress,
                                               long patternDetectorAddress, long detectorAddress, int choice);

    private native static long computeFrequencyImage(ByteBuffer inputImage, long fftAddress);
    /**
     * Target of the public readCroppedImage, taking the capture preprocessor's address.
     */
    private native static void readCroppedImage(long imagePreprocessor, ByteBuffer cropped);

    private native static void initialize();
    public native static void destroy();

    private native static long createHistogramValidator(int roiCenterX, int roiCenterY, int roiWidth, int roiHeight, byte highestBinSearchRangeLeft, byte highestBinSearchRangeRight, float histogramRightMinThreshold);
    private native static long createSpecularSpotValidator(int roiCenterX, int roiCenterY, int roiWidth, int roiHeight, int minSpotTotalDiameter, int minSpotCompactDiameter, int minSpotDiameterDelta, boolean lenientRoi, boolean lenientAxes);
    /**
     * Receives the addresses from createValidatorVector in settings order.
     */
    private native static long createEightBitValidatorVector(long[] validatorArray);

    private native static long createPatternDetector(long fftAddress, int minTxOffset, int maxTxOffset, PgmImage[] patternArray, long preprocessorAddress, boolean phaseCC, boolean rotation, float snrCoefficient,

                                                     int metric, boolean validate, float snrThreshold, String patternSavingDirectory);

    private native static long createImagePreprocessor(int poiX, int poiY, long centerDetectorAddress, long fftAddress, int croppedWidth, int croppedHeight, int resizedWidth, int resizedHeight,
                                                       float minMean, float maxMean, long filterAddress, long compensatorAddress, long mapperAddress);

    /**
     * Parameter order is ROI width, ROI height, kernel buffer, kernel width, kernel height.
     * createCenterDetector follows this order.
     */
    private native static long createInjectionPointLocator(int injectionPointKernelSubWidth, int injectionPointKernelSubHeight, ByteBuffer injectionPointKernel, int injectionPointKernelWidth, int injectionPointKernelHeight);
    private native static long createDiskCenterLocator(int centerDetectionWidth, int centerDetectionHeight);
    private native static long createEightBitToFloatConverter();
    /**
     * The first two ints receive the resized image dimensions and the third receives
     * BoxFlattenerSettings' window size.
     */
    private native static long createBoxFlattener(int fftWidth, int fftHeight, int halfBoxWidth);
    private native static long createLocalEqualizer(int radius);
    private native static long createUniformlyBalancedLocalEqualizer(int radius);
    private native static long createMaximallyBalancedLocalEqualizer(int radius);

    private native static long createCompensator(long fftAddress, int autocorrelationCenterPeakRadius);

    /**
     * Takes the four log-polar bounds, then the width and height, which createMapper fills from
     * the FFT spatial dimensions.
     */
    private native static long createLogPolarMapper(float radiusMin, float radiusMax, float angleMin, float angleMax, int width, int height);
    private native static long createFftFloatImage(int fftWidth, int fftHeight);
    private native static long createFloatImage(int width, int height);
    private native static long createConvolver(ByteBuffer kernel, int width, int height);

    private native static long createDetector (long fftAddress, long validatorVectorAddress, long imagePreprocessorToCapture, long patternDetectorAddress);
    private native static long createEightBitImage(int width, int height);
    private native static long createEightBitImageFromDirectBuffer(int width, int height, ByteBuffer input);

    private native static long createFftComplexFloatImage(int fftWidth, int fftHeight);

    /**
     * The only FFT constructor called from Java. Its result is shared by every preprocessor,
     * compensator, pattern detector and the detector.
     */
    private native static long createFft(int fftWidth, int fftHeight);

    /**
     * Each kind of native object has its own deleter, and the heaps pick them by role: filters use
     * the eight-bit-to-float deleter, mappers use the float-to-float deleter, and center detectors
     * use the locator deleter.
     */
    private native static void deleteEightBitValidatorVector(long eightBitValidatorVectorAddress);
    private native static void deletePatternDetector(long patternDetectorAddress);
    private native static void deleteImagePreprocessor(long preprocessorAddress);
    private native static void deleteEightBitToFloatFilter(long filterAddress);
    private native static void deleteFloatToFloatFilter(long filterAddress);
    private native static void deleteCompensator(long compensatorAddress);
    private native static void deleteEightBitValidator(long validatorAddress);
    private native static void deleteEightBitLocator(long locatorAddress);
    private native static void deleteEightBitImage(long imageAddress);
    private native static void deleteFloatImage(long imageAddress);
    private native static void deleteFftFloatImage(long imageAddress);
    private native static void deleteConvolver(long convolverAddress);
    private native static void deleteFft(long fftAddress);
    private native static void deleteDetector(long detectorAddress);
    private native static void deleteFftComplexFloatImage(long imageAddress);

    /**
     * Holds one native address and lets each subclass define how that object and the addresses it
     * owns are freed. The address is final, so release cannot mark it as freed.
     */
    private static abstract class Heap {
        private final long selfAddress;

        Heap(long address) {
            selfAddress = address;
        }

        long getSelfAddress() {
            return selfAddress;
        }

        abstract void release();
    }

    /**
     * Owns a validator vector and the separately created validators it was built from.
     */
    private static class ValidatorVectorHeap extends Heap {
        private final long[] validatorAddresses;

        public ValidatorVectorHeap(long vectorAddress, long[] validators) {
            super(vectorAddress);
            validatorAddresses = validators;
        }

        public long[] getValidatorAddresses() {
            return validatorAddresses;
        }

        @Override
        void release() {
            // The vector is deleted before its elements, and each element is then deleted on its
            // own. So deleting the vector must not also free the validators, or they would be
            // freed twice.
            Detector.deleteEightBitValidatorVector(getSelfAddress());

            for (long validatorAddress : validatorAddresses) {
                deleteEightBitValidator(validatorAddress);
            }
        }
    }

    /**
     * Owns one preprocessor and its optional parts. The shared FFT is left to DetectorHeap.
     */
    private static class ImagePreprocessorHeap extends Heap {
        private final long centerDetectorAddress;
        private final long filterAddress;
        private final long compensatorAddress;
        private final long mapperAddress;

        public ImagePreprocessorHeap(long imagePreprocessorAddress, long centerDetectorAddress, long filterAddress,
                                     long compensatorAddress, long mapperAddress) {
            super(imagePreprocessorAddress);
            this.centerDetectorAddress = centerDetectorAddress;
            this.filterAddress = filterAddress;
            this.compensatorAddress = compensatorAddress;
            this.mapperAddress = mapperAddress;
        }

        long getCenterDetectorAddress() {
            return centerDetectorAddress;
        }

        long getFilterAddress() {
            return filterAddress;
        }

        long getCompensatorAddress() {
            return compensatorAddress;
        }

        long getMapperAddress() {
            return mapperAddress;
        }

        @Override
        void release() {
            // Zero marks a part that createImagePreprocessor skipped because its settings were
            // null, so it is not passed to a deleter.
            if (centerDetectorAddress != 0) {
                deleteEightBitLocator(centerDetectorAddress);
            }

            // The filter is normally non-zero because createFilter always creates something, but
            // it goes through the same zero guard.
            if (filterAddress != 0) {
                deleteEightBitToFloatFilter(filterAddress);
            }

            if (compensatorAddress != 0) {
                deleteCompensator(compensatorAddress);
            }

            // Mappers are freed with the float-to-float filter deleter; no mapper-specific deleter
            // exists.
            if (mapperAddress != 0) {
                deleteFloatToFloatFilter(mapperAddress);
            }

            // The preprocessor is deleted last and without a zero check, after the parts it was
            // built from.
            deleteImagePreprocessor(getSelfAddress());
        }
    }

    /**
     * Ties a pattern detector to the preprocessor created only for it.
     */
    private static class PatternDetectorHeap extends Heap {
        private final ImagePreprocessorHeap patternPreprocessorHeap;

        PatternDetectorHeap(long patternDetectorAddress, ImagePreprocessorHeap patternPreprocessorHeap) {
            super(patternDetectorAddress);
            this.patternPreprocessorHeap = patternPreprocessorHeap;
        }

        ImagePreprocessorHeap getPatternPreprocessorHeap() {
            return patternPreprocessorHeap;
        }

        @Override
        void release() {
            // The preprocessor is deleted before the pattern detector that references it, which is
            // the reverse of creation order.
            patternPreprocessorHeap.release();
            Detector.deletePatternDetector(getSelfAddress());
        }
    }

    /**
     * Root of the ownership tree: it holds the detector, the shared FFT and the three sub-heaps.
     */
    private static class DetectorHeap extends Heap {
        private final long fftAddress;
        private final ValidatorVectorHeap validatorVectorHeap;
        private final ImagePreprocessorHeap capturePreprocessorHeap;
        private final PatternDetectorHeap patternDetectorHeap;

        DetectorHeap(long detectorAddress, long fftAddress, ValidatorVectorHeap validatorVectorHeap, ImagePreprocessorHeap capturePreprocessorHeap, PatternDetectorHeap patternDetectorHeap) {
            super(detectorAddress);
            this.fftAddress = fftAddress;
            this.validatorVectorHeap = validatorVectorHeap;
            this.capturePreprocessorHeap = capturePreprocessorHeap;
            this.patternDetectorHeap = patternDetectorHeap;
        }

        long getFftAddress() {
            return fftAddress;
        }

        ValidatorVectorHeap getValidatorVectorHeap() {
            return validatorVectorHeap;
        }

        ImagePreprocessorHeap getCapturePreprocessorHeap() {
            return capturePreprocessorHeap;
        }

        PatternDetectorHeap getPatternDetectorHeap() {
            return patternDetectorHeap;
        }

        @Override
        void release() {
            // Sub-heaps are freed first: the pattern detector, then the capture preprocessor, then
            // the validators.
            patternDetectorHeap.release();
            capturePreprocessorHeap.release();
            validatorVectorHeap.release();
            // The shared FFT is deleted exactly once, here, after every sub-heap that used it and
            // before the detector itself.
            Detector.deleteFft(fftAddress);
            Detector.deleteDetector(getSelfAddress());
        }
    }

    /**
     * Top-level settings. fftSpatialDimensions sizes the shared FFT and both mappers, while
     * captureDimensions is read only by Detector's constructor for later detect calls.
     */
    public static class DetectorSettings {
        private final Dimensions captureDimensions;
        private final Dimensions fftSpatialDimensions;
        private final ValidatorSettings[] validatorSettingsArray;
        private final ImagePreprocessorSettings capturePreprocessorSettings;
        private final PatternDetectorSettings patternDetectorSettings;

        public DetectorSettings(Dimensions captureDimensions, Dimensions fftSpatialDimensions, ValidatorSettings[] validatorSettingsArray, ImagePreprocessorSettings capturePreprocessorSettings,
                                PatternDetectorSettings patternDetectorSettings) {
            this.captureDimensions = captureDimensions;
            this.fftSpatialDimensions = fftSpatialDimensions;
            this.validatorSettingsArray = validatorSettingsArray;
            this.capturePreprocessorSettings = capturePreprocessorSettings;
            this.patternDetectorSettings = patternDetectorSettings;
        }

        public Dimensions getCaptureDimensions() {
            return captureDimensions;
        }

        public Dimensions getFftSpatialDimensions() {
            return fftSpatialDimensions;
        }

        public ValidatorSettings[] getValidatorSettingsArray() {
            return validatorSettingsArray;
        }

        public ImagePreprocessorSettings getCapturePreprocessorSettings() {
            return capturePreprocessorSettings;
        }

        public PatternDetectorSettings getPatternDetectorSettings() {
            return patternDetectorSettings;
        }
    }

    /**
     * Settings for the pattern side. Its getters have package access, so they can be read only
     * within this package, unlike most other settings classes here.
     */
    public static class PatternDetectorSettings {
        private final int minCenterOffsetVariation;
        private final int maxCenterOffsetVariation;
        private final ImagePreprocessorSettings patternPreprocessorSettings;
        /**
         * Passed to native code as phaseCC.
         */
        private final boolean phaseCrossCorrelation;
        private final boolean rectification;
        private final float snrCoefficient;
        private final SnrMetric metric;
        private final boolean validation;
        private final float snrThreshold;
        /**
         * Null means no directory, and createPatternDetector then passes a null string.
         */
        private final File savingDirectory;

        public PatternDetectorSettings(int minCenterOffsetVariation, int maxCenterOffsetVariation,
                                       ImagePreprocessorSettings patternPreprocessorSettings, boolean phaseCrossCorrelation,
                                       boolean rectification, float snrCoefficient, SnrMetric snrMetric, boolean validation,
                                       float snrThreshold, File savingDirectory) {
            this.minCenterOffsetVariation = minCenterOffsetVariation;
            this.maxCenterOffsetVariation = maxCenterOffsetVariation;
            this.patternPreprocessorSettings = patternPreprocessorSettings;
            this.phaseCrossCorrelation = phaseCrossCorrelation;
            this.rectification = rectification;
            this.snrCoefficient = snrCoefficient;
            this.metric = snrMetric;
            this.validation = validation;
            this.snrThreshold = snrThreshold;
            this.savingDirectory = savingDirectory;
        }

        int getMinCenterOffsetVariation() {
            return minCenterOffsetVariation;
        }

        int getMaxCenterOffsetVariation() {
            return maxCenterOffsetVariation;
        }

        ImagePreprocessorSettings getPatternPreprocessorSettings() {
            return patternPreprocessorSettings;
        }

        boolean isPhaseCrossCorrelationEnabled() {
            return phaseCrossCorrelation;
        }

        boolean isRectificationEnabled() {
            return rectification;
        }

        float getSnrCoefficient() {
            return snrCoefficient;
        }

        SnrMetric getMetric() {
            return metric;
        }

        boolean isValidationEnabled() {
            return validation;
        }

        float getSnrThreshold() {
            return snrThreshold;
        }

        File getSavingDirectory() {
            return savingDirectory;
        }
    }

    /**
     * Settings shared by the capture and pattern preprocessors. A null center detector,
     * compensator or mapper leaves that part out, and a null filter selects the plain
     * eight-bit-to-float converter. The POI and both dimension objects must be non-null.
     */
    public static class ImagePreprocessorSettings {
        private final Point poi;
        private final LocatorSettings centerDetectorSettings;
        private final Dimensions croppedImageDimensions;
        /**
         * Also sizes the filter, as well as the preprocessor's resize step.
         */
        private final Dimensions resizedImageDimensions;
        private final float minMean;
        private final float maxMean;
        private final FilterSettings filterSettings;
        private final CompensatorSettings compensatorSettings;
        private final MapperSettings mapperSettings;

        public ImagePreprocessorSettings(Point poi, LocatorSettings centerDetectorSettings, Dimensions croppedImageDimensions, Dimensions resizedImageDimensions,
                                         float minMean, float maxMean, FilterSettings filterSettings, CompensatorSettings compensatorSettings, MapperSettings mapperSettings) {
            this.poi = poi;
            this.centerDetectorSettings = centerDetectorSettings;
            this.croppedImageDimensions = croppedImageDimensions;
            this.resizedImageDimensions = resizedImageDimensions;
            this.minMean = minMean;
            this.maxMean = maxMean;
            this.filterSettings = filterSettings;
            this.compensatorSettings = compensatorSettings;
            this.mapperSettings = mapperSettings;
        }

        public Point getPoi() {
            return poi;
        }

        public LocatorSettings getCenterDetectorSettings() {
            return centerDetectorSettings;
        }

        public Dimensions getCroppedImageDimensions() {
            return croppedImageDimensions;
        }

        public Dimensions getResizedImageDimensions() {
            return resizedImageDimensions;
        }

        public float getMinMean() {
            return minMean;
        }

        public float getMaxMean() {
            return maxMean;
        }

        public FilterSettings getFilterSettings() {
            return filterSettings;
        }

        public CompensatorSettings getCompensatorSettings() {
            return compensatorSettings;
        }

        public MapperSettings getMapperSettings() {
            return mapperSettings;
        }
    }

    /**
     * Native code receives getValue, not the ordinal, so reordering the constants does not change
     * the codes sent: STANDARD is 0 and HIGHEST_TWO_PEAKS is 1.
     */
    public enum SnrMetric {
        STANDARD(0),
        HIGHEST_TWO_PEAKS(1);

        private final int value;

        SnrMetric(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Presence of this object is what turns compensation on, because a null CompensatorSettings
     * skips createCompensator.
     */
    public static class CompensatorSettings {
        private final int autocorrelationCenterPeakRadius;

        public CompensatorSettings(int autocorrelationCenterPeakRadius) {
            this.autocorrelationCenterPeakRadius = autocorrelationCenterPeakRadius;
        }

        public int getAutocorrelationCenterPeakRadius() {
            return autocorrelationCenterPeakRadius;
        }
    }

    /**
     * Caller-supplied int arrays passed through detect to native code as they are. Java here
     * neither allocates nor reads them. Their nesting follows the stages in DetectionResult:
     * input, then preprocessing (cropped, resized, filtered, compensation), then
     * cross-correlation.
     */
    public static class DetectionPixelArrays {
        private final int[] inputImage;

        private final InputImagePreprocessingPixelArrays inputImagePreprocessingPixelArrays;

        private final PatternDetectionPixelArrays patternDetectionPixelArrays;

        public DetectionPixelArrays(
                int[] inputImage,
                InputImagePreprocessingPixelArrays inputImagePreprocessingPixelArrays,
                PatternDetectionPixelArrays patternDetectionPixelArrays
        ) {
            this.inputImage = inputImage;
            this.inputImagePreprocessingPixelArrays = inputImagePreprocessingPixelArrays;
            this.patternDetectionPixelArrays = patternDetectionPixelArrays;
        }

        public int[] getInputImage() {
            return inputImage;
        }

        public InputImagePreprocessingPixelArrays getInputImagePreprocessingPixelArrays() {
            return inputImagePreprocessingPixelArrays;
        }

        public PatternDetectionPixelArrays getPatternDetectionPixelArrays() {
            return patternDetectionPixelArrays;
        }
    }

    /**
     * Per-stage arrays for the capture preprocessing, grouped in the same way as the bitmaps in
     * ImagePreprocessingResult.
     */
    public static class InputImagePreprocessingPixelArrays {
        private final int[] croppedImage;

        private final int[] resizedImage;

        private final int[] filteredImage;

        private final CompensationPixelArrays compensationPixelArrays;

        public InputImagePreprocessingPixelArrays(
                int[] croppedImage,
                int[] resizedImage,
                int[] filteredImage,
                CompensationPixelArrays compensationPixelArrays
        ) {
            this.croppedImage = croppedImage;
            this.resizedImage = resizedImage;
            this.filteredImage = filteredImage;
            this.compensationPixelArrays = compensationPixelArrays;
        }

        public int[] getCroppedImage() {
            return croppedImage;
        }

        public int[] getResizedImage() {
            return resizedImage;
        }

        public int[] getFilteredImage() {
            return filteredImage;
        }

        public CompensationPixelArrays getCompensationPixelArrays() {
            return compensationPixelArrays;
        }
    }

    /**
     * Holds the two compensation-stage arrays, matching the two bitmaps in CompensationResult.
     */
    public static class CompensationPixelArrays {
        private final int[] autocorrelation;
        private final int[] transformedImage;

        public CompensationPixelArrays(int[] autocorrelation, int[] transformedImage) {
            this.autocorrelation = autocorrelation;
            this.transformedImage = transformedImage;
        }

        public int[] getAutocorrelation() {
            return autocorrelation;
        }

        public int[] getTransformedImage() {
            return transformedImage;
        }
    }

    /**
     * Holds the cross-correlation array, matching the image in CrossCorrelation.
     */
    public static class PatternDetectionPixelArrays {
        private final int[] crossCorrelation;

        public PatternDetectionPixelArrays(int[] crossCorrelation) {
            this.crossCorrelation = crossCorrelation;
        }

        public int[] getCrossCorrelation() {
            return crossCorrelation;
        }
    }

    /**
     * Return type of native detect. It has an overall success flag and a validation flag kept
     * apart, followed by per-stage results and the input bitmap.
     */
    public static class DetectionResult {
        private final boolean succeeded;
        private final boolean validationSucceeded;

        private final ImagePreprocessingResult inputImagePreprocessingResult;
        private final PatternDetectionResult patternDetectionResult;
        private final Bitmap inputImage;

        public DetectionResult(boolean succeeded, boolean validationSucceeded,
                               ImagePreprocessingResult inputImagePreprocessingResult, PatternDetectionResult patternDetectionResult, Bitmap inputImage) {
            this.succeeded = succeeded;
            this.validationSucceeded = validationSucceeded;
            this.inputImagePreprocessingResult = inputImagePreprocessingResult;
            this.patternDetectionResult = patternDetectionResult;
            this.inputImage = inputImage;
        }

        public boolean hasSucceeded() {
            return succeeded;
        }

        public boolean hasValidationSucceeded() {
            return validationSucceeded;
        }

        public ImagePreprocessingResult getInputImagePreprocessingResult() {
            return inputImagePreprocessingResult;
        }

        public PatternDetectionResult getPatternDetectionResult() {
            return patternDetectionResult;
        }

        public Bitmap getInputImage() {
            return inputImage;
        }

        /**
         * Outcome of the pattern stage as one enum value plus the best cross-correlation found.
         */
        public static class PatternDetectionResult {
            public enum Value {
                POSITIVE,
                NEGATIVE,
                FLAT_BEST_CROSS_CORRELATION,
                NO_PATTERN,
                VALIDATION_FAILED
            }

            private final Value value;
            private final CrossCorrelation bestCrossCorrelation;

            public PatternDetectionResult(Value value, CrossCorrelation bestCrossCorrelation) {
                this.value = value;
                this.bestCrossCorrelation = bestCrossCorrelation;
            }

            public Value getValue() {
                return value;
            }

            public CrossCorrelation getBestCrossCorrelation() {
                return bestCrossCorrelation;
            }

            /**
             * Bundles the SNR, the pattern variation and the image of one cross-correlation.
             */
            public static class CrossCorrelation {
                private final Snr snr;
                private final PatternVariation patternVariation;
                private final Bitmap image;

                public CrossCorrelation(Snr snr, PatternVariation patternVariation, Bitmap image) {
                    this.snr = snr;
                    this.patternVariation = patternVariation;
                    this.image = image;
                }

                public Snr getSnr() {
                    return snr;
                }

                public PatternVariation getPatternVariation() {
                    return patternVariation;
                }

                public Bitmap getImage() {
                    return image;
                }

                public static class PatternVariation {
                    private final int patternIndex;
                    private final Point centerOffset;

                    public PatternVariation(int patternIndex, Point centerOffset) {
                        this.patternIndex = patternIndex;
                        this.centerOffset = centerOffset;
                    }

                    public int getPatternIndex() {
                        return patternIndex;
                    }

                    public Point getCenterOffset() {
                        return centerOffset;
                    }
                }

                /**
                 * An SNR value paired with a Point location.
                 */
                public static class Snr {
                    private final float value;
                    private final Point location;

                    public Snr(float value, Point location) {
                        this.value = value;
                        this.location = location;
                    }

                    public float getValue() {
                        return value;
                    }

                    public Point getLocation() {
                        return location;
                    }
                }
            }
        }

        /**
         * Outcome of preprocessing: SUCCEEDED or one of three named failure values, together with
         * the intermediate images and the compensation images.
         */
        public static class ImagePreprocessingResult {
            public enum Value {
                SUCCEEDED,
                INVALID_IMAGE_MEAN,
                MISSING_PEAK_DURING_COMPENSATION,
                INVALID_PEAKS_DURING_COMPENSATION
            }

            private final Value value;
            private final Bitmap croppedImage;
            private final Bitmap resizedImage;
            private final Bitmap filteredImage;
            private final CompensationResult compensationResult;

            public ImagePreprocessingResult(Value value, Bitmap croppedImage, Bitmap resizedImage, Bitmap filteredImage,
                                            CompensationResult compensationResult) {
                this.value = value;
                this.croppedImage = croppedImage;
                this.resizedImage = resizedImage;
                this.filteredImage = filteredImage;
                this.compensationResult = compensationResult;
            }

            public Value getValue() {
                return value;
            }

            public Bitmap getCroppedImage() {
                return croppedImage;
            }

            public Bitmap getResizedImage() {
                return resizedImage;
            }

            public Bitmap getFilteredImage() {
                return filteredImage;
            }

            public CompensationResult getCompensationResult() {
                return compensationResult;
            }

            public static class CompensationResult {
                private final Bitmap autocorrelation;
                private final Bitmap transformedImage;

                public CompensationResult(Bitmap autocorrelation, Bitmap transformedImage) {
                    this.autocorrelation = autocorrelation;
                    this.transformedImage = transformedImage;
                }

                public Bitmap getAutocorrelation() {
                    return autocorrelation;
                }

                public Bitmap getTransformedImage() {
                    return transformedImage;
                }
            }
        }
    }

    /**
     * Marker base class; createMapper accepts only LogPolarMapperSettings and throws for any other
     * subclass when the detector is built.
     */
    public static abstract class MapperSettings {
    }

    /**
     * The four bounds are passed to createLogPolarMapper in field order, followed by the FFT
     * spatial width and height.
     */
    public static class LogPolarMapperSettings extends MapperSettings {
        private final float radiusMin;
        private final float radiusMax;
        private final float angleMin;
        private final float angleMax;

        public LogPolarMapperSettings(float radiusMin, float radiusMax, float angleMin, float angleMax) {
            this.radiusMin = radiusMin;
            this.radiusMax = radiusMax;
            this.angleMin = angleMin;
            this.angleMax = angleMax;
        }

        float getRadiusMin() {
            return radiusMin;
        }

        float getRadiusMax() {
            return radiusMax;
        }

        float getAngleMin() {
            return angleMin;
        }

        float getAngleMax() {
            return angleMax;
        }
    }

    /**
     * Marker base class; createFilter handles the local-equalizer and box-flattener subclasses and
     * throws for any other.
     */
    public static abstract class FilterSettings {
    }

    /**
     * The type picks one of three native equalizer constructors, and the radius is the only
     * parameter they share.
     */
    public static class LocalEqualizerSettings extends FilterSettings {
        private final LocalEqualizationType type;
        private final int radius;

        public LocalEqualizerSettings(LocalEqualizationType type, int radius) {
            this.type = type;
            this.radius = radius;
        }

        public LocalEqualizationType getType() {
            return type;
        }

        public int getRadius() {
            return radius;
        }

        public enum LocalEqualizationType {
            STANDARD,
            MAXIMALLY_BALANCED,
            UNIFORMLY_BALANCED
        }
    }

    /**
     * Only the window size is configurable; the flattener's width and height come from the
     * preprocessor's resized dimensions.
     */
    public static class BoxFlattenerSettings extends FilterSettings {
        private final int windowSize;

        public BoxFlattenerSettings(int windowSize) {
            this.windowSize = windowSize;
        }

        int getWindowSize() {
            return windowSize;
        }
    }

    /**
     * Shared base for center-detector settings; both subclasses pass their ROI size to native code
     * as the first two arguments.
     */
    public abstract static class LocatorSettings {
        private final Dimensions roiDimensions;

        public LocatorSettings(Dimensions roiDimensions) {
            this.roiDimensions = roiDimensions;
        }

        public Dimensions getRoiDimensions() {
            return roiDimensions;
        }
    }

    /**
     * Needs nothing beyond the ROI size, which is all createDiskCenterLocator takes.
     */
    public static class DiskCenterLocatorSettings extends LocatorSettings {
        public DiskCenterLocatorSettings(Dimensions roiDimensions) {
            super(roiDimensions);
        }
    }

    /**
     * Adds a kernel image that must match the ROI in size.
     */
    public static class InjectionPointLocatorSettings extends LocatorSettings {
        private final PgmImage kernel;

        public InjectionPointLocatorSettings(Dimensions roiDimensions, PgmImage kernel) {
            super(roiDimensions);

            // The check runs at construction, so a mismatch is caught before any native object
            // exists. For example, a 32x32 ROI with a 31x32 kernel throws, and the message lists
            // the kernel size first and then the ROI size.
            if (roiDimensions.getWidth() != kernel.getDimensions().getWidth() || roiDimensions.getHeight() != kernel.getDimensions().getHeight()) {
                throw new RuntimeException(String.format(
                        Locale.getDefault(),
                        "The kernel size (%dx%d) should be the same as the size of the center detection ROI (%dx%d)",
                        kernel.getDimensions().getWidth(),
                        kernel.getDimensions().getHeight(),
                        roiDimensions.getWidth(),
                        roiDimensions.getHeight()
                ));
            }

            this.kernel = kernel;
        }

        public PgmImage getKernel() {
            return kernel;
        }
    }

    /**
     * Marker base class; createValidator accepts the histogram and specular-spot subclasses and
     * throws for any other or for null.
     */
    public abstract static class ValidatorSettings {
    }

    /**
     * The fields are passed to createHistogramValidator in declaration order.
     */
    public static class HistogramValidatorSettings extends ValidatorSettings {
        private final Point roiCenter;
        private final Dimensions roiDimensions;
        /**
         * Stored as byte, so each bound is limited to -128..127 in Java.
         */
        private final byte highestBinSearchRangeLeft;
        private final byte highestBinSearchRangeRight;
        private final float histogramRightMinThreshold;

        public HistogramValidatorSettings(Point roiCenter, Dimensions roiDimensions, byte highestBinSearchRangeLeft,
                                          byte highestBinSearchRangeRight, float histogramRightMinThreshold) {
            this.roiCenter = roiCenter;
            this.roiDimensions = roiDimensions;
            this.highestBinSearchRangeLeft = highestBinSearchRangeLeft;
            this.highestBinSearchRangeRight = highestBinSearchRangeRight;
            this.histogramRightMinThreshold = histogramRightMinThreshold;
        }

        public Point getRoiCenter() {
            return roiCenter;
        }

        public Dimensions getRoiDimensions() {
            return roiDimensions;
        }

        public byte getHighestBinSearchRangeLeft() {
            return highestBinSearchRangeLeft;
        }

        public byte getHighestBinSearchRangeRight() {
            return highestBinSearchRangeRight;
        }

        public float getHistogramRightMinThreshold() {
            return histogramRightMinThreshold;
        }
    }

    /**
     * The fields are passed to createSpecularSpotValidator in declaration order, with lenientRoi
     * before lenientAxes.
     */
    public static class SpecularSpotValidatorSettings extends ValidatorSettings {
        private final Point roiCenter;
        private final Dimensions roiDimensions;
        private final int minSpotTotalDiameter;
        private final int minSpotCompactDiameter;
        private final int minSpotDiameterDelta;
        private final boolean lenientRoi;
        private final boolean lenientAxes;

        public SpecularSpotValidatorSettings(Point roiCenter, Dimensions roiDimensions, int minSpotTotalDiameter,
                                             int minSpotCompactDiameter, int minSpotDiameterDelta, boolean lenientRoi, boolean lenientAxes) {
            this.roiCenter = roiCenter;
            this.roiDimensions = roiDimensions;
            this.minSpotTotalDiameter = minSpotTotalDiameter;
            this.minSpotCompactDiameter = minSpotCompactDiameter;
            this.minSpotDiameterDelta = minSpotDiameterDelta;
            this.lenientRoi = lenientRoi;
            this.lenientAxes = lenientAxes;
        }

        public Point getRoiCenter() {
            return roiCenter;
        }

        public Dimensions getRoiDimensions() {
            return roiDimensions;
        }

        public int getMinSpotTotalDiameter() {
            return minSpotTotalDiameter;
        }

        public int getMinSpotCompactDiameter() {
            return minSpotCompactDiameter;
        }

        public int getMinSpotDiameterDelta() {
            return minSpotDiameterDelta;
        }

        public boolean isRoiLenient() {
            return lenientRoi;
        }

        public boolean areAxesLenient() {
            return lenientAxes;
        }
    }
}
