/*
 * Registers a new user and then the device, behind a progress dialog that cannot be cancelled.
 * onPreExecute shows the dialog, and doInBackground runs the user registration on a shared
 * executor and waits for its result. onPostExecute either reports a failure or, when a key came
 * back, starts device registration. The handler for that device registration closes the dialog and
 * reports the outcome.
 */
package ee.almemex.dialogs;

import ee.almemex.R;
import android.content.Context;
import android.os.AsyncTask;

import ee.almemex.sync.ExecutorHolder;
import ee.almemex.sync.RegisterDeviceTask;
import ee.almemex.sync.RegisterDeviceTask.RegistrationCallback;
import ee.almemex.sync.RegisterUserTask;
import ee.almemex.sync.RegisterUserTask.RegisterResult;
import ee.almemex.util.BugsnagReporter;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.overlay.PopupHelper.DialogBuilder;

import java.util.concurrent.ExecutionException;

public class RegisterTask extends AsyncTask<Void, Void, RegisterResult> {
	private String userName;
	private String email;
	private String phone;
	private String password;
	private String code;
	private final RegisterCallback callback;
	private final Context context;
	private final String serverUrl;
	private Dialog2 progressDialog;

	public RegisterTask(Context context,
						String serverUrl,
						String userName,
						String email,
						String phone,
						String password,
						String code,
						RegisterCallback callback) {
		this.context = context;
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.email = email;
		this.phone = phone;
		this.password = password;
		this.code = code;
		this.callback = callback;
	}

	private void showError(String message) {
		PopupHelper.createMessage(context, message, true).show();
	}

	@Override
	protected RegisterResult doInBackground(Void... params) {
		RegisterUserTask registerTask = new RegisterUserTask(context, serverUrl, userName, email, phone, password, code);
		try {
			// Blocks this background thread until the user registration finishes. An interruption
			// or a failure inside it falls through to return null, which onPostExecute treats as
			// an unknown error.
			return (RegisterResult) ExecutorHolder.getDefaultExecutor(false).submit(registerTask).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			BugsnagReporter.logException(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(RegisterResult result) {
		String errorMessage = null;
		String key = null;
		boolean error = true;

		// && binds tighter than ||, so this condition reads as: a null result, or code 2 without
		// an error text.
		if (result == null || result.getCode() == 2 && result.getError() == null) {
			errorMessage = context.getString(R.string.error_unknown);
		} else if (result.getCode() == 2 && result.getError() != null) {
			errorMessage = result.getError();
		} else if (result.getCode() == 3) {
			errorMessage = context.getString(R.string.error_address);
		} else if (result.getCode() == 1) {
			key = result.getKey();
			error = key == null;
			if (error)
				errorMessage = context.getString(R.string.error_unknown);
		} else {
			// Any code other than 1, 2 or 3 throws instead of reporting through the callback.
			throw new RuntimeException("Invalid code returned from RegisterServerHandler: " + result.getCode());
		}

		if (error) {
			showError(errorMessage);
			progressDialog.dismiss();
			if (callback != null)
				callback.onRegisterResult(false, null, null, null, null, errorMessage);
		} else {
			// The progress dialog stays open on this path; ServerResponseHandler dismisses it once
			// device registration answers.
			new RegisterDeviceTask(context, true, userName, phone, key, new ServerResponseHandler())
					.executeOnExecutor(ExecutorHolder.getDefaultExecutor(false));
		}
	}

	@Override
	protected void onPreExecute() {
		DialogBuilder builder = new DialogBuilder(context,
				R.layout.dialog_progress);
		builder.setCancelable(false);
		builder.setText(R.id.text_progress, context.getString(R.string.registering) + "...");
		progressDialog = builder.build();
		progressDialog.show();
	}

	/**
	 * Maps the device registration code: 0 is success, 2 is an invalid login, 3 is an expired
	 * licence, 4 is an address error, and anything else is unknown.
	 */
	class ServerResponseHandler implements RegistrationCallback {
		@Override
		public void onRegistered(int code, String serverURL, String email, String hash, String deviceId) {
			String errorMessage = null;
			boolean success = false;

			if (code == 0) {
				success = true;
			} else if (code == 2) {
				errorMessage = context.getString(R.string.error_invalid_login);
			} else if (code == 3) {
				errorMessage = context.getString(R.string.error_licence_expired);
			} else if (code == 4) {
				errorMessage = context.getString(R.string.error_address);
			} else {
				errorMessage = context.getString(R.string.error_unknown);
			}

			progressDialog.dismiss();
			// The error popup and the failure callback both run only when a callback is set. The
			// dialog is dismissed either way.
			if (callback != null) {
				if (success) {
					callback.onRegisterResult(true, serverURL, email, hash, deviceId, null);
				} else {
					showError(errorMessage);
					callback.onRegisterResult(false, null, null, null, null, errorMessage);
				}
			}
		}
	}

	public interface RegisterCallback {
		void onRegisterResult(boolean success, String serverURL, String email, String hash,
				String deviceId, String errorMessage);
	}
}
