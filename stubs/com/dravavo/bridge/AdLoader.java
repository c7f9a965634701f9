// Stand-in for the ad SDK's loader (not served): only its load parameters, which carry the last JSON.
package com.dravavo.bridge;

import org.json.JSONObject;

public class AdLoader {
    public static class LoadParams {
        private JSONObject json;

        public JSONObject getJson() {
            return json;
        }

        public void setJson(JSONObject json) {
            this.json = json;
        }
    }
}
