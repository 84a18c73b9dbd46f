package com.elronix.detector.app.generic.resources;

import android.content.Context;
import android.graphics.Point;

import com.elronix.detector.library.Detector;
import com.elronix.detector.library.Dimensions;

/**
 * Provides static accessors to various application settings.
 */
public final class Settings {

    // Settings file attribute keys
    private static final String PRODUCT_NAME = "name";
    /**
     * Each string is the attribute key looked up in the settings file; the constant name is not.
     * Changing a string means existing settings files stop supplying that value, and keys must
     * stay distinct or two settings would read the same attribute.
     */
    private static final String STARTUP_PRODUCT = "startup_product";
    private static final String CAPTURE_HEIGHT = "capture_height";
    private static final String CAPTURE_WIDTH = "capture_width";
    private static final String FOCUS_AREA_HEIGHT = "focus_area_height";
    private static final String FOCUS_AREA_WIDTH = "focus_area_width";
    private static final String FOCUS_DISTANCE = "focus_distance";
    private static final String FOCUS_MODE = "focus_mode";
    private static final String AUTOFOCUS_PERIOD = "autofocus_period";
    private static final String METERING_AREA_HEIGHT = "metering_area_height";
    private static final String METERING_AREA_WIDTH = "metering_area_width";
    private static final String EXPOSURE_COMPENSATION = "exposure_compensation";
    private static final String DETECTOR_HEIGHT = "detector_height";
    private static final String DETECTOR_WIDTH = "detector_width";
    private static final String POI_X = "poi_x";
    private static final String POI_Y = "poi_y";
    private static final String HISTOGRAM_VALIDATION_ENABLED =
            "histogram_validation_enabled";
    private static final String HISTOGRAM_VALIDATION_ROI_CENTER_X =
            "histogram_validation_roi_center_x";
    private static final String HISTOGRAM_VALIDATION_ROI_CENTER_Y =
            "histogram_validation_roi_center_y";
    private static final String HISTOGRAM_VALIDATION_ROI_WIDTH =
            "histogram_validation_roi_width";
    private static final String HISTOGRAM_VALIDATION_ROI_HEIGHT =
            "histogram_validation_roi_height";
    private static final String HISTOGRAM_VALIDATION_HIGHEST_BIN_SEARCH_RANGE_LEFT =
            "histogram_validation_highest_bin_search_range_left";
    private static final String HISTOGRAM_VALIDATION_HIGHEST_BIN_SEARCH_RANGE_RIGHT =
            "histogram_validation_highest_bin_search_range_right";
    private static final String HISTOGRAM_VALIDATION_RIGHT_MIN_THRESHOLD =
            "histogram_validation_right_min_threshold";
    private static final String SPECULAR_SPOT_VALIDATION_ENABLED =
            "specular_spot_validation_enabled";
    private static final String SPECULAR_SPOT_VALIDATION_ROI_CENTER_X =
            "specular_spot_validation_roi_center_x";
    private static final String SPECULAR_SPOT_VALIDATION_ROI_CENTER_Y =
            "specular_spot_validation_roi_center_y";
    private static final String SPECULAR_SPOT_VALIDATION_ROI_WIDTH =
            "specular_spot_validation_roi_width";
    private static final String SPECULAR_SPOT_VALIDATION_ROI_HEIGHT =
            "specular_spot_validation_roi_height";
    private static final String SPECULAR_SPOT_VALIDATION_MIN_TOTAL_DIAMETER =
            "specular_spot_validation_min_total_diameter";
    private static final String SPECULAR_SPOT_VALIDATION_MIN_COMPACT_DIAMETER =
            "specular_spot_validation_min_compact_diameter";
    private static final String SPECULAR_SPOT_VALIDATION_MIN_DIAMETER_DELTA =
            "specular_spot_validation_min_diameter_delta";
    private static final String SPECULAR_SPOT_VALIDATION_LENIENT_ROI_ENABLED =
            "specular_spot_validation_lenient_roi_enabled";
    private static final String SPECULAR_SPOT_VALIDATION_LENIENT_AXES_ENABLED =
            "specular_spot_validation_lenient_axes_enabled";
    private static final String CENTER_DETECTION_DISPLAY_ENABLED =
            "center_detection_display_enabled";
    private static final String CENTER_DETECTION_DISPLAY_WIDTH =
            "center_detection_display_width";
    private static final String CENTER_DETECTION_DISPLAY_HEIGHT =
            "center_detection_display_height";
    private static final String CENTER_DETECTION_HORIZONTAL_CORRECTION =
            "center_detection_horizontal_correction";
    private static final String CENTER_DETECTION_VERTICAL_CORRECTION =
            "center_detection_vertical_correction";
    private static final String CENTER_DETECTION_METHOD = "center_detection_method";
    private static final String CENTER_DETECTION_AREA_WIDTH = "center_detection_area_width";
    private static final String CENTER_DETECTION_AREA_HEIGHT = "center_detection_area_height";
    private static final String CROP_WIDTH = "crop_width";
    private static final String CROP_HEIGHT = "crop_height";
    private static final String RESIZE_WIDTH = "resize_width";
    private static final String RESIZE_HEIGHT = "resize_height";
    private static final String FILTERED_IMAGE_DISPLAY_ENABLED =
            "filtered_image_display_enabled";
    private static final String FILTERED_IMAGE_DISPLAY_WIDTH =
            "filtered_image_display_width";
    private static final String FILTERED_IMAGE_DISPLAY_HEIGHT =
            "filtered_image_display_height";
    private static final String MIN_IMAGE_MEAN = "min_image_mean";
    private static final String MAX_IMAGE_MEAN = "max_image_mean";
    private static final String FILTERING = "filtering";
    private static final String LOCAL_EQUALIZATION_TYPE = "local_equalization_type";
    private static final String LOCAL_EQUALIZATION_RADIUS = "local_equalization_radius";
    private static final String BOX_FLATTENING_WINDOW_SIZE = "box_flattening_window_size";
    private static final String LOG_POLAR_MAPPING_ENABLED= "log_polar_mapping_enabled";
    private static final String LOG_POLAR_MAPPING_RADIUS_MIN = "log_polar_mapping_radius_min";
    private static final String LOG_POLAR_MAPPING_RADIUS_MAX = "log_polar_mapping_radius_max";
    private static final String LOG_POLAR_MAPPING_DISPLAY_ENABLED =
            "log_polar_mapping_display_enabled";
    private static final String LOG_POLAR_MAPPING_DISPLAY_WIDTH =
            "log_polar_mapping_display_width";
    private static final String LOG_POLAR_MAPPING_DISPLAY_HEIGHT =
            "log_polar_mapping_display_height";
    private static final String COMPENSATION_ENABLED = "compensation_enabled";
    private static final String COMPENSATION_AUTOCORRELATION_CENTER_PEAK_RADIUS =
            "compensation_autocorrelation_center_peak_radius";
    private static final String MIN_SHIFT = "min_shift";
    private static final String MAX_SHIFT = "max_shift";
    private static final String AUTOCORRELATION_DISPLAY_ENABLED = "autocorrelation_display_enabled";
    private static final String AUTOCORRELATION_DISPLAY_WIDTH = "autocorrelation_display_width";
    private static final String AUTOCORRELATION_DISPLAY_HEIGHT = "autocorrelation_display_height";
    private static final String TRANSFORMED_IMAGE_DISPLAY_ENABLED =
            "transformed_image_display_enabled";
    private static final String TRANSFORMED_IMAGE_DISPLAY_WIDTH =
            "transformed_image_display_width";
    private static final String TRANSFORMED_IMAGE_DISPLAY_HEIGHT =
            "transformed_image_display_height";
    private static final String CROSS_CORRELATION_DISPLAY_ENABLED =
            "cross_correlation_display_enabled";
    private static final String CROSS_CORRELATION_DISPLAY_WIDTH =
            "cross_correlation_display_width";
    private static final String CROSS_CORRELATION_DISPLAY_HEIGHT =
            "cross_correlation_display_height";
    private static final String PHASE_CROSS_CORRELATION_ENABLED =
            "phase_cross_correlation_enabled";
    private static final String RECTIFICATION_ENABLED = "rectification_enabled";
    private static final String SNR_COEFFICIENT = "snr_coefficient";
    private static final String SNR_METRIC = "snr_metric";
    private static final String SNR_THRESHOLD = "snr_threshold";
    private static final String VALIDATION_ENABLED = "validation_enabled";
    private static final String INFORMATION_DISPLAY_ENABLED =
            "information_display_enabled";
    private static final String INFORMATION_REFRESH_PERIOD =
            "information_refresh_period";
    private static final String POSITIVE_NOTIFICATION = "positive_notification";
    private static final String POSITIVE_MESSAGE_MODE = "positive_message_mode";
    private static final String NEGATIVE_NOTIFICATION_ENABLED =
            "negative_notification_enabled";
    private static final String NEGATIVE_TIMER_INTERVAL = "negative_timer_interval";
    private static final String TAP_TO_START_ENABLED = "tap_to_start_enabled";
    private static final String FOCUSING_MESSAGE_ENABLED = "focusing_message_enabled";
    /**
     * The constant name and the key differ. The lookup uses "detection_saving_on_click_enabled",
     * so that is the spelling the settings file must contain.
     */
    private static final String SAVE_DETECTIONS_ON_CLICK = "detection_saving_on_click_enabled";
    /**
     * The lookup uses "detection_burst_saving_enabled", not a spelling derived from the constant
     * name.
     */
    private static final String SAVE_DETECTION_BURSTS = "detection_burst_saving_enabled";
    private static final String DETECTION_BURST_SAVING_THRESHOLD =
            "detection_burst_saving_threshold";
    private static final String SAVE_PROCESSING_IMAGES = "processing_images_saving_enabled";
    private static final String APPLICATION_DATA_FOLDER_NAME =
            "application_data_folder_name";
    private static final String SAVING_FOLDER_NAME = "saving_folder_name";
    private static final String INPUT_IMAGE_SAVING_FILENAME = "input_image_saving_filename";
    private static final String CENTER_DETECTION_IMAGE_SAVING_FILENAME =
            "center_detection_image_saving_filename";
    private static final String CROPPED_IMAGE_SAVING_FILENAME = "cropped_image_saving_filename";
    private static final String RESIZED_IMAGE_SAVING_FILENAME = "resized_image_saving_filename";
    private static final String FILTERED_IMAGE_SAVING_FILENAME =
            "filtered_image_saving_filename";
    private static final String MAPPED_IMAGE_SAVING_FILENAME = "mapped_image_saving_filename";
    private static final String AUTOCORRELATION_SAVING_FILENAME =
            "autocorrelation_saving_filename";
    private static final String TRANSFORMED_IMAGE_SAVING_FILENAME =
            "transformed_image_saving_filename";
    private static final String CROSS_CORRELATION_SAVING_FILENAME =
            "cross_correlation_saving_filename";
    private static final String INFORMATION_SAVING_FILENAME = "information_saving_filename";
    private static final String LOADING_ENABLED = "loading_enabled";
    private static final String LOADING_FOLDER = "loading_folder";
    private static final String BUBBLE_LEVEL_ENABLED = "bubble_level_enabled";
    private static final String BUBBLE_LEVEL_MAX_ANGLE = "bubble_level_max_angle";
    private static final String SPECULAR_SPOT_DISPLAY_ENABLED =
            "specular_spot_display_enabled";
    private static final String ROTATION_ENABLED = "rotation_enabled";

