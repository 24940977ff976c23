/*
 * Registers this device with the server by POSTing a JSON body to /register and reports a numeric
 * result to a callback. The body carries the optional device name and e-mail, the device
 * identifier and the signup key. Before the request, an optional non-cancelable progress dialog is
 * shown. Afterwards the dialog is dismissed and the callback receives the result code together
 * with the token, e-mail, device name and organisation name, which stay null unless a 200 response
 * was parsed.
 */
package ee.almemex.sync;

import ee.almemex.R;
import android.content.Context;
import android.os.AsyncTask;

import ee.almemex.inject.BaseInjector;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.BugsnagReporter;
import ee.almemex.util.DeviceUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Dialog2 progressDialog;
    private boolean showProgress;
    /**
     * Keys for the request body; the newsletter key is sent only when includeNewsletter is true.
     */
    private String deviceNameKey = "device_name";
    private String userEmailKey = "user_email";
    private String deviceIdKey = "device_id";
    private String signupKeyKey = "signup_key";
    private String newsletterKey = "newsletter_allowed";
    private String inputDeviceName;
    private String inputUserEmail;
    private String deviceId;
    private String signupKey;
    private boolean newsletterAllowed;
    private RegistrationCallback callback;
    private int resultCode;
    private String authToken;
    private String responseUserEmail;
    private String responseDeviceName;
    private String organizationName;
    private boolean includeNewsletter = true;

    public RegisterDeviceTask(Context context, boolean showProgress,
                              String deviceName, String userEmail, String signupKey, RegistrationCallback callback) {
        this.context = context;
        this.showProgress = showProgress;
        this.includeNewsletter = false;
        this.inputDeviceName = deviceName;
        this.inputUserEmail = userEmail;
        // The identifier is read once, at construction, on the calling thread.
        this.deviceId = DeviceUtils.getDeviceIdentifier(context);
        this.signupKey = signupKey;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            PopupHelper.DialogBuilder builder = new PopupHelper.DialogBuilder(context, R.layout.dialog_progress);
            builder.setCancelable(false);
            builder.setText(R.id.dialog_message, context.getString(R.string.progress_message) + "...");

            progressDialog = builder.build();
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // If building the body throws, content stays empty and is still sent.
        String content = "";
        try {
            JSONObject body = new JSONObject();
            if (inputDeviceName != null) {
                body.put(deviceNameKey, inputDeviceName);
            }

            if (inputUserEmail != null) {
                body.put(userEmailKey, inputUserEmail);
            }

            body.put(deviceIdKey, deviceId);
            body.put(signupKeyKey, signupKey);
            if (includeNewsletter) {
                body.put(newsletterKey, newsletterAllowed);
            }

            content = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String apiHost = BaseInjector.component().getApiUrl();
        ApiClient apiClient = new ApiClient();
        HttpResponse response = apiClient.send(context, apiHost, "/register", ApiClient.HttpMethod.POST, ApiClient.RequestKind.GENERIC, content, false);
        // Result codes: 0 for a parsed 200, 2 for 404, 3 for 422, 4 when the request itself
        // failed, and 1 for any other status or for a 200 whose body does not parse.
        resultCode = 1;
        if (response.isSuccessful()) {
            try {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject responseData = new JSONObject(response.getBody());

                    JSONObject device = responseData.getJSONObject("device");
                    // All four fields must be present. A missing one throws, resultCode stays 1,
                    // and fields read before it keep their values; for example, the token may be
                    // set while the organisation stays null.
                    authToken = device.getString("token");
                    responseUserEmail = device.getString("user_email");
                    responseDeviceName = device.getString("name");
                    organizationName = responseData.getString("organization_name");

                    resultCode = 0;
                } else if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    resultCode = 2;
                } else if (response.getStatusCode() == 422) {
                    resultCode = 3;
                }
            } catch (JSONException e) {
                BugsnagReporter.logException(e);
            }
        } else {
            resultCode = 4;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        PopupHelper.dismiss(progressDialog);

        if (callback != null) {
            callback.onRegistered(resultCode, authToken, responseUserEmail, responseDeviceName, organizationName);
        }
    }

    /**
     * Called on the main thread from onPostExecute. Only the result code marks success, because
     * the string fields can be partly set on failure.
     */
    public interface RegistrationCallback {
        void onRegistered(int resultCode, String apiToken, String userEmail, String deviceName, String organizationName);
    }
}
