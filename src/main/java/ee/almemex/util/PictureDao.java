/*
 * Reads and updates picture and storage rows through the app's content provider and moves a
 * picture's files on disk. getGroupsForAccount returns the current profile's storages, and
 * getPicturesByStorage takes such a list to collect the pictures with upload state 3 stored in
 * each. moveToDefaultStorage relocates a picture's image and JPEG files to the paths derived
 * without its storage id, and resetUploadState clears the row's storage id and upload state.
 * Cursor columns are read by position, so the reads depend on the order of the column arrays used
 * in each query.
 */
package ee.almemex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ee.almemex.db.MeasurementDatabaseHelper;
import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.models.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureDao {
    /**
     * Read positionally in getPicturesByStorage, so changing this order requires changing those
     * reads too.
     */
    public static final String[] columns = {
            "_id",
            "group_id",
            "picture_name",
            "extension",
            "storage_id",
            "drive_path"};

    /**
     * Returns null for a null list and an empty list for an empty one. One query is run per
     * storage, and results are appended in the order of the given list.
     */
    public static List<Measurement> getPicturesByStorage(Context context, List<Storage> grp) {
        List<Measurement> measurements = new ArrayList<>();
        if (grp == null)
            return null;
        for (int i = 0; i < grp.size(); i++) {
            String selection = "uploaded = 3 AND storage_id = " + grp.get(i).getId();
            String sortOrder = null;

            Cursor cur = context.getContentResolver().query(MyContentProvider.measurementUri, columns, selection, null, sortOrder);

            while (cur.moveToNext()) {
                Measurement m = new Measurement();
                int j = 0;
                m.setMeasurementId(cur.getInt(j++));
                m.setGroupId(cur.getInt(j++));
                m.setPictureName(cur.getString(j++));
                m.setExtension(cur.getString(j++));
                m.setStorageId(cur.getInt(j++));
                m.setDrivePath(cur.getString(j++));
                measurements.add(m);
            }
            cur.close();
        }
        return measurements;
    }

    /**
     * Filters by the current profile's account id and sorts newest first by last_modified. Columns
     * 0 to 7 are read in the order of STORAGE_COLUMNS.
     */
    public static List<Storage> getGroupsForAccount(Context context) {
        String selection = "account_id=" + Injector.component().profileRepository().getCurrentId(context);
        String sortOrder = "last_modified DESC";
        Cursor cur = context.getContentResolver().query(MyContentProvider.storagesUri, MeasurementDatabaseHelper.STORAGE_COLUMNS, selection, null, sortOrder);
        List<Storage> grps = new ArrayList<>();
        while(cur.moveToNext()) {
            Storage s = new Storage();
            // Column 8 of STORAGE_COLUMNS holds the hidden flag. It is read first so visible rows
            // are skipped before their other fields are read.
            s.setHidden(cur.getInt(8));
            if (!s.isHidden())
                continue;

            int j = 0;
            s.setStorageId(cur.getInt(j++));
            s.setName(cur.getString(j++));
            s.setSerialNumber(cur.getString(j++));
            s.setLocation(cur.getString(j++));
            s.setLength(cur.getDouble(j++));
            s.setWidth(cur.getDouble(j++));
            s.setTimestamp(cur.getLong(j++));
            s.setFillLevel(cur.getDouble(j++));
            grps.add(s);
        }
        cur.close();
        return grps;
    }

    /**
     * Does nothing unless both the image file and the JPEG file exist. The copy keeps name, drive
     * path, extension and group but leaves the storage id unset, so the new paths are computed
     * without it. The image is moved before the JPEG, so if the second move fails the first has
     * already happened.
     */
    public static void moveToDefaultStorage(Context context, Measurement m) {
        String image_path = PictureFiles.getPictureFilePath(context, m);
        String jpeg_path = PictureFiles.getPictureJpegPath(context, m);
        if (!FileUtils.exists2(image_path) || !FileUtils.exists2(jpeg_path)) {
            return;
        }
        Measurement def_m = new Measurement();
        def_m.setPictureName(m.getPictureName());
        def_m.setDrivePath(m.getDrivePath());
        def_m.setExtension(m.getExtension());
        def_m.setGroupId(m.getGroupId());

        String new_image_path = PictureFiles.getPictureFilePath(context, def_m);
        String new_jpeg_path = PictureFiles.getPictureJpegPath(context, def_m);

        try {
            FileUtils.moveFile(image_path, new_image_path);
            FileUtils.moveFile(jpeg_path, new_jpeg_path);
        } catch (IOException e) {
            throw new IllegalStateException("Error moving to default storage", e);
        }
    }

    /**
     * Only the file rows are changed; the files themselves are not moved here.
     */
    public static void resetUploadState(Context context, Integer picturesId) {
        ContentValues cv = new ContentValues();
        cv.put("storage_id", (Integer)null);
        cv.put("uploaded", 0);
        String sel = "_id" + "=" + picturesId;
        context.getContentResolver().update(MyContentProvider.measurementUri, cv, sel,	null);
    }
}
