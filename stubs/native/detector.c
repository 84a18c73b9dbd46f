/*
 * Stand-in for the native "detector" library (libdetector.so) that Detector.java and BufferNativeUtils.java call.
 * The real library is not in the sources. This one does the detection work itself, in its plainest form: crop the
 * capture at the product's POI, resize it, check its mean, correlate it with the selected patterns (prepared by the
 * pattern preprocessor settings) over the shift range and report the SNR of the best peak. The other stages
 * (validators, locators, filters, compensator, mapper) keep their settings and handles but apply no maths.
 * Secrets (the pattern key) is not provided.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int kind; } Stage; /* validators, locators, filters, compensator, mapper, FFT */

typedef struct {
    int poiX, poiY, cropW, cropH, resW, resH;
    float minMean, maxMean;
    unsigned char *crop; /* last crop, for readCroppedImage */
} Preprocessor;

typedef struct {
    int minShift, maxShift, count;
    float threshold;
    float **patterns; /* normalised, resW x resH of the pattern preprocessor */
    Preprocessor *preprocessor;
} PatternDetector;

typedef struct {
    Preprocessor *capture;
    PatternDetector *patterns;
} DetectorObject;

static jlong stage(int kind) {
    Stage *s = malloc(sizeof(Stage));
    s->kind = kind;
    return (jlong) (intptr_t) s;
}

#define PTR(type, address) ((type *) (intptr_t) (address))

/* Crops w x h around (cx, cy), clamped to the image, then resizes to the preprocessor's size by area averaging. */
static void preprocess(Preprocessor *p, const unsigned char *image, int width, int height, float *out) {
    int x0 = p->poiX - p->cropW / 2, y0 = p->poiY - p->cropH / 2;
    for (int y = 0; y < p->cropH; y++)
        for (int x = 0; x < p->cropW; x++) {
            int sx = x0 + x, sy = y0 + y;
            p->crop[y * p->cropW + x] = (sx >= 0 && sy >= 0 && sx < width && sy < height) ? image[sy * width + sx] : 0;
        }
    for (int y = 0; y < p->resH; y++)
        for (int x = 0; x < p->resW; x++) {
            int ya = y * p->cropH / p->resH, yb = (y + 1) * p->cropH / p->resH;
            int xa = x * p->cropW / p->resW, xb = (x + 1) * p->cropW / p->resW;
            if (yb <= ya) yb = ya + 1;
            if (xb <= xa) xb = xa + 1;
            float sum = 0;
            for (int sy = ya; sy < yb; sy++)
                for (int sx = xa; sx < xb; sx++) sum += p->crop[sy * p->cropW + sx];
            out[y * p->resW + x] = sum / ((yb - ya) * (xb - xa));
        }
}

static float mean(const float *v, int n) {
    double s = 0;
    for (int i = 0; i < n; i++) s += v[i];
    return (float) (s / n);
}

/* Zero mean, unit deviation; a flat image stays all zero. */
static void normalise(float *v, int n) {
    float m = mean(v, n);
    double s = 0;
    for (int i = 0; i < n; i++) s += (v[i] - m) * (v[i] - m);
    float sd = (float) sqrt(s / n);
    for (int i = 0; i < n; i++) v[i] = sd > 0 ? (v[i] - m) / sd : 0;
}

static jobject newObject(JNIEnv *env, const char *className, const char *signature, ...) {
    jclass c = (*env)->FindClass(env, className);
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", signature);
    va_list args;
    va_start(args, signature);
    jobject o = (*env)->NewObjectV(env, c, init, args);
    va_end(args);
    return o;
}

static jobject point(JNIEnv *env, int x, int y) {
    return newObject(env, "android/graphics/Point", "(II)V", x, y);
}

static jobject enumValue(JNIEnv *env, const char *className, const char *name) {
    jclass c = (*env)->FindClass(env, className);
    char signature[200];
    snprintf(signature, sizeof signature, "L%s;", className);
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, signature));
}

