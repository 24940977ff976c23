/*
 * Checks the database backup helpers against the real PictureDB file. The first test seeds a
 * backups folder beside the database with two empty files aged four days and runs the scheduled
 * backup. It expects the old daily file to be pruned, the weekly one kept, a new copy holding the
 * saved row, and a last-backup time recorded. The second test saves, backs up, saves again and
 * restores, expecting the restore to bring back the one-row state.
 */
package ee.almemex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ee.almemex.NewProcess;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.util.DbBackup;
import ee.almemex.util.PreferencesProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbBackupTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Deleted 0 gives a live row; each call adds one row to the measurement table.
     */
    private void saveMeasurement(String name) {
        Measurement m = new Measurement();
        m.setPictureName(name);
        m.setDeleted(0);
        Injector.component().measurementStore().save(m, false);
    }

    /**
     * Opens the file read-only, counts the measurement rows and closes it, so the check never
     * changes the backup it inspects.
     */
    private long countRows(File db) {
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long count = android.database.DatabaseUtils.queryNumEntries(copy, "measurement");
        copy.close();
        return count;
    }

    @Test
    public void scheduledBackupsCopyTheDatabaseAndPruneOldCopies() {
        saveMeasurement("a");
        // The folder sits next to PictureDB; it is created here so the seed files can be written
        // before any backup has run.
        File backups = new File(context.getDatabasePath("PictureDB").getParentFile(), "backups");
        backups.mkdirs();
        File oldDaily = new File(backups, "PicDbBackupDaily010120");
        File recentWeekly = new File(backups, "PicDbBackupWeekly020120");
        for (File f : new File[] {oldDaily, recentWeekly}) {
            try { assertTrue(f.createNewFile()); } catch (java.io.IOException e) { throw new RuntimeException(e); }
        }
        // Both files are set to 4 · 24 · 3600 · 1000 = 345600000 ms old; the test expects the
        // daily one removed at this age and the weekly one kept.
        oldDaily.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        recentWeekly.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);

        DbBackup.runScheduledBackups(context);

        assertFalse(oldDaily.exists());
        assertTrue(recentWeekly.exists());
        String[] names = backups.list();
        Arrays.sort(names);
        // Three names: the kept weekly file plus two new ones; after sorting, the test takes the
        // first name as the new daily copy.
        assertEquals(3, names.length);
        File daily = new File(backups, names[0]);
        assertEquals(1, countRows(daily));
        assertTrue(PreferencesProvider.getDefaultPreferences(context).getLong("last_backup_time", 0) > 0);
    }

    @Test
    public void exportThenImportBringsTheSavedDatabaseBack() {
        saveMeasurement("kept");
        DbBackup.backupDatabase(context);
        assertEquals(1, countRows(DbBackup.getPictureDbFile(context)));

        saveMeasurement("later");
        // The second row was saved after the backup, so one row after the restore shows the
        // database came back from the copy.
        DbBackup.restorePictureDb(context);
        assertEquals(1, countRows(context.getDatabasePath("PictureDB")));
    }
}
