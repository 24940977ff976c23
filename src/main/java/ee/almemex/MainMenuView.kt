/*
 * Builds the main menu screen from a view binding and forwards taps on its panels and buttons to a
 * MainMenuListener, which is set after construction and may be null. After the first global layout
 * pass, onSettingsClick is called once and the layout listener removes itself. The show methods
 * toggle the account and upload-progress rows. setLoading builds a popup anchored to the close
 * button, optionally without the sign-out item.
 */
package ee.almemex

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupMenu
import ee.almemex.base.BaseRootView
import ee.almemex.R.id as IdRes
import ee.almemex.R.menu as MenuResources
import ee.almemex.R.string as StringIds
import ee.almemex.base.databinding.ActivityMainMenuBinding

class MainMenuView(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseRootView(), MainMenuView2 {

    private val binding = ActivityMainMenuBinding.inflate(inflater, container, false)
    private val context: Context
    var listener: MainMenuView2.MainMenuListener? = null
        private set

    init {
        rootView = binding.root
        context = rootView.context

        binding.bottomPanel.setOnClickListener { listener?.onAboutClick() }
        binding.topPanel.setOnClickListener { listener?.onLoginClick() }
        binding.confirmButton.setOnClickListener { listener?.onNavigate() }
        binding.layoutCurrentAccount.setOnClickListener { listener?.onResultsClick() }
        binding.previewImage.setOnClickListener { listener?.onTutorialClick() }
        binding.hintText.setOnClickListener { listener?.onHelpClick() }
        binding.closeButton.setOnClickListener { listener?.onBackClick() }
        // Notify once after the first layout pass, then stop listening.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // If the first layout happens before setListener, the null-safe call drops this
            // notification. It is not repeated, because the observer is removed regardless.
            override fun onGlobalLayout() {
                listener?.onSettingsClick()
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    rootView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }

    override fun setListener(listener: MainMenuView2.MainMenuListener?) {
        this.listener = listener
    }

    /**
     * message must be non-null whenever visible is true; otherwise the !! throws a
     * NullPointerException.
     */
    override fun showMessage(visible: Boolean, message: String?) {
        if (visible) {
            binding.textCurrentAccount.text = message!!
            binding.layoutCurrentAccount.visibility = View.VISIBLE
        } else {
            binding.layoutCurrentAccount.visibility = View.GONE
        }
    }

    override fun showProgress(visible: Boolean, count: Int?) {
        if (visible) {
            binding.layoutRemainingImages.visibility = View.VISIBLE
            // The same rule holds for count. For example, visible true with count 3 formats the
            // uploading string with 3, while a null count throws.
            binding.textRemainingImages.text = context.getString(StringIds.imagesUploading, count!!)
        } else {
            binding.layoutRemainingImages.visibility = View.GONE
        }
    }

    override fun setLoading(showSignOut: Boolean) {
        // Each call builds a fresh popup, so its items reflect showSignOut at the moment of the
        // call.
        val menu = PopupMenu(context, binding.closeButton)
        // Returning true marks an item as handled; any other id falls through to false.
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                IdRes.accountItem -> {
                    listener?.onAccountClick()
                    true
                }
                IdRes.permissionsItem -> {
                    listener?.onPermissionsGranted()
                    true
                }
                IdRes.cameraItem -> {
                    listener?.onCameraClick()
                    true
                }
                IdRes.signOutItem -> {
                    listener?.onSignOutClick()
                    true
                }
                else -> false
            }
        }
        menu.inflate(MenuResources.mainMenu)
        if (!showSignOut) {
            // Removal has to follow inflate, because the items exist only once the menu resource
            // is loaded.
            menu.menu.removeItem(IdRes.signOutItem)
        }
        menu.show()
    }
}
