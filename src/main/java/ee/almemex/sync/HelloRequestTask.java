/*
 * Sends the authenticated /hello request, applies what the server returns to local state, then
 * tells an optional listener how the call went. On a 200 it clears any stored API error and resets
 * the online state. It then stores the remaining measurement quota, enabled features, live build
 * id and package prices from the body. On 401, 402 or 403 it stores the status as api_error
 * instead. The outcome is mapped to one of the STATUS constants and delivered on the main thread,
 * while run itself blocks until the request ends.
 */
package ee.almemex.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.RemoteException;

import ee.almemex.OnlineStatusChecker;
import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.util.BugsnagReporter;
import ee.almemex.util.ImageQuota;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.features.DefaultFeatureSource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelloRequestTask implements Runnable {
    /**
     * Result types passed to ResultListener.onResult; reportResult decides which one a response
     * maps to.
     */
    public static int STATUS_SUCCESS = 1;
    public static int STATUS_ERROR = 2;
    public static int STATUS_PAYMENT_DUE = 3;
    public static int STATUS_API_ERROR = 4;
    public static int STATUS_NO_CONNECTION = 5;

    private Context appContext;
    private ResultListener listener;

    public HelloRequestTask(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void run() {
        String apiServerAddress = Injector.component().getApiUrl();
        ApiClient apiClient = new ApiClient();
        HttpResponse response = apiClient.send(appContext, apiServerAddress, "/hello", ApiClient.HttpMethod.GET,
                ApiClient.RequestKind.SYNC, null, true);

        try {
            if(response.isSuccessful()) {
                if(response.getStatusCode() == 200) {
                    JSONObject body = new JSONObject(response.getBody());
                    // The steps run in order, and any thrown exception skips the rest. A body
                    // without remaining_measurements or features stops before the build id and
                    // prices are saved, although the error and online state were already reset.
                    clearApiError();

                    runBackgroundSync();

                    saveRemainingMeasurements(body);

                    saveFeatures(body);

                    saveLiveBuildId(body);

                    handlePrices(body);
                }
                else {
                    storeApiError(response);
                }
            }
        }
        catch (Exception e) {
            BugsnagReporter.logException(e);
        }

        // Runs whatever happened above and looks only at the response, so a 200 whose body failed
        // to parse still reports STATUS_SUCCESS.
        reportResult(response.isSuccessful(), response.getStatusCode());
    }

    private void handlePrices(JSONObject body) throws JSONException, RemoteException, OperationApplicationException {
        if (body.has("prices")) {
            JSONArray jsonArray = body.getJSONArray("prices");
            savePackagePrices(appContext, jsonArray);
        }
    }

    private void runBackgroundSync() {
        new OnlineStatusChecker(appContext, null).resetOnlineState();
    }

    private void saveRemainingMeasurements(JSONObject body) throws JSONException {
        // getString throws when the key is absent, while a JSON null comes back as the text
        // "null", which the check below treats as no quota.
        String remainingMeasurements = body.getString("remaining_measurements");
        if((remainingMeasurements != null) && !remainingMeasurements.equals("null")) {
            // A numeric quota marks the account as personal; for example, 12 stores 12 remaining
            // images and is_personal true, while a null quota sets is_personal false.
            int remaining_measurements = body.getInt("remaining_measurements");
            ImageQuota.setRemainingImages(appContext, remaining_measurements);
            PreferencesProvider.getPreferences(appContext).edit().putBoolean("is_personal", true).apply();
        }
        else {
            PreferencesProvider.getPreferences(appContext).edit().putBoolean("is_personal", false).apply();
        }
    }

    private void saveLiveBuildId(JSONObject body) throws JSONException {
        if (body.has("live_build_id")) {
            int appVersionServer = body.getInt("live_build_id");
            // Written to the default preferences, unlike api_error and is_personal, which use
            // getPreferences.
            PreferencesProvider.getDefaultPreferences(appContext).edit()
                    .putInt("app_version_server", appVersionServer).apply();
        }
    }

    private void saveFeatures(JSONObject body) throws JSONException {
        // features is required, and each array entry must be a string; the full list is handed to
        // DefaultFeatureSource.
        JSONArray featuresJson = body.getJSONArray("features");
        List<String> features = new ArrayList<String>();
        for(int i = 0; i < featuresJson.length(); ++i) {
            features.add(featuresJson.getString(i));
        }
        DefaultFeatureSource.INSTANCE.setEnabledFeatures(features);
    }

    private void storeApiError(HttpResponse response) {
        // Only 401, 402 and 403 are stored; other error statuses leave any earlier api_error in
        // place.
        int[] errorStatuses = new int[]{
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_PAYMENT_REQUIRED,
                HttpURLConnection.HTTP_FORBIDDEN,
        };
        if(response.isStatusIn(errorStatuses)) {
            PreferencesProvider.getPreferences(appContext).edit()
                    .putInt("api_error", response.getStatusCode()).apply();
        }
    }

    private void reportResult(boolean sent, final int statusCode) {
        // A task built with the one-argument constructor has no listener and reports nothing.
        if(listener == null) {
            return;
        }

        int result;
        // sent is false both when the network policy refused the request and when no response
        // arrived, so both cases map to STATUS_NO_CONNECTION.
        if(!sent) {
            result = STATUS_NO_CONNECTION;
        }
        else if(statusCode == HttpURLConnection.HTTP_OK) {
            result = STATUS_SUCCESS;
        }
        else if (statusCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
            result = STATUS_PAYMENT_DUE;
        }
        else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            result = STATUS_API_ERROR;
        }
        else {
            result = STATUS_ERROR;
        }

        final int resultType = result;
        // returns to main thread
        Handler handler = new Handler(appContext.getMainLooper());
        // statusCode is 0 when nothing was received, since a failure response carries no code.
        handler.post(() -> notifyResult(resultType, statusCode));
    }

    private void notifyResult(int resultType, int statusCode) {
        listener.onResult(resultType, statusCode);
    }

    private void clearApiError() {
        PreferencesProvider.getPreferences(appContext).edit().remove("api_error").apply();
    }

    private static void savePackagePrices(Context context, JSONArray jsonArray) throws JSONException, RemoteException,
            OperationApplicationException {
        List<MeasurementPackage> packages = PricesParser.parsePrices(jsonArray);

        // Exactly four packages are required; any other count replaces nothing and is reported to
        // Bugsnag with the length of the raw JSON array.
        if (packages.size() == 4) {
            MeasurementPackage measurementPackage;
            ArrayList<ContentValues> prices = new ArrayList<ContentValues>();
            // insert prices to database
            ContentProviderOperation operation;
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < packages.size(); i++) {
                measurementPackage = packages.get(i);
                ContentValues values = new ContentValues();
                values.put("price_per_picture", measurementPackage.getPricePerPicture());
                values.put("package_price", measurementPackage.getPrice());
                values.put("measurement_count", measurementPackage.getMeasurementCount());
                values.put("headline", measurementPackage.getHeadline());
                prices.add(values);
            }
            // The delete has no selection, so all stored prices are dropped before the new rows go
            // in within the same batch.
            operation = ContentProviderOperation.newDelete(MyContentProvider.priceUri).build();
            operations.add(operation);
            for (ContentValues price : prices) {
                operation = ContentProviderOperation.newInsert(MyContentProvider.priceUri).withValues(price).build();
                operations.add(operation);
            }
            context.getContentResolver().applyBatch("ee.almemex.AlmeMex", operations);
        } else {
            BugsnagReporter.logExceptionWithMessage(new IllegalArgumentException(), "Number of measurement packages " +
                    "should be 4, but is actually " + jsonArray.length());
        }
    }

    public HelloRequestTask(Context appContext, ResultListener listener) {
        this(appContext);
        this.listener = listener;
    }

    public interface ResultListener {
        void onResult(int statusType, int errorCode);
    }
}
