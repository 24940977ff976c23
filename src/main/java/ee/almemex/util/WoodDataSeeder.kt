/*
 * Rewrites the name column of fixed rows in the wood type, wood quality and cull type tables with
 * strings from resource arrays, so the stored names follow the app's resources. All updates are
 * collected first and sent together in one applyBatch call.
 */
package ee.almemex.util

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import ee.almemex.R
import ee.almemex.db.MyContentProvider
import ee.almemex.inject.ContextInitializer

class WoodDataSeeder : ContextInitializer {
    override fun initialize(context: Context) {
        val ops = ArrayList<ContentProviderOperation>()
        context.resources.getStringArray(R.array.wood_types_array).let {
            // Entry i updates the row with _id i + 1, so _id 1 to 10 here. The array needs at
            // least 10 entries, and an id with no matching row updates nothing.
            for (i in 0..9) {
                ops.add(ContentProviderOperation.newUpdate(MyContentProvider.woodTypeUri)
                        .withValue("name", it[i])
                        .withSelection("_id = ?", arrayOf((i + 1).toString()))
                        .build())
            }
        }
        context.resources.getStringArray(R.array.wood_qualities_array).let {
            for (i in 0..4) {
                ops.add(ContentProviderOperation.newUpdate(MyContentProvider.woodQualityUri)
                        .withValue("name", it[i])
                        .withSelection("_id = ?", arrayOf((i + 1).toString()))
                        .build())
            }
        }
        context.resources.getStringArray(R.array.cull_types_array).let {
            for (i in 0..2) {
                ops.add(ContentProviderOperation.newUpdate(MyContentProvider.cullTypeUri)
                        .withValue("name", it[i])
                        .withSelection("_id = ?", arrayOf((i + 1).toString()))
                        .build())
            }
        }
        // Failures are only printed, so initialization carries on without the new names.
        try {
            context.contentResolver.applyBatch("ee.almemex.AlmeMex", ops)
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: OperationApplicationException) {
            e.printStackTrace()
        }
    }
}
