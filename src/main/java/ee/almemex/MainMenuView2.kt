/*
 * Declares the main menu view contract: setters for progress, message and loading state, plus a
 * listener interface for user actions.
 */
package ee.almemex

import ee.almemex.base.HasRootView

interface MainMenuView2: HasRootView {
    interface MainMenuListener {
        fun onPermissionsGranted()

        fun onLoginClick()

        fun onCameraClick()
        fun onResultsClick()
        fun onTutorialClick()

        fun onSettingsClick()
        fun onSignOutClick()

        fun onAboutClick()
        fun onHelpClick()
        fun onAccountClick()

        fun onBackClick()
        fun onNavigate()
    }

    fun setListener(listener: MainMenuListener?)
    /**
     * Progress is nullable, so callers can change visibility without supplying a value.
     */
    fun showProgress(visible: Boolean, progress: Int?)
    fun showMessage(visible: Boolean, message: String?)
    fun setLoading(loading: Boolean)
}
