package ee.almemex.inject;

import android.content.Context;

import ee.almemex.color.MeasurementFormatter;
import ee.almemex.db.AssortmentStore;
import ee.almemex.db.CullStore;
import ee.almemex.calc.volume.VolumeFormulas;
import ee.almemex.db.DetectionStore;
import ee.almemex.db.LoadRepository;
import ee.almemex.db.MeasurementStore;
import ee.almemex.db.PileHeightStore;
import ee.almemex.db.PointRepository;
import ee.almemex.util.AccountPrefsProvider;
import ee.almemex.util.PictureGenerator;
import ee.almemex.util.ProfileRepository;

/**
 * The app's object graph, written by hand: one accessor per service. Stores that load their rows
 * once per instance are built anew on every call, so callers always see the current account and
 * data.
 */
public abstract class BaseInjector {
    private static AppComponent2 component;

    /** Stores the graph the static accessors of this class and its subclasses hand out. */
    public static void init(AppComponent2 appComponent) {
        component = appComponent;
    }

    public static BaseInjector component() {
        return component;
    }

    // Application context
    public abstract Context context();

    // Accounts: the account list and the current account
    public abstract ProfileRepository profileRepository();

    // The app, account and feature preference files
    public abstract AccountPrefsProvider sharedPreferencesBase();

    // Unit system and number formatting
    public abstract MeasurementFormatter measurementFormatter();

    // Diameter profiles
    public abstract ee.almemex.db.ProfileRepository diameterProfileStore();

    // Assortments of the current account
    public abstract AssortmentStore getAssortmentStore();

    // Cull types of the current account
    public abstract CullStore cullStore();

    // Measurements
    public abstract MeasurementStore measurementStore();

    // Log detections of a measurement
    public abstract DetectionStore logDetections();

    // Contour / pile target points of a measurement
    public abstract PointRepository pileTargets();

    // Pile height lines of a measurement
    public abstract PileHeightStore pileHeights();

    // Truck load targets of a measurement
    public abstract LoadRepository truckTargets();

    // Pictures for measurements entered without a photo
    public final PictureGenerator pictureGenerator() { return new PictureGenerator(context(), measurementFormatter()); }

    // The server's base URL
    public abstract String getApiUrl();

    // Build constants
    public abstract String getAppType();

    public abstract String getDistPrefix();

    // Volume formulas by id (stateless, one registry a graph)
    private VolumeFormulas volumeFormulas;

    public VolumeFormulas getVolumeFormulas() {
        if (volumeFormulas == null) volumeFormulas = new VolumeFormulas();
        return volumeFormulas;
    }

    // Locales
    public abstract ProcessorProvider processorProvider();

    /** Runs after the app language changes (re-localizes the default catalog names). */
    public abstract ContextInitializer localeChangeListener();

    // Tutorials: rebuilds a tutorial from its saved state
    public abstract Converter getTutorialStepFactory();
}
