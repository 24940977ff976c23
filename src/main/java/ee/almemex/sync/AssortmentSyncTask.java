/*
 * Background job that downloads species records from the /wood_characteristics endpoint and caches
 * them in the AssortmentStore. Each JSON entry becomes a visible Species, and optional fields are
 * copied only when present and non-null. Locally visible species whose id the server no longer
 * lists are kept but flagged hidden. The store receives the server list followed by those hidden
 * entries. Network or status failures leave the store untouched, and parse errors are reported to
 * Bugsnag.
 */
package ee.almemex.sync;

import android.content.Context;
import android.os.AsyncTask;

import ee.almemex.db.AssortmentStore;
import ee.almemex.inject.BaseInjector;
import ee.almemex.models.Species;
import ee.almemex.util.AppLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssortmentSyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Runnable onComplete;

    public AssortmentSyncTask(Context context) {
        // The application context is kept, so the task holds no reference to a short-lived
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<Species> remoteSpecies = null;

        String apiHost = BaseInjector.component().getApiUrl();
        ApiClient apiClient = new ApiClient();
        HttpResponse response = apiClient.send(context, apiHost,"/wood_characteristics", ApiClient.HttpMethod.GET, ApiClient.RequestKind.SYNC, null, true);
        // Only a successful response with status 200 is parsed; any other outcome goes straight to
        // the log step with remoteSpecies still null.
        if (response.isSuccessful() && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONArray assortments = new JSONArray(response.getBody());
                remoteSpecies = new ArrayList<>();

                for (int i = 0; i < assortments.length(); i++) {
                    JSONObject assortmentJson = assortments.getJSONObject(i);

                    Species species = new Species();
                    species.setId(assortmentJson.getInt("id"));
                    species.setName(assortmentJson.getString("name"));

                    if (assortmentJson.has("wood_type_id") && !assortmentJson.isNull("wood_type_id")) {
                        species.setMinimum(assortmentJson.getInt("wood_type_id"));
                    }
                    if (assortmentJson.has("wood_quality_id") && !assortmentJson.isNull("wood_quality_id")) {
                        species.setMaximum(assortmentJson.getInt("wood_quality_id"));
                    }
                    if (assortmentJson.has("log_length") && !assortmentJson.isNull("log_length")) {
                        // log_length is divided by 100 and stored as a float ratio; for example,
                        // 250 becomes 2.5.
                        species.setRatio(assortmentJson.getInt("log_length") / 100F);
                    }

                    // Server entries are stored visible. Optional fields stay unset when absent
                    // or null.
                    species.setHidden(false);
                    if (assortmentJson.has("weight_density") && !assortmentJson.isNull("weight_density")) {
                        species.setScale(assortmentJson.getDouble("weight_density"));
                    }
                    if (assortmentJson.has("min") && !assortmentJson.isNull("min")) {
                        species.setLowerBound(assortmentJson.getDouble("min"));
                    }
                    if (assortmentJson.has("max") && !assortmentJson.isNull("max")) {
                        species.setUpperBound(assortmentJson.getDouble("max"));
                    }

                    remoteSpecies.add(species);
                }

                AssortmentStore assortmentStore = BaseInjector.component().getAssortmentStore();
                List<Species> localSpecies = assortmentStore.getVisible();
                ArrayList<Species> invalidSpecies = new ArrayList<>();
                // Matching is by id with a nested scan, costing local count times server count
                // comparisons; duplicate server ids still count as a single match.
                for (Species species : localSpecies) {
                    boolean isValid = false;
                    for (Species _new : remoteSpecies) {
                        if (species.getId() == _new.getId()) {
                            isValid = true;
                            break;
                        }
                    }

                    // Local entries the server no longer lists are kept, flagged hidden, and
                    // appended after the server entries.
                    if (!isValid) {
                        species.setHidden(true);
                        invalidSpecies.add(species);
                    }
                }

                // Server entries come first in the saved list, followed by the newly hidden local
                // ones in the order getVisible returned them.
                List<Species> speciesToCache = new ArrayList<>();
                speciesToCache.addAll(remoteSpecies);
                speciesToCache.addAll(invalidSpecies);

                // If any entry fails to parse, the JSONException skips this save and the cache
                // keeps its previous contents.
                assortmentStore.saveAll(speciesToCache);
            } catch (JSONException e) {
                e.printStackTrace();
                com.bugsnag.android.Bugsnag.notify(e);
            }
        }

        // After a parse failure partway through the array, this logs only the entries read before
        // the error.
        if (remoteSpecies != null) {
            AppLog.logDebug("Received " + remoteSpecies.size() + " assortments");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
