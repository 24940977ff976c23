/*
 * Persists a Measurement together with its related rows and image files. Every public entry point
 * runs the same order: prepareMeasurement stamps account, version, UUID and upload state;
 * validateAndStoreState saves the record; the variant-specific savers for detections, pile
 * targets, height lines or truck targets follow; and saveFiles always runs last, moving or copying
 * the captured image into the measurement's picture path. The variants differ only in which
 * related lists they pass to the injected repositories.
 */
package ee.almemex.util;

import android.content.Context;

import ee.almemex.inject.Injector;
import ee.almemex.models.Bounds;
import ee.almemex.models.IntPair;
import ee.almemex.models.IntTriple;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Measurement;

import java.util.List;
import java.util.UUID;

public class MeasurementSaver {

  public static void saveMeasurementBasic (Context context, Measurement measurement, String filePath) {
    prepareMeasurement(context, measurement);
    validateAndStoreState(measurement, false);
    saveFiles(context, measurement, filePath, null, false);
  }

  /**
   * tagDiameters is passed on unchecked, while tagBounds may be null to skip saving height lines.
   */
  public static void saveMeasurementWithTags (Context context, Measurement measurement, List<IntPair> tagDiameters,
                                              List<Bounds> tagBounds, String filePath,
                                              String jpegFile, boolean useCopy, boolean willBeUpdated) {
    prepareMeasurement(context, measurement);
    validateAndStoreState(measurement, willBeUpdated);
    saveRecords(measurement, tagDiameters);
    if(tagBounds != null) {
      saveTags(measurement, tagBounds);
    }
    saveFiles(context, measurement, filePath, jpegFile, useCopy);
  }

  public static void saveMeasurementComplete(Context context, Measurement measurement,
                                             List<LogDetection> logDetections, List<IntPair> tagDiameters,
                                             List<Bounds> tagBounds, String filePath,
                                             String jpegFile, boolean useCopy, boolean willBeUpdated) {
    prepareMeasurement(context, measurement);
    validateAndStoreState(measurement, willBeUpdated);
    saveLogDetections(measurement, logDetections);
    saveRecords(measurement, tagDiameters);
    if(tagBounds != null) {
      saveTags(measurement, tagBounds);
    }
    saveFiles(context, measurement, filePath, jpegFile, useCopy);
  }

  /**
   * The same steps as saveMeasurementComplete, except that no height lines are saved.
   */
  public static void saveMeasurementFull (Context context, Measurement measurement, List<LogDetection> logDetections, List<IntPair> tagDiameter, String origFile,
                                          String jpegFile, boolean isCopy, boolean willBeUpdated) {
    prepareMeasurement(context, measurement);
    validateAndStoreState(measurement, willBeUpdated);
    saveLogDetections(measurement, logDetections);
    saveRecords(measurement, tagDiameter);
    saveFiles(context, measurement, origFile, jpegFile, isCopy);
  }

  public static void saveMeasurementDetections (Context context, Measurement measurement, List<LogDetection> logDetections, String filePath,
                                                String jpegFile, boolean useCopy, boolean willBeUpdated) {
    prepareMeasurement(context, measurement);
    validateAndStoreState(measurement, willBeUpdated);
    saveLogDetections(measurement, logDetections);
    saveFiles(context, measurement, filePath, jpegFile, useCopy);
  }

  /**
   * Sends an IntTriple list to truckTargets rather than the IntPair list used for pile targets.
   */
  public static void saveMeasurementWithMedia (Context context, Measurement measurement, List<IntTriple> tagDiameters, String filePath, String jpegFile,
                                               boolean useCopy, boolean willBeUpdated) {
    prepareMeasurement(context, measurement);
    validateAndStoreState(measurement, willBeUpdated);
    saveMedia(measurement, tagDiameters);
    saveFiles(context, measurement, filePath, jpegFile, useCopy);
  }

  public static void saveMeasurementWithFiles (Context context, Measurement measurement, String filePath, String jpegFile,
                                               boolean useCopy, boolean willBeUpdated) {
    prepareMeasurement(context, measurement);
    validateAndStoreState(measurement, willBeUpdated);
    saveFiles(context, measurement, filePath, jpegFile, useCopy);
  }

  /**
   * A UUID is assigned only when missing, so saving an existing measurement again keeps its
   * identifier. The uploaded flag and the attempt counter are reset to 0 on every save.
   */
  private static void prepareMeasurement (Context context, Measurement measurement) {
    measurement.setVersionCode(DeviceUtils.getVersionCode(context));
    measurement.setAccountId(Injector.component().profileRepository().getCurrentId(context));
    if (measurement.getUuid() == null) measurement.setUuid(UUID.randomUUID().toString());
    measurement.setUploaded(0);
    measurement.setUploadAttempts(0);
  }

  private static void validateAndStoreState (Measurement measurement, boolean willBeUpdated) {
    // A null or zero hash is only reported to Bugsnag; the save still goes ahead.
    if (measurement.getImageHash() == null || measurement.getImageHash() == 0)
      BugsnagReporter.logException(new RuntimeException("Saving measurement with invalid hash: " + measurement.getImageHash()));
    // Runs before any related-row saver, which receive the same measurement object afterwards.
    Injector.component().measurementStore().save(measurement, willBeUpdated);
  }

  private static void saveLogDetections (Measurement measurement, List<LogDetection> logs) {
    Injector.component().logDetections().saveDetections(measurement, logs);
  }

  private static void saveRecords (Measurement measurement, List<IntPair> tagDiameters) {
    Injector.component().pileTargets().replaceForMeasurement(measurement, tagDiameters);
  }

  private static void saveTags (Measurement measurement, List<Bounds> tagBounds) {
    Injector.component().pileHeights().saveHeightLines(measurement, tagBounds);
  }

  private static void saveMedia (Measurement measurement, List<IntTriple> tagDiameters) {
    Injector.component().truckTargets().replaceForMeasurement(measurement, tagDiameters);
  }

  /**
   * filePath must be non-null because equals is called on it.
   */
  private static void saveFiles (Context context, Measurement measurement, String filePath, String jpegFile, boolean useCopy) {
    String pictureFile = PictureFiles.getPictureFilePath(context, measurement);

    // Decision table. With a path differing from the target and useCopy false, the image is moved,
    // and the JPEG is moved too when given. With useCopy true, the image is copied, jpegFile is
    // ignored and a preview thumbnail is built from the target. With the path already equal to the
    // target and useCopy false, a thumbnail is built only when jpegFile is null; otherwise nothing
    // happens.
    boolean move = !filePath.equals(pictureFile) && !useCopy;
    boolean copyJpeg = move && jpegFile != null;
    boolean setPreviewThumbnail = useCopy || jpegFile == null;

    if (move) {
      FileUtils.moveFileQuietly(filePath, pictureFile);
    } else if (useCopy) {
      FileUtils.copyFileQuietly(filePath, pictureFile);
    }

    if (copyJpeg) {
      FileUtils.moveFileQuietly(jpegFile, PictureFiles.getPictureJpegPath(context, measurement));
    } else if (setPreviewThumbnail) {
      PictureFiles.savePreviewThumbnail(context, pictureFile, measurement);
    }
  }

}
