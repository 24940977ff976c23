/*
 * Builds the payment options screen. It fills up to four price slots from the price content
 * provider, and each buy button opens a sign-in page in the browser in the app's language. Coming
 * back from that page triggers one HelloRequestTask in onResume, coordinated through the
 * awaitingBrowserReturn flag. The quote area has a tappable span that opens a features dialog. It
 * also has a button that collects device count, volume and unit in a dialog at most once per day
 * and hands them to QuoteRequestTask, which prepares a sales e-mail and offers it through a
 * chooser.
 */
package ee.almemex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ee.almemex.db.MeasurementDatabaseHelper;
import ee.almemex.db.MyContentProvider;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.sync.ExecutorHolder;
import ee.almemex.sync.HelloRequestTask;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.DateUtils;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.IntercomHelper;
import ee.almemex.util.NetworkUtils;
import ee.almemex.util.PreferencesProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Contains 4 views for price selection and a bar for membership request.
 */
public class PaymentActivity extends BaseActivity {

    private Context context = this;
    /**
     * Set by BuyClickListener before the browser opens and cleared in onResume, so one buy tap
     * leads to one HelloRequestTask.
     */
    private boolean awaitingBrowserReturn = false;

    /**
     * Builds the device-count choices from devices_array; a spinner position indexes this same
     * array in getDevicesLabel.
     */
    private ArrayAdapter<String> createDeviceCountAdapter() {
        ArrayList<String> devicesArray = new ArrayList<>();
        Collections.addAll(devicesArray, context.getResources().getStringArray(R.array.devices_array));
        return new ArrayAdapter<>(context, R.layout.widget_device_count_spinner_item, devicesArray);
    }

    /**
     * Maps a spinner position to its devices_array label; only positions 0 to 5 are accepted and
     * any other throws IllegalArgumentException. The array is read again on each call.
     */
    private String getDevicesLabel(int i) {
        final String[] array = context.getResources().getStringArray(R.array.devices_array);
        switch (i) {
            case 0: {
                return array[0];
            }
            case 1: {
                return array[1];
            }
            case 2: {
                return array[2];
            }
            case 3: {
                return array[3];
            }
            case 4: {
                return array[4];
            }
            case 5: {
                return array[5];
            }
            default: {
                throw new IllegalArgumentException("Invalid devicesId");
            }
        }
    }

    private String getSignInUrl() {
        // The two-letter language code from LocaleHelper becomes the locale query parameter of the
        // sign-in address.
        return "http://app.measure-service.example/sign_in?locale=" + LocaleHelper.getCurrentLocale(context).getLanguage2();
    }

    /**
     * The unit order here must match getUnitLabel: position 0 is R.string.m3, 1 is
     * cubic_feet_short and 2 is board_feet_short.
     */
    private ArrayAdapter<String> createUnitAdapter() {
        List<String> units = new ArrayList<>();
        units.add(context.getResources().getString(R.string.m3));
        units.add(context.getResources().getString(R.string.cubic_feet_short));
        units.add(context.getResources().getString(R.string.board_feet_short));
        return new ArrayAdapter<>(context, R.layout.widget_device_count_spinner_item, units);
    }

    /**
     * Returns null for a null position or any position outside 0 to 2.
     */
    private String getUnitLabel(Integer i) {
        if (i != null) {
            switch (i) {
                case 0: {
                    return context.getResources().getString(R.string.m3);
                }
                case 1: {
                    return context.getResources().getString(R.string.cubic_feet_short);
                }
                case 2: {
                    return context.getResources().getString(R.string.board_feet_short);
                }
                default:
                    break;
            }
        }

        return null;
    }