    /**
     * Specifies different modes of notification in case of a valid detection.
     */
    public enum PositiveNotification {
        /**
         * Settings values are matched to these constants by exact, case-sensitive name through
         * valueOf. Renaming a constant breaks every settings file that spells the old name.
         * Reordering the constants does not change how values are parsed.
         */
        NONE,
        BEEP,
        BEEP_AND_MESSAGE
    }

    /**
     * Specifies different modes of messaging in case of a valid detection.
     */
    public enum PositiveMessageMode {
        /**
         * Matched by exact constant name through valueOf, so "simple" in lowercase is rejected
         * with IllegalArgumentException.
         */
        SIMPLE,
        ADVANCED
    }

    /**
     * Specifies different camera focus modes.
     */
    public enum FocusMode {
        /**
         * Matched by exact constant name through valueOf. Adding a mode here makes it accepted
         * from the settings file.
         */
        AUTO,
        FIXED,
        MACRO
    }

    /**
     * Specifies different techniques for center detection.
     */
    public enum CenterDetectionMethod {
        /**
         * Matched by exact constant name through valueOf. NONE is an ordinary provisioned value
         * here, not a fallback for a missing setting.
         */
        INJECTION_POINT,
        DISK_CENTER,
        NONE
    }

    /**
     * Specifies different techniques for image filtering.
     */
    public enum Filtering {
        /**
         * Matched by exact constant name through valueOf. NONE has to be written out explicitly in
         * the settings file to turn filtering off.
         */
        LOCAL_EQUALIZATION,
        BOX_FLATTENING,
        NONE
    }

