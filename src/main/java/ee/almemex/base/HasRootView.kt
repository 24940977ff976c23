/*
 * Contract for any object that exposes a single root Android view.
 */
package ee.almemex.base

import android.view.View

interface HasRootView {
	val rootView: View
}
