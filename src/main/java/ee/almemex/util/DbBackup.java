/*
 * Keeps copies of the app's internal picture database: an external copy under the storage root,
 * dated daily and weekly snapshots in a "backups" folder beside the internal file, and timestamped
 * safety copies taken before each overwrite. backupDatabase first renames nothing but copies the
 * current external file to an "_exp" name, then overwrites the external file with the internal
 * database; restorePictureDb does the mirror image, saving the internal database to an "_imp" name
 * before copying the external file over it. runScheduledBackups reads the last backup times from
 * default shared preferences, writes due snapshots, records the new times and then prunes old
 * snapshots.
 */
package ee.almemex.util;

import android.content.Context;
import android.content.SharedPreferences;

import ee.almemex.db.MeasurementDatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DbBackup {

  /**
   * Preserves the external copy that backupDatabase is about to overwrite, under the same path
   * plus "_exp" and the current time in milliseconds, so repeated exports never reuse a name.
   */
  private static void copyToExport (Context context) {
    File dbFile = getPictureDbFile(context);
    File exportFile = new File(dbFile.toString() + "_exp" +
        System.currentTimeMillis());

    FileUtils.copyFileWithChannels(dbFile, exportFile);
  }

  private static void copyToImport (Context context) {
    File endFile = PictureFiles.getInternalDatabaseFile(context);
    File beginFile = new File(getPictureDbFile(context).toString() + "_imp" +
        System.currentTimeMillis());
    // The "_imp" file sits in the external dbBackup folder, which may not exist yet on a first
    // restore, so its parent is created before copying the internal database there.
    beginFile.getParentFile().mkdirs();

    FileUtils.copyFileWithChannels(endFile, beginFile);
  }

  private static void backupDaily (Context context) {
    File dbFile = dailyBackupFile(context);
    PictureFiles.copyDatabaseTo(context, dbFile);
  }

  private static void backupWeekly (Context context) {
    File dbFile = weeklyBackupFile(context);
    PictureFiles.copyDatabaseTo(context, dbFile);
  }

  /**
   * Selects files by substring of the name, so the type strings must not contain one another,
   * which "PicDbBackupDaily" and "PicDbBackupWeekly" don't. Age comes from lastModified. With days
   * = 3 the limit is 3*86,400*1000 = 259,200,000 ms; the product is formed as an int before the
   * final multiply by 1000L.
   */
  private static void deleteOldBackups (Context context, String backupType, int days) {
    String backupDirectory = getBackupDirectory(context);

    // Check all files in the backup folder and delete backups older than the given number of days.
    File[] files = new File(backupDirectory).listFiles();
    // listFiles returns null when the path is not a readable directory; pruning is then skipped.
    if (files == null) return;
    for (File file : files) {
      if (file.getName().contains(backupType)) {
        long diff = new Date().getTime() - file.lastModified();
        if (diff > days * 24 * 60 * 60 * 1000L) {
          file.delete();
        }
      }
    }
  }

  private static void deleteOldDailyBackups (Context context, int days) {
    deleteOldBackups(context, "PicDbBackupDaily", days);
  }

  private static void deleteOldWeeklyBackups (Context context, int days) {
    deleteOldBackups(context, "PicDbBackupWeekly", days);
  }

  public static void backupDatabase (Context context) {
    copyToExport(context);

    File beginFile = PictureFiles.getInternalDatabaseFile(context);
    File endFile = getPictureDbFile(context);
    endFile.getParentFile().mkdirs();
    FileUtils.copyFileWithChannels(beginFile, endFile);
  }

  private static File buildBackupFile (Context context, String backupType) {
    String dir = getBackupDirectory(context);
    Date date = new java.util.Date();
    SimpleDateFormat sdf = new java.text.SimpleDateFormat("ddMMyy");
    // The name is the directory, the type and the date as ddMMyy with no separator, so every
    // backup of one type made on the same day gets the same name.
    return new File(dir + backupType + sdf.format(date));
  }

  private static File dailyBackupFile (Context context) {
    return buildBackupFile(context, "PicDbBackupDaily");
  }

  private static File weeklyBackupFile (Context context) {
    return buildBackupFile(context, "PicDbBackupWeekly");
  }

  private static String getBackupDirectory (Context context) {
    // Only the last path segment is created with mkdir, which works because the parent is the
    // internal database's own folder.
    String dir = PictureFiles.getInternalDatabaseFile(context).getParent() + "/backups/";
    if (!FileUtils.exists2(dir)) {
      (new File(dir)).mkdir();
    }
    return dir;
  }

  public static File getPictureDbFile (Context context) {
    return new File(StoragePaths.getStorageRoot(context) + "/dbBackup/PictureDB");
  }

  public static void runScheduledBackups (Context context) {
    String backupDir = getBackupDirectory(context);
    File backupDirFile = new File(backupDir);
    backupDirFile.mkdirs();

    long lastBackupTime = PreferencesProvider.getDefaultPreferences(context).
        getLong("last_backup_time", 0L);
    long lastWeeklyBackupTime = PreferencesProvider.getDefaultPreferences(context).
        getLong("last_weekly_backup_time", 0L);

    // Both differences are measured from DateUtils.startOfDay of the stored time. A stored 0
    // (never backed up) gives a very large difference, so the first run writes both snapshots.
    // TimeUnit.DAYS.convert truncates, so 47 hours count as 1 day.
    long todaysDate = DateUtils.startOfDay(lastBackupTime);
    long startOfWeek = DateUtils.startOfDay(lastWeeklyBackupTime);

    int dayDiff = (int)
        TimeUnit.DAYS.convert(System.currentTimeMillis() - todaysDate, TimeUnit.MILLISECONDS);

    int weekDiff = (int)
        TimeUnit.DAYS.convert(System.currentTimeMillis() - startOfWeek, TimeUnit.MILLISECONDS);

    // One editor serves both updates. The second apply, when reached, also carries the daily time
    // already put.
    SharedPreferences.Editor editor = PreferencesProvider.getDefaultPreferences(context).edit();

    if (dayDiff >= 1) {
      backupDaily(context);
      editor.putLong("last_backup_time", System.currentTimeMillis());
      editor.apply();
    }

    if (weekDiff >= 7) {
      backupWeekly(context);
      editor.putLong("last_weekly_backup_time", System.currentTimeMillis());
      editor.apply();
    }

    // Pruning runs on every call, whether or not a snapshot was written: daily files older than 3
    // days and weekly files older than 30 days.
    deleteOldDailyBackups(context, 3);
    deleteOldWeeklyBackups(context, 30);
  }

  public static void restorePictureDb (Context context) {
    copyToImport(context);

    File endFile = PictureFiles.getInternalDatabaseFile(context);
    File beginFile = getPictureDbFile(context);
    // The internal database is overwritten with the external copy only after copyToImport has
    // saved the current one.
    FileUtils.copyFileWithChannels(beginFile, endFile);

    // open the restored database
    new MeasurementDatabaseHelper(context).getWritableDatabase();
  }

}
