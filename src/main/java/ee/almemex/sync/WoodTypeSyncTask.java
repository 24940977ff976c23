/*
 * Fetches the list of wood types from the server in the background and mirrors it into the local
 * wood_type table through the content provider. Server entries that pass an id filter are written
 * as visible rows for the current account, using the server id as _id. Local visible rows above id
 * 10 that the server no longer sends are marked hidden instead of deleted. All writes go in one
 * applyBatch call, so they commit or roll back together, and the filtered list, or null when the
 * request failed, goes on to onPostExecute.
 */
package ee.almemex.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bugsnag.android.Bugsnag;

import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.models.TimberQuality;
import ee.almemex.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class WoodTypeSyncTask extends AsyncTask<Void, Void, ArrayList<TimberQuality>> {

    /**
     * Used for the HTTP call, the account id lookup and all content-resolver access throughout the
     * task's run.
     */
    private Context context;

    public WoodTypeSyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<TimberQuality> doInBackground(Void... params) {
        String accessToken = Injector.component().getApiUrl();

        ApiClient apiClient = new ApiClient();
        HttpResponse httpResponse = apiClient.send(context, accessToken, "/wood_types", ApiClient.HttpMethod.GET, ApiClient.RequestKind.SYNC, null, true);

        ArrayList<TimberQuality> timberQualities = null;

        try {
            // Anything other than a successful 200 leaves timberQualities null, so the method
            // returns null and nothing local changes.
            if (httpResponse.isSuccessful() && httpResponse.getStatusCode() == 200) {
                JSONArray wood_types = new JSONArray(httpResponse.getBody());

                //fill data from response
                timberQualities = new ArrayList<>();
                for (int i = 0; i < wood_types.length(); i++) {
                    int id = wood_types.getJSONObject(i).getInt("id");
                    // only ids above 10, except 1001-1003, are kept
                    if (id > 10 && (id < 1001 || id > 1003)) {
                        String name = wood_types.getJSONObject(i).getString("name");
                        TimberQuality timberQuality = new TimberQuality(id, name);
                        timberQualities.add(timberQuality);
                    }
                }

                //get wood types we already have
                ArrayList<Integer> localWoodTypeIds = new ArrayList<>();
                // Only visible rows of the current account above id 10 are compared, matching the
                // lower bound of the server-side filter above.
                final String WHERE_CLAUSE = "_id > 10 AND account_id=" + Injector.component().profileRepository().getCurrentId(context)
                        + " AND (hidden IS NULL OR hidden = 0)";
                // Ordering by _id ascending keeps the list sorted, which the binary search below
                // relies on.
                Cursor cursor = context.getContentResolver().query(MyContentProvider.woodTypeUri, new String[]{"_id"},
                        WHERE_CLAUSE, null, "_id ASC");
                while (cursor.moveToNext()) {
                    localWoodTypeIds.add(cursor.getInt(0));
                }
                cursor.close();

                //get all the operations for updating wood types
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                for (TimberQuality timberQuality : timberQualities) {
                    // Removing each match leaves only local ids the server did not send, and the
                    // list stays sorted after a removal. E.g. local [11, 12, 15] and server [12,
                    // 20]: 12 is removed, so 11 and 15 are hidden while 12 and 20 are inserted.
                    int index = Collections.binarySearch(localWoodTypeIds, timberQuality.getId());
                    if (index >= 0) {
                        //we already have this wood type loaded
                        localWoodTypeIds.remove(index);
                    }

                    //add or update wood type
                    ContentValues values = new ContentValues();
                    values.put("_id", timberQuality.getId());
                    values.put("account_id", Injector.component().profileRepository().getCurrentId(context));
                    values.put("name", timberQuality.getName());
                    values.put("hidden", 0);

                    // The provider inserts wood types with CONFLICT_REPLACE, so an existing row
                    // with the same _id is overwritten and made visible again.
                    ContentProviderOperation op = ContentProviderOperation.newInsert(MyContentProvider.woodTypeUri).withValues(values).build();
                    ops.add(op);
                }

                //hide wood types
                for (int id : localWoodTypeIds) {
                    //hide it from UI, instead of deleting
                    ContentValues values = new ContentValues();
                    values.put("hidden", 1);

                    ContentProviderOperation op = ContentProviderOperation.newUpdate(MyContentProvider.woodTypeUri).withValues(values).withSelection("_id = " + id, null).build();
                    ops.add(op);
                }

                // Runs every insert and hide update in one provider transaction; a failure throws,
                // is caught below, and none of the batch is kept.
                context.getContentResolver().applyBatch(MyContentProvider.AUTHORITY, ops);
            }
        } catch (Exception e) {
            // Parse and batch errors are logged and reported but not rethrown; the list built so
            // far is still returned.
            e.printStackTrace();
            Bugsnag.notify(e);
        }

        if (timberQualities != null) {
            AppLog.logDebug("Received " + timberQualities.size() + " timberTypes");
        }

        return timberQualities;
    }

    /**
     * Runs on the main thread with the list or null; nothing is done with it.
     */
    @Override
    protected void onPostExecute(ArrayList<TimberQuality> timberTypes) {
    }


}
