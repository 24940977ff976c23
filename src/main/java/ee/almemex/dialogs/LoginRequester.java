/*
 * Registers the device with the given credentials and server URL as soon as the object is
 * constructed. It then turns the task's numeric outcome into a result code and an error message
 * for the caller.
 */
package ee.almemex.dialogs;

import ee.almemex.R;
import android.content.Context;

import ee.almemex.sync.ExecutorHolder;
import ee.almemex.sync.RegisterDeviceTask;
import ee.almemex.sync.RegisterDeviceTask.RegistrationCallback;
import ee.almemex.overlay.PopupHelper;

public class LoginRequester {
	private Context context;
	private LoginCallback callback;
	private String email;
	private String password;

	public LoginRequester(Context context, String url, String email, String password,
						  LoginCallback callback) {
		this.context = context;
		this.callback = callback;
		this.email = email;
		this.password = password;

		startLogin(url);
	}

	private void showError(String message) {
		PopupHelper.createMessage(context, message, true).show();
	}

	private void startLogin(String url) {
		new RegisterDeviceTask(context, true, email, password, url, new RegistrationCallback() {
			@Override
			public void onRegistered(int code, String serverURL, String email, String hash, String deviceId) {
				String errorMessage = null;
				int result = 0;

				// Code 0 maps to result 0 with no message. Code 2 maps to result 3 with the
				// invalid-login text. Codes 3, 4 and any other code map to result 2 with the
				// licence, address or unknown-error text.
				if (code == 0) {
					result = 0;
				} else if (code == 2) {
					errorMessage = context.getString(R.string.error_invalid_login);
					result = 3;
				} else {
					if (code == 3) {
						errorMessage = context.getString(R.string.error_licence_expired);
					} else if (code == 4) {
						errorMessage = context.getString(R.string.error_address);
					} else {
						errorMessage = context.getString(R.string.error_unknown);
					}

					result = 2;
				}

				// Failures show an error popup before the callback runs, and the callback still
				// receives the message.
				if (result == 2 || result == 3) {
					showError(errorMessage);
				}
				if (callback != null)
					callback.onLoginResult(result, serverURL, email, hash, deviceId, errorMessage);
			}
		}).executeOnExecutor(ExecutorHolder.getDefaultExecutor(true));
	}

	public interface LoginCallback {
		void onLoginResult(int result, String serverURL, String email, String hash, String deviceId,
				String errorMessage);
	}
}
