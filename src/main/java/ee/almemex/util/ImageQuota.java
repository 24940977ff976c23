/*
 * Tracks an upload allowance stored in preferences under "remainingImages". The setters store a
 * number, and getAvailableImages subtracts the current account's pending measurements from it.
 * canUpload checks that result, except when the profile is not personal.
 */
package ee.almemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;

/**
 * used to calculate the number of images a user has left to upload.
 */
public class ImageQuota {

	/**
	 * calculates the number of available images by fetching all measurements that are not uploaded and subtracts
	 * the count from the current "remainingImages" value
	 */
	public static int getAvailableImages(Context context) {
		String select = "account_id = " + Injector.component().profileRepository().getCurrentId(context);
		String notSynced = "(" + "api_measurement_id = 0 " + " OR " + "api_measurement_id IS NULL " + ")";

		// Counts rows that have a volume, are not flagged uploaded and have no server id. For
		// example, remainingImages 5 with 2 such rows gives 3.
		Cursor cursor = context.getContentResolver().query(MyContentProvider.measurementUri, null, "volume IS NOT NULL AND uploaded != 1 AND " + select + " AND " + notSynced, null, null);

		int notUploadedImageCount = cursor.getCount();
		cursor.close();

		SharedPreferences pref = PreferencesProvider.getPreferences(context);
		// A missing key reads as 0, so any pending rows make the result negative.
		int remainingImages = pref.getInt("remainingImages", 0);
		return remainingImages - notUploadedImageCount;
	}

	public static boolean canUpload(Context context) {
		SharedPreferences preferences = PreferencesProvider.getPreferences(context);
		boolean isPersonal = preferences.getBoolean("is_personal", true);

		// is_personal defaults to true, so the quota applies unless false was stored.
		if (!isPersonal) return true;

		int availableImages = getAvailableImages(context);
		return (availableImages > 0);
	}

	private static void writeRemainingImages(int remainingImages, SharedPreferences preferences) {
		preferences.edit()
				.putInt("remainingImages", remainingImages)
				.apply();
	}

	public static void setRemainingImages(Context context, int remainingImages) {
		SharedPreferences preferences = PreferencesProvider.getPreferences(context);
		writeRemainingImages(remainingImages, preferences);
	}

	/**
	 * Writes to the preferences returned for accountId rather than those from getPreferences,
	 * which are the ones getAvailableImages reads.
	 */
	public static void setRemainingImagesForAccount(Context context, int remainingImages, int accountId) {
		SharedPreferences sharedPreferencesById = PreferencesProvider.getPreferencesById(context, accountId);
		writeRemainingImages(remainingImages, sharedPreferencesById);
	}
}
