/*
 * Resolves videofarm.daum.net links to playable media urls in two stages on a background thread.
 * getMediaID pulls the vid query parameter. getMediaUrl then either queries the integrated movie
 * data JSON and builds one MovieLocation request per profile, or, when the given url already is a
 * MovieLocation request, uses it as the only entry. Each entry is then fetched, and its url is
 * replaced by the one found under result or location. Results reach postResult only while the
 * inherited mIsCanceled is false and mKey still refers to this request's url, so a newer request
 * suppresses an older one's output.
 */
package org.soltavex.utils.urlresolver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFarmDaumNet extends UrlExtractor {
    private static final String TAG = "VideoFarmDaumNet";

    public void onLoadWebPage(String key, String html) {

    }

    public String getKey() {
        return "videofarm.daum.net";
    }

    public String getUrlPatten() {
        return "videofarm.daum.net";
    }

    /**
     * Returns true only when a vid was found and a worker was started. The JSON result arrives
     * later through postResult, not through the return value.
     */
    public boolean getMediaUrl(String url) {
        boolean ret = false;

        final String mediaId = getMediaID(url);
        if (mediaId != null) {
            // The cancel flag is reset and this url is stored as mKey before the thread starts,
            // because the worker checks both before every post.
            mIsCanceled = false;
            mKey = url;
            final String urlPath = url;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    UrlResult result = new UrlResult(urlPath);

                    ArrayList<UrlInfo> tempList = new ArrayList<UrlInfo>();

                    // A url that already points at the MovieLocation API skips the lookup and is
                    // resolved directly in the loop below, with an empty label.
                    if(urlPath.indexOf("http://videofarm.daum.net/controller/api/open/v1_2/MovieLocation.apijson") == -1) {
                        String path = "http://videofarm.daum.net/controller/api/closed/v1_2/IntegratedMovieData.json?vid=" + mediaId;

                        String str = StringUtils.urlToString(path);
                        try {
                            JSONObject root = new JSONObject(str);
                            // A response without both location and output_list is unusable, so an
                            // empty result with error -1 is posted.
                            if(!root.has("location") || !root.has("output_list")) {
                                if (mIsCanceled == false) {
                                    if (urlPath == mKey) {
                                        postResult(result.getResultString());
                                    }
                                }
                                return;
                            }

                            JSONObject output = root.getJSONObject("output_list");
                            // The outer output_list object either wraps an inner output_list array
                            // of profiles or lacks it. In that case the single location profile is
                            // used, e.g. vid abc with profile MAIN yields
                            // MovieLocation.apijson?vid=abc&profile=MAIN labeled MAIN.
                            if(!output.has("output_list")) {
                                JSONObject location = root.getJSONObject("location");
                                if (location.has("url") && location.has("profile")) {
                                    UrlInfo urlInfo = new UrlInfo();

                                    String profile = location.getString("profile");
                                    String path1 = "http://videofarm.daum.net/controller/api/open/v1_2/MovieLocation.apijson?vid=";
                                    path1 += mediaId;
                                    path1 += "&profile=";
                                    path1 += profile;
                                    urlInfo.url = path1;

                                    urlInfo.label = profile;
                                    tempList.add(urlInfo);
                                }
                            } else {
                                JSONArray items = output.getJSONArray("output_list");
                                for(int i=0; i<items.length(); i++) {
                                    UrlInfo urlInfo = new UrlInfo();

                                    JSONObject item = items.getJSONObject(i);
                                    // Entries without a profile are skipped. An entry with a
                                    // profile but no label makes getString throw, and the catch
                                    // below then posts an empty result for the whole request.
                                    if(item.has("profile")) {
                                        String profile = item.getString("profile");

                                        String path1 = "http://videofarm.daum.net/controller/api/open/v1_2/MovieLocation.apijson?vid=";
                                        path1 += mediaId;
                                        path1 += "&profile=";
                                        path1 += profile;
                                        urlInfo.url = path1;

                                        urlInfo.label = item.getString("label");
                                        tempList.add(urlInfo);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mIsCanceled == false) {
                                if(urlPath == mKey) {
                                    postResult(result.getResultString());
                                }
                            }
                            return;
                        }
                    } else {
                        UrlInfo urlInfo = new UrlInfo();

                        urlInfo.url = urlPath;
                        urlInfo.label = "";
                        tempList.add(urlInfo);
                    }

                    // Resolve each location API url to the actual media url
                    for (UrlInfo urlInfo : tempList) {
                        // Each entry is fetched in turn. An entry is dropped without notice when
                        // its response has neither result nor location, has no url in it, or fails
                        // to parse, so only resolved urls reach the posted list.
                        String str = StringUtils.urlToString(urlInfo.url);

                        try {
                            JSONObject root = new JSONObject(str);
                            JSONObject item = null;
                            if (root.has("result")) {
                                item = root.getJSONObject("result");
                            } else if (root.has("location")) {
                                item = root.getJSONObject("location");
                            } else {
                                continue;
                            }

                            if(!item.has("url")) {
                                continue;
                            }

                            // Only a non-empty url replaces the API url, and that same UrlInfo
                            // object is then added to the result.
                            String str1 = item.getString("url");
                            if (str1 != null && !str1.isEmpty()) {
                                urlInfo.url = str1;
                                result.list.add(urlInfo);
                            }
                        } catch (JSONException e) {
                        }
                    }

                    // Posted even when nothing resolved, in which case error is -1.
                    if(mIsCanceled == false) {
                        if (urlPath.equals(mKey)) {
                            postResult(result.getResultString());
                        }
                    }
                }
            };

            thread.start();
            ret = true;
        }

        return ret;
    }

    /**
     * Returns null when the url does not contain videofarm.daum.net, is malformed, or has no vid
     * parameter. The query string is looked up through the inherited queryToMap.
     */
    public String getMediaID(String url) {
        String ret = null;

        if(url.indexOf(getUrlPatten()) != -1) {
            try {
                URL oUrl = new URL(url);
                Map<String, String> map = this.queryToMap(oUrl.getQuery());

                if (map.containsKey("vid")) {
                    ret = map.get("vid");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
