/*
 * First onboarding slide, which lets the user pick the app language from a spinner. onCreateView
 * fills the spinner from an IconSpinnerAdapter, preselects the adapter's selected position and
 * only then attaches a listener. Picking a different locale stores it through LocaleHelper and
 * recreates the activity so the new language takes effect. The label comes from the arguments
 * Bundle written by newInstance.
 */
package ee.almemex.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import ee.almemex.R
import ee.almemex.locale.LocaleHelper
import ee.almemex.locale.SupportedLocale
import ee.almemex.util.IconSpinnerAdapter

class IntroSlideFragment : Fragment(), LabeledSlide {
    /**
     * Assigned in onCreateView before the listener that reads it is attached.
     */
    private lateinit var localeAdapter: IconSpinnerAdapter

    companion object Factory {
        fun newInstance(label: String): IntroSlideFragment {
            val fragment = IntroSlideFragment()
            val args = Bundle()
            args.putString("label", label)
            fragment.arguments = args

            return fragment
        }
    }

    override val label: String
        get() = arguments!!.getString("label")!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_onboarding_intro_slide, container, false)

        localeAdapter = IconSpinnerAdapter(requireContext())

        val spinnerLocale = rootView.findViewById<Spinner>(R.id.spinner_language)!!
        spinnerLocale.setAdapter(localeAdapter)
        spinnerLocale.setSelection(localeAdapter.selectedPosition())
        // A Spinner reports its initial selection to the listener after layout. The inequality
        // check in onItemSelected turns that report into a no-op when it matches the current
        // locale, so the recreated activity does not recreate again.
        spinnerLocale.onItemSelectedListener = LocaleSelectionListener()

        return rootView
    }

    private inner class LocaleSelectionListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ) {
            val selectedLocaleConfiguration: SupportedLocale = localeAdapter.getItem(position)
            // Only switch and recreate when the choice differs from the current locale.
            if (selectedLocaleConfiguration != LocaleHelper.getCurrentLocale(requireContext())) {
                LocaleHelper.setLocale(requireContext(), selectedLocaleConfiguration)
                requireActivity().recreate()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // Do nothing
        }
    }
}
