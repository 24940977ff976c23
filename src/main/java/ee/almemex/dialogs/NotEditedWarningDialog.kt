/*
 * Shows a warning before continuing with a measurement whose reference was not edited, and logs
 * analytics events for each step. The message may carry a read-more link chosen by the current
 * locale. Only the positive button runs the caller's continuation; the cancel paths just log.
 */
package ee.almemex.dialogs

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.text.HtmlCompat
import ee.almemex.R
import ee.almemex.locale.EnglishLocale
import ee.almemex.locale.JapaneseLocale
import ee.almemex.locale.LocaleHelper
import ee.almemex.locale.PortugueseLocale
import ee.almemex.locale.RussianLocale
import ee.almemex.locale.SpanishLocale
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper
import ee.almemex.util.AnalyticsTracker

class NotEditedWarningDialog(
    private val context: Context,
    private val measurementId: Int
) {
    /**
     * Logs the view first, then builds and shows a new dialog on each call, so every call yields a
     * fresh dialog and fresh click state.
     */
    fun show(onContinue: Runnable) {
        AnalyticsTracker.logRefNotEditedView(measurementId)

        // Locales without a matching branch give null, and the dialog then shows the plain message
        // with no link.
        val readMoreUrl = when (LocaleHelper.getCurrentLocale(context)) {
            is EnglishLocale -> "http://www.vendor.example/reference-what-is-it-and-why-this-is-needed/"
            is RussianLocale -> "http://www.vendor.example/ru/%d0%b8%d0%b7%d0%bc%d0%b5%d1%80%d0%b8%d1%82%d0%b5%d0%bb%d1%8c%d0%bd%d1%8b%d0%b9-%d1%8d%d1%82%d0%b0%d0%bb%d0%be%d0%bd-%d1%87%d1%82%d0%be-%d1%8d%d1%82%d0%be-%d0%b8-%d0%b4%d0%bb%d1%8f-%d1%87/"
            is SpanishLocale -> "http://www.vendor.example/es/referencia-lo-que-es-y-como-usarla/"
            is PortugueseLocale -> "http://www.vendor.example/pt-br/referencia-o-que-e-e-como-usa-la/"
            is JapaneseLocale -> "http://www.vendor.example/ja/reference-what-is-it-and-why-this-is-needed/"
            else -> null
        }

        // The cast requires the root of dialog_ref_not_edited to be a TextView; any other root
        // type throws ClassCastException here.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ref_not_edited, null, false) as TextView
        val message = context.getString(R.string.ref_not_edited_warning)

        if (readMoreUrl == null) {
            dialogView.text = message
        } else {
            val readMore = context.getString(R.string.read_more)
            // The message and the localized read-more label are joined into one HTML string, so
            // markup characters inside either string are parsed as HTML.
            val html = "$message <a href=\"$readMoreUrl\">$readMore</>"
            dialogView.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Without LinkMovementMethod the anchor would render but would not respond to taps.
            dialogView.movementMethod = LinkMovementMethod.getInstance()

            // The read-more tap is logged only once per dialog
            var readMoreClicked = false
            // The flag is a local captured by this listener, so it resets with every call to show;
            // repeated taps within one dialog log only the first.
            dialogView.setOnClickListener {
                if (!readMoreClicked) {
                    readMoreClicked = true
                    AnalyticsTracker.logReadMore(measurementId)
                }
            }
        }

        val builder = PopupHelper.DialogBuilder(context, dialogView)
        builder.setCancelable(false)
        // The cancel callback and the negative button log the same cancel event, so both ways of
        // leaving without continuing are counted alike.
        builder.setOnCancel(true, Runnable {
            AnalyticsTracker.logRefNotEditedCancel(measurementId)
        })
        builder.setNegativeButton(R.string.cancel, true, object : PopupHelper.DialogClickListener {
            override fun onClick(dialog: Dialog2?) {
                AnalyticsTracker.logRefNotEditedCancel(measurementId)
            }
        })
        builder.setPositiveButton(R.string.continue_button, true, object : PopupHelper.DialogClickListener {
            override fun onClick(dialog: Dialog2?) {
                AnalyticsTracker.logRefNotEditedContinue(measurementId)
                // The continue event is logged before the caller's continuation runs.
                onContinue.run()
            }
        })
        builder.build().show()
    }
}
