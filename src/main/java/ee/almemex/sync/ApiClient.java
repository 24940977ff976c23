/*
 * Builds and sends OkHttp requests to the API server and wraps each outcome in an HttpResponse.
 * sendRequest (and send, which passes no explicit token) and uploadMeasurement first ask
 * SyncNetworkPolicy whether the request kind may go out now. If it may not, they return
 * HttpResponse.failure() without touching the network. Otherwise they build headers with
 * buildHeaders, assemble the method-specific request and hand it to execute2, which runs it,
 * converts it with parseResponse and logs the result. execute() blocks the calling thread until
 * the exchange ends or times out.
 */
package ee.almemex.sync;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

import ee.almemex.inject.BaseInjector;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.util.AppLog;
import ee.almemex.util.EmailValidator;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.SyncNetworkPolicy;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ApiClient {
    public static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpeg");

    /**
     * Passed to SyncNetworkPolicy.isSyncAllowed, which decides per kind whether a request may go
     * out now; uploadMeasurement always uses UPLOAD, while callers of send choose the kind.
     */
    public enum RequestKind {
        GENERIC,
        SYNC,
        UPLOAD
    }

    public ApiClient() {}

    /**
     * Same as sendRequest with a null token, so an authenticated call uses the token stored under
     * auth_token in preferences.
     */
    public HttpResponse send(Context context,
                             String serverUrl,
                             String apiPath,
                             HttpMethod method,
                             RequestKind requestKind,
                             String jsonPayload,
                             boolean authenticate) {
        return sendRequest(context, serverUrl, apiPath, method, requestKind, jsonPayload, authenticate, null);
    }

    public HttpResponse sendRequest(Context context,
                                    String serverUrl,
                                    String apiPath,
                                    HttpMethod method,
                                    RequestKind requestKind,
                                    String jsonPayload,
                                    boolean authenticate,
                                    String authenticationToken) {
        // Logged before the network check, so requests that the policy then refuses still appear
        // in the debug log.
        logRequest(method, apiPath, jsonPayload);
        // When refused, no headers are built and no connection is attempted; the caller sees
        // isSuccessful() false, the same as for an I/O failure.
        if(!SyncNetworkPolicy.isSyncAllowed(context, requestKind)) {
            AppLog.logDebug("Request to " + serverUrl + " failed - no internet");
            return HttpResponse.failure();
        }

        Request.Builder requestBuilder = buildHeaders(context, authenticate, authenticationToken);

        Request request;
        String url = serverUrl + apiPath;

        switch (method) {
            case POST:
                // OkHttp's post() needs a body, so a null payload becomes a zero-length body with
                // no content type.
                RequestBody body = (jsonPayload == null) ?
                        RequestBody.create(null, new byte[0]) : // An empty body
                        RequestBody.create(JSON_MEDIA_TYPE, jsonPayload);

                requestBuilder.url(url);
                requestBuilder.post(body);

                request = requestBuilder.build();
                break;
            case GET:
                requestBuilder.url(url);
                request = requestBuilder.build();
                break;
            case DELETE:
                requestBuilder.url(url);
                requestBuilder.delete();
                request = requestBuilder.build();
                break;
            case PUT:
                RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonPayload);
                requestBuilder.url(url);
                requestBuilder.put(requestBody);
                request = requestBuilder.build();
                break;
            // PATCH lands here, because only uploadMeasurement builds PATCH requests.
            default:
                throw new IllegalArgumentException("Invalid request method: "+method);
        }

        return execute2(request, apiPath);
    }

    /**
     * Sends a measurement as a multipart form, with the JSON payload flattened into form fields
     * under the measurement prefix. POST adds the photo and targets requestPath; PATCH targets
     * requestPath/measurementId and sends no photo. It is always authenticated, and a null
     * authToken falls back to the stored token.
     */
    public HttpResponse uploadMeasurement(Context context,
                                          String serverUrl,
                                          String requestPath,
                                          HttpMethod method,
                                          String jsonPayload,
                                          String imageLocation,
                                          String imageName,
                                          String measurementId,
                                          String authToken) throws JSONException {
        if(!SyncNetworkPolicy.isSyncAllowed(context, ApiClient.RequestKind.UPLOAD)) {
            AppLog.logDebug("Request to " + serverUrl + " failed - no internet");
            return HttpResponse.failure();
        }

        Request request;
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);

        // The encoded text is read as key=value pairs joined by &, each becoming one form field.
        // For example, a=1&b= gives field a with value 1 and field b with an empty value, since
        // split drops the trailing empty piece.
        String[] parameters = EmailValidator.encodeWithPrefix(jsonPayload, "measurement").toString().split("&");
        for (String value : parameters) {
            String[] keyValue = value.split("=");
            if (keyValue.length > 1) {
                requestBodyBuilder.addFormDataPart(keyValue[0], keyValue[1]);
            } else { // queries do not always have values
                requestBodyBuilder.addFormDataPart(keyValue[0], "");
            }
        }

        switch (method) {
            case POST:
                File imageFile = new File(imageLocation);
                logRequest(method, requestPath + " - " + imageName, jsonPayload);

                // A missing file is not an error; the form then goes out without the photo part.
                if (imageFile.exists()) {
                    requestBodyBuilder.addFormDataPart("measurement[photo]", imageName + ".jpeg", RequestBody.create(JPEG_MEDIA_TYPE, imageFile));
                }

                Request.Builder requestBuilder = buildHeaders(context, true, authToken);
                String url = serverUrl + requestPath;
                requestBuilder.url(url);
                requestBuilder.post(requestBodyBuilder.build());
                request = requestBuilder.build();
                break;
            case PATCH:
                logRequest(method, requestPath + "/" + measurementId, jsonPayload);
                requestBuilder = buildHeaders(context, true, authToken);
                requestBuilder.url(serverUrl + requestPath + "/" + measurementId);
                requestBuilder.patch(requestBodyBuilder.build());
                request = requestBuilder.build();
                break;
            default:
                throw new IllegalArgumentException("Invalid request method: " + method);
        }

        return execute2(request, requestPath);
    }


    private void logRequest(HttpMethod method, String url, String jsonPayload) {
        AppLog.logDebug("HttpRequests " + method.toString() + " " + url + " request: " + jsonPayload);
    }


    /**
     * Builds a new OkHttpClient per call with a 10 s connect, 240 s read and 250 s write timeout.
     * An IOException leaves response null, which parseResponse turns into a failure.
     */
    private HttpResponse execute2(Request request, String apiPath) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(240, TimeUnit.SECONDS);
        builder.writeTimeout(250, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        Response response = null;

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        HttpResponse result = parseResponse(response);
        logResult(apiPath, result);
        return result;
    }


    /**
     * Reads the whole body into a string and pairs it with the status code; a failed body read is
     * reported to Bugsnag and becomes a failure result.
     */
    private HttpResponse parseResponse(Response response) {
        HttpResponse result = null;

        if (response == null)
            result = HttpResponse.failure();
        else if (response.body() != null) {
            try {
                String body = response.body().string();
                result = new HttpResponse(response.code(), body);
            } catch (IOException e) {
                e.printStackTrace();
                Bugsnag.notify(e);
                result = HttpResponse.failure();
            }
        }

        return result;
    }

    private void logRequestFailed(String apiPath) {
        AppLog.logDebug("HttpRequests " + apiPath + " request failed");
    }

    /**
     * Every request carries a Locale header with the current locale's getLanguage2() value and an
     * app_type header. When authenticate is set it adds Authentication: Token followed by the
     * token, using the explicit one if given, else the one under auth_token in preferences.
     */
    private Request.Builder buildHeaders(Context context, boolean authenticate, String authenticationToken) {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Locale", LocaleHelper.getCurrentLocale(context).getLanguage2());
        builder.addHeader("app_type", BaseInjector.component().getAppType());
        if(authenticate) {
            if(null == authenticationToken) {
                authenticationToken = PreferencesProvider.getPreferences(context).getString("auth_token", "");
            }
            builder.addHeader("Authentication", "Token " + authenticationToken);
        }
        return builder;
    }


    private void logResponse(String apiPath, int status, String body) {
        AppLog.logDebug("HttpRequests " + apiPath + " response code: " + status + "  body: " + body);
    }

    /**
     * Success here only means a response arrived, so error statuses such as 500 are logged with
     * their code and body; only a missing response is logged as failed.
     */
    private void logResult(String apiPath, HttpResponse response) {
        if(response.isSuccessful()) {
            logResponse(apiPath, response.getStatusCode(), response.getBody());
        }
        else {
            logRequestFailed(apiPath);
        }
    }

    public enum HttpMethod {
        GET, POST, DELETE, PUT, PATCH
    }
}
