/*
 * Static helpers that query the device and the app through Android APIs: storage space and count,
 * permissions, package info, screen sizes, identifiers and system settings. It also holds actions
 * that open the app's settings page, build FileProvider URIs and restart the app. A restart goes
 * through createRestartIntent and then launchAndExit, which starts the intent, finishes an
 * Activity context and ends the process. Storage paths come from StorageKt, and the device id
 * suffix comes from BaseInjector's component.
 */
package ee.almemex.util;

import ee.almemex.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ee.almemex.inject.BaseInjector;

import java.io.File;

public class DeviceUtils {
  public static boolean hasMultipleStorages(Context context) {
    // Two or more external directories reported by StorageKt count as multiple storages.
    return StorageKt.getExternalDirs(context).size() >= 2;
  }

  public static boolean isStorageLow(Context context) {
    // Before KitKat the check always reports false and never touches the file system.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return false;
    }
    String path = StorageKt.getStoragePath(context);
    Double availableMb = getAvailableMegabytes(new File(path));
    // Low means less than 25 megabytes free at the app's storage path.
    return availableMb != null && availableMb < 25;
  }

  public static boolean hasPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static int getVersionCode(Context context) {
    int versionCode = 0;
    try {
      versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
          .versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package leaves versionCode at 0 after the stack trace is printed.
      e.printStackTrace();
    }
    return versionCode;
  }

  public static Double getAvailableMegabytes(File file) {
    try {
      StatFs statfs = new StatFs(file.getPath());
      long blockSize = statfs.getBlockSize();
      long availableBlocks = statfs.getAvailableBlocks();
      // The division is integer division before the cast. For example, 3000 blocks of 4096 bytes
      // is 12,288,000 bytes, which gives 11.0 rather than 11.72.
      return (double) (availableBlocks * blockSize / 1048576L);
    } catch (Exception e) {
      // Any failure, such as a path StatFs cannot read, is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  public static boolean isUsbConnected(Context context) {
    // A null receiver returns the current sticky broadcast without registering anything.
    Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    if (intent == null) {
      return false;
    }
    return intent.getExtras().getBoolean("connected", false);
  }

  public static String getDeviceIdentifier(Context context) {
    String androidId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);

    String distPrefix = BaseInjector.component().getDistPrefix();

    // Only the first 9 characters of ANDROID_ID are kept before the injected prefix is appended.
    // For example, "0123456789abcdef" becomes "012345678" followed by the prefix.
    if (androidId.length() > 9) {
      androidId = androidId.substring(0, 9);
    }

    return androidId + distPrefix;
  }

  /**
   * Model, Android version, app version code and device id in one line, e.g. for a mail subject.
   */
  public static String getDeviceInfo(Context context) {
    return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
        + ", version " + getVersionCode(context) + ", " + getDeviceIdentifier(context);
  }

  public static void openAppSettings(Context context) {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // A package: URI makes the details screen open for this app.
    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
    intent.setData(uri);
    context.startActivity(intent);
  }

  public static boolean isPermissionPermanentlyDenied(Activity activity,
      String permission) {
    // This is also true for a permission that has never been requested, because the rationale
    // check returns false in that case too.
    return !hasPermission(activity, permission) &&
        !activity.shouldShowRequestPermissionRationale(permission);
  }

  public static void restartAndUnregister(Context context, Class<?> launchedFrom) {
    Intent intent = createRestartIntent(context, launchedFrom);
    // The launched activity receives both is_restart and unregister as true.
    intent.putExtra("unregister", true);
    launchAndExit(context, intent);
  }

  public static void launchAndExit(Context context, Intent intent) {
    context.startActivity(intent);
    if (context instanceof Activity) {
      ((Activity) context).finish();
    }
    // exit ends the process, so the intent has to be started and the activity finished before this
    // line; nothing after the call runs.
    Runtime.getRuntime().exit(0);
  }

  public static void restartApp(Context context, Class<?> launchedFrom) {
    launchAndExit(context, createRestartIntent(context, launchedFrom));
  }

  public static Intent createRestartIntent(Context context, Class<?> launchedFrom) {
    Intent intent = new Intent(context, launchedFrom);
    // NEW_TASK lets a non-Activity context start the activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("is_restart", true);
    return intent;
  }

  public static Uri getFileUri(Context context, File file) {
    String packageName = context.getApplicationContext().getPackageName();
    // The authority is the package name plus ".fileProvider", and it must match a FileProvider
    // declared for the app.
    return FileProvider.getUriForFile(context, packageName + ".fileProvider", file);
  }

  public static Uri getFileUriForPath(Context context, String path) {
    return getFileUri(context, new File(path));
  }

  public static int getVisibleDisplayHeight(Activity activity) {
    Rect r = new Rect();
    View rootView = activity.getWindow().getDecorView();
    // The visible frame leaves out areas covered by system bars or the soft keyboard.
    rootView.getWindowVisibleDisplayFrame(r);
    return r.height();
  }

  public static int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }

  public static String getInstallerPackageName2(Context context) {
    PackageManager pm = context.getPackageManager();
    return pm.getInstallerPackageName(context.getPackageName());
  }

  public static int getSmallestScreenWidthDp(Context context) {
    Resources resources = context.getResources();
    int smallestScreenWidthDp = resources.getConfiguration().smallestScreenWidthDp;
    // A value of 0 means the configuration gives no width. The fallback converts a dimension
    // resource from pixels to dp and rounds up, so 960 px at density 2.0 gives 480.
    if (smallestScreenWidthDp == 0) {
      float dimension = resources.getDimension(R.dimen.smallestScreenWidth);
      final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      return (int) Math.ceil(dimension / displayMetrics.density);
    } else {
      return smallestScreenWidthDp;
    }
  }

  public static boolean isPackageInstalled(Context context, String packageName) {
    try {
      // getApplicationInfo throws NameNotFoundException when the package is not installed, and
      // that maps to false.
      context.getPackageManager().getApplicationInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static boolean isAutoRotateEnabled(Context context) {
    int rotate = Settings.System.getInt(context.getContentResolver(),
        Settings.System.ACCELEROMETER_ROTATION, 0);
    // If the setting is missing, the default of 0 is read, which counts as auto-rotate off.
    return rotate == 1;
  }

  public static boolean isOnMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public static void runOnMainThread(Runnable runnable) {
    // The runnable is always posted for later, even when the caller is already on the main thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(runnable);
  }

  public static boolean isPhone(Context context) {
    final int smallestScreenWidthDp = getSmallestScreenWidthDp(context);
    // 600+ is tablet
    return smallestScreenWidthDp < 600;
  }

  public static int getMaxScreenDp(Context context) {
    Resources resources = context.getResources();
    // The larger of width and height in dp, so the result does not depend on orientation.
    return Math.max(resources.getConfiguration().screenWidthDp, resources
        .getConfiguration().screenHeightDp);
  }
}
