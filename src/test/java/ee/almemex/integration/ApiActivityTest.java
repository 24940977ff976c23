/*
 * Starts ApiActivity the way another app calls it, with a json_data extra, and reads the error
 * code it returns. Each test starts a replacement server, and register links the device to an
 * organisation on that server. The tests cover the order of the checks: registration first, then
 * input parsing, then the presence and validity of the API key. Codes are compared with getCode on
 * a newly built error of the expected kind.
 */
package ee.almemex.integration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import ee.almemex.NewProcess;
import ee.almemex.sync.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Another app's call: each check before measuring answers with its own error. */
@RunWith(RobolectricTestRunner.class)
public class ApiActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    @Before
    public void start() {
        server = TestServer.start(context);
    }

    @After
    public void stop() throws Exception {
        // Pending server work is drained before the server stops.
        TestServer.drain();
        ReplacementServer.stop();
    }

    /**
     * The extra is left out when jsonData is null. Every call must finish with RESULT_FIRST_USER,
     * and -1 is returned if the result has no error_code.
     */
    private int errorOf(String jsonData) {
        Intent call = new Intent(context, ApiActivity.class);
        if (jsonData != null) {
            call.putExtra("json_data", jsonData);
        }
        ApiActivity activity = Robolectric.buildActivity(ApiActivity.class, call).setup().get();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("error_code", -1);
    }

    private void register() throws Exception {
        TestServer.connect(context, server.addOrganisation("Elm Ltd", "boss@elm.test"));
    }

    @Test
    public void unregisteredDeviceIsRefused() {
        // The input carries a key, yet the unregistered device is refused before that key is
        // checked.
        assertEquals(new IntegrationError.AccountNotRegisteredError().getCode(),
                errorOf("{\"api_key\":\"anything\",\"method\":\"diameter\"}"));
    }

    @Test
    public void missingKeyIsRefused() throws Exception {
        register();
        assertEquals(new IntegrationError.ApiKeyMissingError().getCode(),
                errorOf("{\"method\":\"diameter\",\"timber_species\":1,\"log_length\":3.0}"));
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        register();
        assertEquals(new IntegrationError.ApiKeyInvalidError().getCode(),
                errorOf("{\"api_key\":\"guess\",\"method\":\"diameter\",\"timber_species\":1,\"log_length\":3.0}"));
    }

    @Test
    public void unreadableInputIsRefusedBeforeTheKey() throws Exception {
        register();
        // The input cannot be parsed and has no key, yet the parse error comes back rather than a
        // missing-key error. The empty message only serves to build an instance whose code is
        // compared.
        assertEquals(new IntegrationError.CustomMessageError("").getCode(), errorOf("not json"));
    }
}
