/*
 * Entry screen shown until the intro is done, offering language choice, account connection, a
 * video tutorial and the short intro tutorial. The "intro_completed" preference is checked in
 * onCreate and again in onResume, and once set the screen finishes with result 2; a successful
 * account connection finishes it with result 1. The short tutorial button goes through
 * WelcomePermissionHelper, whose result comes back through onRequestPermissionsResult, and the
 * package-private methods show the permission popup or start the intro. A navigating flag blocks
 * repeated launches until the next resume.
 */
package ee.almemex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import ee.almemex.dialogs.ImagePopup;
import ee.almemex.inject.Injector;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.registration.ConnectAccountDialog;
import ee.almemex.registration.FormListener;
import ee.almemex.registration.RegistrationForm;
import ee.almemex.tutorial.ShortTutorial;
import ee.almemex.util.AnalyticsTracker;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.IntercomHelper;
import ee.almemex.util.PreferencesProvider;

public class WelcomeActivity extends BaseActivity {
    private class LanguageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            new ImagePopup(context, new ImagePopup.SelectionListener() {
                @Override
                public void onItemChosen(int i) {
                    // Item 0 restarts the app from LauncherActivity; any other index does nothing
                    // here.
                    if (i == 0) {
                        DeviceUtils.restartApp(context, LauncherActivity.class);
                    }
                }
            }).show(findViewById(R.id.image_current_language));
        }
    }

    private class RegisterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Shown under the tag "dialog", the same tag initRegistrationDialog looks up, so a
            // recreated activity reuses the instance the FragmentManager restored.
            registrationDialog.show(transaction, "dialog");
            AnalyticsTracker.INSTANCE.logConnectScreenView(false);
        }
    }

    private class YoutubeTutorialClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (navigating) {
                return;
            }
            navigating = true;

            Intent intent = new Intent(context, YoutubeTutorialActivity.class);
            // Request code 1; navigating stays true until onResume runs after the video screen
            // returns.
            startActivityForResult(intent, 1);
        }
    }

    private class ShortTutorialClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            WelcomePermissionHelper.requestPermissions(WelcomeActivity.this);
        }
    }

    private class RegistrationListener implements FormListener {
        @Override
        public void onError(boolean isEditDialog, String message) {
            AnalyticsTracker.INSTANCE.logConnectError(isEditDialog, message);
        }

        @Override
        public void onSubmit(RegistrationForm form) {
            // do nothing
        }

        @Override
        public void onSuccess(boolean isEditDialog) {
            AnalyticsTracker.INSTANCE.logConnectSuccess(isEditDialog);
            // Result 1 tells the caller an account was connected, unlike 2, which onCreate and
            // onResume set for an already completed intro.
            setResult(1, new Intent());
            finish();
        }
    }

    private Context context = this;

    private boolean navigating = false;

    private ImageView languageIcon;

    private ConnectAccountDialog registrationDialog;

    /**
     * Not a pure check: when the preference is set it also sets result 2 and finishes, so callers
     * return right after a true result.
     */
    private boolean isIntroCompleted() {
        boolean completed = PreferencesProvider
                .getDefaultPreferences(context)
                .getBoolean("intro_completed", false);

        if (completed) {
            setResult(2);
            finish();
        }

        return completed;
    }

    private void initRegistrationDialog() {
        // A new dialog, flagged as the first account, is built only when none is found under the
        // tag; the form listener is attached on both paths.
        registrationDialog = (ConnectAccountDialog) getSupportFragmentManager().findFragmentByTag("dialog");
        if (registrationDialog == null) {
            registrationDialog = new ConnectAccountDialog();
            Bundle arguments = new Bundle();
            arguments.putBoolean("is_first_account", true);
            registrationDialog.setArguments(arguments);
        }

        registrationDialog.setFormListeners(new RegistrationListener());
    }

    private void loadLanguageFlag() {
        // The flag is the icon resource of the locale currently in use.
        int flagResId = LocaleHelper.getCurrentLocale(context).getIconResId();
        languageIcon.setImageDrawable(getResources().getDrawable(flagResId));
    }

    @SuppressLint("NewApi")
    void requestStoragePermissions() {
        // The non-short-circuit | runs both checks; if either storage permission is permanently
        // denied, the popup is told so.
        boolean permanentlyDenied = DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                | DeviceUtils.isPermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        PopupHelper.showPermissionPopup(context, R.string.permissions_required_intro_tutorial, permanentlyDenied);
    }

    void showPermissionsDialog() {
        PopupHelper.showPermissionPopup(context, R.string.permissions_required_intro_tutorial, false);
    }

    void startIntro() {
        if (navigating) {
            return;
        }
        navigating = true;

        // All stored profiles are deleted before the short tutorial starts.
        Injector.component().profileRepository().deleteAll(context);
        ShortTutorial.start(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        // finish() has already been called at this point, so none of the views below are wired up.
        if (isIntroCompleted()) {
            return;
        }

        languageIcon = (ImageView) findViewById(R.id.image_current_language);
        TextView connectionCodeText = (TextView) findViewById(R.id.text_click_for_code);

        // Phones and larger devices use different button ids in the layout, picked by
        // DeviceUtils.isPhone.
        View youtubeTutorialBtn = findViewById(DeviceUtils.isPhone(context) ? R.id.btn_tutorial_video : R.id.rl_video_tutorial);
        View shortTutorialBtn = findViewById(DeviceUtils.isPhone(context) ? R.id.btn_short_tutorial : R.id.rl_short_tutorial);

        initRegistrationDialog();

        loadLanguageFlag();

        connectionCodeText.setOnClickListener(new RegisterClickListener());
        languageIcon.setOnClickListener(new LanguageClickListener());
        youtubeTutorialBtn.setOnClickListener(new YoutubeTutorialClickListener());
        shortTutorialBtn.setOnClickListener(new ShortTutorialClickListener());

        System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        IntercomHelper.hideLauncher();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result is handed to WelcomePermissionHelper together with this activity.
        WelcomePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on resume, so a completion recorded while another screen was on top closes
        // this one on return; the launcher and the navigating reset apply only when the screen
        // stays.
        if (isIntroCompleted()) {
            return;
        }

        IntercomHelper.showLauncher();
        navigating = false;
    }
}
