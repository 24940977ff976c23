package com.github.appintro.indicator

import android.content.Context
import android.view.View

/**
 * Stand-in for AppIntro's page indicator contract (AppIntro is published on JitPack only, not
 * served here): the view that shows which slide is current.
 */
interface IndicatorController {
    var selectedIndicatorColor: Int
    var unselectedIndicatorColor: Int

    fun newInstance(context: Context): View

    fun initialize(slideCount: Int)

    fun selectPosition(index: Int)
}