/* Gray ARGB of v (w x h): stretched to 0..255, or taken as 0..255 already when stretch is 0. */
static jintArray grayPixels(JNIEnv *env, const float *v, int w, int h, int stretch) {
    float lo = 0, hi = 255;
    if (stretch) {
        lo = hi = v[0];
        for (int i = 1; i < w * h; i++) { if (v[i] < lo) lo = v[i]; if (v[i] > hi) hi = v[i]; }
    }
    jint *argb = malloc(sizeof(jint) * w * h);
    for (int i = 0; i < w * h; i++) {
        int g = hi > lo ? (int) ((v[i] - lo) * 255 / (hi - lo) + 0.5f) : 0;
        g = g < 0 ? 0 : g > 255 ? 255 : g;
        argb[i] = (jint) (0xFF000000u | (unsigned) (g << 16 | g << 8 | g));
    }
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, array, 0, w * h, argb);
    free(argb);
    return array;
}

static jobject bitmap(JNIEnv *env, const float *v, int w, int h, int stretch) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject config = enumValue(env, "android/graphics/Bitmap$Config", "ARGB_8888");
    jintArray pixels = grayPixels(env, v, w, h, stretch);
    jobject result = (*env)->CallStaticObjectMethod(env, bitmapClass, create, pixels, w, h, config);
    (*env)->DeleteLocalRef(env, pixels);
    return result;
}

/* Fills a display array handed in by the app: nearest sampling when its size is not the image's. */
static void fill(JNIEnv *env, jintArray target, const float *v, int w, int h) {
    if (target == NULL) return;
    int n = (*env)->GetArrayLength(env, target);
    int tw = w * h == n ? w : (int) sqrt((double) n), th = tw > 0 ? n / tw : 0;
    float *sampled = malloc(sizeof(float) * (n > 0 ? n : 1));
    for (int y = 0; y < th; y++)
        for (int x = 0; x < tw; x++) sampled[y * tw + x] = v[(y * h / th) * w + x * w / tw];
    jintArray pixels = grayPixels(env, sampled, tw, th, 1);
    jint *values = (*env)->GetIntArrayElements(env, pixels, NULL);
    (*env)->SetIntArrayRegion(env, target, 0, tw * th, values);
    (*env)->ReleaseIntArrayElements(env, pixels, values, JNI_ABORT);
    free(sampled);
}

static jobject getField(JNIEnv *env, jobject o, const char *getter, const char *type) {
    if (o == NULL) return NULL;
    jclass c = (*env)->GetObjectClass(env, o);
    return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, getter, type));
}

