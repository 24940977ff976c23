/*
 * Builds file and directory paths for measurement pictures and the picture database, on top of
 * StoragePaths. Pictures live under a storage root, or an existing drive path, in a folder for the
 * group id and an optional storage subfolder. Preview JPEGs go into a matching tree under the
 * app's files directory. makeNameUnique probes the picture directory to choose a free file name,
 * and the other methods resolve storage names through StorageRepository.
 */
package ee.almemex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import ee.almemex.R;
import ee.almemex.models.Measurement;
import ee.almemex.models.Storage;
import ee.almemex.repo.StorageRepository;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PictureFiles extends StoragePaths {

	public static String getPictureJpegPath(Context context, Measurement measurement) {
		// The preview always ends in ".jpg", whatever the measurement's extension is.
		return getStoredPictureDir(context, measurement) + measurement.getPictureName() + ".jpg";
	}

	// Appends or increments a " - N" suffix until no file with that name exists.
	public static void makeNameUnique(Context context, Measurement measurement) {
		final String name = measurement.getPictureName();
		// The pattern matches names ending in " - " followed by digits. "Pile - 3" captures "3",
		// while "Pile" does not match.
		final Matcher m = Pattern.compile(".+? - (\\d+?)$").matcher(name);
		String newName;
		if (m.matches()) {
			final String g = m.group(1);
			int startAt = Integer.parseInt(g) + 1;
			final String picturesDir = getPictureDirectory(context, measurement);
			while (true) {
				// The trailing digits are replaced, so "Pile - 9" tries "Pile - 10", then "Pile -
				// 11", until a free name is found.
				newName = name.replaceFirst("(\\d+?)$", String.valueOf(startAt++));
				// The check uses the real picture directory and the measurement's own extension,
				// and the loop has no upper limit.
				if (!new File(picturesDir + newName + "." + measurement.getExtension()).exists()) {
					break;
				}
			}
		} else {
			int startAt = 2;
			final String picturesDir = getPictureDirectory(context, measurement);
			while (true) {
				// For an unnumbered name, numbering starts at 2: "Pile" tries "Pile - 2", then
				// "Pile - 3", and so on.
				newName = name + " - " + startAt++;
				if (!new File(picturesDir + newName + "." + measurement.getExtension()).exists()) {
					break;
				}
			}
		}
		// Only the name changes; no file is created, so another caller could still take the chosen
		// name before it is written.
		measurement.setPictureName(newName);
	}

	public static void copyDatabaseTo(Context context, File file) {
		FileUtils.copyFileWithChannels(getInternalDatabaseFile(context), file);
	}

	public static void savePreviewThumbnail(Context context, String savedImagePath, Measurement measurement) {
		// The dimension is truncated to whole pixels and used for both width and height of the
		// sampled decode.
		int previewSize = (int) context.getResources().getDimension(R.dimen.resultsActivity_pileList_preview_size);
		Bitmap preview = FileUtils.decodeSampledBitmapTo(savedImagePath, previewSize, previewSize);
		String previewPath = getPictureJpegPath(context, measurement);
		FileUtils.saveJpeg(preview, previewPath);
	}

	public static String getActivePicturesDir(Context context) {
		return getTemporaryImagesDir(context) + "Active/";
	}

	public static String getActivePicturePath(Context context, String suffix) {
		// A null suffix gives "active.jpg", and "_1" gives "active_1.jpg".
		String filename = "active" + (suffix == null ? "" : suffix) + ".jpg";
		return getActivePicturesDir(context) + filename;
	}

	public static File getExternalDatabaseFile() {
		final File exDir = Environment.getExternalStorageDirectory();
		// The database copy sits directly at the root of the external storage directory.
		return new File(exDir, "PictureDB.sqlite");
	}

	public static File getInternalDatabaseFile(Context context) {
		// On a device this is /data/data/<package>/databases/PictureDB, where the helper opens it.
		return context.getDatabasePath("PictureDB");
	}

	public static String getDitchImagePath(Context context) {
		return getTemporaryImagesDir(context) + "ditch.jpg";
	}

	public static String getMeasurementDir(Context context, int groupId, Storage storage) {
		return getMeasurementDirIn(context, groupId, storage, null);
	}

	public static String getMeasurementDirIn(Context context, int groupId, Storage storage, String drivePath) {
		String dir;
		// The drive path is used only when it is non-null and exists; otherwise pictures go under
		// the default storage root.
		String storageRoot = resolveStorageRoot(context, drivePath);
		// Group ids 0 to 3 each map to one folder, and any other id throws.
		switch (groupId) {
			case 1:
				dir = storageRoot + "Incoming/";
				break;
			case 2:
				dir = storageRoot + "Outgoing/";
				break;
			case 0:
				dir = storageRoot + "Inventory/";
				break;
			case 3:
				dir = storageRoot + "Uncategorized/";
				break;
			default:
				throw new IllegalArgumentException("The measurement group '" + groupId + "' does not exist");
		}

		if (storage != null) {
			// The storage name is sanitized because it becomes a folder name.
			dir += FileUtils.sanitizeFileName(storage.getName()) + "/";
		}
		return dir;
	}

	public static String getPictureDirectory(Context context, Measurement measurement) {
		if (measurement.getStorageId() != null) {
			// The storage is looked up by id; if the lookup finds nothing, the path gets no
			// storage subfolder.
			Storage storage = StorageRepository.getInstance(context).findById(measurement.getStorageId());
			return getMeasurementDirIn(context, measurement.getGroupId(), storage, measurement.getDrivePath());
		} else {
			return getMeasurementDirIn(context, measurement.getGroupId(), null, measurement.getDrivePath());
		}
	}

	public static String getPictureFilePath(Context context, Measurement measurement) {
		String picturesDir = getPictureDirectory(context, measurement);
		return buildPictureFilePath(measurement, picturesDir);
	}

	public static String buildPictureFilePath(Measurement measurement, String picturesDir) {
		// Unlike getPictureJpegPath, this path uses the measurement's own extension.
		return picturesDir + measurement.getPictureName() + "." + measurement.getExtension();
	}

	/**
	 * Uses the same group-to-folder mapping as getMeasurementDirIn, but always under the app's
	 * files directory, with no drive path.
	 */
	public static String getStoredMeasurementDir(Context context, int groupId, Storage storage) {
		String dir;
		String filesDir = StoragePaths.getFilesDirPath(context);
		switch (groupId) {
			case 1:
				dir = filesDir + "Incoming/";
				break;
			case 2:
				dir = filesDir + "Outgoing/";
				break;
			case 0:
				dir = filesDir + "Inventory/";
				break;
			case 3:
				dir = filesDir + "Uncategorized/";
				break;
			default:
				throw new IllegalArgumentException("The measurement group '" + groupId + "' does not exist");
		}

		if (storage != null) {
			// Keep the original name
			dir += storage.getName() + "/";
		}
		return dir;
	}

	/**
	 * Mirrors getPictureDirectory, but for the preview tree under the files directory.
	 */
	public static String getStoredPictureDir(Context context, Measurement measurement) {
		if (measurement.getStorageId() != null) {
			Storage storage = StorageRepository.getInstance(context).findById(measurement.getStorageId());
			return getStoredMeasurementDir(context, measurement.getGroupId(), storage);
		} else {
			return getStoredMeasurementDir(context, measurement.getGroupId(), null);
		}
	}
}
