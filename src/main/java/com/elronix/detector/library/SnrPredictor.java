/*
 * Runs a PyTorch model on a crop of a gray image to predict an SNR value. It also keeps a history
 * of measured versus predicted values and decides from that history whether a sequence counts as a
 * true negative. predictSnr clamps the crop, fills a reused input float buffer through native code
 * and runs the model. predictSnrAndStoreComparison adds a history entry and then notifies
 * listeners. The decision methods read the history against thresholds held in an immutable
 * Settings, and reset clears the history.
 */
package com.elronix.detector.library;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.pytorch.Tensor;

public class SnrPredictor extends PyTorchVisionPredictor {

        /**
         * Called after each new entry is appended, so the callback can read the updated history
         * through the predictor it receives.
         */
        public interface PredictionListener {
            void predictionOccured(SnrPredictor p);
        }
        public void addPredictionListener(PredictionListener l) {
            predictionListeners.add(l);
        }
        public void removePredictionListener(PredictionListener l) {
            predictionListeners.remove(l);
        }
        private final List<PredictionListener> predictionListeners = new ArrayList<>();

        /**
         * Fixed thresholds for the true-negative decision; the no-argument constructor takes the
         * DEFAULT constants.
         */
        public static class Settings {
                public static final float DEFAULT_RATIOFORTRUENEGATIVE = 0.2f;
                public final float RatioForTrueNegative;

                public static final float DEFAULT_THRESHOLDFORDETECTABLERATIOCOMPUTATION = 11.5f;
                public final float ThresholdForDetectableRatioComputation;

                public static final int   DEFAULT_FRAMESPREDICTEDTOSTARTNEGATIVEEVALUATION = 25;
                public final int FramesPredictedToStartNegativeEvaluation;

                public static final float DEFAULT_MAXMEASUREDSNRTOTRIGGERDECISION = 9.0f;
                public final float MaxMeasuredSnrToTriggerDecision;

                public Settings() {
                        this(DEFAULT_RATIOFORTRUENEGATIVE,
                            DEFAULT_THRESHOLDFORDETECTABLERATIOCOMPUTATION,
                            DEFAULT_FRAMESPREDICTEDTOSTARTNEGATIVEEVALUATION,
                            DEFAULT_MAXMEASUREDSNRTOTRIGGERDECISION);
                }

                public Settings(float ratioForTrueNegative,
                         float thresholdForDetectableRatioComputation,
                         int framesPredictedToStartNegativeEvaluation,
                         float maxMeasuredSnrToTriggerDecision) {
                        RatioForTrueNegative = ratioForTrueNegative;
                        ThresholdForDetectableRatioComputation = thresholdForDetectableRatioComputation;
                        FramesPredictedToStartNegativeEvaluation = framesPredictedToStartNegativeEvaluation;
                        MaxMeasuredSnrToTriggerDecision = maxMeasuredSnrToTriggerDecision;
                }
        }
        private final Settings settings;
        /**
         * Field initializers run after super(...) returns, so this buffer is sized from the
         * element count the superclass holds by then; every prediction reuses it and overwrites
         * the previous input.
         */
        private final FloatBuffer inputTensorStorage = BufferNativeUtils.createFloatBufferForNativeUse((int) inputNumberOfElements);

        public SnrPredictor(String modelPath, long[] inputDimensions, Settings settings) {
                super(modelPath, inputDimensions);
                this.settings = settings;
        }

        public float predictSnr(ByteBuffer grayByteBuffer, int bufferWidth, int bufferHeight, Rect cropRectangle) {

                // Shift the crop rectangle so that it stays inside the buffer
                int offsetX =     cropRectangle.left < 0 ? 0 : cropRectangle.left;
                // With a buffer 640 wide, a crop at left 500 and width 200 would end at 700, so it
                // is moved to start at 440; a left of -10 becomes 0, and the crop size itself
                // never changes.
                if (offsetX + cropRectangle.width() > bufferWidth) offsetX = bufferWidth - cropRectangle.width();
                int offsetY =     cropRectangle.top  < 0 ? 0 : cropRectangle.top;
                if (offsetY + cropRectangle.height() > bufferHeight) offsetY = bufferHeight - cropRectangle.height();

                // The crop is resized to the model's input width and height and written as gray
                // values from 0 to 1 into the shared input buffer.
                BufferNativeUtils.cvCropGrayByteBufferAndConvertToGrayscale01FloatBuffer(
                        grayByteBuffer,
                        bufferWidth,
                        bufferHeight,
                        inputTensorStorage,
                        offsetX,
                        offsetY,
                        cropRectangle.width(),
                        cropRectangle.height(),
                        this.getInputWidth(),
                        this.getInputHeight(),
                        true);
                Tensor inputTensor = Tensor.fromBlob(inputTensorStorage, inputDimensions);

                // Only the first model output is returned as the SNR.
                return predict(inputTensor)[0];
        }

