package ee.almemex.measure;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A small photo of a pile as the camera would give it: light log ends on a dark background, some of
 * them with a QR code label.
 */
final class TestPictures {
    static final int WIDTH = 900;
    static final int HEIGHT = 600;
    static final int RADIUS = 45;
    /** Side of each QR code in pixels. */
    static final int QR_SIDE = 42;

    private TestPictures() {
    }

    /** Centres of the log ends, a 5 x 3 grid. */
    static List<Point> logCentres() {
        List<Point> centres = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                centres.add(new Point(230 + col * 110, 180 + row * 110));
            }
        }
        return centres;
    }

    /** Writes the photo; the first qrCount log ends carry the codes "log-1", "log-2", .... */
    static File write(File file, int qrCount) throws WriterException {
        Mat image = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(40, 45, 50));
        List<Point> centres = logCentres();
        for (Point centre : centres) {
            Imgproc.circle(image, centre, RADIUS, new Scalar(170, 205, 225), -1);
        }
        for (int i = 0; i < qrCount; i++) {
            drawQr(image, centres.get(i), "log-" + (i + 1));
        }
        file.getParentFile().mkdirs();
        Imgcodecs.imwrite(file.getAbsolutePath(), image);
        image.release();
        return file;
    }

    private static void drawQr(Mat image, Point centre, String text) throws WriterException {
        BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        // The writer adds a 4-module quiet zone; the log end's light face is the quiet zone here.
        int[] area = bits.getEnclosingRectangle();
        int modules = area[2];
        double module = (double) QR_SIDE / modules;
        int left = (int) Math.round(centre.x - QR_SIDE / 2.0);
        int top = (int) Math.round(centre.y - QR_SIDE / 2.0);
        Imgproc.rectangle(image, new Rect(left - 4, top - 4, QR_SIDE + 8, QR_SIDE + 8), new Scalar(255, 255, 255), -1);
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (bits.get(area[0] + x, area[1] + y)) {
                    Point p1 = new Point(left + x * module, top + y * module);
                    Point p2 = new Point(left + (x + 1) * module - 1, top + (y + 1) * module - 1);
                    Imgproc.rectangle(image, p1, p2, new Scalar(0, 0, 0), -1);
                }
            }
        }
    }
}
