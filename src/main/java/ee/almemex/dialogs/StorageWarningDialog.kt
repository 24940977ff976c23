/*
 * Warns that measurements refer to hidden storages and offers to move them to the default storage.
 * The hidden storages that are actually referenced are collected first, and their names are joined
 * into the message together with the measurement count. The positive button moves every
 * measurement passed in and resets its upload state; the negative button leaves them unchanged.
 * The caller's dismiss listener runs when the dialog closes.
 */
package ee.almemex.dialogs

import android.content.Context
import android.content.DialogInterface
import ee.almemex.R
import ee.almemex.models.Measurement
import ee.almemex.models.Storage
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener
import ee.almemex.util.PictureDao

object StorageWarningDialog {
    @JvmStatic
    fun showHiddenStorageWarning(
        context: Context, hiddenStorages: List<Storage>,
        measurements: List<Measurement>, listener: DialogInterface.OnDismissListener?
    ) {
        var size: Int = measurements.size
        var l: Int? = null
        var m: Int? = null
        val storages: MutableSet<Storage> = HashSet()
        var k: Int = 0
        // Nested scan over measurements times hidden storages, matching storage ids; a null
        // measurement storage id never matches, and the set keeps each matched storage once, so a
        // name is listed once even when several measurements share it.
        while (k < size) {
            l = measurements[k].getStorageId()
            var j: Int = 0
            val h: Int = hiddenStorages.size
            while (j < h) {
                m = hiddenStorages[j].getId()
                if (l != null && l == m) {
                    storages.add(hiddenStorages[j])
                }
                j++
            }
            k++
        }
        var storageNames: String = ""
        for (s: Storage in storages) {
            storageNames += s.getName() + "\n"
        }
        val message: String = context.getString(
            R.string.default_storage_error,
            measurements.size,
            storageNames
        )
        val builder: DialogBuilder = DialogBuilder(context)
        builder.setCancelable(false)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.use_default, true, object : DialogClickListener {
            override fun onClick(dialog: Dialog2) {
                for (i in measurements.indices) {
                    PictureDao.moveToDefaultStorage(context, measurements[i])
                    PictureDao.resetUploadState(
                        context,
                        measurements[i].measurementId
                    )
                }
            }
        })
        builder.setNegativeButton(R.string.skip_for_now, true, null)
        builder.setOnDismissListener(listener)
        builder.build().show()
    }
}
