/*
 * Acts as an AsyncJob that compares the request JSON with the JSON held by the load parameters.
 * When they differ, doInBackground stores the new JSON and returns it as a string. onPostExecute
 * then passes that string and the request time to the listener of each managed ad whose id is in
 * the given set.
 */
package com.dravavo.bridge;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

public class EventDispatchTask extends AsyncJob {

    public EventDispatchTask(AdLoader.LoadParams params, HashSet<String> adIds, JSONObject requestJson, long requestTime) {
        super(params, adIds, requestJson, requestTime);
    }

    private void notifyListeners(String json) {
        AdManager adManager = AdManager.getInstance();
        if (adManager != null) {
            Collection<AdItem> collection = adManager.getAds();
            for (AdItem adItem : collection) {
                if (adIds.contains(adItem.getId())) {
                    adItem.getListener().onJsonUpdated(json, requestTime);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String json) {
        if(!TextUtils.isEmpty(json)) {
            notifyListeners(json);
        }
        super.onPostExecute(json);
    }

    @Override
    protected String doInBackground(Object... objs) {
        // A null result means nothing changed, so the empty check in onPostExecute skips notifying
        // listeners.
        if(ValidationUtils.isSameJson(requestJson, loadParams.getJson())){
            return null;
        }
        loadParams.setJson(requestJson);
        return requestJson.toString();
    }
}
