/*
 * Builds path strings for the app's storage areas. These are the storage root from StorageKt, the
 * internal files directory and per-class instance-state files under InstanceState/<class name>.
 * Directory helpers ending in "/" are extended by plain concatenation, while the state paths are
 * joined through File so separators are inserted.
 */
package ee.almemex.util;

import android.content.Context;

import java.io.File;

public class StoragePaths {

	public static String getStorageRoot(Context context) {
		return StorageKt.getStoragePath(context) + "/";
	}

	public static String resolveStorageRoot(Context context, String path) {
		// Falls back to the default root when the given path is null or missing.
		return path == null || !FileUtils.exists2(path) ?
				getStorageRoot(context) : path;
	}

	public static String getInstanceStatePath(Context context, Class<?> from, String name) {
		return joinPath(getClassStateDir(context, from), name);
	}

	public static String getInstanceStateDir(Context context) {
		return joinPath(StoragePaths.getFilesDirPath(context), "InstanceState");
	}
	protected static String joinPath(String path, String name) {
		return new File(path, name).toString();
	}

	public static String getClassStateDir(Context context, Class<?> from) {
		// Using the fully qualified class name keeps each class's state files in its own
		// directory.
		return joinPath(getInstanceStateDir(context), from.getName());
	}

	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public static String getPanoDir(Context context) {
		return getTemporaryImagesDir(context) + "Pano/";
	}

	public static String getPanoImagePath(Context context, int num) {
		// For example, num 3 gives ".../TemporaryImages/Pano/3.jpg".
		return buildNumberedJpgPath(getPanoDir(context), num);
	}
	public static String buildNumberedJpgPath(String path, int num) {
		return path + num + ".jpg";
	}

	public static String getTemporaryImagesDir(Context context) {
		return getStorageRoot(context) + "TemporaryImages/";
	}

	public static String getTutorialStatePath(Context context) {
		return getFilesDirPath(context) + "/tutorialState";
	}

}
