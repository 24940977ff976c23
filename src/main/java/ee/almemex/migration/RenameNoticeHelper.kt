package ee.almemex.migration

import android.content.Context
import com.viewpagerindicator.TabPageIndicator
import ee.almemex.R
import ee.almemex.locale.LatvianLocale
import ee.almemex.locale.LocaleHelper
import ee.almemex.locale.PolishLocale
import ee.almemex.locale.RussianLocale
import ee.almemex.overlay.showTooltipAtFraction
import ee.almemex.util.PreferencesProvider

/**
 * Shows a tooltip about renaming the pile measurement type to contour.
 * It is shown only for some locales and while the preference flag is set.
 * Flag is disabled right after showing it once to not display again.
 */
class RenameNoticeHelper(private val context: Context) {
	private val isRenameNeeded: Boolean
		get() {
			val locale = LocaleHelper.getCurrentLocale(context)
			// Every locale except Russian, Latvian and Polish gets the notice.
			return (locale !is RussianLocale && locale !is LatvianLocale && locale !is PolishLocale)
		}

	// The flag defaults to false, so the notice stays hidden unless it was enabled.
	private val shouldShowRenameNotice: Boolean
		get() {
			val needed: Boolean = isRenameNeeded
			val enabled: Boolean = PreferencesProvider.getDefaultPreferences(context).getBoolean("show_pile_mtype_rename_notification", false)
			return needed && enabled
		}

	private fun showRenameNotice(mTypeIndicatorView: TabPageIndicator, tabIndex: Int, tabCount: Int) {
		// Tooltip x position as a fraction of the indicator width, e.g. tab 1 of 4 gives 0.25.
		showTooltipAtFraction(
				context,
				mTypeIndicatorView,
				/*position*/tabIndex / tabCount.toDouble(),
				0.0,
				context.getString(R.string.notification_rename_pile_mtype_to_contour))
		// Cleared right after showing, so the notice appears once.
		setRenameNoticeShown(false)
	}

	fun setRenameNoticeShown(show: Boolean) {
		PreferencesProvider.getDefaultPreferences(context)
				.edit()
				.putBoolean("show_pile_mtype_rename_notification", show)
				.apply()
	}

	fun maybeShowRenameNotice(mTypeIndicatorView: TabPageIndicator, tabIndex: Int, tabCount: Int) {
		if (shouldShowRenameNotice) {
			showRenameNotice(mTypeIndicatorView, tabIndex, tabCount)
		}
	}
}
