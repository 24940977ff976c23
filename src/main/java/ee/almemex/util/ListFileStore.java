package ee.almemex.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.Parcels;

import java.io.File;
import java.util.List;

/**
 * Saves lists to files in the instance state directory so that their
 * contents survive the app being killed.
 */
public class ListFileStore {

	public static boolean hasState(Context context, Class<?> owner, String name) {
		String path = StoragePaths.getInstanceStatePath(context, owner, name);
		return FileUtils.exists2(path);
	}

	public static void deleteState(Context context, Class<?> owner, String name) {
		String path = StoragePaths.getInstanceStatePath(context, owner, name);
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
	public static List loadList(Context context, Class<?> owner, String name) {
		String path = StoragePaths.getInstanceStatePath(context, owner, name);
		if (!FileUtils.exists2(path)) {
			// A missing file gives null, not an empty list.
			return null;
		}
		final byte[] raw = FileUtils.readBytes(path);
		// The path depends on the owner, so the same owner class must be passed here as when the
		// list was saved.
		final Parcelable parcelable = fromParcelBytes(owner.getClassLoader(), raw);
		return (List) Parcels.unwrap(parcelable);
	}

	private static Parcel toParcel(Object list) {
		final Parcelable bundle = Parcels.wrap(list);
		final Bundle base = new Bundle();
		// fromParcelBytes reads the value back under this same key.
		base.putParcelable("key", bundle);
		final Parcel parcel = Parcel.obtain();
		base.writeToParcel(parcel, 0);
		return parcel;
	}

	/**
	 * @param loader The class loader used to read the stored bundle.
	 */
	private static Parcelable fromParcelBytes(ClassLoader loader, byte[] bytes) {
		final Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// Unmarshalling leaves the position at the end, so it must be rewound before reading.
		parcel.setDataPosition(0);
		// This needs the classloader of the class whose createFromParcel method
		// parses the whole thing.
		Bundle bundle = parcel.readBundle(loader);
		Parcelable bundleObj = bundle.getParcelable("key");
		parcel.recycle();
		return bundleObj;
	}

	public static void saveList(Context context, Class<?> owner, String name, List<?> list) {
		String path = StoragePaths.getInstanceStatePath(context, owner, name);
		final Parcel parcel = toParcel(list);
		FileUtils.writeBytes(path, parcel.marshall());
		// The parcel is recycled only after its bytes are written out.
		parcel.recycle();
	}
}
