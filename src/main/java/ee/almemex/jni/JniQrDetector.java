package ee.almemex.jni;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ee.almemex.models.Circle;
import ee.almemex.models.QrDetection;

/**
 * Reads the QR codes stuck on log ends. For each candidate log it crops the picture around the
 * log's circle and decodes the crop with ZXing; the code's size is the distance between its
 * outer finder patterns scaled to the full side (7 modules more than their centres' span).
 */
public class JniQrDetector {
    private volatile double progress = 0;

    /**
     * One entry per candidate, null where no code was read.
     */
    public List<QrDetection> detect(long matAddr, List<Circle> candidates) {
        progress = 0;
        // A view of the caller's Mat: the caller owns it, so this wrapper must not delete it when collected.
        Mat image = new Mat(matAddr) {
            @Override
            protected void finalize() {
            }
        };
        Mat gray = new Mat();
        if (image.channels() == 1) {
            image.copyTo(gray);
        } else {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);
        }
        int width = gray.cols();
        int height = gray.rows();
        byte[] pixels = new byte[width * height];
        gray.get(0, 0, pixels);
        gray.release();

        Decoder decoder = new Decoder();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        List<QrDetection> result = new ArrayList<>(candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            Circle c = candidates.get(i);
            int r = (int) Math.ceil(c.r * 1.2) + 2;
            int left = Math.max(0, c.x - r);
            int top = Math.max(0, c.y - r);
            int right = Math.min(width, c.x + r);
            int bottom = Math.min(height, c.y + r);
            QrDetection found = null;
            if (right - left > 8 && bottom - top > 8) {
                LuminanceSource source = new PlanarYUVLuminanceSource(pixels, width, height,
                        left, top, right - left, bottom - top, false);
                try {
                    BitMatrix bits = new BinaryBitmap(new HybridBinarizer(source)).getBlackMatrix();
                    DetectorResult located = new Detector(bits).detect(hints);
                    DecoderResult decoded = decoder.decode(located.getBits(), hints);
                    found = new QrDetection(decoded.getText(), codeSize(located.getPoints(), located.getBits().getHeight()));
                } catch (ReaderException e) {
                    found = null;
                }
            }
            result.add(found);
            progress = 100.0 * (i + 1) / candidates.size();
        }
        progress = 100;
        return result;
    }

    /**
     * The finder pattern centres (bottom-left, top-left, top-right) lie 3.5 modules in from the
     * code's edges, so their span covers (dimension - 7) of its modules.
     */
    private static Double codeSize(ResultPoint[] points, int dimension) {
        double span = (ResultPoint.distance(points[0], points[1]) + ResultPoint.distance(points[1], points[2])) / 2;
        return span * dimension / (dimension - 7);
    }

    /**
     * 0 to 100 for the current detect call.
     */
    public double getProgress() {
        return progress;
    }
}
