/*
 * Shows the pager's page dots as one bullet text view per slide in a centred row, colouring the
 * selected one. newInstance must run before initialize or selectPosition, because both use the row
 * it builds.
 */
package ee.almemex.onboarding

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.appintro.indicator.IndicatorController

/**
 * Page dots made of plain text views, for platforms before Lollipop that lack the vector dots.
 */
class LegacyIndicatorController(private val context: Context) : IndicatorController {
    override var selectedIndicatorColor = Color.DKGRAY
    override var unselectedIndicatorColor = Color.LTGRAY
    private lateinit var dots: LinearLayout

    override fun newInstance(context: Context): View {
        dots = LinearLayout(this.context).apply { gravity = Gravity.CENTER }
        return dots
    }

    override fun initialize(slideCount: Int) {
        dots.removeAllViews()
        repeat(slideCount) {
            dots.addView(TextView(context).apply { text = "\u2022" })
        }
    }

    /**
     * Colours are read on each call, so a colour set later shows from the next selection; an index
     * outside the slide count leaves every dot unselected.
     */
    override fun selectPosition(index: Int) {
        for (i in 0 until dots.childCount) {
            (dots.getChildAt(i) as TextView).setTextColor(
                if (i == index) selectedIndicatorColor else unselectedIndicatorColor)
        }
    }
}
