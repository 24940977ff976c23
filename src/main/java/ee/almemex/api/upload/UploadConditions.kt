package ee.almemex.api.upload

import android.content.Context
import ee.almemex.util.SyncNetworkPolicy

/**
 * Whether measurements are allowed to be uploaded at this moment.
 */
fun isUploadAllowed(context: Context): Boolean = canUpload(context)

/**
 * Uploading depends only on SyncNetworkPolicy. No other condition is checked here.
 */
private fun canUpload(context: Context) = SyncNetworkPolicy.canUpload(context)
