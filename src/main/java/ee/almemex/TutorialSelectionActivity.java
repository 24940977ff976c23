/*
 * Lets the user pick one of three tutorials; each choice starts that tutorial and closes this
 * screen. A shared navigating flag ignores further taps until the next resume, and both coef
 * tutorials first delete all stored profiles.
 */
package ee.almemex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ee.almemex.inject.Injector;
import ee.almemex.tutorial.AutoCoefTutorial;
import ee.almemex.tutorial.ManualCoefTutorial;
import ee.almemex.tutorial.DiameterTutorial;
import ee.almemex.util.IntercomHelper;

public class TutorialSelectionActivity extends BaseActivity {
    private Context context = this;
    /**
     * Set by the first tap and cleared in onResume, so a double tap cannot start two tutorials.
     */
    private boolean navigating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial_selection);

        View btnShortTut = findViewById(R.id.rl_short_tutorial);
        View btnCoefTut = findViewById(R.id.ll_manual_coef_tutorial);
        View btnAutoCoef = findViewById(R.id.ll_auto_coef_tutorial);

        btnShortTut.setOnClickListener(new ShortTutorialClickListener());
        btnCoefTut.setOnClickListener(new ManualCoefClickListener());
        btnAutoCoef.setOnClickListener(new AutoCoefClickListener());
    }

    private class ShortTutorialClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (navigating) {
                return;
            }
            navigating = true;

            DiameterTutorial.start(TutorialSelectionActivity.this);
            finish();
        }
    }

    private class ManualCoefClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (navigating) {
                return;
            }
            navigating = true;

            // Profiles are wiped so this tutorial begins with none stored; the short tutorial
            // leaves them in place.
            Injector.component().profileRepository().deleteAll(context);

            ManualCoefTutorial.start(TutorialSelectionActivity.this);
            finish();
        }
    }

    private class AutoCoefClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (navigating) {
                return;
            }
            navigating = true;

            Injector.component().profileRepository().deleteAll(context);

            AutoCoefTutorial.start(TutorialSelectionActivity.this);
            finish();
        }
    }

    @Override
    public void onPause() {
        // The Intercom launcher is hidden on pause and shown again on resume, so it appears only
        // while this screen is in front.
        IntercomHelper.hideLauncher();
        super.onPause();
    }

    @Override
    public void onResume() {
        IntercomHelper.showLauncher();
        // Cleared on every resume so the choices respond again.
        navigating = false;
        super.onResume();
    }
}
