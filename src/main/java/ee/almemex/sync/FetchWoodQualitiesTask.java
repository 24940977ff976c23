/*
 * Fetches wood qualities from the API server in the background and makes the local table match
 * them for the current account. Server entries with an id above 5 are inserted as visible rows.
 * Local visible rows above 5 that the server no longer lists are marked hidden rather than
 * deleted. All inserts and updates go out in one applyBatch call, and the parsed list is returned,
 * or null without a 200 response.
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
import ee.almemex.models.TimberType;
import ee.almemex.util.AppLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class FetchWoodQualitiesTask extends AsyncTask<Void, Void, ArrayList<TimberType>> {

    private Context context;

    public FetchWoodQualitiesTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<TimberType> doInBackground(Void... usernamePassword) {
        String apiServerAddress = Injector.component().getApiUrl();

        ApiClient requester = new ApiClient();
        HttpResponse response = requester.send(context, apiServerAddress, "/wood_qualities",
                ApiClient.HttpMethod.GET, ApiClient.RequestKind.SYNC, null, true);
        ArrayList<TimberType> result = null;

        if(response.isSuccessful() && (response.getStatusCode() == HttpURLConnection.HTTP_OK)) {
            try {
                // Parse errors, a failed query and a failed batch are all caught below; result
                // keeps whatever was built before the failure.
                JSONArray jsonArray = new JSONArray(response.getBody());

                result = new ArrayList<TimberType>();

                for(int i=0; i < jsonArray.length(); i++) {
                    int id = jsonArray.getJSONObject(i).getInt("id");

                    // skip ids up to 5
                    if (id <= 5) {
                        continue;
                    }

                    String name = jsonArray.getJSONObject(i).getString("name");
                    result.add(new TimberType(id, name));
                }

                ArrayList<Integer> toHide = new ArrayList<>();

                // Ids up to 5 are left out on both sides, so rows in that range are never hidden
                // or rewritten here.
                String query = "_id > 5 AND account_id=" + Injector.component().profileRepository().getCurrentId(context)
                        + " AND (hidden IS NULL OR hidden = 0)";
                Cursor c = context.getContentResolver().query(MyContentProvider.woodQualityUri,
                        new String[]{"_id"}, query, null, "_id ASC");
                while (c.moveToNext()) {
                    toHide.add(c.getInt(0));
                }
                c.close();

                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                for (TimberType timberType : result) {
                    // ids from the server stay visible, the rest get hidden
                    int index = Collections.binarySearch(toHide, timberType.getId());
                    if (index >= 0) {
                        // index is an int, so this removes by position, not by value.
                        toHide.remove(index);
                    }

                    ContentValues values = new ContentValues();
                    values.put("_id", timberType.getId());
                    values.put("account_id", Injector.component().profileRepository()
                            .getCurrentId(context));
                    values.put("name", timberType.getName());
                    values.put("hidden", 0);
                    operations.add(ContentProviderOperation.newInsert(MyContentProvider.woodQualityUri)
                            .withValues(values).build());
                }

                for (int woodQualityId : toHide) {
                    ContentValues values = new ContentValues();
                    values.put("hidden", 1);
                    operations.add(ContentProviderOperation.newUpdate(MyContentProvider.woodQualityUri)
                            .withValues(values)
                            .withSelection("_id = " + woodQualityId, null).build());
                }

                context.getContentResolver().applyBatch("ee.almemex.AlmeMex", operations);
            } catch (Exception e) {
                e.printStackTrace();
                Bugsnag.notify(e);
            }

        }

        if(result != null) {
            AppLog.logDebug("Received " + result.size() + " timber qualities");
        }

        return result;
    }
}
