/*
 * Keeps the one active tutorial in a static field and persists it across restarts by
 * Java-serializing its TutorialState to the tutorial state file. The singleton is created on first
 * request and its constructor restores that file, turning the state back into a tutorial through
 * the injected step factory. saveCurrent writes the current tutorial, or deletes the file when
 * there is none. setCurrent also installs or removes the tutorial's feature overrides in
 * FeatureRegistry.
 */
package ee.almemex.tutorial;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

import ee.almemex.inject.BaseInjector;
import ee.almemex.util.FileUtils;
import ee.almemex.util.StoragePaths;
import ee.almemex.util.features.FeatureRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TutorialManager {

	private static TutorialManager instance;

	/**
	 * The first call creates the instance and restores any saved tutorial; later calls ignore the
	 * context.
	 */
	public static TutorialManager getInstance(Context context) {
		if (instance == null) {
			instance = new TutorialManager(context.getApplicationContext());
		}

		return instance;
	}

	public static void clearState(Context context) {
		deleteStateFile(context);
	}

	private static void deleteStateFile(Context context) {
		try {
			String path = StoragePaths.getTutorialStatePath(context);
			File file = new File(path);
			// The result of delete and any exception are ignored.
			if (file.exists()) file.delete();
		} catch (Exception ex) {
		}
	}

	private static TutorialBase current;

	public static void saveCurrent() {
		// Does nothing until getInstance has been called at least once.
		if (instance != null) instance.saveState();
	}

	private Context appContext;

	private TutorialManager(Context appContext) {
		this.appContext = appContext.getApplicationContext();

		restore();
	}

	private TutorialState loadState(Context context) {
		String tutorialStatePath = StoragePaths.getTutorialStatePath(context);
		File tutorialFile = new File(tutorialStatePath);
		if (!tutorialFile.exists()) return null;

		TutorialState state = null;
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = new FileInputStream(tutorialStatePath);
			in = new ObjectInputStream(fileIn);
			// Any failure, including content that is not a TutorialState, is reported and the file
			// is deleted, so null is returned and the next start has no tutorial.
			state = (TutorialState) in.readObject();
			in.close();
			fileIn.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Bugsnag.notify(ex);

			deleteStateFile(context);
		} finally {
			FileUtils.closeQuietly(in);
			FileUtils.closeQuietly(fileIn);
		}

		return state;
	}

	private void restore() {
		TutorialState state = loadState(this.appContext);
		// With no saved state, current becomes null directly and FeatureRegistry is left
		// unchanged; otherwise setCurrent installs the restored tutorial's overrides.
		if (state == null)
			current = null;
		else
			setCurrent(BaseInjector.component().getTutorialStepFactory().convert(state));
	}

	private void saveState() {
		if (current == null)
			deleteStateFile(this.appContext);
		else
			writeState(this.appContext, current.createState());
	}

	private void writeState(Context context, TutorialState state) {
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try {
			String path = StoragePaths.getTutorialStatePath(context);
			File file = new File(path);
			// FileOutputStream truncates an existing file, so the old state is replaced; only
			// IOException is caught.
			file.createNewFile();

			fileOut = new FileOutputStream(file);
			out = new ObjectOutputStream(fileOut);

			out.writeObject(state);

			out.close();
			fileOut.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			Bugsnag.notify(ex);
		} finally {
			FileUtils.closeQuietly(out);
			FileUtils.closeQuietly(fileOut);
		}
	}

	public TutorialBase getCurrent() {
		return current;
	}

	public void setCurrent(TutorialBase current) {
		TutorialManager.current = current;
		// Null clears the overrides; otherwise createTipState builds them from the tutorial's tip
		// lists.
		FeatureRegistry.INSTANCE.setFeatureOverrides(current == null ? null : current.createTipState());
	}

}
