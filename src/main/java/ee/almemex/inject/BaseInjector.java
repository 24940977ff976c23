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
 * The app's object graph, written by hand. Each service has one abstract accessor; the other names
 * the callers use for the same service are final and hand on to it. Stores that load their rows
 * once per instance are built anew on every call, so callers always see the current account and
 * data.
 */
public abstract class BaseInjector {
    private static AppComponent2 component;

    /** Stores the graph the static accessors of this class and its subclasses hand out. */
    public static void init(AppComponent2 appComponent) {
        component = appComponent;
    }

    public static BaseInjector get() {
        return component;
    }

    public static BaseInjector getInstance() {
        return get();
    }

    public static BaseInjector getComponent() {
        return get();
    }

    public static BaseInjector component() {
        return get();
    }

    // Application context
    public abstract Context context();

    public final Context getContext() { return context(); }
    public final Context applicationContext() { return context(); }
    public final Context getApplicationContext() { return context(); }
    public final Context appContext() { return context(); }
    public final Context provideContext() { return context(); }

    // Accounts: the account list and the current account
    public abstract ProfileRepository accountRepository();

    public final ProfileRepository getAccountRepository() { return accountRepository(); }
    public final ProfileRepository accountManager() { return accountRepository(); }
    public final ProfileRepository getAccountManager() { return accountRepository(); }
    public final ProfileRepository getAccounts() { return accountRepository(); }
    public final ProfileRepository getAccountProvider() { return accountRepository(); }
    public final ProfileRepository getAccountService() { return accountRepository(); }
    public final ProfileRepository getAccountStore() { return accountRepository(); }
    public final ProfileRepository profileRepository() { return accountRepository(); }
    public final ProfileRepository getProfileRepository() { return accountRepository(); }
    public final ProfileRepository profiles() { return accountRepository(); }
    public final ProfileRepository profileStore() { return accountRepository(); }
    public final ProfileRepository deviceStore() { return accountRepository(); }
    public final ProfileRepository getDatabase() { return accountRepository(); }
    /** Its prepare(context) makes the tutorial account when no account is current. */
    public final ProfileRepository getTutorialService() { return accountRepository(); }

    // The app, account and feature preference files
    public abstract AccountPrefsProvider sharedPreferencesBase();

    public final AccountPrefsProvider getSharedPreferencesBase() { return sharedPreferencesBase(); }

    // Unit system and number formatting
    public abstract MeasurementFormatter measurementFormatter();

    public final MeasurementFormatter getMeasurementFormatter() { return measurementFormatter(); }
    public final MeasurementFormatter formatter() { return measurementFormatter(); }
    public final MeasurementFormatter getFormatter() { return measurementFormatter(); }
    public final MeasurementFormatter getAppSettings() { return measurementFormatter(); }
    public final MeasurementFormatter getUnitSettings() { return measurementFormatter(); }
    public final MeasurementFormatter getMathService() { return measurementFormatter(); }
    public final MeasurementFormatter settings() { return measurementFormatter(); }
    public final MeasurementFormatter getSettings() { return measurementFormatter(); }
    public final MeasurementFormatter settingsStore() { return measurementFormatter(); }
    public final MeasurementFormatter getUnitSystemManager() { return measurementFormatter(); }
    public final MeasurementFormatter getDiameterSettings() { return measurementFormatter(); }

    // Diameter profiles
    public abstract ee.almemex.db.ProfileRepository diameterProfileStore();

    // Assortments of the current account
    public abstract AssortmentStore assortmentStore();

    public final AssortmentStore getAssortmentStore() { return assortmentStore(); }
    public final AssortmentStore assortments() { return assortmentStore(); }
    public final AssortmentStore assortmentDao() { return assortmentStore(); }

    // Cull types of the current account
    public abstract CullStore cullStore();

    public final CullStore getCullStore() { return cullStore(); }
    public final CullStore getCullTypes() { return cullStore(); }
    public final CullStore diameterCullRepository() { return cullStore(); }

    // Measurements
    public abstract MeasurementStore measurementStore();

    public final MeasurementStore getMeasurementDao() { return measurementStore(); }
    public final MeasurementStore getMeasurementRepository() { return measurementStore(); }
    public final MeasurementStore getMeasurementService() { return measurementStore(); }

    // Log detections of a measurement
    public abstract DetectionStore logDetections();

    public final DetectionStore detectorRepository() { return logDetections(); }
    public final DetectionStore getDetectionRepository() { return logDetections(); }
    public final DetectionStore getLogDetectionRepository() { return logDetections(); }
    public final DetectionStore detectionMapper() { return logDetections(); }

    // Contour / pile target points of a measurement
    public abstract PointRepository pileTargets();

    public final PointRepository contourProvider() { return pileTargets(); }
    public final PointRepository targetMapper() { return pileTargets(); }
    public final PointRepository getRecordRepository() { return pileTargets(); }

    // Pile height lines of a measurement
    public abstract PileHeightStore pileHeights();

    public final PileHeightStore boundsProvider() { return pileHeights(); }
    public final PileHeightStore getTagRepository() { return pileHeights(); }

    // Truck load targets of a measurement
    public abstract LoadRepository truckTargets();

    public final LoadRepository tripleProvider() { return truckTargets(); }
    public final LoadRepository loadMapper() { return truckTargets(); }
    public final LoadRepository getMediaRepository() { return truckTargets(); }

    // Pictures for measurements entered without a photo
    public final PictureGenerator pictureGenerator() { return new PictureGenerator(context(), measurementFormatter()); }

    // The server's base URL
    public abstract String getServerUrl();

    public final String getApiUrl() { return getServerUrl(); }
    public final String baseUrl() { return getServerUrl(); }
    public final String getApiHost() { return getServerUrl(); }
    public final String getToken() { return getServerUrl(); }

    // Build constants
    public abstract String getAppType();

    public abstract String getDistPrefix();

    // Volume formulas by id (stateless, one registry a graph)
    private VolumeFormulas volumeFormulas;

    public VolumeFormulas volumeFormulas() {
        if (volumeFormulas == null) volumeFormulas = new VolumeFormulas();
        return volumeFormulas;
    }

    public final VolumeFormulas getVolumeFormulas() { return volumeFormulas(); }
    public final VolumeFormulas formulaProvider() { return volumeFormulas(); }
    public final VolumeFormulas getFormulaProvider() { return volumeFormulas(); }
    public final VolumeFormulas formulas() { return volumeFormulas(); }

    // Locales
    public abstract ProcessorProvider processorProvider();

    /** Runs after the app language changes (re-localizes the default catalog names). */
    public abstract ContextInitializer localeChangeListener();

    // Tutorials: rebuilds a tutorial from its saved state
    public abstract Converter getTutorialStepFactory();
}
