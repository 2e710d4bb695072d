/*
 * Resolves my.mail.ru video links through the JSON meta reply for the numeric id. Each listed
 * video becomes a UrlInfo whose url carries the reply's video_key cookie after a "|".
 */
package org.soltavex.utils.urlresolver;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;

public class Mailru extends UrlExtractor {

	@Override
	public String getKey() {
		return "mail.ru";
	}

	@Override
	public String getUrlPatten() {
		// my.mail.ru/video/embed/ID and my.mail.ru/…/video/…/ID.html.
		return "(?://|\\.)my\\.mail\\.ru/(?:video/embed|.+?/video/.+?)/(\\d+)";
	}

	@Override
	public boolean getMediaUrl(String url) {
		String mediaId = getMediaID(url);
		if (mediaId == null) {
			return false;
		}
		// The meta request is built from the id alone, whatever path the link had.
		return requestMedia(url, "https://my.mail.ru/+/video/meta/" + mediaId, new PageParser() {
			@Override
			public void parse(Connection.Response response, UrlResult result) throws Exception {
				// The streams play only with the video_key cookie of this reply.
				String videoKey = response.cookie("video_key");
				JSONArray videos = new JSONObject(response.body()).getJSONArray("videos");
				for (int i = 0; i < videos.length(); i++) {
					JSONObject video = videos.getJSONObject(i);
					String path = video.getString("url");
					if (path.startsWith("//")) {
						path = "https:" + path;
					}
					if (videoKey != null) {
						// URLEncoder turns "=" into %3D, so cookie k1 appends
						// |Cookie=video_key%3Dk1; without the cookie the url stays bare.
						path += "|Cookie=" + URLEncoder.encode("video_key=" + videoKey);
					}
					UrlInfo info = new UrlInfo();
					info.label = video.getString("key");
					info.url = path;
					result.list.add(info);
				}
			}
		});
	}

	@Override
	public String getMediaID(String url) {
		return findLastGroup(url);
	}
}
