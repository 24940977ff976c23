/*
 * Registers a new user account by posting the entered details to /register/user without
 * authentication, and reduces the reply to a RegisterResult. call builds the JSON payload and
 * sends it through ApiClient as a GENERIC request. It reads a key from a 200 reply or the first
 * error message from a 422 reply.
 */
package ee.almemex.sync;

import android.content.Context;

import ee.almemex.inject.BaseInjector;
import ee.almemex.util.BugsnagReporter;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserTask implements Callable<RegisterUserTask.RegisterResult> {

    private Context context;
    private final String name;
    private final String contactPerson;
    private final String phone;
    private final String adminEmail;
    private final String adminPassword;
    private final String promotionCode;

    public RegisterUserTask(Context context, String name, String contactPerson,
                            String phone, String adminEmail, String adminPassword,
                            String promotionCode) {
        this.context = context;
        this.name = name;
        this.contactPerson = contactPerson;
        this.phone = phone;
        this.adminEmail = adminEmail;
        this.adminPassword = adminPassword;
        this.promotionCode = promotionCode;
    }

    @Override
    public RegisterResult call() {
        String errorMessage;
        String key = null;
        String source;

        try {
            JSONObject requestJSON = new JSONObject();

            // Create registration JSON object
            JSONObject userRegistrationJSON = new JSONObject();
            userRegistrationJSON.put("name", name);
            userRegistrationJSON.put("contact_person", contactPerson);
            if(phone != null)
                userRegistrationJSON.put("phone", phone);
            userRegistrationJSON.put("admin_email", adminEmail);
            userRegistrationJSON.put("admin_password", adminPassword);
            // An empty promotion code is left out, the same as a null one, whereas an empty phone
            // is still sent.
            if (promotionCode != null && !promotionCode.isEmpty()) {
                userRegistrationJSON.put("promotion_code", promotionCode);
            }

            // Create payload: {"registration" :  userRegistrationJSON}
            requestJSON.put("registration", userRegistrationJSON);
            source = requestJSON.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            // After a failed build the POST goes out with a null payload, which ApiClient turns
            // into an empty body.
            source = null;
        }

        String apiServerAddress = BaseInjector.component().getApiUrl();

        ApiClient requester = new ApiClient();
        HttpResponse response = requester.send(context, apiServerAddress,
                "/register/user", ApiClient.HttpMethod.POST, ApiClient.RequestKind.GENERIC, source, false);

        // 1 = registered, 2 = other error, 3 = no connection
        int registerResult = 2;
        try {
            // A 200 whose body lacks key throws before the code becomes 1, so the result is code 2
            // with no key and no message.
            if(response.isSuccessful() && (response.getStatusCode() == 200)) {
                key = new JSONObject(response.getBody()).getString("key");
                registerResult = 1;
                errorMessage = null;
            } else if(response.isSuccessful() && (response.getStatusCode() == 422)) {
                // For 422 the code stays 2 and the message is the first entry of the error array;
                // for example, {"error": ["msg"]} yields msg.
                errorMessage = (String) new JSONObject(response.getBody()).getJSONArray("error").get(0);
            } else if(!response.isSuccessful()) {
                errorMessage = null;
                // No response at all, including a refusal by the network policy, gives code 3.
                registerResult = 3;
            } else {
                errorMessage = null;
            }
        } catch (JSONException e) {
            BugsnagReporter.logException(e);
            errorMessage = null;
        }
        return new RegisterResult(registerResult, key, errorMessage);
    }

    /**
     * Carries the code from call (1, 2 or 3), the key returned on success and the server's message
     * for a 422; key and error are null otherwise.
     */
    public static class RegisterResult {
        private final String error;
        private final int code;
        private final String key;

        public RegisterResult(int registerResult, String key, String errorMessage) {
            this.code = registerResult;
            this.key = key;
            this.error = errorMessage;
        }

        public String getError() {
            return error;
        }

        public int getCode() {
            return code;
        }

        public String getKey() {
            return key;
        }
    }
}
