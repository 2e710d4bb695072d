/*
 * Resolves vidlox.tv embed pages to media urls on a background thread. getMediaID takes the embed
 * id from the url. getMediaUrl fetches the page through the inherited RequestPage and reads the
 * sources array from the player setup. A single source is posted alone; otherwise the sources
 * after the first are paired with quality labels scraped from the same page. Results are posted
 * only while mIsCanceled is false and mKey still equals this url.
 */
package org.soltavex.utils.urlresolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Connection;

public class VidloxTV extends UrlExtractor {
    public String getKey() {
        return "VidloxTV";
    }

    public String getUrlPatten() {
        return "vidlox.tv/embed-([0-9a-zA-Z]+)";
    }

    /**
     * Returns true once the worker has started. The id itself only decides whether the url is
     * handled.
     */
    public boolean getMediaUrl(String url) {
        boolean ret = false;

        String mediaId = getMediaID(url);
        if (mediaId != null) {
            final String urlPath = url;
            mIsCanceled = false;
            mKey = urlPath;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    UrlResult result = new UrlResult(urlPath);

                    // A null response from the inherited RequestPage is posted as an empty result.
                    Connection.Response response = RequestPage(urlPath, null, null, null);

                    if(mIsCanceled == false) {
                        if (urlPath.equals(mKey)) {
                            if(response == null) {
                                postResult(result.getResultString());
                            } else {
                                String html = response.body();

                                // The lazy match takes the text between "sources: [" and the first
                                // "],", and wraps it in brackets again so JSONArray can parse it.
                                // For example sources: ["a.m3u8","b.mp4"], gives
                                // ["a.m3u8","b.mp4"].
                                Pattern urlPattern = Pattern.compile("sources\\s*:\\s*\\[(.+?)\\],");
                                Matcher mc = urlPattern.matcher(html);
                                if(mc.find()) {
                                    String str = "[" + mc.group(mc.groupCount()) + "]";

                                    JSONArray urls = null;
                                    try {
                                        urls = new JSONArray(str);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        postResult(result.getResultString());
                                        return;
                                    }

                                    if (urls.length() == 0) {
                                        postResult(result.getResultString());
                                        return;
                                    }

                                    if (urls.length() == 1) {
                                        // A single source is labeled with getKey and posted alone.
                                        UrlInfo info = new UrlInfo();
                                        info.label = getKey();
                                        try {
                                            info.url = urls.getString(0);
                                        } catch (JSONException e) {
                                            postResult(result.getResultString());
                                            return;
                                        }
                                        result.list.add(info);
                                        postResult(result.getResultString());
                                        return;
                                    }

                                    // Labels come from digit-keyed entries such as 1: '720p',
                                    // collected in page order. Reversing them lets the loop below
                                    // count back from the end of the list.
                                    urlPattern = Pattern.compile("(\\d)\\s*:\\s*\\'(.+?)\\',");
                                    mc = urlPattern.matcher(html);
                                    List<String> labels = new ArrayList<String>();
                                    while (mc.find()) {
                                        str = mc.group(mc.groupCount());
                                        labels.add(str);
                                    }
                                    Collections.reverse(labels);

                                    // Source 0 is skipped, and source i takes the reversed labels
                                    // at length - (i + 1). With three sources and scraped labels
                                    // 720p then 360p, the reversed list is [360p, 720p]: source 1
                                    // gets index 1, 720p, and source 2 gets index 0, 360p.
                                    for (int i = 1; i < urls.length(); i++) {
                                        int index = (urls.length() - (i + 1));

                                        String label = getKey();
                                        // When there are fewer labels than sources, getKey serves
                                        // as the label.
                                        if (index >= 0 && index < labels.size()) {
                                            label = labels.get(urls.length() - (i + 1));
                                        }

                                        String path = "";
                                        try {
                                            path = urls.getString(i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A source that cannot be read as a string is skipped,
                                            // and the rest are still posted.
                                            continue;
                                        }

                                        UrlInfo info = new UrlInfo();
                                        info.label = label;
                                        info.url = path;
                                        result.list.add(info);
                                    }

                                    postResult(result.getResultString());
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
        if(strPatten != null) {
            Pattern urlPattern = Pattern.compile(strPatten);
            Matcher mc = urlPattern.matcher(url);
            if (mc.find()) {
                result = mc.group(mc.groupCount());
            }
        }

        return result;
    }
}
