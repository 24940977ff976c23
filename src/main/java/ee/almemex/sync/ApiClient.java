package ee.almemex.sync;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

import ee.almemex.inject.BaseInjector;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.util.AppLog;
import ee.almemex.util.EmailValidator;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.SyncNetworkPolicy;

import i.a0;
import i.b0;
import i.z;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Every call returns an HttpResponse. When the network policy refuses the request or no answer
 * arrives, it is HttpResponse.failure().
 */
public class ApiClient {
    public static i.u JSON_MEDIA_TYPE = i.u.d("application/json; charset=utf-8");
    public static i.u JPEG_MEDIA_TYPE = i.u.d("image/jpeg");

    public enum RequestKind {
        GENERIC,
        SYNC,
        UPLOAD
    }

    public ApiClient() {}

    public HttpResponse send(Context context,
                             String serverUrl,
                             String apiPath,
                             HttpMethod method,
                             RequestKind requestKind,
                             String jsonPayload,
                             boolean authenticate) {
        return sendRequest(context, serverUrl, apiPath, method, requestKind, jsonPayload, authenticate, null);
    }

    /**
     * authenticationToken takes the place of the stored "auth_token", and is used only when
     * authenticate is true.
     */
    public HttpResponse sendRequest(Context context,
                                    String serverUrl,
                                    String apiPath,
                                    HttpMethod method,
                                    RequestKind requestKind,
                                    String jsonPayload,
                                    boolean authenticate,
                                    String authenticationToken) {
        logRequest(method, apiPath, jsonPayload);
        // The check is made per requestKind, before any header or body is built. A refused request
        // returns a failure with status 0.
        if(!SyncNetworkPolicy.isSyncAllowed(context, requestKind)) {
            AppLog.logDebug("Request to " + serverUrl + " failed - no internet");
            return HttpResponse.failure();
        }

        z.a requestBuilder = buildHeaders(context, authenticate, authenticationToken);

        z request;
        String url = serverUrl + apiPath;

        switch (method) {
            case POST:
                // A POST without a payload is sent with an empty body instead of a JSON one.
                a0 body = (jsonPayload == null) ?
                        a0.e(null, new byte[0]) : // An empty body
                        a0.d(JSON_MEDIA_TYPE, jsonPayload);

                requestBuilder.k(url);
                requestBuilder.h(body);

                request = requestBuilder.a();
                break;
            case GET:
                requestBuilder.k(url);
                request = requestBuilder.a();
                break;
            case DELETE:
                requestBuilder.k(url);
                requestBuilder.b();
                request = requestBuilder.a();
                break;
            case PUT:
                a0 requestBody = a0.d(JSON_MEDIA_TYPE, jsonPayload);
                requestBuilder.k(url);
                requestBuilder.i(requestBody);
                request = requestBuilder.a();
                break;
            // PATCH ends up here. Only uploadMeasurement handles it.
            default:
                throw new IllegalArgumentException("Invalid request method: "+method);
        }

        return execute2(request, apiPath);
    }

    /**
     * Each encoded key=value pair of jsonPayload goes into the request body, plus the photo when
     * its file exists. POST goes to requestPath, and PATCH goes to requestPath/measurementId.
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

        z request;
        i.v.a requestBodyBuilder = new i.v.a();
        requestBodyBuilder.e(i.v.f);

        // The encoded payload is split on "&" into pairs and each pair on "=". A pair without "="
        // is added with an empty value.
        String[] parameters = EmailValidator.encodeWithPrefix(jsonPayload, "measurement").toString().split("&");
        for (String value : parameters) {
            String[] keyValue = value.split("=");
            if (keyValue.length > 1) {
                requestBodyBuilder.a(keyValue[0], keyValue[1]);
            } else { // queries do not always have values
                requestBodyBuilder.a(keyValue[0], "");
            }
        }

        switch (method) {
            case POST:
                File imageFile = new File(imageLocation);
                // Logged only after the network check passes, unlike sendRequest, which logs every
                // attempt.
                logRequest(method, requestPath + " - " + imageName, jsonPayload);

                // A missing image file is not an error. The request goes out without the photo
                // part.
                if (imageFile.exists()) {
                    requestBodyBuilder.b("measurement[photo]", imageName + ".jpeg", a0.c(JPEG_MEDIA_TYPE, imageFile));
                }

                z.a requestBuilder = buildHeaders(context, true, authToken);
                String url = serverUrl + requestPath;
                requestBuilder.k(url);
                requestBuilder.h(requestBodyBuilder.d());
                request = requestBuilder.a();
                break;
            case PATCH:
                logRequest(method, requestPath + "/" + measurementId, jsonPayload);
                requestBuilder = buildHeaders(context, true, authToken);
                requestBuilder.k(serverUrl + requestPath + "/" + measurementId);
                requestBuilder.g(requestBodyBuilder.d());
                request = requestBuilder.a();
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
     * A new client is built for every request, with durations of 10, 240 and 250 seconds.
     */
    private HttpResponse execute2(z request, String apiPath) {
        i.w.b_2 builder = new i.w.b_2();
        builder.b(10, TimeUnit.SECONDS);
        builder.d(240, TimeUnit.SECONDS);
        builder.c(250, TimeUnit.SECONDS);
        i.w client = builder.a();
        b0 response = null;

        try {
            response = client.s(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        HttpResponse result = parseResponse(response);
        logResult(apiPath, result);
        return result;
    }


    private HttpResponse parseResponse(b0 response) {
        HttpResponse result = null;

        if (response == null)
            result = HttpResponse.failure();
        else if (response.e() != null) {
            try {
                String body = response.e().f0();
                result = new HttpResponse(response.u(), body);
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
     * Locale and app_type go on every request. The Authentication header goes on only when
     * authenticate is set.
     */
    private z.a buildHeaders(Context context, boolean authenticate, String authenticationToken) {
        z.a builder = new z.a();
        builder.d("Locale", LocaleHelper.getCurrentLocale(context).getCode());
        builder.d("app_type", BaseInjector.getInstance().getAppType());
        if(authenticate) {
            // Without an explicit token, the stored "auth_token" is used, defaulting to an empty
            // string.
            if(null == authenticationToken) {
                authenticationToken = PreferencesProvider.getPreferences(context).getString("auth_token", "");
            }
            builder.d("Authentication", "Token " + authenticationToken);
        }
        return builder;
    }


    private void logResponse(String apiPath, int status, String body) {
        AppLog.logDebug("HttpRequests " + apiPath + " response code: " + status + "  body: " + body);
    }

    /**
     * Failed requests log only the path, since they carry no status or body.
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
