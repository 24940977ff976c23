/*
 * Contract for components that need an Android Context to set up.
 */
package ee.almemex.inject

import android.content.Context

interface ContextInitializer {
	fun initialize(context: Context)
}
