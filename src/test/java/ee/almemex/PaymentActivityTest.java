/*
 * Tests the pricing screen against four price rows inserted through the content provider's price
 * URI before the activity is built. One test checks the buttons and labels filled from those rows
 * and the browser intent of a buy button. The other runs the quote request's AsyncTask inline and
 * checks the mail chooser and the once-a-day limit.
 */
package ee.almemex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;


import ee.almemex.db.MyContentProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pricing screen from the main menu, with the price table a sync left behind. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private PaymentActivity pricing;

    @Before
    public void open() {
        TestAccounts.signIn(context, "Oak Ltd");
        // Each row holds package price, price per picture and measurement count. The test expects
        // the first row on the first buy button and the fourth row on the fourth labels.
        String[][] rows = {{"90.00", "0.90", "100"}, {"60.00", "1.20", "50"}, {"30.00", "1.50", "20"}, {"10.00", "2.00", "5"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("package_price", row[0]);
            values.put("price_per_picture", row[1]);
            values.put("measurement_count", row[2]);
            context.getContentResolver().insert(MyContentProvider.priceUri, values);
        }
        // Built after the inserts, so the rows are already in the provider when the screen reads
        // it.
        pricing = Robolectric.buildActivity(PaymentActivity.class).setup().get();
    }

    @Test
    public void pricesComeFromTheProviderAndBuyOpensTheSignInPage() {
        Button first = pricing.findViewById(R.id.btn_buy_1);
        // The first row's 90.00 fills the first buy button, and the fourth row's 2.00 and 5 fill
        // the fourth price and count.
        assertEquals(context.getString(R.string.buy_for_n_euros, "90.00"), first.getText().toString());
        assertEquals("2.00", ((TextView) pricing.findViewById(R.id.text_price_4)).getText().toString());
        assertEquals(context.getString(R.string.measurements, "5"),
                ((TextView) pricing.findViewById(R.id.text_measurements_4)).getText().toString());

        pricing.findViewById(R.id.btn_buy_3).performClick();
        Intent browser = shadowOf(pricing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the end of the URL is checked: the sign_in page with locale=en.
        assertTrue(browser.getDataString().endsWith("sign_in?locale=en"));
    }

    @Test
    public void aQuoteRequestOpensTheMailAppOnceADay() {
        // Runs AsyncTask background work on the calling thread, so the quote request completes
        // during the click. Idling the main looper then delivers its result and starts the
        // chooser.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pricing.findViewById(R.id.btn_request_quote).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(pricing).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sales@measure-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A second request now shows the already-sent message instead of opening mail again.
        pricing.findViewById(R.id.btn_request_quote).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.popup_message);
        assertEquals(context.getString(R.string.email_already_sent), message.getText().toString());
    }
}
