/*
 * Fetches the organisation name and e-mail for one company's device from /device_info, using that
 * company's stored auth token. On a 200 response, both values go into the company's own
 * preferences and the online state is reset.
 */
package ee.almemex.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ee.almemex.OnlineStatusChecker;
import ee.almemex.inject.Injector;
import ee.almemex.util.PreferencesProvider;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the company name and e-mail for the current device
 */
public class DeviceInfoSyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private int companyId;

    public DeviceInfoSyncTask(Context context, int companyId) {
        this.context = context;
        this.companyId = companyId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Preferences come from getPreferencesById, so each company id keeps its own token,
            // name and e-mail.
            SharedPreferences prefs = PreferencesProvider.getPreferencesById(context, companyId);
            String authToken = prefs.getString("auth_token", null);
            // Without a stored token, no request is made and the task ends quietly.
            if (authToken == null || authToken.equals("")) {
                return null;
            }

            String apiHost = Injector.component().getApiUrl();
            ApiClient apiClient = new ApiClient();
            HttpResponse response = apiClient.sendRequest(context, apiHost, "/device_info", ApiClient.HttpMethod.GET, ApiClient.RequestKind.SYNC, null, true, authToken);
            // A failed or non-200 response leaves the stored values unchanged.
            if (response.isSuccessful() && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                JSONObject responseData = new JSONObject(response.getBody());

                // Both keys are required; if either is missing, getString throws, nothing is
                // written and the online state is not reset.
                String organizationName = responseData.getString("name");
                String organizationEmail = responseData.getString("email");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("company_name", organizationName);
                editor.putString("email", organizationEmail);
                editor.apply();

                OnlineStatusChecker statusChecker = new OnlineStatusChecker(context, companyId);
                statusChecker.resetOnlineState();
            }
        } catch (JSONException e) {
            com.bugsnag.android.Bugsnag.notify(e);
            e.printStackTrace();
        }

        return null;
    }
}
