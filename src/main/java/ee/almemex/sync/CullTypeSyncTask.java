/*
 * Background job that downloads cull reasons from /culls and caches them in the CullStore. Entries
 * with id 3 or lower are skipped, and each other entry becomes a visible Section named from its
 * reason. User culls that the server no longer lists are saved again, flagged hidden, after the
 * server entries. The optional callback runs at the end of doInBackground, on the worker thread,
 * whether or not the request succeeded.
 */
package ee.almemex.sync;

import android.content.Context;
import android.os.AsyncTask;

import ee.almemex.db.CullStore;
import ee.almemex.inject.Injector;
import ee.almemex.models.Section;
import ee.almemex.util.AppLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CullTypeSyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Runnable onComplete;

    /**
     * onComplete may be null, as with the one-argument constructor; the callback step is then
     * skipped.
     */
    public CullTypeSyncTask(Context context, Runnable onComplete) {
        this.context = context;
        this.onComplete = onComplete;
    }

    public CullTypeSyncTask(Context context) {
        this(context, null);
    }

    @Override
    protected void onPostExecute(Void result) {

    }

    @Override
    protected Void doInBackground(Void... params) {
        List<Section> sections = null;

        String apiHost = Injector.component().getApiUrl();
        ApiClient apiClient = new ApiClient();
        HttpResponse response = apiClient.send(context, apiHost, "/culls", ApiClient.HttpMethod.GET, ApiClient.RequestKind.SYNC, null, true);
        if (response.isSuccessful() && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // The list is created before parsing starts, so after a JSON error it is non-null and
            // the log reports the entries parsed up to the failure.
            sections = new ArrayList<>();

            try {
                JSONArray cullTypes = new JSONArray(response.getBody());

                for (int i = 0; i < cullTypes.length(); i++) {
                    Section section = new Section();
                    JSONObject cullType = cullTypes.getJSONObject(i);

                    int id = cullType.getInt("id");
                    // Ids up to 3 are dropped from the server list; for example, ids 2, 4 and 7
                    // yield sections 4 and 7.
                    if (id <= 3) {
                        continue;
                    }

                    section.setId(id);
                    section.setName(cullType.getString("reason"));
                    // Zero or negative bounds are treated like null and leave the value unset; for
                    // example, min 0 with max 12.5 sets only the end value.
                    if (!cullType.isNull("min") && cullType.getDouble("min") > 0) {
                        section.setStartValue((float) cullType.getDouble("min"));
                    }
                    if (!cullType.isNull("max") && cullType.getDouble("max") > 0) {
                        section.setEndValue((float) cullType.getDouble("max"));
                    }

                    // Server entries are stored visible. Local ones missing from the server are
                    // kept, hidden, and appended after them.
                    section.setHidden(false);
                    sections.add(section);
                }

                CullStore cullStore = Injector.component().cullStore();
                List<Section> localCullTypes = cullStore.userCulls();
                ArrayList<Section> invalidCullTypes = new ArrayList<>();

                for (Section localCullType : localCullTypes) {
                    boolean isValid = false;

                    for (Section serverCullType : sections) {
                        if (localCullType.getId() == serverCullType.getId()) {
                            isValid = true;
                            break;
                        }
                    }

                    if (!isValid) {
                        localCullType.setHidden(true);
                        invalidCullTypes.add(localCullType);
                    }
                }

                List<Section> cullTypesToCache = new ArrayList<>();
                cullTypesToCache.addAll(sections);
                cullTypesToCache.addAll(invalidCullTypes);

                // A parse error anywhere in the array skips this save, so the cache keeps its
                // previous contents.
                cullStore.saveAll(cullTypesToCache);
            } catch (JSONException e) {
                e.printStackTrace();
                com.bugsnag.android.Bugsnag.notify(e);
            }
        }


        if (sections != null) {
            AppLog.logDebug("Received " + sections.size() + " cullTypes");
        }

        // Because this runs inside doInBackground, the callback must not touch views directly.
        if (onComplete != null) {
            onComplete.run();
        }

        return null;
    }
}
