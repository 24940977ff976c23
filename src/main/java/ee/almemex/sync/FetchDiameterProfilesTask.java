/*
 * Downloads the diameter profiles from the API server in the background and replaces the local
 * copies with them. doInBackground sends an authenticated SYNC GET and turns each JSON object into
 * a Batch. It then queues deletes of both profile tables, followed by inserts of every profile and
 * its assortment ids, and applies them in one applyBatch call. It returns the parsed list, or null
 * when no 200 response arrived.
 */
package ee.almemex.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.bugsnag.android.Bugsnag;

import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.models.Batch;
import ee.almemex.util.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchDiameterProfilesTask extends AsyncTask<Void, Void, ArrayList<Batch>> {

    private Context context;

    public FetchDiameterProfilesTask(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<Batch> doInBackground(Void... usernamePassword) {
        String apiServerAddress = Injector.component().getApiUrl();

        ApiClient requester = new ApiClient();
        HttpResponse response = requester.send(context, apiServerAddress, "/diameter_profiles",
                ApiClient.HttpMethod.GET, ApiClient.RequestKind.SYNC, null, true);
        ArrayList<Batch> result = null;

        try {
            // Only a received 200 is processed; any other status or a missing response leaves the
            // tables untouched and returns null.
            if(response.isSuccessful() && (response.getStatusCode() == 200)) {

                JSONArray jsonArray = new JSONArray(response.getBody());
                // Assigned before parsing, so an exception partway through returns the profiles
                // read so far and skips the database write. An empty array returns an empty list
                // and still clears both tables.
                result = new ArrayList<>();

                for(int i=0; i < jsonArray.length(); i++) {
                    Batch diameterProfile = new Batch();
                    JSONObject diameterProfileJson = jsonArray.getJSONObject(i);
                    // id is required, and a missing one throws and ends the whole import; the
                    // other fields are optional and stay unset when null or absent.
                    diameterProfile.setId(diameterProfileJson.getInt("id"));
                    if (!diameterProfileJson.isNull("name"))
                        diameterProfile.setName(diameterProfileJson.getString("name"));
                    if (!diameterProfileJson.isNull("cull_id"))
                        diameterProfile.setTotal(diameterProfileJson.getInt("cull_id"));
                    if(!diameterProfileJson.isNull("wood_characteristic_ids")) {
                        JSONArray assortmentsArrays = diameterProfileJson.getJSONArray("wood_characteristic_ids");
                        ArrayList<Integer> assortments = new ArrayList<Integer>();
                        if (assortmentsArrays.length() > 0) {
                            for (int v = 0; v < assortmentsArrays.length(); v++) {
                                assortments.add(assortmentsArrays.getInt(v));
                            }
                        }
                        if (!assortments.isEmpty())
                            diameterProfile.setValues(assortments);
                    }

                    result.add(diameterProfile);
                }

                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // The deletes carry no selection, so every row of both tables is removed before
                // the new rows are inserted in the same batch.
                operations.add(ContentProviderOperation.newDelete(MyContentProvider.tableDiameterProfilesUri).build());
                operations.add(ContentProviderOperation.newDelete(MyContentProvider.tableDiameterProfilesAssortmentsValuesUri).build());
                for (Batch diameterProfile : result) {
                    ContentValues values = new ContentValues();
                    values.put("_id", diameterProfile.getId());
                    // Each profile is tagged with the account currently selected in the profile
                    // repository.
                    values.put("account_id", Injector.component().profileRepository().getCurrentId(context));
                    values.put("name", diameterProfile.getName());
                    values.put("cull_id", diameterProfile.getTotal());
                    // A profile without assortment ids has no values to store.
                    if (diameterProfile.getValues() != null) for (Integer v : diameterProfile.getValues()) {
                        ContentValues values2 = new ContentValues();
                        values2.put("diameter_profile_id", diameterProfile.getId());
                        values2.put("assortment_id", v);
                        // Adds one row per assortment id linking it to the profile; for example,
                        // profile 7 with ids [3, 4] adds the rows (7, 3) and (7, 4).
                        operations.add(ContentProviderOperation.newInsert(MyContentProvider.tableDiameterProfilesAssortmentsValuesUri).withValues(values2).build());
                    }
                    operations.add(ContentProviderOperation.newInsert(MyContentProvider.tableDiameterProfilesUri).withValues(values).build());
                }

                context.getContentResolver().applyBatch("ee.almemex.AlmeMex", operations);
            }
        }
        catch (Exception e) {
            // Parse, provider and batch errors all end up here and are reported to Bugsnag; the
            // task still returns whatever result holds.
            e.printStackTrace();
            Bugsnag.notify(e);
        }

        if(result != null) {
            AppLog.logDebug("Received " + result.size() + " diameterProfiles");
        }

        return result;
    }
}
