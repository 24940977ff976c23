/*
 * Checks the order FeatureRegistry follows: overrides set with setFeatureOverrides come first,
 * then the server's list in DefaultFeatureSource, then the built-in default. Both sources are
 * shared singletons, so overrides are cleared after each test and the test empties the server list
 * itself.
 */
package ee.almemex.util;

import ee.almemex.NewProcess;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.DefaultFeatureSource;
import ee.almemex.util.features.Feature;
import ee.almemex.util.features.FeatureOverrides;
import ee.almemex.util.features.FeatureRegistry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which source decides whether a feature is on. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final FeatureRegistry registry = FeatureRegistry.INSTANCE;

    @After
    public void clearOverrides() {
        // A null override lets the server list and defaults decide again, so a failed test leaves
        // no overrides behind.
        registry.setFeatureOverrides(null);
    }

    @Test
    public void tutorialOverridesBeatServerFeaturesWhichBeatDefaults() {
        // Defaults with no server list: COPY_DB off, PANO_CAPTURE on.
        assertFalse(registry.isFeatureEnabled(CoreFeature.COPY_DB));
        assertTrue(registry.isFeatureEnabled(CoreFeature.PANO_CAPTURE));

        // The server's feature list; a legacy key is skipped and an unknown one does not stop the rest
        DefaultFeatureSource.INSTANCE.setEnabledFeatures(Arrays.asList("no_such_feature", "copy_db", "panorama"));
        // The unknown key comes first in the list, yet copy_db is still applied.
        assertTrue(registry.isFeatureEnabled(CoreFeature.COPY_DB));

        // From the results: the first list forces features off and the second forces them on, so
        // COPY_DB turns off despite the server list and WEIGHT_FIELD turns on.
        registry.setFeatureOverrides(new FeatureOverrides(
                Collections.<Feature>singletonList(CoreFeature.COPY_DB),
                Collections.<Feature>singletonList(CoreFeature.WEIGHT_FIELD)));
        assertFalse(registry.isFeatureEnabled(CoreFeature.COPY_DB));
        assertTrue(registry.isFeatureEnabled(CoreFeature.WEIGHT_FIELD));

        registry.setFeatureOverrides(null);
        // A later list without the feature puts it back to its default
        DefaultFeatureSource.INSTANCE.setEnabledFeatures(Collections.<String>emptyList());
        // An empty server list and no overrides bring both features back to their defaults, off.
        assertFalse(registry.isFeatureEnabled(CoreFeature.COPY_DB));
        assertFalse(registry.isFeatureEnabled(CoreFeature.WEIGHT_FIELD));
    }
}
