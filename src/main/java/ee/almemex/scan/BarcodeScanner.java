/*
 * Camera preview view that decodes barcodes from preview frames with a ZXing MultiFormatReader
 * whose format hints are set once, at construction. startScanning stores a result handler and
 * resumes the preview. While a handler is set, onPreviewFrame rotates portrait frames and crops
 * them to the framing rectangle. It then tries a normal decode, followed by an inverted one. On
 * success it posts to the main thread to stop the preview and hand the result to the handler. On
 * failure it asks the camera for one more frame.
 */
package ee.almemex.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import me.dm7.barcodescanner.core.BarcodeScannerView;

import ee.almemex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner extends BarcodeScannerView {
	/**
	 * A static list shared by every instance, and the formats used when allowedFormats is null.
	 */
	public static final List<BarcodeFormat> FORMATS = new ArrayList<BarcodeFormat>();

	static {
		FORMATS.add(BarcodeFormat.AZTEC);
		FORMATS.add(BarcodeFormat.CODABAR);
		FORMATS.add(BarcodeFormat.CODE_39);
		FORMATS.add(BarcodeFormat.CODE_93);
		FORMATS.add(BarcodeFormat.CODE_128);
		FORMATS.add(BarcodeFormat.DATA_MATRIX);
		FORMATS.add(BarcodeFormat.EAN_8);
		FORMATS.add(BarcodeFormat.EAN_13);
		FORMATS.add(BarcodeFormat.ITF);
		FORMATS.add(BarcodeFormat.MAXICODE);
		FORMATS.add(BarcodeFormat.PDF_417);
		FORMATS.add(BarcodeFormat.QR_CODE);
		FORMATS.add(BarcodeFormat.RSS_14);
		FORMATS.add(BarcodeFormat.RSS_EXPANDED);
		FORMATS.add(BarcodeFormat.UPC_A);
		FORMATS.add(BarcodeFormat.UPC_E);
		FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION);
	}

	private MultiFormatReader reader;
	private ResultHandler resultHandler;
	private List<BarcodeFormat> allowedFormats;

	public BarcodeScanner(Context context) {
		super(context);

		setupReader();
	}

	private void setupReader() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// The formats are read only here, so the reader's formats are fixed when the view is
		// constructed.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
		reader = new MultiFormatReader();
		reader.setHints(hints);
	}

	public Collection<BarcodeFormat> getFormats() {
		return allowedFormats == null ? FORMATS : allowedFormats;
	}

	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview(width, height);

		if (rect == null) {
			// With no framing rectangle the frame is skipped. onPreviewFrame then requests the
			// next frame.
			return null;
		}

		try {
			// ZXing throws if the crop rectangle does not fit the frame. That case is caught and
			// reported as null, so the frame is skipped.
			return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
		} catch (Exception e) {}

		return null;
	}

	public void startScanning(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
		super.resumeCameraPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (resultHandler != null) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				int width = size.width;
				int height = size.height;

				if (ViewUtils.getDisplayOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
					int rotationCount = getRotationCount();

					// A rotation count of 1 or 3 means a quarter or three-quarter turn, so width
					// and height are swapped to match the rotated data. For example, a 1280x720
					// preview becomes 720x1280.
					if(rotationCount == 1 || rotationCount == 3) {
						int tmp = width;
						width = height;
						height = tmp;
					}

					data = getRotatedData(data, camera);
				}

				Result rawResult = null;
				LuminanceSource source = buildLuminanceSource(data, width, height);

				if (source != null) {
					BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

					try {
						// Not-found, null-pointer and index errors all count as no result. The
						// reset in finally clears the reader's state before the next attempt.
						rawResult = reader.decodeWithState(bitmap);
					} catch (ReaderException | NullPointerException | ArrayIndexOutOfBoundsException e) {
					} finally {
						reader.reset();
					}

					// second attempt with a transformed source
					if (rawResult == null) {
						// The inverted source lets light-on-dark codes decode.
						LuminanceSource retrySource = source.invert();
						bitmap = new BinaryBitmap(new HybridBinarizer(retrySource));

						try {
							rawResult = reader.decodeWithState(bitmap);
						} catch (NotFoundException re) {
						} finally {
							reader.reset();
						}
					}
				}

				if (rawResult != null) {
					final Result finalRawResult = rawResult;
					Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable() {
						@Override
						public void run() {
							// The handler is taken and cleared before it is called, so only one
							// result is delivered per startScanning. Any later posted Runnable
							// finds null, and onPreviewFrame stops decoding.
							ResultHandler tmpResultHandler = resultHandler;
							resultHandler = null;
							stopCameraPreview();
							if(tmpResultHandler != null) {
								tmpResultHandler.handleResult(finalRawResult);
							}
						}
					});
				} else {
					// The callback is one-shot, so each failed frame must request the next one, or
					// decoding stops.
					camera.setOneShotPreviewCallback(this);
				}
			} catch(RuntimeException e) {
				// The next frame is not requested on this path.
				Log.e("ZXingScannerView", e.toString(), e);
			}
		}
	}

	public void setResultHandler(ResultHandler resultHandler) {
		// Unlike startScanning, this does not resume the camera preview.
		this.resultHandler = resultHandler;
	}

	public interface ResultHandler {
		public void handleResult(Result rawResult);
	}
}
