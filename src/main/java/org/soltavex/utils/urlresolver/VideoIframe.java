/*
 * Resolves iframe embed urls of the form /video/<id>/iframe or /serial/<id>/iframe that carry a
 * referer query parameter, and replays the player's request chain on a background thread to reach
 * the media urls. The embed page is fetched first and yields a title token, partner_id, domain_id,
 * an optional user_token and one window assignment. The first script the page links is then
 * fetched for mw_key and the parameter names. These values are POSTed to the host's manifests
 * endpoint. From the manifest, the mp4 manifest is fetched for per-resolution urls, with the m3u8
 * url as a fallback. Posts happen only while mIsCanceled is false and mKey equals this url.
 */
package org.soltavex.utils.urlresolver;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class VideoIframe extends UrlExtractor {
    private static final String TAG = "VideoIframe";
    /**
     * Set by getMediaUrl and read by the worker thread when it builds headers, after getMediaUrl
     * has returned. It is sent as the Referer header on each request.
     */
    private String mReferer;
    private String mHost;

    public void onLoadWebPage(String key, String html) {

    }

    public String getKey() {
        return "VideoIframe";
    }

    public String getUrlPatten() {
        return "/(?:video|serial)/([^']+)/iframe";
    }

    /**
     * Returns false without starting a thread when the url does not match, is malformed, or has a
     * missing or empty referer. True means the worker is running and will post its result later.
     */
    public boolean getMediaUrl(String url) {
        boolean ret = false;

        final String mediaId = getMediaID(url);
        if (mediaId != null) {
            mReferer = null;
            mHost = null;
            try {
                URL oUrl = new URL(url);
                mHost = oUrl.getHost();

                Map<String, String> map = getQueryMap(oUrl.getQuery());
                if (map.containsKey("referer")) {
                    mReferer = URLDecoder.decode(map.get("referer"));
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }

            // A referer is required because every request below sends it.
            if (mReferer == null || mReferer.isEmpty()) {
                return false;
            }

            mIsCanceled = false;
            mKey = url;
            final String urlPath = url;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    UrlResult result = new UrlResult(urlPath);

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9) Gecko/2008052906 Firefox/3.0");
                    headers.put("Referer", mReferer);

                    // RequestDocument returns null on any failure, and a null document is posted
                    // as an empty result.
                    Document doc = RequestDocument(urlPath, headers, null);
                    if (mIsCanceled == false) {
                        if (urlPath.equals(mKey)) {
                            if (doc == null) {
                                postResult(result.getResultString());
                            } else {
                                // The raw HTML is kept because the values below are cut out of
                                // script text by string splitting, not by selectors.
                                String html = doc.html();

                                // The page reports the video as unavailable
                                Elements nodes = doc.select("body");
                                if (nodes.text().contains("недоступен")) {
                                    postResult(result.getResultString());
                                    return;
                                }

                                Elements titles = doc.select("title");
                                // The manifest path token is the second space-separated word of
                                // the page title, e.g. "Video abc123 online" gives "abc123";
                                // without it an empty result is posted.
                                String[] words = titles.isEmpty() ? new String[0] : titles.first().text().split(" ");
                                if (words.length < 2) {
                                    postResult(result.getResultString());
                                    return;
                                }
                                String token = words[1];
                                // Each value is read by splitting on its literal prefix and
                                // cutting at the next comma, so "partner_id: 12," gives "12". A
                                // missing partner_id or domain_id ends the request with an empty
                                // result.
                                String[] strs = html.split("partner_id: ");
                                if (strs == null || strs.length < 2) {
                                    postResult(result.getResultString());
                                    return;
                                }

                                String mw_pid = strs[1].split(",")[0];
                                strs = html.split("domain_id: ");
                                if (strs == null || strs.length < 2) {
                                    postResult(result.getResultString());
                                    return;
                                }
                                String p_domain_id = strs[1].split(",")[0];
                                // The user token is optional. It is cut at the closing quote and
                                // later sent as the X-Access-Level header only if it is non-empty.
                                String X_Access_Level = null;
                                strs = html.split("user_token: '");
                                if (strs != null && strs.length > 1) {
                                    X_Access_Level = strs[1].split("'")[0];
                                }

                                // Only the first window['name'] = 'value'; assignment is used. Its
                                // last group, the assigned value, becomes x2 and is later posted
                                // under the key x1 found in the player script. A page without such
                                // an assignment gets an empty result from the else branch.
                                Pattern urlPattern = Pattern.compile("window\\['([0-9A-Za-z]+)'\\] = '([0-9A-Za-z]+)';");
                                Matcher mc = urlPattern.matcher(html);
                                if (mc.find()) {
                                    String x2 = mc.group(mc.groupCount());

                                    // The first script src in the page is taken as the player
                                    // script and fetched from the same host; without one an empty
                                    // result is posted.
                                    strs = html.split("script src=\"");
                                    if (strs.length < 2) {
                                        postResult(result.getResultString());
                                        return;
                                    }
                                    String scriptPath = strs[1].split("\"")[0];

                                    doc = RequestDocument("http://" + mHost + scriptPath, headers, null);
                                    if (mIsCanceled == false) {
                                        if (urlPath.equals(mKey)) {
                                            if (doc == null) {
                                                postResult(result.getResultString());
                                            } else {
                                                html = doc.html();

                                                strs = html.split("mw_key:\"");
                                                // mw_key is the quoted value following mw_key:" in
                                                // the player script; without it an empty result is
                                                // posted.
                                                if (strs.length < 2) {
                                                    postResult(result.getResultString());
                                                    return;
                                                }
                                                String mw_key = strs[1].split("\"")[0];

                                                String x1 = null;
                                                String mw_pid_key = "mw_pid";
                                                String p_domain_id_key = "p_domain_id";
                                                // The dot matches any character here. The pattern
                                                // has three groups, so groupCount() - 1 selects
                                                // group 2, the property name assigned from e[" or
                                                // window[". Without a match an empty result is
                                                // posted.
                                                urlPattern = Pattern.compile("(n|e).([0-9A-Za-z]+)=(e|window)\\[\"");
                                                mc = urlPattern.matcher(html);
                                                if (mc.find()) {
                                                    x1 = mc.group(mc.groupCount() - 1);
                                                } else {
                                                    postResult(result.getResultString());
                                                    return;
                                                }

                                                // Parameter names may be renamed in the player script
                                                urlPattern = Pattern.compile("mw_key:\"([0-9A-Za-z_]+)\",([0-9A-Za-z_]+):this.options.partner_id,([0-9A-Za-z_]+):this.options.domain_id");
                                                mc = urlPattern.matcher(html);
                                                if (mc.find()) {
                                                    // Groups 2 and 3 are the names used for partner_id
                                                    // and domain_id. When the pattern is absent, the
                                                    // defaults mw_pid and p_domain_id stay.
                                                    mw_pid_key = mc.group(mc.groupCount() - 1);
                                                    p_domain_id_key = mc.group(mc.groupCount());
                                                }

                                                // The manifest request imitates the player's XHR by
                                                // sending the same referer plus X-Requested-With.
                                                // The non-empty body below makes RequestDocument
                                                // send it as a POST.
                                                HashMap<String, String> headers1 = new HashMap<String, String>();
                                                headers1.put("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9) Gecko/2008052906 Firefox/3.0");
                                                headers1.put("Referer", mReferer);
                                                headers1.put("X-Requested-With", "XMLHttpRequest");
                                                headers1.put("Accept-Encoding", "gzip, deflate");
                                                if (X_Access_Level != null && !X_Access_Level.isEmpty()) {
                                                    headers1.put("X-Access-Level", X_Access_Level);
                                                }

                                                // Entries go into a HashMap, so if x1 or a renamed
                                                // key matched an earlier key such as mw_key, the
                                                // later put would replace that value.
                                                HashMap<String, String> data = new HashMap<String, String>();

                                                data.put("mw_key", mw_key);
                                                data.put(mw_pid_key, mw_pid);
                                                data.put(p_domain_id_key, p_domain_id);
                                                data.put("ad_attr", "0");
                                                data.put("iframe_version", "2.1");
                                                data.put(x1, x2);

                                                doc = RequestDocument("http://" + mHost + "/manifests/video/" + token + "/all", headers1, data);
                                                if (mIsCanceled == false) {
                                                    if (urlPath.equals(mKey)) {
                                                        if (doc == null) {
                                                            postResult(result.getResultString());
                                                        } else {
                                                            nodes = doc.select("body");
                                                            if(nodes.size() == 0) {
                                                                postResult(result.getResultString());
                                                            } else {
                                                                // Jsoup parses the JSON response as HTML, so the
                                                                // JSON text is recovered as the text of the body
                                                                // element.
                                                                String json = nodes.get(0).text();
                                                                if (json == null || json.isEmpty()) {
                                                                    postResult(result.getResultString());
                                                                    return;
                                                                }

                                                                String mp4Url = null;
                                                                String m3u8Url = null;
                                                                try {
                                                                    JSONObject root = new JSONObject(json);
                                                                    // The manifest urls sit under mans. Either one may
                                                                    // be absent, and below a literal "null" string is
                                                                    // treated as absent too.
                                                                    if(!root.has("mans")) {
                                                                        postResult(result.getResultString());
                                                                        return;
                                                                    }
                                                                    root = root.getJSONObject("mans");

                                                                    if (root.has("manifest_mp4")) {
                                                                        mp4Url = root.getString("manifest_mp4");
                                                                    }

                                                                    if (root.has("manifest_m3u8")) {
                                                                        m3u8Url = root.getString("manifest_m3u8");
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                    postResult(result.getResultString());
                                                                    return;
                                                                }

                                                                if (mp4Url != null && !mp4Url.isEmpty() && !mp4Url.equals("null")) {
                                                                    String mp4_url = mp4Url.replace("\\u0026", "&");

                                                                    HashMap<String, String> headers2 = new HashMap<String, String>();
                                                                    headers2.put("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; de; rv:1.9) Gecko/2008052906 Firefox/3.0");
                                                                    headers2.put("Referer", mReferer);

                                                                    Log.e(TAG, "@dev :: mp4_url = " + mp4_url);

                                                                    doc = RequestDocument(mp4_url, headers2, null);

                                                                    // A cancel or a newer request made since the POST
                                                                    // ends the worker without posting anything.
                                                                    if (mIsCanceled == true || !urlPath.equals(mKey)) {
                                                                        return;
                                                                    }

                                                                    // A failed mp4 request posts an empty result right
                                                                    // away and skips the m3u8 fallback.
                                                                    if (doc == null) {
                                                                        postResult(result.getResultString());
                                                                        return;
                                                                    }

                                                                    // If the body is missing, empty or not valid JSON,
                                                                    // no entries are added, and control falls through to
                                                                    // the m3u8 fallback.
                                                                    nodes = doc.select("body");
                                                                    if (nodes.size() > 0) {
                                                                        json = nodes.get(0).text();

                                                                        if (json != null && !json.isEmpty()) {
                                                                            try {
                                                                                JSONObject root = new JSONObject(json);

                                                                                // Each key is a resolution, each value its url
                                                                                Iterator<String> iterator = root.keys();
                                                                                while (iterator.hasNext()) {
                                                                                    String key = iterator.next();
                                                                                    // For example {"360":"u1","720":"u2"} gives the
                                                                                    // labels 360p and 720p, in the order the JSONObject
                                                                                    // key iterator returns them.
                                                                                    String value = (String) root.get(key);

                                                                                    UrlInfo urlInfo = new UrlInfo();
                                                                                    urlInfo.label = key+"p";
                                                                                    urlInfo.url = value;
                                                                                    result.list.add(urlInfo);
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                                // The m3u8 url is only a fallback, labeled Unknown,
                                                                // and is used only when no mp4 entry was added.
                                                                if (result.list.size() == 0 && m3u8Url != null && !m3u8Url.isEmpty() && !m3u8Url.equals("null")) {
                                                                    UrlInfo urlInfo = new UrlInfo();
                                                                    urlInfo.label = "Unknown";
                                                                    urlInfo.url = m3u8Url;
                                                                    result.list.add(urlInfo);
                                                                }

                                                                postResult(result.getResultString());
                                                                return;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    postResult(result.getResultString());
                                }
                            }
                        }
                    }
                }
            };

            thread.start();
            ret = true;
        }

        return ret;
    }

    public String getMediaID(String url) {
        String result = null;

        String strPatten = getUrlPatten();

        try {
            URL oUrl = new URL(url);
            Map<String, String> map = getQueryMap(oUrl.getQuery());

            if (!map.containsKey("referer")) {
                return result;
            }

            if (strPatten == null) {
                return result;
            }
        }catch (MalformedURLException e) {
            e.printStackTrace();
            return result;
        }

        Pattern urlPattern = Pattern.compile(strPatten);
        Matcher mc = urlPattern.matcher(url);

        if (mc.find()) {
            result = mc.group(mc.groupCount());
        }

        return result;
    }

    /**
     * Sends one request that ignores content type and HTTP error status, so an error page is still
     * parsed and returned. It uses GET when body is null or empty and POST with form data
     * otherwise. Any exception, including a network failure, is printed and yields null.
     */
    private Document RequestDocument(String url, Map<String, String> headers, Map<String, String> body) {
        try {
            Connection conn = Jsoup.connect(url)
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true);

            if (headers != null && headers.size() > 0) {
                conn = conn.headers(headers);
            }

            if(body == null || body.size() == 0) {
                conn = conn.method(Connection.Method.GET);
            } else {
                conn = conn.data(body)
                        .method(Connection.Method.POST);
            }

            Connection.Response res = conn.execute();

            Document doc = res.parse();

            return doc;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
