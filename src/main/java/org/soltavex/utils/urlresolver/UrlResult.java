/*
 * Collects the resolved media urls for one requested url and serializes them as JSON with the
 * fields reqUrl, error and urls. Extractors fill the public list from their worker threads and
 * call getResultString once, when they post the outcome.
 */
package org.soltavex.utils.urlresolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlResult {
    private static final String TAG = "UrlResult";
    private String mUrl;
    private int error;

    public List<UrlInfo> list = new ArrayList<UrlInfo>();

    public UrlResult(String url) {
        mUrl = url;
    }

    /**
     * error is recomputed on each call: -1 when the list is empty and 0 otherwise, so an empty
     * list still produces valid JSON with an empty urls array. A JSONException makes the method
     * return the empty string.
     */
    public String getResultString() {
        String ret = "";

        error = -1;
        if(list.size() > 0) {
            error = 0;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("reqUrl", mUrl);
            obj.put("error", error);

            JSONArray items = new JSONArray();
            for(UrlInfo info : list) {
                JSONObject item = new JSONObject();
                item.put("label", info.label);
                item.put("url", info.url);

                items.put(item);
            }
            obj.put("urls", items);

            ret = obj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