        public float predictSnrAndStoreComparison(float measuredSnr, ByteBuffer grayByteBuffer, int bufferWidth, int bufferHeight, Rect cropRectangle) {
                float predictedSnr            =    predictSnr(grayByteBuffer, bufferWidth, bufferHeight, cropRectangle);
                // Listeners run after the append, so they see the new pair as the last entry of
                // the history.
                MeasuredVsPredicted measuredVsPredicted = new MeasuredVsPredicted(measuredSnr, predictedSnr);
                predictions.add(measuredVsPredicted);
                for (PredictionListener l : predictionListeners) l.predictionOccured(this);
                return predictedSnr;
        }

        /**
         * A non-static inner class, so each entry also holds a reference to the predictor that
         * created it.
         */
        public class MeasuredVsPredicted {
                public final float Measured;
                public final float Predicted;
                public MeasuredVsPredicted(float snrWasMeasured, float snrWasPredicted) {
                        Measured  = snrWasMeasured;
                        Predicted = snrWasPredicted;
                }
        }

        private List<MeasuredVsPredicted> predictions = new ArrayList<>();

        /**
         * Without this call, the decision methods count entries from earlier sequences as well.
         */
        public void reset() {
                predictions.clear();
        }

        public boolean areAllBelowMaxMeasuredSnr() {
                // On an empty history allMatch returns true.
                return predictions.stream().allMatch(mvp -> mvp.Measured < settings.MaxMeasuredSnrToTriggerDecision);
        }

        public List<MeasuredVsPredicted> getPredictionsHistory() {
                // Returns the internal list itself, so callers see later additions, and reset
                // clears it for them too.
                return predictions;
        }

        public float getTrueNegativeRatio() {
            // Fraction of entries whose prediction exceeds the threshold: 9 of 30 above 11.5 gives
            // 0.3; an empty history gives 0f divided by 0, which is NaN.
            return ((float)predictions.stream()
                    .filter(mvp -> mvp.Predicted > settings.ThresholdForDetectableRatioComputation)
                    .count()) / predictions.size();
        }

        public boolean isTrueNegative() {
                // With the defaults this needs at least 26 entries, every measured SNR below 9.0
                // and more than 20 percent of predictions above 11.5; the size check runs first,
                // so the ratio is not computed on an empty history.
                return  predictions.size() > settings.FramesPredictedToStartNegativeEvaluation &&
                        areAllBelowMaxMeasuredSnr() &&
                        getTrueNegativeRatio() > settings.RatioForTrueNegative;
        }

        public String getStatusDescription() {
                if (predictions.size() > 0) {
                        MeasuredVsPredicted lastOne = predictions.get(predictions.size() - 1);
                        // Locale.US keeps a dot as the decimal separator; both maxima are taken
                        // over the whole history.
                        return String.format(Locale.US,
                                "Last: p%.2f " +
                                        "m%.2f " +
                                        "N: %d " +
                                        "ratio: %.2f " +
                                        "TrueNeg: %b " +
                                        "maxPred: %.2f " +
                                        "maxMeas: %.2f",
                                lastOne.Predicted,
                                lastOne.Measured,
                                getPredictionsHistory().size(),
                                getTrueNegativeRatio(),
                                isTrueNegative(),
                                predictions.stream().mapToDouble(p -> p.Predicted).max().orElse(-1),
                                predictions.stream().mapToDouble(p -> p.Measured).max().orElse(-1));
                } else {
                        return "no history";
                }
        }

}
