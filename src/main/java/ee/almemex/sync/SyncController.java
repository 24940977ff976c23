/*
 * Starts a full data sync and reports when it is done, optionally with a progress dialog and error
 * popups. start checks the connection, then submits the hello request, the storage, device info,
 * reference-data and custom-field syncs, and the upload service start to a shared executor.
 * Completion is tied to the hello request only: either its result, delivered through
 * SyncResultListener, or the cancel button ends the wait, and tryAcquire lets only the first of
 * the two through. onFinished then runs at once or after the shown dialog is dismissed.
 */
package ee.almemex.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.api.upload.UploadService;
import ee.almemex.dialogs.ErrorDialogs;
import ee.almemex.inject.Injector;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.ImageQuota;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.SyncNetworkPolicy;

import java.util.concurrent.ExecutorService;

public class SyncController {
    private Context context;
    /**
     * showDialog enables both the progress dialog and the error popups after a failed hello
     * request.
     */
    private boolean showDialog;
    private boolean showProgress;

    private boolean running = false;
    private Runnable onFinished;
    private Dialog2 progressDialog;

    public SyncController(Context context, boolean showDialog, boolean showProgress) {
        this(context, showDialog, showProgress, null);
    }

    public SyncController(Context context, boolean showDialog, boolean showProgress, Runnable onFinished) {
        this.context = context;
        this.showDialog = showDialog;
        // Progress requires dialogs; for example, (false, true) stores showProgress false.
        this.showProgress = showDialog && showProgress;
        this.onFinished = onFinished;
    }

    public void start() {
        // The no-connection warning appears only when progress is shown. Without a connection
        // nothing is started, and onFinished runs when that warning is dismissed, or at once when
        // no warning is shown.
        if(checkConnection(showProgress)) {
            if(showDialog) {
                showProgressDialog(context);
            }
            startSync();
        } else if(!showProgress) {
            notifyFinished();
        }
    }

    private void notifyFinished() {
        if(null != onFinished) {
            onFinished.run();
        }
    }

    private void attachDismissListener(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                notifyFinished();
            }
        });
    }

    /**
     * Receives the hello outcome on the main thread, where HelloRequestTask posts it.
     */
    class SyncResultListener implements HelloRequestTask.ResultListener {
        @Override
        public void onResult(int statusType, int errorCode) {
            // Returns here when the progress dialog's cancel button has already finished this
            // sync, so the late result is dropped.
            if(!tryAcquire()) {
                return;
            }

            if(progressDialog != null) {
                PopupHelper.dismiss(progressDialog);
            }

            boolean syncSuccessful = (statusType == HelloRequestTask.STATUS_SUCCESS);
            // Without dialogs, failures finish silently, the same as success.
            if(syncSuccessful || !showDialog) {
                notifyFinished();
                return;
            }

            Dialog dialog;
            boolean isPersonalUser =
                    PreferencesProvider.getPreferences(context).getBoolean("is_personal", true);

            if (statusType == HelloRequestTask.STATUS_ERROR) {
                dialog = PopupHelper.createMessage(context, R.string.error_occured_request_not_completed, false);
            } else if (statusType == HelloRequestTask.STATUS_API_ERROR) {
                dialog = ErrorDialogs.createErrorDialog(context, errorCode);
            } else if (statusType == HelloRequestTask.STATUS_NO_CONNECTION) {
                dialog = PopupHelper.createMessage(context, R.string.error_check_connection, false);
            } else if (statusType == HelloRequestTask.STATUS_PAYMENT_DUE) {
                String message;
                if (isPersonalUser) {
                    message = context.getString(R.string.you_have_n_measurements, ImageQuota.getAvailableImages(context));
                } else {
                    message = context.getString(R.string.payment_due_warning);
                }
                dialog = PopupHelper.createMessage(context, message, true);
            } else {
                throw new IllegalStateException("Invalid resultCode: "+statusType);
            }

            attachDismissListener(dialog);
            // Only a live Activity can show the dialog; otherwise it never appears, its dismiss
            // listener never fires and onFinished is not run.
            if(context instanceof Activity && !((Activity) context).isFinishing()) {
                dialog.show();
            }
        }
    }

    private boolean checkConnection(boolean showDialog) {
        // The same policy that governs SYNC requests decides whether Wi-Fi is required, and in
        // that case the warning names Wi-Fi.
        boolean wifiOnly = SyncNetworkPolicy.isWifiOnly(context, ApiClient.RequestKind.SYNC);
        boolean canSync = SyncNetworkPolicy.isConnectionAllowed(context, wifiOnly);

        if(!canSync && showDialog) {
            int stringRes = wifiOnly ? R.string.warning_not_connected_wifi :
                    R.string.you_currently_have_no_internet_connection;
            Dialog dialog = PopupHelper.createMessage(context, stringRes, true);
            attachDismissListener(dialog);
            dialog.show();
        }

        return canSync;
    }

    private void startSync() {
        // Tasks are submitted in this order; whether they overlap depends on the executor returned
        // here, and only HelloRequestTask reports back.
        ExecutorService executorService = ExecutorHolder.getDefaultExecutor(true);
        executorService.execute(new HelloRequestTask(context, new SyncResultListener()));
        executorService.execute(new StorageSync(context));
        for(Integer accountId : Injector.component().profileRepository().getProfileIds(context)) {
            // Runs one device info sync per stored profile id.
            new DeviceInfoSyncTask(context, accountId).executeOnExecutor(executorService);
        }
        new WoodTypeSyncTask(context).executeOnExecutor(executorService);
        new FetchWoodQualitiesTask(context).executeOnExecutor(executorService);
        new CullTypeSyncTask(context).executeOnExecutor(executorService);
        new AssortmentSyncTask(context).executeOnExecutor(executorService);
        new FetchDiameterProfilesTask(context).executeOnExecutor(executorService);
        executorService.execute(new CustomFieldsSync(context));
        // run in the background and do not report result
        executorService.execute(() -> startUploadService());
    }

    private void startUploadService() {
        UploadService.Companion.start(context);
    }

    private void onProgressCancel(Dialog2 dialog) {
        // Ends the wait without stopping the queued tasks; a hello result arriving later is
        // ignored through tryAcquire.
        if(tryAcquire()) {
            notifyFinished();
        }
    }

    private void showProgressDialog(Context context) {
        PopupHelper.DialogBuilder dialogBuilder = new PopupHelper.DialogBuilder(context, R.layout.fragment_progress_dialog);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(R.string.cancel, true, dialog -> onProgressCancel(dialog));
        progressDialog = dialogBuilder.build();
        TextView textView = (TextView) progressDialog.findViewById(R.id.text);
        textView.setText(context.getString(R.string.syncing));
        progressDialog.show();
    }

    /**
     * running is set once and never cleared, so the result listener and the cancel button together
     * finish a controller at most once; synchronized keeps the check and the set together.
     */
    private synchronized boolean tryAcquire() {
        if(running) {
            return false;
        }
        else {
            running = true;
            return true;
        }
    }
}
