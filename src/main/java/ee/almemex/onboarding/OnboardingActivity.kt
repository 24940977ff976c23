/*
 * Runs the onboarding carousel on the AppIntro library: a language slide followed by four image
 * slides, with fixed texts and colors. Analytics events mark the start, every Next with the
 * current slide's label, Skip and Done. Skip and Done both set the intro_completed preference and
 * finish with result code 1 or 2 respectively, which lets the caller tell how onboarding ended.
 * Every slide must implement LabeledSlide, because the Next and Skip handlers cast the current
 * fragment to it.
 */
package ee.almemex.onboarding

import android.os.Build
import android.os.Bundle
import androidx.core.content.edit
import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import ee.almemex.R
import ee.almemex.util.AnalyticsTracker
import ee.almemex.util.DeviceUtils
import ee.almemex.util.PreferencesProvider

class OnboardingActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each label carries the slide's position and ends up as the step name in analytics
        // events.
        addSlide(IntroSlideFragment.Factory.newInstance("1 Intro"))
        addSlide(
            ImageSlideFragment.Factory.newInstance(
                "2 Diameter",
                R.drawable.onboarding_diameter_sample,
                R.string.onboarding_diameter_description,
            ),
        )
        addSlide(
            ImageSlideFragment.Factory.newInstance(
                "3 Pile",
                R.drawable.onboarding_pile_sampe,
                R.string.onboarding_pile_description,
            ),
        )
        addSlide(
            ImageSlideFragment.Factory.newInstance(
                "4 Truck",
                R.drawable.onboarding_truck_sample,
                R.string.onboarding_truck_description,
            ),
        )
        addSlide(
            ImageSlideFragment.Factory.newInstance(
                "5 Density",
                R.drawable.onboarding_density_sample,
                R.string.onboarding_density_description,
            ),
        )
        setSkipText(getString(R.string.skip_button))
        setDoneText(getString(R.string.done_button))
        // Below Lollipop the default indicator is replaced by LegacyIndicatorController.
        if (DeviceUtils.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            setIndicatorController(LegacyIndicatorController(this))
        }

        setColorSkipButton("#95989a".toColorInt())
        setIndicatorColor(
            selectedIndicatorColor = "#ffb441".toColorInt(),
            unselectedIndicatorColor = "#95989a".toColorInt(),
        )
        setNextArrowColor(
            getResources().getColor(R.color.timbeter_green),
        )
        setColorDoneText(
            getResources().getColor(R.color.gray_text),
        )
        AnalyticsTracker.logTutorialBegin("onboarding_carousel")
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        AnalyticsTracker.logTutorialComplete("onboarding_carousel")
        // The core-ktx edit block uses apply by default, so the flag is written to memory at once
        // and to disk in the background.
        PreferencesProvider.getDefaultPreferences(this).edit {
            putBoolean("intro_completed", true)
        }
        setResult(2)
        finish()
    }

    override fun onNextPressed(currentFragment: Fragment?) {
        super.onNextPressed(currentFragment)
        currentFragment?.let {
            // A slide that does not implement LabeledSlide makes this cast throw
            // ClassCastException.
            AnalyticsTracker.logTutorialStepComplete("onboarding_carousel", (it as LabeledSlide).label)
        }
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        currentFragment?.let {
            AnalyticsTracker.logTutorialSkip("onboarding_carousel", (it as LabeledSlide).label)
        }
        PreferencesProvider.getDefaultPreferences(this).edit {
            putBoolean("intro_completed", true)
        }
        setResult(1)
        finish()
    }
}
