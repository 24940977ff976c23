package ee.almemex.util;

import android.content.Context;

import ee.almemex.NewProcess;
import ee.almemex.TestAccounts;
import ee.almemex.db.AssortmentStore;
import ee.almemex.inject.BaseInjector;
import ee.almemex.inject.Injector;
import ee.almemex.models.Species;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The application's graph: one graph for both injectors, stores that read current rows. */
@RunWith(RobolectricTestRunner.class)
public class InjectorTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesAskedForAgainSeeRowsSavedMeanwhile() {
        assertSame(BaseInjector.component(), Injector.component());
        TestAccounts.signIn(context, "Forest OU");

        AssortmentStore first = Injector.component().getAssortmentStore();
        assertNull(first.findById(501));
        first.saveAll(Collections.singletonList(new Species(501, "Spruce logs")));
        // The first store keeps the rows it read; the next one asked for reads the saved row
        assertNull(first.findById(501));
        assertEquals("Spruce logs", BaseInjector.component().getAssortmentStore().nameFor(501));
    }
}
