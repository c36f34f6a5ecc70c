/*
 * Uploads stored locations to a configured HTTP endpoint, either one record per request or in
 * batches, and deletes each record once the server accepts it. A sync starts in flush, which sets
 * isBusy and pulls records from the location DAO. createRequest wraps them as JSON with the
 * configured root property, params and headers, then enqueues an OkHttp call. RequestCallback
 * turns the reply into an HttpResponse, resending the same body on a 307 or 308 redirect, and
 * onRequestComplete either deletes the records and fetches the next ones or unlocks them and
 * stops. The loop ends in finish when the DAO returns nothing, and the accumulated records go to
 * the optional callback.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.JsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse.isRedirect(HttpResponse.decryptAlt(""));

    public static final MediaType JSON = MediaType.parse(HttpResponse.isRedirect(HttpResponse.decryptAlt("")));

    /**
     * Volatile so the unlocked null check in getInstance sees an instance that another thread has
     * fully constructed under the class lock.
     */
    private static volatile HttpService mInstance = null;

    private final OkHttpClient httpClient;

    private Context context;

    /**
     * Collects every record accepted during one flush, across all the chained requests; finish
     * hands a copy to the callback and empties it.
     */
    private List<LocationModel> syncedRecords = new ArrayList<>();

    /**
     * An optional callback to fire when all records are persisted to server.  The callback will be
     * called with an array list of locations that have been persisted to server.
     */
    private TSSyncCallback callback;


    /**
     * Guards against overlapping syncs. flush sets it; only finish or a failed request clears it,
     * so it stays true while each success schedules the next request.
     */
    private Boolean isBusy = false;

    /**
     * Double-checked locking: the cheap unsynchronized check skips the lock once the singleton
     * exists, and getInstanceSynchronized repeats the check under the lock so only one instance is
     * built.
     */
    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = getInstanceSynchronized(context.getApplicationContext());
        }
        return mInstance;
    }

    private synchronized static HttpService getInstanceSynchronized(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;


    }

    private HttpService(Context context) {
        this.context = context.getApplicationContext();
        // Redirects are not followed automatically, so every 3xx reply reaches RequestCallback,
        // which decides whether to resend.
        httpClient = new OkHttpClient.Builder().followRedirects(false).build();

        // Boilerplate subscription to Settings events.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Flushes stored locations when the relevant config has changed.
     * @param event ConfigChangeEvent
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Ignores every config change except one to the single setting checked here.
        if (!Settings.changed(HttpResponse.isRedirect(HttpResponse.decryptAlt("")))) {
            return;
        }
        // Sync only when a url is defined, autoSync is enabled and the network is available.
        if (!Settings.getUrl().isEmpty() && Settings.getAutoSync() && isNetworkAvailable()) {
            flush();
        }
    }

    /**
     * While a sync runs, the new callback is failed at once rather than replacing the stored one,
     * which still belongs to the running sync. Otherwise it is stored and flush() runs; the lock
     * is reentrant, so the nested synchronized call does not block.
     */
    public synchronized void flush(TSSyncCallback callback) {
        if (isBusy) {
            // A sync is running and holds its own callback: answer this one at once.
            callback.onFailure(HttpResponse.isRedirect(HttpResponse.decryptAlt("")));
            return;
        }
        this.callback = callback;
        flush();
    }

    /**
     * Attempt to send stored locations to server.
     */
    public synchronized void flush() {
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))));
            // We're still trying to persist the locations we already have.
            return;
        }

        isBusy = true;
        TSLog.logger.debug(TSLog.header(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))));

        // The batch setting is read once per flush. Every later request in the same chain uses the
        // path chosen here, because each completion handler schedules its own kind.
        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    private void schedulePost() {
        // The record fetched here is the one that onRequestComplete destroys on success or unlocks
        // on failure.
        LocationModel model = BackgroundGeolocation.getLocationDAO(context).first();
        if (model != null) {
            createRequest(Settings.getUrl(), model);
        } else {
            finish();
        }
    }

    private void scheduleBatchPost() {
        // For example, if the DAO returns batches of 100, 100 and 50 and then none, three requests
        // are sent. finish then passes all 250 records to the callback.
        List<LocationModel> models = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (models.size() > 0) {
            createRequest(Settings.getUrl(), models);
        } else {
            finish();
        }
    }

    /**
     * The url is a parameter rather than Settings.getUrl() so that RequestCallback can resend the
     * same record to a redirect target.
     */
    private void createRequest(String url, LocationModel model) {
        TSLog.logger.info(TSLog.notice(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                + Settings.getHttpMethod().toUpperCase()
                + HttpResponse.isRedirect(HttpResponse.decryptAlt("")) + model.getUUID()));
        try {
            Object json = model.getJson();
            String rootProperty = Settings.getHttpRootProperty();
            JSONObject extras = Settings.getParams();

            // When the root property equals the fixed value compared here, the record's JSON is
            // sent unwrapped, and extra params can only be merged if that JSON is an object.
            if (rootProperty.equalsIgnoreCase(HttpResponse.isRedirect(HttpResponse.decryptAlt("")))) {
                if (json instanceof JSONObject) {
                    if (extras != null) {
                        json = JsonUtils.merge((JSONObject) json, extras);
                    }
                } else if (extras != null) {
                    // A non-object record cannot carry extra params, so they are dropped with a
                    // warning.
                    TSLog.logger.warn(HttpResponse.isRedirect(HttpResponse.decryptAlt("")));
                }
            } else {
                // Otherwise the record is nested under the root property and the params are merged
                // beside it. With root "location", the body is an object whose "location" key
                // holds the record, plus the param keys.
                JSONObject root = new JSONObject();
                root.put(rootProperty, json);
                if (extras != null) {
                    root = JsonUtils.merge(root, extras);
                }
                json = root;
            }

            Request request = buildRequest(url, json.toString());
            httpClient.newCall(request).enqueue(new RequestCallback(model));
        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), model);
            e.printStackTrace();
        }
    }

    private void createRequest(String url, List<LocationModel> models) {
        TSLog.logger.info(TSLog.notice(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                + Settings.getHttpMethod().toUpperCase()
                + HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                + models.size() + HttpResponse.isRedirect(HttpResponse.decryptAlt(""))));
        JSONArray rs = new JSONArray();
        for (LocationModel m : models) {
            rs.put(m.getJson());
        }
        try {
            Object json;
            JSONObject params = Settings.getParams();
            String rootProperty = Settings.getHttpRootProperty();
            // In unwrapped batch mode the body is a bare JSON array, which cannot hold params, so
            // any params are only warned about.
            if (rootProperty.equalsIgnoreCase(HttpResponse.isRedirect(HttpResponse.decryptAlt("")))) {
                json = rs;
                if (params != null) {
                    TSLog.logger.warn(HttpResponse.isRedirect(HttpResponse.decryptAlt("")));
                }
            } else {
                JSONObject jsonRoot = new JSONObject();
                jsonRoot.put(rootProperty, rs);
                if (params != null) {
                    jsonRoot = JsonUtils.merge(jsonRoot, params);
                }
                json = jsonRoot;
            }

            Request request = buildRequest(url, json.toString());
            httpClient.newCall(request).enqueue(new RequestCallback(models));
        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), models);
            e.printStackTrace();
        }
    }

    /**
     * Every configured header is copied with header(), which replaces an earlier value under the
     * same name. getString throws JSONException for a value that cannot be read as a string, and
     * the callers catch it.
     */
    private Request buildRequest(String url, String json) throws JSONException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .method(Settings.getHttpMethod(), RequestBody.create(JSON, json));

        // HTTP headers
        JSONObject headers = Settings.getHeaders();
        Iterator<String> headerKeys = headers.keys();
        while(headerKeys.hasNext()) {
            String key = headerKeys.next();
            if (key != null) {
                builder.header(key, headers.getString(key));
            }
        }

        return builder.build();
    }

    public boolean isBusy() {
        return this.isBusy;
    }

    /**
     * Helper method to test for network connectivity.
     *
     * @return {Boolean}
     */
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(HttpResponse.isRedirect(HttpResponse.decryptAlt("")));
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Runs on OkHttp's callback thread, outside the flush lock. Every response, success or
     * failure, is posted on the EventBus first.
     */
    private void onRequestComplete(HttpResponse response, List<LocationModel> records) {

        EventBus eventBus = EventBus.getDefault();
        eventBus.post(response);

        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);

        // On success isBusy stays true and the next batch is fetched at once, so one flush keeps
        // posting until the DAO is empty or a request fails.
        if (response.isSuccess()) {
            for (LocationModel l : records) {
                syncedRecords.add(l);
            }
            dao.destroyAll(records);
            scheduleBatchPost();
        } else {
            // Unlock records so they can try again next post.
            dao.unlock(records);
            // Failed to sync this model -- we're done here.
            isBusy = false;

            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }

    /**
     * Single-record counterpart of the batch handler. It keeps the same order of event post, then
     * delete or unlock, then the next request or the failure callback.
     */
    private void onRequestComplete(HttpResponse response, LocationModel location) {

        EventBus eventBus = EventBus.getDefault();
        eventBus.post(response);

        SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);

        if (response.isSuccess()) {
            syncedRecords.add(location);
            dao.destroy(location);

            schedulePost();
        } else {
            // Unlock record so it can try again next post.
            dao.unlock(location);
            // Failed to sync this model -- we're done here.
            isBusy = false;

            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }

    private void finish() {
        // The copy is taken before clearing, so the callback's list is not emptied by clear().
        ArrayList<LocationModel> success = new ArrayList<>(syncedRecords);
        syncedRecords.clear();
        isBusy = false;

        if (callback != null) {
            callback.onSuccess(success);
            // Clearing the callback means a later flush() without one does not report to a stale
            // listener.
            callback = null;
        }
    }
    /**
     * Covers 301, 302, 307 and 308. A 303 or any other 3xx code falls through to the ordinary
     * response path in onResponse.
     */
    private boolean isRedirect(Response response) {
        switch (response.code()) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }

    /**
     * Under HTTP, 307 and 308 oblige the client to repeat the same method and body, so resending
     * the same JSON is valid. For 301 and 302 a client may switch methods, so those are not
     * retried.
     */
    private boolean isSafeRedirect(Response response) {
        switch (response.code()) {
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }

    /** The redirect's target, resolved against the request's url; null when there is none. */
    private String redirectUrlFor(Response response) {
        String location = response.header(HttpResponse.isRedirect(HttpResponse.decryptAlt("")));
        // A relative target such as "/v2/locations" is resolved against the original request url.
        // HttpUrl.resolve returns null for a malformed value, which leads to the failure branch.
        HttpUrl url = (location != null) ? response.request().url().resolve(location) : null;
        return (url != null) ? url.toString() : null;
    }

    /**
     * Only unregisters from the EventBus, so config changes stop triggering flush.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * Carries either one record or a batch. The batched flag selects which createRequest and
     * onRequestComplete overload handles the reply.
     */
    private class RequestCallback implements Callback {

        private LocationModel model;
        private List<LocationModel> models;

        private boolean batched = false;

        public RequestCallback(LocationModel model) {
            this.model = model;
        }

        public RequestCallback(List<LocationModel> models) {
            this.models = models;
            batched = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            HttpResponse httpResponse;
            if (isRedirect(response)) {
                // Closing releases only the body; the status code and headers read below stay
                // available.
                response.close();
                String location = redirectUrlFor(response);
                if (isSafeRedirect(response) && location != null) {
                    TSLog.logger.info(TSLog.info(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                            + response.code() + HttpResponse.isRedirect(HttpResponse.decryptAlt("")) + location));

                    if (batched) {
                        // The resend reuses the same records and leaves isBusy set, so this chain
                        // of requests continues against the new url.
                        createRequest(location, models);
                    } else {
                        createRequest(location, model);
                    }
                    return;
                } else {
                    TSLog.logger.error(TSLog.warn(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                            + response.code()
                            + HttpResponse.isRedirect(HttpResponse.decryptAlt(""))));
                    // A redirect that cannot be followed becomes a response carrying its own
                    // status code and a message, which goes through onRequestComplete like any
                    // other reply.
                    httpResponse = new HttpResponse(response.code(), response.code()
                            + HttpResponse.isRedirect(HttpResponse.decryptAlt("")));
                }
            } else {
                String text;
                int status = response.code();
                try {
                    // string() reads the whole body and closes it. If reading fails, the status
                    // line's message stands in as the response text.
                    text = response.body().string();
                } catch (IOException e) {
                    text = response.message();
                }

                if (response.isSuccessful()) {
                    TSLog.logger.info(TSLog.notice(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                            + status));
                } else {
                    TSLog.logger.warn(TSLog.warn(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                            + status + HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                            + response.message()));
                }
                httpResponse = new HttpResponse(status, text);
            }

            if (batched) {
                onRequestComplete(httpResponse, models);
            } else {
                onRequestComplete(httpResponse, model);
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // A transport failure has no HTTP status, so 0 is used, the same value createRequest
            // uses for request-building errors.
            int status = 0;
            TSLog.logger.warn(TSLog.warn(HttpResponse.isRedirect(HttpResponse.decryptAlt(""))
                    + status + HttpResponse.isRedirect(HttpResponse.decryptAlt("")) + e.getMessage()));

            String text = e.getMessage();

            HttpResponse httpResponse = new HttpResponse(status, text);

            if (batched) {
                onRequestComplete(httpResponse, models);
            } else {
                onRequestComplete(httpResponse, model);
            }
        }
    }
}