    /**
     * Hidden constructor.
     */
    private Settings() {
    }

    /**
     * Retrieves the size of capture image(s).
     * @param context the context in which the setting is requested.
     * @return the provisioned capture image(s) size.
     */
    public static Dimensions getCaptureDimensions(Context context) {
        // Both values are read with neither a product nor an image type, so they are the same for
        // every product. Integer.parseInt rejects surrounding spaces and decimals such as "640.0"
        // with NumberFormatException, and it throws the same exception for a null string. Width is
        // parsed first.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, CAPTURE_WIDTH,
                null, null)),
            Integer.parseInt(ResourceManager.getString(context, CAPTURE_HEIGHT,
                null, null)));
    }

    /**
     * Retrieves the ID of the product to load on launch.
     * @param context the context in which the setting is requested.
     * @return the provisioned product ID.
     */
    public static String getStartupProduct(Context context) {
        // Returned without parsing, and read with neither a product nor an image type.
        return ResourceManager.getString(context, STARTUP_PRODUCT, null, null);
    }

    /**
     * Retrieves the product name.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned product name.
     */
    public static String getProductName(Context context, String product) {
        // Keyed by the product argument but not by an image type.
        return ResourceManager.getString(context, PRODUCT_NAME, product, null);
    }

    /**
     * Retrieves the size of the camera focus area for capture.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned size of the camera focus area for capture.
     */
    public static Dimensions getFocusAreaDimensions(Context context, String product) {
        // Width then height, read per product with no image type.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, FOCUS_AREA_WIDTH,
                product, null)),
            Integer.parseInt(ResourceManager.getString(context, FOCUS_AREA_HEIGHT,
                product, null)));
    }

    /**
     * Retrieves the focus distance for capture.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned focus distance for capture.
     */
    public static float getFocusDistance(Context context, String product) {
        // Float.parseFloat trims surrounding whitespace and also accepts forms such as "1e-2",
        // "NaN" and "Infinity". Unlike Integer.parseInt, it throws NullPointerException rather
        // than NumberFormatException for a null string.
        return Float.parseFloat(ResourceManager.getString(context, FOCUS_DISTANCE,
            product, null));
    }

    /**
     * Retrieves the size of the metering area for capture.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned size of the metering area for capture.
     */
    public static Dimensions getMeteringAreaDimensions(Context context, String product) {
        // Width then height, read per product with no image type.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, METERING_AREA_WIDTH,
                product, null)),
            Integer.parseInt(ResourceManager.getString(context, METERING_AREA_HEIGHT,
                product, null)));
    }

    /**
     * Retrieves the exposure compensation for capture.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned exposure compensation for capture.
     */
    public static int getExposureCompensation(Context context, String product) {
        // Parsed as a signed int, so negative compensation values such as "-2" are accepted.
        return Integer.parseInt(ResourceManager.getString(context, EXPOSURE_COMPENSATION,
            product, null));
    }

    /**
     * Retrieves the size of detector(s).
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned size of the detector(s).
     */
    public static Dimensions getDetectorDimensions(Context context, String product) {
        // Width then height, read per product with no image type.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, DETECTOR_WIDTH,
                product, null)),
            Integer.parseInt(ResourceManager.getString(context, DETECTOR_HEIGHT,
                product, null)));
    }

    /**
     * Retrieves a point of interest (POI).
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested POI type.
     * @return the provisioned point of interest.
     */
    public static Point getPoi(Context context, String product,
            ProcessedImageType type) {
        // Both coordinates are read with the same product and type. x is parsed first, so a
        // malformed x throws before y is read.
        return new Point(
            Integer.parseInt(ResourceManager.getString(context, POI_X,
                product, type)),
            Integer.parseInt(ResourceManager.getString(context, POI_Y,
                product, type)));
    }

    /**
     * Checks whether histogram validation has been requested for captured images
     * for a given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if histogram validation has been
     * requested, false otherwise).
     */
    public static boolean isCaptureHistogramValidationRequested(Context context,
            String product) {
        // The image type is fixed to CAPTURE, so this flag and the histogram ROI, bin range and
        // threshold accessors below only ever read capture-scoped values for the given product.
        return ResourceManager.getBoolean(
            context, HISTOGRAM_VALIDATION_ENABLED, product, ProcessedImageType.CAPTURE);
    }

    /**
     * Gets the histogram validation region of interest center.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned histogram validation region of interest center.
     */
    public static Point getCaptureHistogramValidationRoiCenter(Context context,
            String product) {
        // The x coordinate is parsed before y; a malformed x throws before the y key is read.
        return new Point(
                Integer.parseInt(ResourceManager.getString(
                        context, HISTOGRAM_VALIDATION_ROI_CENTER_X, product,
                        ProcessedImageType.CAPTURE)),
                Integer.parseInt(ResourceManager.getString(
                        context, HISTOGRAM_VALIDATION_ROI_CENTER_Y, product,
                        ProcessedImageType.CAPTURE)));
    }

    /**
     * Gets the histogram validation region of interest dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned histogram validation region of interest dimensions.
     */
    public static Dimensions getCaptureHistogramValidationRoiDimensions(Context context,
            String product) {
        return new Dimensions(
                Integer.parseInt(ResourceManager.getString(
                        context, HISTOGRAM_VALIDATION_ROI_WIDTH, product,
                        ProcessedImageType.CAPTURE)),
                Integer.parseInt(ResourceManager.getString(
                        context, HISTOGRAM_VALIDATION_ROI_HEIGHT, product,
                        ProcessedImageType.CAPTURE)));
    }

    /**
     * Gets the histogram validation highest bin search range left side value.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned histogram validation highest bin search range
     * left side value.
     */
    public static byte getCaptureHistogramValidationHighestBinSearchRangeLeft(Context context,
            String product) {
        // The parsed int is narrowed to a byte, which keeps only its low 8 bits. Values from -128
        // to 127 come back unchanged; a provisioned 200 returns -56, 255 returns -1 and 256
        // returns 0. A value that is not a plain decimal integer, or that lies outside the int
        // range, throws NumberFormatException before the cast is reached.
        return (byte) Integer.parseInt(
                ResourceManager.getString(context,
                        HISTOGRAM_VALIDATION_HIGHEST_BIN_SEARCH_RANGE_LEFT, product,
                        ProcessedImageType.CAPTURE));
    }

    /**
     * Gets the histogram validation highest bin search range right side value.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned histogram validation highest bin search range
     * right side value.
     */
    public static byte getCaptureHistogramValidationHighestBinSearchRangeRight(
            Context context, String product) {
        // This uses the same byte narrowing as the left side of the range, so 130 comes back as
        // -126. With a left value of 100 and a right value of 200, the returned right end (-56) is
        // lower than the returned left end (100). The two ends only keep their provisioned order
        // while both stay within -128 to 127.
        return (byte) Integer.parseInt(
                ResourceManager.getString(context,
                        HISTOGRAM_VALIDATION_HIGHEST_BIN_SEARCH_RANGE_RIGHT, product,
                        ProcessedImageType.CAPTURE));
    }

    /**
     * Gets the histogram validation right side minimal threshold.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned histogram validation right side minimal threshold.
     */
    public static float getCaptureHistogramValidationRightMinThreshold(Context context,
             String product) {
        // The threshold may carry a fraction, unlike the byte-valued bin range above it.
        return Float.parseFloat(ResourceManager.getString(
                context, HISTOGRAM_VALIDATION_RIGHT_MIN_THRESHOLD, product,
                ProcessedImageType.CAPTURE));
    }

    /**
     * Checks whether specular spot validation has been requested for captured
     * images for a given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if specular spot validation has
     * been requested, false otherwise).
     */
    public static boolean isCaptureSpecularSpotValidationRequested(Context context,
            String product) {
        // Fixed to CAPTURE like the rest of the specular spot validation settings, all of which
        // are read per product.
        return ResourceManager.getBoolean(context, SPECULAR_SPOT_VALIDATION_ENABLED, product,
            ProcessedImageType.CAPTURE);
    }

    /**
     * Gets the specular spot validation region of interest center.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned specular spot validation region of interest center.
     */
    public static Point getCaptureSpecularSpotValidationRoiCenter(Context context,
            String product) {
        return new Point(
            Integer.parseInt(ResourceManager.getString(
                context, SPECULAR_SPOT_VALIDATION_ROI_CENTER_X, product,
                ProcessedImageType.CAPTURE)),
            Integer.parseInt(ResourceManager.getString(
                context, SPECULAR_SPOT_VALIDATION_ROI_CENTER_Y, product,
                ProcessedImageType.CAPTURE)));
    }

    /**
     * Gets the specular spot validation region of interest dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned specular spot validation region of interest dimensions.
     */
    public static Dimensions getCaptureSpecularSpotValidationRoiDimensions(Context context,
            String product) {
        return new Dimensions(
                Integer.parseInt(ResourceManager.getString(
                        context, SPECULAR_SPOT_VALIDATION_ROI_WIDTH, product,
                        ProcessedImageType.CAPTURE)),
                Integer.parseInt(ResourceManager.getString(
                        context, SPECULAR_SPOT_VALIDATION_ROI_HEIGHT, product,
                        ProcessedImageType.CAPTURE)));
    }

    /**
     * Gets the specular spot validation minimal total diameter.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned specular spot validation minimal total diameter.
     */
    public static int getCaptureSpecularSpotValidationMinTotalDiameter(Context context,
            String product) {
        // The total diameter, compact diameter and diameter delta are read as three independent
        // ints, so each can be tuned in the settings file without touching the others.
        return Integer.parseInt(
                ResourceManager.getString(context, SPECULAR_SPOT_VALIDATION_MIN_TOTAL_DIAMETER,
                        product, ProcessedImageType.CAPTURE));
    }

    /**
     * Gets the specular spot validation minimal compact diameter.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned specular spot validation minimal compact diameter.
     */
    public static int getCaptureSpecularSpotValidationMinCompactDiameter(Context context,
            String product) {
        return Integer.parseInt(
                ResourceManager.getString(context, SPECULAR_SPOT_VALIDATION_MIN_COMPACT_DIAMETER,
                        product, ProcessedImageType.CAPTURE));
    }

    /**
     * Gets the specular spot validation minimal diameter delta.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned specular spot validation minimal diameter delta.
     */
    public static int getCaptureSpecularSpotValidationMinDiameterDelta(Context context,
            String product) {
        return Integer.parseInt(
                ResourceManager.getString(context, SPECULAR_SPOT_VALIDATION_MIN_DIAMETER_DELTA,
                        product, ProcessedImageType.CAPTURE));
    }

    /**
     * Checks whether a lenient region of interest has been requested for specular
     * spot validation of captured images.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if a lenient region of interest has
     * been requested, false otherwise).
     */
    public static boolean isCaptureSpecularSpotValidationLenientRoiRequested(
            Context context, String product) {
        // Fixed to CAPTURE and read per product, like the other specular spot validation settings.
        return ResourceManager.getBoolean(context,
                SPECULAR_SPOT_VALIDATION_LENIENT_ROI_ENABLED, product,
                ProcessedImageType.CAPTURE);
    }

    /**
     * Checks whether lenient axes have been requested for specular spot validation
     * of captured images.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if lenient axes have been requested,
     * false otherwise).
     */
    public static boolean areCaptureSpecularSpotValidationLenientAxesRequested(
            Context context, String product) {
        // Fixed to CAPTURE and read per product, like the lenient ROI flag above.
        return ResourceManager.getBoolean(context,
                SPECULAR_SPOT_VALIDATION_LENIENT_AXES_ENABLED, product,
                ProcessedImageType.CAPTURE);
    }

    /**
     * Retrieves the method for center detection.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the method for center detection for the given image type and product.
     */
    public static CenterDetectionMethod getCenterDetectionMethod(Context context,
            String product, ProcessedImageType type) {
        // valueOf throws NullPointerException for a null string and IllegalArgumentException for
        // an unknown name. The value must match a constant exactly, as in "DISK_CENTER" rather
        // than "disk_center".
        return CenterDetectionMethod.valueOf(
            ResourceManager.getString(context, CENTER_DETECTION_METHOD, product,
                type));
    }

    /**
     * Retrieves the center detection area size.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the center detection area size for the given image type and product.
     */
    public static Dimensions getCenterDetectionAreaDimensions(Context context,
            String product, ProcessedImageType type) {
        // Width then height, both read with the caller's product and type.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, CENTER_DETECTION_AREA_WIDTH,
                product, type)),
            Integer.parseInt(ResourceManager.getString(context, CENTER_DETECTION_AREA_HEIGHT,
                product, type)));
    }

    /**
     * Retrieves the center correction.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the center detection correction.
     */
    public static Point getCenterDetectionCorrection(Context context,
            String product, ProcessedImageType type) {
        // Corrections are signed ints: "-3" and "+3" both parse, while "3.5" throws
        // NumberFormatException.
        return new Point(
            Integer.parseInt(ResourceManager.getString(context, CENTER_DETECTION_HORIZONTAL_CORRECTION,
                product, type)),
            Integer.parseInt(ResourceManager.getString(context, CENTER_DETECTION_VERTICAL_CORRECTION,
                product, type)));
    }

    /**
     * Checks whether center detection display has been requested for captured images.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if center detection display has been requested,
     * false otherwise).
     */
    public static boolean isCaptureCenterDetectionDisplayRequested(Context context) {
        // The enable flag is read with a null product, so it is one value for every product. The
        // display dimensions in the next method are read per product.
        return ResourceManager.getBoolean(context, CENTER_DETECTION_DISPLAY_ENABLED,
            null, ProcessedImageType.CAPTURE);
    }

    /**
     * Retrieves the center detection display dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the center detection display dimensions.
     */
    public static Dimensions getCaptureCenterDetectionDisplayDimensions (
            Context context, String product) {
        // The dimensions are read per product, but the flag in the previous method is shared by
        // all products. Width is parsed before height, so a bad width throws before the height key
        // is read.
        return new Dimensions(
                Integer.parseInt(ResourceManager.getString(context, CENTER_DETECTION_DISPLAY_WIDTH,
                        product, ProcessedImageType.CAPTURE)),
                Integer.parseInt(ResourceManager.getString(context, CENTER_DETECTION_DISPLAY_HEIGHT,
                        product, ProcessedImageType.CAPTURE)));
    }

    /**
     * Retrieves the crop size.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the crop size for the given image type and product.
     */
    public static Dimensions getCropDimensions(Context context, String product,
            ProcessedImageType type) {
        // Width then height for the given product and type; either key failing to parse throws
        // before a Dimensions is built.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, CROP_WIDTH,
                product, type)),
            Integer.parseInt(ResourceManager.getString(context, CROP_HEIGHT,
                product, type)));
    }

    /**
     * Retrieves the resize size.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the resize size for the given image type and product.
     */
    public static Dimensions getResizeDimensions(Context context, String product,
            ProcessedImageType type) {
        // Same product and type scoping as the crop dimensions.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, RESIZE_WIDTH,
                product, type)),
            Integer.parseInt(ResourceManager.getString(context, RESIZE_HEIGHT,
                product, type)));
    }

    /**
     * Retrieves the minimal image mean.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the minimal image mean for the given image type and product.
     */
    public static float getMinImageMean(Context context, String product,
            ProcessedImageType type) {
        // Read independently of the maximum mean, so the two keys can be changed separately in the
        // settings file.
        return Float.parseFloat(ResourceManager.getString(
            context, MIN_IMAGE_MEAN, product, type));
    }

    /**
     * Retrieves the maximal image mean.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the maximal image mean for the given image type and product.
     */
    public static float getMaxImageMean(Context context, String product,
            ProcessedImageType type) {
        // Read independently of the minimum mean through its own key.
        return Float.parseFloat(ResourceManager.getString(
            context, MAX_IMAGE_MEAN, product, type));
    }

    /**
     * Retrieves the type of image filtering.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the type of image filtering for the given image type and product.
     */
    public static Filtering getFiltering(Context context, String product,
        ProcessedImageType type) {
        // Same valueOf rules as the center detection method: only "LOCAL_EQUALIZATION",
        // "BOX_FLATTENING" or "NONE" are accepted.
        return Filtering.valueOf(
            ResourceManager.getString(context, FILTERING, product, type));
    }

    /**
     * Retrieves the type of local equalization.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the type of local equalization for the given image type and product.
     */
    public static Detector.LocalEqualizerSettings.LocalEqualizationType getLocalEqualizationType(
            Context context, String product ,ProcessedImageType type) {
        // The enum here belongs to the detector library. Accepted spellings therefore follow the
        // constant names of Detector.LocalEqualizerSettings.LocalEqualizationType, not anything
        // declared in this class.
        return Detector.LocalEqualizerSettings.LocalEqualizationType.valueOf(ResourceManager.getString(
                context, LOCAL_EQUALIZATION_TYPE, product, type));
    }

    /**
     * Retrieves the local equalization radius.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the local equalization radius for the given image type and product.
     */
    public static int getLocalEqualizationRadius(Context context,
            String product, ProcessedImageType type) {
        // Parsed as an int for the given product and type; a fractional radius such as "2.5"
        // throws NumberFormatException.
        return Integer.parseInt(ResourceManager.getString(context,
                LOCAL_EQUALIZATION_RADIUS, product, type));
    }

    /**
     * Retrieves the box flattening window size.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the box flattening window size for the given image type and product.
     */
    public static int getBoxFlatteningWindowSize(Context context,
            String product, ProcessedImageType type) {
        // Parsed as an int; fractional window sizes are rejected by Integer.parseInt.
        return Integer.parseInt(
                ResourceManager.getString(context, BOX_FLATTENING_WINDOW_SIZE,
                        product, type));
    }

    /**
     * Checks whether filtered image display has been requested for captured images.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if filtered image display has been requested,
     * false otherwise).
     */
    public static boolean isCaptureFilteredImageDisplayRequested(Context context) {
        // Like the other display flags, this is read without a product, while its dimensions are
        // read per product.
        return ResourceManager.getBoolean(context, FILTERED_IMAGE_DISPLAY_ENABLED,
            null, ProcessedImageType.CAPTURE);
    }

    /**
     * Retrieves the filtered image display dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the filtered image display dimensions.
     */
    public static Dimensions getCaptureFilteredImageDisplayDimensions(
            Context context, String product) {
        return new Dimensions(
                Integer.parseInt(ResourceManager.getString(context, FILTERED_IMAGE_DISPLAY_WIDTH,
                        product, ProcessedImageType.CAPTURE)),
                Integer.parseInt(ResourceManager.getString(context, FILTERED_IMAGE_DISPLAY_HEIGHT,
                        product, ProcessedImageType.CAPTURE)));
    }

    /**
     * Checks whether log-polar mapping has been requested for images of a specified
     * type and a given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the provisioned setting (true if log-polar mapping has been requested,
     * false otherwise).
     */
    public static boolean isLogPolarMappingRequested(Context context, String product,
            ProcessedImageType type) {
        // Read per product and per caller-supplied type, unlike the log-polar display flag, which
        // is shared by all products.
        return ResourceManager.getBoolean(context, LOG_POLAR_MAPPING_ENABLED, product, type);
    }

    /**
     * Retrieves the minimum log-polar mapping radius.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the minimum log-polar mapping radius for the given image type and product.
     */
    public static float getLogPolarMappingRadiusMin(Context context, String product,
            ProcessedImageType type) {
        // The radius is a float, so fractional values are accepted. It is read separately from the
        // maximum radius.
        return Float.parseFloat(ResourceManager.getString(context,
                LOG_POLAR_MAPPING_RADIUS_MIN,
                product, type));
    }

    /**
     * Retrieves the maximum log-polar mapping radius.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the maximum log-polar mapping radius for the given image type and product.
     */
    public static float getLogPolarMappingRadiusMax(Context context, String product,
            ProcessedImageType type) {
        // Read separately from the minimum radius through its own key.
        return Float.parseFloat(ResourceManager.getString(context,
                LOG_POLAR_MAPPING_RADIUS_MAX,
                product, type));
    }

    /**
     * Checks whether log-polar mapped image display has been requested for captured images.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if log-polar mapped image display has been requested,
     * false otherwise).
     */
    public static boolean isCaptureLogPolarMappingDisplayRequested(Context context) {
        // Read without a product and fixed to CAPTURE, so one flag covers the log-polar display
        // for every product.
        return ResourceManager.getBoolean(context, LOG_POLAR_MAPPING_DISPLAY_ENABLED,
                null, ProcessedImageType.CAPTURE);
    }

    /**
     * Retrieves the log-polar mapped image display dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the log-polar mapped image display dimensions.
     */
    public static Dimensions getCaptureLogPolarMappingDisplayDimensions(
            Context context, String product) {
        // Width then height, both fixed to CAPTURE and read per product.
        return new Dimensions(
                Integer.parseInt(ResourceManager.getString(context,
                        LOG_POLAR_MAPPING_DISPLAY_WIDTH,
                        product, ProcessedImageType.CAPTURE)),
                Integer.parseInt(ResourceManager.getString(context,
                        LOG_POLAR_MAPPING_DISPLAY_HEIGHT,
                        product, ProcessedImageType.CAPTURE)));
    }

    /**
     * Checks whether compensation has been requested for images of a specified
     * type and a given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the provisioned setting (true if compensation has been requested,
     * false otherwise).
     */
    public static boolean isCompensationRequested(Context context,
            String product, ProcessedImageType type) {
        // Read per product and per caller-supplied type.
        return ResourceManager.getBoolean(context, COMPENSATION_ENABLED,
            product, type);
    }

    /**
     * Gets the compensation autocorrelation center peak radius.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @param type the requested image type.
     * @return the compensation autocorrelation center peak radius for the given
     * image type and product.
     */
    public static int getCompensationAutocorrelationCenterPeakRadius(
        Context context, String product, ProcessedImageType type) {
        // Parsed as an int for the given product and type.
        return Integer.parseInt(
            ResourceManager.getString(context, COMPENSATION_AUTOCORRELATION_CENTER_PEAK_RADIUS,
                product, type));
    }

    /**
     * Retrieves the minimal shift.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the minimal shift the given product.
     */
    public static int getPatternMinShift(Context context, String product) {
        // The image type is fixed to PATTERN here, unlike the other per-type settings, which
        // either take the type from the caller or fix it to CAPTURE.
        return Integer.parseInt(
            ResourceManager.getString(context, MIN_SHIFT, product,
                ProcessedImageType.PATTERN));
    }

    /**
     * Retrieves the maximal shift.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the maximal shift the given product.
     */
    public static int getPatternMaxShift(Context context, String product) {
        // Also fixed to PATTERN and read independently of the minimum, so the two keys can be
        // provisioned separately.
        return Integer.parseInt(
            ResourceManager.getString(context, MAX_SHIFT, product,
                ProcessedImageType.PATTERN));
    }

    /**
     * Checks whether autocorrelation display has been requested for captured images.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if autocorrelation display has been requested,
     * false otherwise).
     */
    public static boolean isCaptureAutocorrelationDisplayRequested(Context context) {
        // Read without a product and fixed to CAPTURE, while the autocorrelation display size
        // below depends on the product.
        return ResourceManager.getBoolean(context, AUTOCORRELATION_DISPLAY_ENABLED,
            null, ProcessedImageType.CAPTURE);
    }

    /**
     * Retrieves the autocorrelation display dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the autocorrelation display dimensions.
     */
    public static Dimensions getCaptureAutocorrelationDisplayDimensions(
        Context context, String product) {
        // Width then height, fixed to CAPTURE and read per product.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, AUTOCORRELATION_DISPLAY_WIDTH,
                product, ProcessedImageType.CAPTURE)),
            Integer.parseInt(ResourceManager.getString(context, AUTOCORRELATION_DISPLAY_HEIGHT,
                product, ProcessedImageType.CAPTURE)));
    }

    /**
     * Checks whether transformed image display has been requested for captured images.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if transformed image display has been requested,
     * false otherwise).
     */
    public static boolean isCaptureTransformedImageDisplayRequested(Context context) {
        // Read without a product and fixed to CAPTURE, while the transformed image display size
        // below depends on the product.
        return ResourceManager.getBoolean(context, TRANSFORMED_IMAGE_DISPLAY_ENABLED,
            null, ProcessedImageType.CAPTURE);
    }

    /**
     * Retrieves the transformed image display dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the transformed image display dimensions.
     */
    public static Dimensions getCaptureTransformedImageDisplayDimensions(
        Context context, String product) {
        // Width then height, fixed to CAPTURE and read per product.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, TRANSFORMED_IMAGE_DISPLAY_WIDTH,
                product, ProcessedImageType.CAPTURE)),
            Integer.parseInt(ResourceManager.getString(context, TRANSFORMED_IMAGE_DISPLAY_HEIGHT,
                product, ProcessedImageType.CAPTURE)));
    }

    /**
     * Checks whether cross-correlation display has been requested.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if cross-correlation display has been requested,
     * false otherwise).
     */
    public static boolean isCrossCorrelationDisplayRequested(Context context) {
        // Unlike the other display flags, this one passes neither a product nor an image type.
        return ResourceManager.getBoolean(context, CROSS_CORRELATION_DISPLAY_ENABLED, null, null);
    }

    /**
     * Retrieves the cross-correlation display dimensions.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the cross-correlation display dimensions.
     */
    public static Dimensions getCrossCorrelationDisplayDimensions(Context context, String product) {
        // The size is read per product with no image type, matching the unscoped flag above only
        // in leaving the type out.
        return new Dimensions(
            Integer.parseInt(ResourceManager.getString(context, CROSS_CORRELATION_DISPLAY_WIDTH,
                product, null)),
            Integer.parseInt(ResourceManager.getString(context, CROSS_CORRELATION_DISPLAY_HEIGHT,
                product, null)));
    }

    /**
     * Checks whether phase cross-correlation has been requested for a given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if phase cross-correlation has been requested,
     * false otherwise).
     */
    public static boolean isPhaseCrossCorrelationRequested(Context context, String product) {
        // Read per product with no image type.
        return ResourceManager.getBoolean(context, PHASE_CROSS_CORRELATION_ENABLED,
            product, null);
    }

    /**
     * Checks whether rectification has been requested for the given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if rectification has been requested,
     * false otherwise).
     */
    public static boolean isRectificationRequested(Context context, String product) {
        // Read per product with no image type.
        return ResourceManager.getBoolean(context, RECTIFICATION_ENABLED, product, null);
    }

    /**
     * Retrieves the SNR coefficient.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the SNR coefficient for the given product.
     */
    public static float getSnrCoefficient(Context context, String product) {
        // The coefficient and threshold are both floats read per product with no image type.
        return Float.parseFloat(ResourceManager.getString(context, SNR_COEFFICIENT,
            product, null));
    }

    /**
     * Retrieves the SNR metric.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the SNR metric for the given product.
     */
    public static Detector.SnrMetric getSnrMetric(Context context, String product) {
        // Accepted spellings follow the constant names of Detector.SnrMetric. valueOf throws
        // IllegalArgumentException for any other name.
        return Detector.SnrMetric.valueOf(
            ResourceManager.getString(context, SNR_METRIC, product, null));
    }

    /**
     * Retrieves the SNR minimal acceptable value.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the SNR minimal acceptable value for the given product.
     */
    public static float getSnrThreshold(Context context, String product) {
        // Read separately from the coefficient, through its own key.
        return Float.parseFloat(ResourceManager.getString(context, SNR_THRESHOLD,
            product, null));
    }

    /**
     * Checks whether validation has been requested for the given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if validation has been requested,
     * false otherwise).
     */
    public static boolean isValidationRequested(Context context, String product) {
        // Read per product with no image type.
        return ResourceManager.getBoolean(context, VALIDATION_ENABLED, product, null);
    }

    /**
     * Checks whether information display has been requested.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if information display has been requested,
     * false otherwise).
     */
    public static boolean isInformationDisplayRequested(Context context) {
        return ResourceManager.getBoolean(context, INFORMATION_DISPLAY_ENABLED,
            null, null);
    }

    /**
     * Retrieves the refresh period for information display.
     * @param context the context in which the setting is requested.
     * @return the refresh period for information display.
     */
    public static long getInformationRefreshPeriod(Context context) {
        // Parsed as a long, so values beyond the int range are accepted here. The timer interval
        // and autofocus period are parsed as ints and throw on such values.
        return Long.parseLong(ResourceManager.getString(context, INFORMATION_REFRESH_PERIOD,
            null, null));
    }

    /**
     * Retrieves the positive notification mode.
     * @param context the context in which the setting is requested.
     * @return the positive notification mode
     */
    public static PositiveNotification getPositiveNotification(Context context) {
        // Only "NONE", "BEEP" or "BEEP_AND_MESSAGE" are accepted. This setting is read without a
        // product, so every product uses the same notification mode.
        return PositiveNotification.valueOf(
            ResourceManager.getString(context, POSITIVE_NOTIFICATION, null, null));
    }

    /**
     * Retrieves the positive message mode.
     * @param context the context in which the setting is requested.
     * @return the positive message mode
     */
    public static PositiveMessageMode getPositiveMessageMode(Context context) {
        // Read without a product or image type. Only "SIMPLE" or "ADVANCED" are accepted.
        return PositiveMessageMode.valueOf(
            ResourceManager.getString(context, POSITIVE_MESSAGE_MODE, null, null));
    }

    /**
     * Checks whether negative notification has been turned on.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if negative notification has
     * been turned on, false otherwise).
     */
    public static boolean isNegativeNotificationRequested(Context context) {
        return ResourceManager.getBoolean(context, NEGATIVE_NOTIFICATION_ENABLED,
            null, null);
    }

    /**
     * Retrieves the negative notification timer interval.
     * @param context the context in which the setting is requested.
     * @return the negative notification timer interval
     */
    public static int getNegativeTimerInterval(Context context) {
        // Parsed as an int, so a fractional interval such as "1.5" throws NumberFormatException.
        return Integer.parseInt(
            ResourceManager.getString(context, NEGATIVE_TIMER_INTERVAL, null, null));
    }

    /**
     * Retrieves the focus mode.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the focus mode
     */
    public static FocusMode getFocusMode(Context context, String product) {
        // The focus mode is read per product, while the autofocus period below is read without a
        // product and shared by all products.
        return FocusMode.valueOf(
            ResourceManager.getString(context, FOCUS_MODE, product, null));
    }

    /**
     * Retrieves the autofocus refresh period.
     * @param context the context in which the setting is requested.
     * @return the autofocus refresh period
     */
    public static int getAutofocusPeriod(Context context) {
        // This is parsed as an int, so a provisioned value above 2147483647 throws
        // NumberFormatException instead of wrapping.
        return Integer.parseInt(
            ResourceManager.getString(context, AUTOFOCUS_PERIOD, null, null));
    }

    /**
     * Checks whether focusing message is requested.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if focusing message is requested,
     * false otherwise).
     */
    public static boolean isFocusingMessageRequested(Context context) {
        return ResourceManager.getBoolean(context, FOCUSING_MESSAGE_ENABLED,
            null, null);
    }

    /**
     * Checks whether tap to start is requested.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if tap to start is requested,
     * false otherwise).
     */
    public static boolean isTapToStartRequested(Context context) {
        return ResourceManager.getBoolean(context, TAP_TO_START_ENABLED,
            null, null);
    }

    /**
     * Checks whether specular spot display is requested for the given product.
     * @param context the context in which the setting is requested.
     * @param product the product ID.
     * @return the provisioned setting (true if specular spot display is
     * requested, false otherwise).
     */
    public static boolean isSpecularSpotDisplayRequested(Context context,
            String product) {
        return ResourceManager.getBoolean(context, SPECULAR_SPOT_DISPLAY_ENABLED,
            product, null);
    }

    /**
     * Checks whether bubble level is enabled.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if bubble level is
     * enabled, false otherwise).
     */
    public static boolean isBubbleLevelRequested(Context context) {
        return ResourceManager.getBoolean(context, BUBBLE_LEVEL_ENABLED,
            null, null);
    }

    /**
     * Retrieves the bubble level maximal acceptable angle.
     * @param context the context in which the setting is requested.
     * @return the maximal acceptable angle for the bubble level.
     */
    public static float getBubbleLevelMaxAngle(Context context) {
        // Parsed as a float, so fractional angles are accepted; the value is read without a
        // product.
        return Float.parseFloat(ResourceManager.getString(context, BUBBLE_LEVEL_MAX_ANGLE,
            null, null));
    }

    /**
     * Checks whether rotation is enabled.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if rotation is
     * enabled, false otherwise).
     */
    public static boolean isRotationRequested(Context context) {
        return ResourceManager.getBoolean(context, ROTATION_ENABLED,
            null, null);
    }

    /**
     * Checks whether saving on click has been requested.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if saving on click has been requested,
     * false otherwise).
     */
    public static boolean isDetectionSavingOnClickRequested(Context context) {
        return ResourceManager.getBoolean(context, SAVE_DETECTIONS_ON_CLICK,
                null, null);
    }

    /**
     * Checks whether detection burst saving has been requested.
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if detection burst saving has been requested,
     * false otherwise).
     */
    public static boolean isDetectionBurstSavingRequested(Context context) {
        return ResourceManager.getBoolean(context, SAVE_DETECTION_BURSTS,
                null, null);
    }

    /**
     * Retrieves the detection burst saving threshold.
     * @param context the context in which the setting is requested.
     * @return the saving threshold.
     */
    public static float getDetectionBurstSavingThreshold(Context context) {
        // Parsed as a float and read without a product or image type.
        return Float.parseFloat(ResourceManager.getString(context, DETECTION_BURST_SAVING_THRESHOLD,
            null, null));
    }

    /**
     * Checks whether saving of processing images has been requested.
     * @param context the context in which the setting is requested.
     * @param type the requested image type.
     * @return the provisioned setting (true if saving of processing images
     * has been requested, false otherwise).
     */
    public static boolean isProcessingImagesSavingRequested(Context context,
            ProcessedImageType type) {
        // Read per image type but without a product, so saving can differ between image types and
        // never between products.
        return ResourceManager.getBoolean(context, SAVE_PROCESSING_IMAGES,
                null, type);
    }

    /**
     * Retrieves the name of the folder used for data storage.
     * @param context the context in which the setting is requested.
     * @return the name of the folder used for data storage.
     */
    public static String getApplicationDataFolderName(Context context) {
        // Returned as provisioned, with neither a product nor an image type.
        return ResourceManager.getString(context, APPLICATION_DATA_FOLDER_NAME,
                null, null);
    }

    /**
     * Returns the saving folder name.
     * @param context the context in which the setting is requested.
     * @param type the requested image type.
     * @return the saving folder name.
     */
    public static String getSavingFolderName(Context context, ProcessedImageType type) {
        // The folder name is read per image type, while the base filenames below are read with
        // neither a product nor a type.
        return ResourceManager.getString(context, SAVING_FOLDER_NAME, null, type);
    }

    /**
     * Returns the input images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the input images to be saved.
     */
    public static String getInputImageSavingFilename(Context context) {
        return ResourceManager.getString(context, INPUT_IMAGE_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the center detection images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the center detection images to be saved.
     */
    public static String getCenterDetectionImageSavingFilename(Context context) {
        return ResourceManager.getString(context, CENTER_DETECTION_IMAGE_SAVING_FILENAME,
                null, null);
    }

    /**
     * Returns the cropped images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the cropped images to be saved.
     */
    public static String getCroppedImageSavingFilename(Context context) {
        return ResourceManager.getString(context, CROPPED_IMAGE_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the resized images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the resized images to be saved.
     */
    public static String getResizedImageSavingFilename(Context context) {
        return ResourceManager.getString(context, RESIZED_IMAGE_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the filtered images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the filtered images to be saved.
     */
    public static String getFilteredImageSavingFilename(Context context) {
        return ResourceManager.getString(context, FILTERED_IMAGE_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the mapped images base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the mapped images to be saved.
     */
    public static String getMappedImageSavingFilename(Context context) {
        return ResourceManager.getString(context, MAPPED_IMAGE_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the autocorrelation images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the autocorrelation images to be saved.
     */
    public static String getAutocorrelationSavingFilename(Context context) {
        return ResourceManager.getString(context, AUTOCORRELATION_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the transformed images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the transformed images to be saved.
     */
    public static String getTransformedImageSavingFilename(Context context) {
        return ResourceManager.getString(context, TRANSFORMED_IMAGE_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the cross-correlation images saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the cross-correlation images to be saved.
     */
    public static String getCrossCorrelationSavingFilename(Context context) {
        return ResourceManager.getString(context, CROSS_CORRELATION_SAVING_FILENAME, null, null);
    }

    /**
     * Returns the information saving base filename.
     * @param context the context in which the setting is requested.
     * @return the base filename of the information to be saved.
     */
    public static String getInformationSavingFilename(Context context) {
        return ResourceManager.getString(context, INFORMATION_SAVING_FILENAME, null, null);
    }

    // Misc settings.

    /**
     * Checks whether the specified image(s) should be loaded (instead of acquired
     * by the device's camera).
     * @param context the context in which the setting is requested.
     * @return the provisioned setting (true if the specified image(s) should be loaded,
     * false otherwise).
     */
    public static boolean isCaptureLoadingRequested(Context context) {
        // Fixed to CAPTURE, so this flag only concerns captured images.
        return ResourceManager.getBoolean(context, LOADING_ENABLED, null,
            ProcessedImageType.CAPTURE);
    }

    /**
     * Retrieves the folder to load capture from.
     * @param context the context in which the setting is requested.
     * @return given folder location.
     */
    public static String getCaptureLoadingFolder (Context context) {
        // Fixed to CAPTURE like the loading flag above, and returned as provisioned.
        return ResourceManager.getString(context, LOADING_FOLDER, null,
                ProcessedImageType.CAPTURE);
    }
}
