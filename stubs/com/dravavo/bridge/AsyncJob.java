// Stand-in for the ad SDK's background job base (not served): an AsyncTask over one load request.
package com.dravavo.bridge;

import android.os.AsyncTask;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class AsyncJob extends AsyncTask<Object, Void, String> {
    protected final AdLoader.LoadParams loadParams;
    protected final HashSet<String> adIds;
    protected final JSONObject requestJson;
    protected final long requestTime;

    public AsyncJob(AdLoader.LoadParams loadParams, HashSet<String> adIds, JSONObject requestJson, long requestTime) {
        this.loadParams = loadParams;
        this.adIds = adIds;
        this.requestJson = requestJson;
        this.requestTime = requestTime;
    }
}
