/*
 * Implements the app component by hand: the builder takes an AppModule, and build wraps it in a
 * private Graph that answers every provider method. Each Graph creates its preferences provider,
 * account repository, processor provider and tutorial step factory once, at construction, and
 * returns those same objects from every call. The other providers construct a new object per call
 * from the stored context.
 */
package ee.almemex.inject;

import android.content.Context;

import ee.almemex.color.MeasurementFormatter;
import ee.almemex.db.AssortmentStore;
import ee.almemex.db.ContentDetectionStore;
import ee.almemex.db.ContentPileHeightStore;
import ee.almemex.db.ContentProfileRepository;
import ee.almemex.db.CullStore;
import ee.almemex.db.DetectionStore;
import ee.almemex.db.LoadRepository;
import ee.almemex.db.MeasurementStore;
import ee.almemex.db.PileHeightStore;
import ee.almemex.db.PointRepository;
import ee.almemex.db.ProviderAssortmentStore;
import ee.almemex.db.ProviderCullStore;
import ee.almemex.db.SqlLoadRepository;
import ee.almemex.db.SqlMeasurementRepository;
import ee.almemex.db.SqlPointRepository;
import ee.almemex.sync.ServerAddress;
import ee.almemex.tutorial.TutorialStepFactory;
import ee.almemex.util.AccountPrefsProvider;
import ee.almemex.util.AccountPrefsProviderImpl;
import ee.almemex.util.AccountRepository;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.WoodDataSeeder;

/**
 * Builds the app's graph by hand. Services that keep no state of their own (the account repository
 * keeps its state in preferences) are made once; the stores are made anew on every call.
 */
public final class AppComponentFactory {
    /**
     * Private, so the class is reached only through builder().
     */
    private AppComponentFactory() {
    }

    /**
     * Each call returns a fresh builder with no module set.
     */
    public static AppComponentBuilder builder() {
        return new AppComponentBuilder();
    }

    public static final class AppComponentBuilder {
        private AppModule appModule;

        public AppComponentBuilder appModule(AppModule appModule) {
            this.appModule = appModule;
            return this;
        }

        /**
         * A missing module is reported here rather than when appModule is called; each build makes
         * a new Graph, so two builds share no instances.
         */
        public AppComponent build() {
            if (appModule == null) {
                throw new IllegalStateException("AppModule must be set");
            }
            return new Graph(appModule);
        }
    }

    private static final class Graph extends AppComponent {
        private final Context context;
        /**
         * Field initializers run before the constructor body, so these four objects exist before
         * context is set; none of them receives the context.
         */
        private final AccountPrefsProvider prefsProvider = new AccountPrefsProviderImpl();
        /**
         * Built over the same prefsProvider that sharedPreferencesBase returns, so both see one
         * instance.
         */
        private final ProfileRepository accounts = new AccountRepository(prefsProvider);
        private final ProcessorProvider processors = new DefaultProcessorProvider();

        private final Converter tutorialSteps = new TutorialStepFactory();

        Graph(AppModule module) {
            // The module's application becomes the context handed to every store made below.
            context = module.application;
        }

        @Override public Context context() { return context; }
        @Override public ProfileRepository profileRepository() { return accounts; }
        @Override public AccountPrefsProvider sharedPreferencesBase() { return prefsProvider; }
        @Override public MeasurementFormatter measurementFormatter() { return new MeasurementFormatter(context); }
        /**
         * Fully qualified because this ProfileRepository is the db type, distinct from the
         * imported util type that accounts is declared as.
         */
        @Override public ee.almemex.db.ProfileRepository diameterProfileStore() { return new ContentProfileRepository(context, accounts); }
        @Override public AssortmentStore getAssortmentStore() { return new ProviderAssortmentStore(context, accounts); }
        @Override public CullStore cullStore() { return new ProviderCullStore(context, accounts); }
        @Override public MeasurementStore measurementStore() { return new SqlMeasurementRepository(context); }
        @Override public DetectionStore logDetections() { return new ContentDetectionStore(context); }
        @Override public PointRepository pileTargets() { return new SqlPointRepository(context); }
        @Override public PileHeightStore pileHeights() { return new ContentPileHeightStore(context); }
        @Override public LoadRepository truckTargets() { return new SqlLoadRepository(context); }
        /**
         * Not cached: the address is looked up again on every call.
         */
        @Override public String getApiUrl() { return ServerAddress.get(context); }
        @Override public String getAppType() { return "android"; }
        @Override public String getDistPrefix() { return ""; }
        @Override public ProcessorProvider processorProvider() { return processors; }
        /**
         * A new WoodDataSeeder on each call, as with the stores.
         */
        @Override public ContextInitializer localeChangeListener() { return new WoodDataSeeder(); }
        @Override public Converter getTutorialStepFactory() { return tutorialSteps; }
    }
}