/* Correlation of a with b shifted by (dx, dy), over their overlap. */
static float correlate(const float *a, const float *b, int w, int h, int dx, int dy) {
    double s = 0;
    int n = 0;
    for (int y = 0; y < h; y++) {
        int by = y + dy;
        if (by < 0 || by >= h) continue;
        for (int x = 0; x < w; x++) {
            int bx = x + dx;
            if (bx < 0 || bx >= w) continue;
            s += a[y * w + x] * b[by * w + bx];
            n++;
        }
    }
    return n ? (float) (s / n) : 0;
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_Detector_initialize(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_com_elronix_detector_library_Detector_destroy(JNIEnv *env, jclass c) {}

JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createHistogramValidator(JNIEnv *env, jclass c,
        jint x, jint y, jint w, jint h, jbyte left, jbyte right, jfloat threshold) { return stage(1); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createSpecularSpotValidator(JNIEnv *env, jclass c,
        jint x, jint y, jint w, jint h, jint total, jint compact, jint delta, jboolean roi, jboolean axes) { return stage(2); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createEightBitValidatorVector(JNIEnv *env, jclass c,
        jlongArray validators) { return stage(3); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createInjectionPointLocator(JNIEnv *env, jclass c,
        jint w, jint h, jobject kernel, jint kw, jint kh) { return stage(4); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createDiskCenterLocator(JNIEnv *env, jclass c,
        jint w, jint h) { return stage(5); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createEightBitToFloatConverter(JNIEnv *env, jclass c) { return stage(6); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createBoxFlattener(JNIEnv *env, jclass c,
        jint w, jint h, jint half) { return stage(7); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createLocalEqualizer(JNIEnv *env, jclass c, jint r) { return stage(8); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createUniformlyBalancedLocalEqualizer(JNIEnv *env, jclass c, jint r) { return stage(9); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createMaximallyBalancedLocalEqualizer(JNIEnv *env, jclass c, jint r) { return stage(10); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createCompensator(JNIEnv *env, jclass c,
        jlong fft, jint radius) { return stage(11); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createLogPolarMapper(JNIEnv *env, jclass c,
        jfloat rMin, jfloat rMax, jfloat aMin, jfloat aMax, jint w, jint h) { return stage(12); }
JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createFft(JNIEnv *env, jclass c, jint w, jint h) { return stage(13); }

#define DELETE_STAGE(name) \
    JNIEXPORT void JNICALL Java_com_elronix_detector_library_Detector_##name(JNIEnv *env, jclass c, jlong a) { free(PTR(Stage, a)); }
DELETE_STAGE(deleteEightBitValidatorVector)
DELETE_STAGE(deleteEightBitValidator)
DELETE_STAGE(deleteEightBitLocator)
DELETE_STAGE(deleteEightBitToFloatFilter)
DELETE_STAGE(deleteFloatToFloatFilter)
DELETE_STAGE(deleteCompensator)
DELETE_STAGE(deleteFft)

JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createImagePreprocessor(JNIEnv *env, jclass c,
        jint poiX, jint poiY, jlong centerDetector, jlong fft, jint cropW, jint cropH, jint resW, jint resH,
        jfloat minMean, jfloat maxMean, jlong filter, jlong compensator, jlong mapper) {
    Preprocessor *p = malloc(sizeof(Preprocessor));
    *p = (Preprocessor) {poiX, poiY, cropW, cropH, resW, resH, minMean, maxMean, calloc((size_t) cropW * cropH, 1)};
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_Detector_deleteImagePreprocessor(JNIEnv *env, jclass c, jlong a) {
    free(PTR(Preprocessor, a)->crop);
    free(PTR(Preprocessor, a));
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_Detector_readCroppedImage(JNIEnv *env, jclass c, jlong a, jobject cropped) {
    Preprocessor *p = PTR(Preprocessor, a);
    memcpy((*env)->GetDirectBufferAddress(env, cropped), p->crop, (size_t) p->cropW * p->cropH);
}

JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createPatternDetector(JNIEnv *env, jclass c,
        jlong fft, jint minShift, jint maxShift, jobjectArray patternArray, jlong preprocessor, jboolean phaseCC,
        jboolean rotation, jfloat snrCoefficient, jint metric, jboolean validate, jfloat threshold, jstring savingDirectory) {
    PatternDetector *d = malloc(sizeof(PatternDetector));
    Preprocessor *p = PTR(Preprocessor, preprocessor);
    d->minShift = minShift;
    d->maxShift = maxShift;
    d->threshold = threshold;
    d->preprocessor = p;
    d->count = (*env)->GetArrayLength(env, patternArray);
    d->patterns = calloc(d->count > 0 ? d->count : 1, sizeof(float *));
    for (int i = 0; i < d->count; i++) {
        jobject pattern = (*env)->GetObjectArrayElement(env, patternArray, i);
        jobject dimensions = getField(env, pattern, "getDimensions", "()Lcom/elronix/detector/library/Dimensions;");
        jclass dc = (*env)->GetObjectClass(env, dimensions);
        int w = (*env)->CallIntMethod(env, dimensions, (*env)->GetMethodID(env, dc, "getWidth", "()I"));
        int h = (*env)->CallIntMethod(env, dimensions, (*env)->GetMethodID(env, dc, "getHeight", "()I"));
        jobject buffer = getField(env, pattern, "getByteBuffer", "()Ljava/nio/ByteBuffer;");
        d->patterns[i] = malloc(sizeof(float) * p->resW * p->resH);
        preprocess(p, (*env)->GetDirectBufferAddress(env, buffer), w, h, d->patterns[i]);
        normalise(d->patterns[i], p->resW * p->resH);
    }
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_Detector_deletePatternDetector(JNIEnv *env, jclass c, jlong a) {
    PatternDetector *d = PTR(PatternDetector, a);
    for (int i = 0; i < d->count; i++) free(d->patterns[i]);
    free(d->patterns);
    free(d);
}

JNIEXPORT jlong JNICALL Java_com_elronix_detector_library_Detector_createDetector(JNIEnv *env, jclass c,
        jlong fft, jlong validators, jlong capturePreprocessor, jlong patternDetector) {
    DetectorObject *d = malloc(sizeof(DetectorObject));
    d->capture = PTR(Preprocessor, capturePreprocessor);
    d->patterns = PTR(PatternDetector, patternDetector);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_Detector_deleteDetector(JNIEnv *env, jclass c, jlong a) {
    free(PTR(DetectorObject, a));
}

#define RESULT "com/elronix/detector/library/Detector$DetectionResult"
#define PATTERN_RESULT RESULT "$PatternDetectionResult"
#define CROSS_CORRELATION PATTERN_RESULT "$CrossCorrelation"
#define PREPROCESSING_RESULT RESULT "$ImagePreprocessingResult"

JNIEXPORT jobject JNICALL Java_com_elronix_detector_library_Detector_detect(JNIEnv *env, jclass c, jlong address,
        jobject inputImage, jint width, jint height, jint poiX, jint poiY, jstring savingDirectory,
        jobject pixelArrays, jboolean quitValidation, jintArray roi) {
    DetectorObject *d = PTR(DetectorObject, address);
    Preprocessor *p = d->capture;
    PatternDetector *pd = d->patterns;
    const unsigned char *image = (*env)->GetDirectBufferAddress(env, inputImage);
    if (image == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "The input image must be a direct buffer");
        return NULL;
    }
    int n = p->resW * p->resH;
    float *resized = malloc(sizeof(float) * n), *normalised = malloc(sizeof(float) * n);
    preprocess(p, image, width, height, resized);
    memcpy(normalised, resized, sizeof(float) * n);
    normalise(normalised, n);
    float imageMean = mean(resized, n);
    int meanValid = imageMean >= p->minMean && imageMean <= p->maxMean;

    /* The patterns to try: the indexes handed in, or all of them for an empty list. */
    int requested = roi ? (*env)->GetArrayLength(env, roi) : 0;
    int *indexes = malloc(sizeof(int) * (requested ? requested : pd->count > 0 ? pd->count : 1));
    int tried = 0;
    if (requested) {
        jint *values = (*env)->GetIntArrayElements(env, roi, NULL);
        for (int i = 0; i < requested; i++)
            if (values[i] >= 0 && values[i] < pd->count) indexes[tried++] = values[i];
        (*env)->ReleaseIntArrayElements(env, roi, values, JNI_ABORT);
    } else {
        for (int i = 0; i < pd->count; i++) indexes[tried++] = i;
    }

    int side = pd->maxShift - pd->minShift + 1, cells = side * side;
    float *surface = malloc(sizeof(float) * cells), *best = calloc(cells, sizeof(float));
    float bestSnr = 0;
    int bestPattern = -1, bestCell = cells / 2, flat = 0;
    for (int t = 0; t < tried && meanValid; t++) {
        for (int dy = 0; dy < side; dy++)
            for (int dx = 0; dx < side; dx++)
                surface[dy * side + dx] = correlate(normalised, pd->patterns[indexes[t]], p->resW, p->resH,
                                                    dx + pd->minShift, dy + pd->minShift);
        int peak = 0;
        for (int i = 1; i < cells; i++) if (surface[i] > surface[peak]) peak = i;
        float m = mean(surface, cells);
        double s = 0;
        for (int i = 0; i < cells; i++) if (i != peak) s += (surface[i] - m) * (surface[i] - m);
        float sd = (float) sqrt(s / (cells > 1 ? cells - 1 : 1));
        float snr = sd > 0 ? (surface[peak] - m) / sd : 0;
        if (bestPattern < 0 || snr > bestSnr) {
            bestSnr = snr;
            bestPattern = indexes[t];
            bestCell = peak;
            flat = sd <= 0;
            memcpy(best, surface, sizeof(float) * cells);
        }
    }
    const char *value = !meanValid ? "NEGATIVE" : tried == 0 ? "NO_PATTERN" : flat ? "FLAT_BEST_CROSS_CORRELATION"
                      : bestSnr >= pd->threshold ? "POSITIVE" : "NEGATIVE";
    int positive = strcmp(value, "POSITIVE") == 0;

    /* The autocorrelation of the capture over the same shifts stands for the compensation output. */
    float *autocorrelation = malloc(sizeof(float) * cells);
    for (int dy = 0; dy < side; dy++)
        for (int dx = 0; dx < side; dx++)
            autocorrelation[dy * side + dx] = correlate(normalised, normalised, p->resW, p->resH, dx + pd->minShift, dy + pd->minShift);

    jobject preprocessingArrays = getField(env, pixelArrays, "getInputImagePreprocessingPixelArrays",
            "()Lcom/elronix/detector/library/Detector$InputImagePreprocessingPixelArrays;");
    jobject compensationArrays = getField(env, preprocessingArrays, "getCompensationPixelArrays",
            "()Lcom/elronix/detector/library/Detector$CompensationPixelArrays;");
    jobject patternArrays = getField(env, pixelArrays, "getPatternDetectionPixelArrays",
            "()Lcom/elronix/detector/library/Detector$PatternDetectionPixelArrays;");
    float *crop = malloc(sizeof(float) * p->cropW * p->cropH);
    for (int i = 0; i < p->cropW * p->cropH; i++) crop[i] = p->crop[i];
    fill(env, getField(env, preprocessingArrays, "getCroppedImage", "()[I"), crop, p->cropW, p->cropH);
    fill(env, getField(env, preprocessingArrays, "getResizedImage", "()[I"), resized, p->resW, p->resH);
    fill(env, getField(env, preprocessingArrays, "getFilteredImage", "()[I"), normalised, p->resW, p->resH);
    fill(env, getField(env, compensationArrays, "getAutocorrelation", "()[I"), autocorrelation, side, side);
    fill(env, getField(env, compensationArrays, "getTransformedImage", "()[I"), normalised, p->resW, p->resH);
    fill(env, getField(env, patternArrays, "getCrossCorrelation", "()[I"), best, side, side);

    /* The whole capture is kept at a quarter of its size: enough for the logged snapshot. */
    int iw = width / 4, ih = height / 4;
    float *input = malloc(sizeof(float) * (iw * ih > 0 ? iw * ih : 1));
    for (int y = 0; y < ih; y++)
        for (int x = 0; x < iw; x++) input[y * iw + x] = image[(y * 4) * width + x * 4];
    jobject inputBitmap = bitmap(env, input, iw > 0 ? iw : 1, ih > 0 ? ih : 1, 0);

    jobject compensation = newObject(env, PREPROCESSING_RESULT "$CompensationResult",
            "(Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;)V",
            bitmap(env, autocorrelation, side, side, 1), bitmap(env, normalised, p->resW, p->resH, 1));
    jobject preprocessing = newObject(env, PREPROCESSING_RESULT,
            "(L" PREPROCESSING_RESULT "$Value;Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;L"
            PREPROCESSING_RESULT "$CompensationResult;)V",
            enumValue(env, PREPROCESSING_RESULT "$Value", meanValid ? "SUCCEEDED" : "INVALID_IMAGE_MEAN"),
            bitmap(env, crop, p->cropW, p->cropH, 0), bitmap(env, resized, p->resW, p->resH, 0),
            bitmap(env, normalised, p->resW, p->resH, 1), compensation);
    int peakX = bestCell % side, peakY = bestCell / side;
    jobject snr = newObject(env, CROSS_CORRELATION "$Snr", "(FLandroid/graphics/Point;)V",
            (jdouble) bestSnr, point(env, peakX, peakY));
    jobject variation = newObject(env, CROSS_CORRELATION "$PatternVariation", "(ILandroid/graphics/Point;)V",
            bestPattern, point(env, peakX + pd->minShift, peakY + pd->minShift));
    jobject crossCorrelation = newObject(env, CROSS_CORRELATION,
            "(L" CROSS_CORRELATION "$Snr;L" CROSS_CORRELATION "$PatternVariation;Landroid/graphics/Bitmap;)V",
            snr, variation, bitmap(env, best, side, side, 1));
    jobject patternResult = newObject(env, PATTERN_RESULT, "(L" PATTERN_RESULT "$Value;L" CROSS_CORRELATION ";)V",
            enumValue(env, PATTERN_RESULT "$Value", value), crossCorrelation);
    jobject result = newObject(env, RESULT,
            "(ZZL" PREPROCESSING_RESULT ";L" PATTERN_RESULT ";Landroid/graphics/Bitmap;)V",
            (jboolean) positive, (jboolean) JNI_TRUE, preprocessing, patternResult, inputBitmap);

    free(resized); free(normalised); free(indexes); free(surface); free(best); free(autocorrelation); free(crop); free(input);
    return result;
}

/* BufferNativeUtils: gray is 0.299 R + 0.587 G + 0.114 B; ARGB buffers hold the bytes A, R, G, B. */
static unsigned char gray(const unsigned char *argb) {
    return (unsigned char) ((299 * argb[1] + 587 * argb[2] + 114 * argb[3] + 500) / 1000);
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_BufferNativeUtils_cvArgbByteBufferToGrayByteBuffer(JNIEnv *env,
        jclass c, jobject input, jint width, jint height, jobject output) {
    const unsigned char *in = (*env)->GetDirectBufferAddress(env, input);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, output);
    for (int i = 0; i < width * height; i++) out[i] = gray(in + 4 * i);
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_BufferNativeUtils_cvConvertARGBByteBufferToGrayScale01FloatBuffer(
        JNIEnv *env, jclass c, jobject input, jobject output, jint width, jint height) {
    const unsigned char *in = (*env)->GetDirectBufferAddress(env, input);
    float *out = (*env)->GetDirectBufferAddress(env, output);
    for (int i = 0; i < width * height; i++) out[i] = gray(in + 4 * i) / 255.0f;
}

/* rgba: the output holds R, G, B, A bytes (what copyPixelsFromBuffer reads on a little-endian device), else A, R, G, B. */
JNIEXPORT void JNICALL Java_com_elronix_detector_library_BufferNativeUtils_cvConvertGrayBufferToARGBBuffer(JNIEnv *env,
        jclass c, jobject input, jobject output, jint width, jint height, jboolean rgba) {
    const unsigned char *in = (*env)->GetDirectBufferAddress(env, input);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, output);
    for (int i = 0; i < width * height; i++) {
        unsigned char *o = out + 4 * i;
        o[0] = o[1] = o[2] = o[3] = in[i];
        o[rgba ? 3 : 0] = 255;
    }
}

/* Crops, then resizes by area averaging to outW x outH, values from 0 to 1. addDelta adds half a gray level. */
static void cropResize(const unsigned char *in, int width, int height, float *out, int offX, int offY,
        int cropW, int cropH, int outW, int outH, int addDelta) {
    for (int y = 0; y < outH; y++)
        for (int x = 0; x < outW; x++) {
            int ya = offY + y * cropH / outH, yb = offY + (y + 1) * cropH / outH;
            int xa = offX + x * cropW / outW, xb = offX + (x + 1) * cropW / outW;
            if (yb <= ya) yb = ya + 1;
            if (xb <= xa) xb = xa + 1;
            float sum = 0;
            int n = 0;
            for (int sy = ya; sy < yb && sy < height; sy++)
                for (int sx = xa; sx < xb && sx < width; sx++, n++)
                    sum += gray(in + 4 * (sy * width + sx));
            float v = n ? (sum / n + (addDelta ? 0.5f : 0)) / 255.0f : 0;
            out[y * outW + x] = v > 1 ? 1 : v;
        }
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_BufferNativeUtils_cvCropArgbByteBufferAndConvertToGrayscale01FloatBuffer(
        JNIEnv *env, jclass c, jobject input, jint width, jint height, jobject output, jint offX, jint offY, jint cropW,
        jint cropH, jint outW, jint outH, jboolean addDelta) {
    cropResize((*env)->GetDirectBufferAddress(env, input), width, height, (*env)->GetDirectBufferAddress(env, output),
               offX, offY, cropW, cropH, outW, outH, addDelta);
}

JNIEXPORT void JNICALL Java_com_elronix_detector_library_BufferNativeUtils_cvFloatBufferToGrayByteBuffer(JNIEnv *env,
        jclass c, jobject input, jint width, jint height, jobject output) {
    const float *in = (*env)->GetDirectBufferAddress(env, input);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, output);
    for (int i = 0; i < width * height; i++) {
        float v = in[i] * 255 + 0.5f;
        out[i] = (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
    }
}