    private void bindPriceRows() {
        // Sorting by package_price descending puts the highest-priced package in slot 1. Column 0
        // fills the buy button, column 1 the price text and column 2 the measurement count.
        Cursor cursor = context.getContentResolver().query(MyContentProvider.priceUri, MeasurementDatabaseHelper.PRICE_COLUMNS, null, null, "package_price DESC");
        // A null or empty cursor leaves every slot with its layout text.
        if (cursor != null && cursor.moveToFirst()) {
            if (!cursor.isNull(0)) {
                String text = context.getResources().getString(R.string.buy_for_n_euros, cursor.getString(0));
                Button button = (Button) findViewById(R.id.btn_buy_1);
                button.setText(text);
            }

            if (!cursor.isNull(1)) {
                String text = cursor.getString(1);
                TextView textView = (TextView) findViewById(R.id.text_price_1);
                textView.setText(text);
            }

            if (!cursor.isNull(2)) {
                String text = context.getResources().getString(R.string.measurements, cursor.getString(2));
                TextView textView = (TextView) findViewById(R.id.text_measurements_1);
                textView.setText(text);
            }

            // Each row fills the next of the four slots in order. A null column leaves the
            // layout's own text in place. Fewer than four rows leave the remaining slots as they are.
            if (!cursor.moveToNext()) {
                cursor.close();
                return;
            }

            if (!cursor.isNull(0)) {
                String text = context.getResources().getString(R.string.buy_for_n_euros, cursor.getString(0));
                Button button = (Button) findViewById(R.id.btn_buy_2);
                button.setText(text);
            }

            if (!cursor.isNull(1)) {
                String text = cursor.getString(1);
                TextView textView = (TextView) findViewById(R.id.text_price_2);
                textView.setText(text);
            }

            if (!cursor.isNull(2)) {
                String text = context.getResources().getString(R.string.measurements, cursor.getString(2));
                TextView textView = (TextView) findViewById(R.id.text_measurements_2);
                textView.setText(text);
            }

            if (!cursor.moveToNext()) {
                cursor.close();
                return;
            }

            if (!cursor.isNull(0)) {
                String text = context.getResources().getString(R.string.buy_for_n_euros, cursor.getString(0));
                Button button = (Button) findViewById(R.id.btn_buy_3);
                button.setText(text);
            }

            if (!cursor.isNull(1)) {
                String text = cursor.getString(1);
                TextView textView = (TextView) findViewById(R.id.text_price_3);
                textView.setText(text);
            }

            if (!cursor.isNull(2)) {
                String text = context.getResources().getString(R.string.measurements, cursor.getString(2));
                TextView textView = (TextView) findViewById(R.id.text_measurements_3);
                textView.setText(text);
            }

            if (!cursor.moveToNext()) {
                cursor.close();
                return;
            }

            if (!cursor.isNull(0)) {
                String text = context.getResources().getString(R.string.buy_for_n_euros, cursor.getString(0));
                Button button = (Button) findViewById(R.id.btn_buy_4);
                button.setText(text);
            }

            if (!cursor.isNull(1)) {
                String text = cursor.getString(1);
                TextView textView = (TextView) findViewById(R.id.text_price_4);
                textView.setText(text);
            }

            if (!cursor.isNull(2)) {
                String text = context.getResources().getString(R.string.measurements, cursor.getString(2));
                TextView textView = (TextView) findViewById(R.id.text_measurements_4);
                textView.setText(text);
            }
        }
        // Reached after the fourth row or when the cursor had no rows, so the cursor is closed on
        // each return path.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void setupQuoteText(TextView quoteText) {
        // Only the middle string receives the colour and the click span; the first and last parts
        // stay plain.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.timbeter_green));

        String part1 = context.getResources().getString(R.string.monthly_package);
        String part2 = context.getResources().getString(R.string.superior_additional_features);
        String part3 = context.getResources().getString(R.string.starting_from);
        int part1End = part1.length();
        // The spans cover the range from part1End up to part2End: with lengths 15 and 27,
        // characters 15 to 41 are coloured and clickable.
        int part2End = part1End + part2.length();

        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(part1);
        str.append(part2);
        str.append(part3);
        str.setSpan(new QuoteLinkSpan(), part1End, part2End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(colorSpan, part1End, part2End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        quoteText.setText(str);
        // LinkMovementMethod is what lets a ClickableSpan receive taps; without it QuoteLinkSpan
        // would never fire.
        quoteText.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.rl_request_quote).invalidate();
    }

    /**
     * Links inside the other-currencies text respond to taps only once LinkMovementMethod is set
     * on it.
     */
    private void setupCurrencyLink() {
        ((TextView) findViewById(R.id.text_other_currencies_available)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showFeaturesDialog() {

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_features, null, false);

        final Dialog dialog;
        // Phones get a full-screen light theme; other devices use the default dialog theme.
        if (DeviceUtils.isPhone(context)) {
            dialog = new Dialog(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);

        } else {
            dialog = new Dialog(context);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK hides the dialog, and setCancelable above also lets back close it.
                dialog.hide();
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set only after requestWindowFeature, because window features must be
        // requested before content is added.
        setContentView(R.layout.activity_payment_options);

        // Full screen also hides the status bar, on top of the title bar removed above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Button buy1 = (Button) findViewById(R.id.btn_buy_1);
        Button buy2 = (Button) findViewById(R.id.btn_buy_2);
        Button buy3 = (Button) findViewById(R.id.btn_buy_3);
        Button buy4 = (Button) findViewById(R.id.btn_buy_4);
        TextView quoteText = (TextView) findViewById(R.id.text_quotation);
        Button requestQuoteBtn = (Button) findViewById(R.id.btn_request_quote);

        setupQuoteText(quoteText);
        bindPriceRows();
        setupCurrencyLink();

        // All four buttons open the same sign-in page; which row was tapped is not passed on.
        buy1.setOnClickListener(new BuyClickListener());
        buy2.setOnClickListener(new BuyClickListener());
        buy3.setOnClickListener(new BuyClickListener());
        buy4.setOnClickListener(new BuyClickListener());

        requestQuoteBtn.setOnClickListener(new RequestQuoteClickListener());
    }

    @Override
    public void onPause() {
        // Hidden here and shown again in onResume, so the Intercom launcher is visible only while
        // this screen is in front.
        IntercomHelper.hideLauncher();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the request is queued, so a later resume without a buy tap
        // does not repeat it.
        if (awaitingBrowserReturn) {
            awaitingBrowserReturn = false;
            ExecutorHolder.getDefaultExecutor(true).execute(new HelloRequestTask(context));
        }

        IntercomHelper.showLauncher();

    }

    class BuyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String signInUrl = getSignInUrl();
            Intent openSignIn = new Intent(Intent.ACTION_VIEW, Uri.parse(signInUrl));
            // Set before startActivity so it is already true when this activity pauses and resumes
            // around the browser.
            awaitingBrowserReturn = true;
            startActivity(openSignIn);
        }
    }

    class RequestQuoteClickListener implements View.OnClickListener {

        /**
         * Have we already requested a quote today?
         */
        private boolean hasRequestedQuoteToday() {
            SharedPreferences prefs = PreferencesProvider.getPreferences(context);

            // Checking contains first keeps the default 0 from being compared as a real request
            // time.
            if (!prefs.contains("last_quote_request_time")) {
                return false;
            }

            long lastRequestTime = prefs.getLong("last_quote_request_time", 0);
            long time = DateUtils.startOfDay(lastRequestTime);
            long today = DateUtils.startOfDay(System.currentTimeMillis());
            // Example: a request at 09:00 and a tap at 18:00 on the same day, as
            // DateUtils.startOfDay draws days, give equal starts, so a second quote is refused.
            return time == today;
        }

        private void sendQuoteRequest(Spinner selectDevices, EditText editVolume, Spinner selectUnit, Dialog2 savedDialog) {
            // When offline the dialog stays open with a message so the user can retry; only a
            // connected send dismisses it.
            if (NetworkUtils.isNetworkConnected(context)) {
                savedDialog.dismiss();
                // ArrayAdapter item ids equal positions, so the id is the same index that
                // getDevicesLabel and getUnitLabel expect.
                String d = getDevicesLabel((int) selectDevices.getSelectedItemId());
                String v = editVolume.getText().toString();
                String u = getUnitLabel((int) selectUnit.getSelectedItemId());
                new QuoteRequestTask(d, v, u).execute();
                // The time is saved once the task is started, so this counts as today's request
                // whether or not an e-mail is finally sent.
                PreferencesProvider.getPreferences(context).edit()
                        .putLong("last_quote_request_time", System.currentTimeMillis()).apply();

            } else {
                PopupHelper.createMessage(context, R.string.you_currently_have_no_internet_connection, true).show();
            }
        }

        @Override
        public void onClick(View v) {
            // check that we haven't requested a quote today
            if (hasRequestedQuoteToday()) {
                PopupHelper.createMessage(context, R.string.email_already_sent, true).show();
                return;
            }

            // Not requested today, continue with showing dialog
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_request_quote_dialog, null, false);
            final Spinner selectDevices = (Spinner) view.findViewById(R.id.spn_num_devices);
            final EditText editVolume = (EditText) view.findViewById(R.id.ed_volume);
            final Spinner selectUnit = (Spinner) view.findViewById(R.id.spn_unit);

            // Adapters are built fresh for each dialog, with the dropdown layout set before the
            // adapter is attached.
            ArrayAdapter<String> unitAdapter = createUnitAdapter();
            unitAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
            selectUnit.setAdapter(unitAdapter);

            ArrayAdapter<String> spinnerAdapter = createDeviceCountAdapter();
            spinnerAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
            selectDevices.setAdapter(spinnerAdapter);

            // The positive button passes the dialog to sendQuoteRequest, which decides whether to
            // close it.
            PopupHelper.DialogBuilder builder = new PopupHelper.DialogBuilder(context, view);
            builder.setPositiveButton(R.string.send, false,
                    savedDialog -> sendQuoteRequest(selectDevices, editVolume, selectUnit, savedDialog));
            builder.build().show();
        }
    }

