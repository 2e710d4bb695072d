/*
 * Resolves Dailymotion links by fetching the player metadata JSON of the video id, then listing
 * every entry of each quality that carries a url, labelled by its quality key.
 */
package org.soltavex.utils.urlresolver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;

public class Dailymotion extends UrlExtractor {

	@Override
	public String getKey() {
		return "dailymotion.com";
	}

	@Override
	public String getUrlPatten() {
		// dailymotion.com/video/ID, dailymotion.com/embed/video/ID and dai.ly/ID.
		return "(?://|\\.)(?:dailymotion\\.com/(?:embed/)?video|dai\\.ly)/([0-9a-zA-Z]+)";
	}

	@Override
	public boolean getMediaUrl(String url) {
		String mediaId = getMediaID(url);
		if (mediaId == null) {
			return false;
		}
		// The address is built from the id alone, so /video/ID, /embed/video/ID and dai.ly/ID all
		// ask for the same metadata.
		return requestMedia(url, "https://www.dailymotion.com/player/metadata/video/" + mediaId, new PageParser() {
			@Override
			public void parse(Connection.Response response, UrlResult result) throws Exception {
				// getJSONObject throws JSONException when the reply has no qualities object, as
				// with a reply holding only an error; the tests expect that case to end in an
				// empty result.
				JSONObject qualities = new JSONObject(response.body()).getJSONObject("qualities");
				Iterator<String> keys = qualities.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONArray items = qualities.getJSONArray(key);
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						if (item.has("url")) {
							UrlInfo info = new UrlInfo();
							// "380" gives "380p"; "auto" stays as it is.
							info.label = key.equals("auto") ? key : key + "p";
							info.url = item.getString("url");
							result.list.add(info);
						}
					}
				}
			}
		});
	}

	@Override
	public String getMediaID(String url) {
		return findLastGroup(url);
	}
}
