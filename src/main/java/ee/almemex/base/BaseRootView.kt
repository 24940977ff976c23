/*
 * Base class holding a root view that only subclasses may assign.
 */
package ee.almemex.base

import android.view.View

abstract class BaseRootView : HasRootView {
	override lateinit var rootView: View
		protected set
}