    /**
     * Tapping the coloured middle part of the quote text opens the features dialog.
     */
    class QuoteLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View v) {
            showFeaturesDialog();
        }
    }

    class QuoteRequestTask extends AsyncTask<Void, Void, Boolean> {

        private final String devices;
        private final String volume;
        private final String unit;
        /**
         * Created in onPreExecute and cancelled in onPostExecute, both on the main thread.
         */
        private ProgressDialog progressDialog;
        /**
         * Built in doInBackground and read in onPostExecute; AsyncTask runs them in that order, so
         * it is set before use.
         */
        private Intent quoteEmailIntent;

        QuoteRequestTask(String devices, String volume, String unit) {
            this.devices = devices;
            this.volume = volume;
            this.unit = unit;
        }

        /**
         * @return Body of the mail
         */
        private String buildBody(SharedPreferences prefs, String email) {
            String userName = prefs.getString("user_name", "Not set");
            // Only the first two characters of the devices label are used, volume and unit are
            // joined with no space, and a missing user name shows as "Not set".
            return "Username: " + userName + ", would like a monthly membership quote.\nE-mail: " + email + "\nExpected number of devices: " + devices.substring(0, 2) + "\nApproximate volume: " + volume + unit;
        }

        /**
         * @return Subject of the mail
         */
        private String buildSubject(String email) {
            // The timestamp uses the device's default locale and time zone, in year/month/day
            // hour:minute:second form with a 24-hour clock.
            return email + " monthly membership quote " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        }

        /**
         * Open a chooser dialog with the option to send an email, which will be pre-filled with
         * the correct contents.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            SharedPreferences prefs = PreferencesProvider.getPreferences(context);
            String email = prefs.getString("email", "Not set");
            String subject = buildSubject(email);
            String body = buildBody(prefs, email);

            quoteEmailIntent = new Intent(Intent.ACTION_SEND);

            // The message/rfc822 type steers the chooser toward apps that handle e-mail messages.
            quoteEmailIntent.setType("message/rfc822");
            quoteEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"sales@measure-service.example"});
            quoteEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            quoteEmailIntent.putExtra(Intent.EXTRA_TEXT, body);
            quoteEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The chooser and the toast need the main thread, so they run here.
            try {
                startActivity(Intent.createChooser(quoteEmailIntent, getString(R.string.send_email)));

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
            }
            // Cancelled after the try/catch, so the progress dialog closes whether the chooser
            // opened or the toast was shown.
            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before doInBackground starts and kept up until
            // onPostExecute.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            super.onPreExecute();
        }
    }
}
