/*
 * Resolves ok.ru video and embed links by fetching the embed page of the numeric id and reading
 * the video list from the player's data-options JSON.
 */
package org.soltavex.utils.urlresolver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;

public class OkRu extends UrlExtractor {

	@Override
	public String getKey() {
		return "ok.ru";
	}

	@Override
	public String getUrlPatten() {
		return "(?://|\\.)ok\\.ru/(?:video|videoembed)/(\\d+)";
	}

	@Override
	public boolean getMediaUrl(String url) {
		String mediaId = getMediaID(url);
		if (mediaId == null) {
			return false;
		}
		// Both /video/ID and /videoembed/ID links fetch the videoembed page.
		return requestMedia(url, "https://ok.ru/videoembed/" + mediaId, new PageParser() {
			@Override
			public void parse(Connection.Response response, UrlResult result) throws Exception {
				// The player's data-options hold flashvars.metadata, itself a JSON string.
				String options = response.parse().select("[data-options]").attr("data-options");
				// metadata is a JSON string inside that JSON, which is why it is parsed a second
				// time below. Options of {} throw JSONException here for the missing flashvars,
				// and a page without data-options yields "", which JSONObject also rejects.
				String metadata = new JSONObject(options).getJSONObject("flashvars").getString("metadata");
				JSONArray videos = new JSONObject(metadata).getJSONArray("videos");
				for (int i = 0; i < videos.length(); i++) {
					JSONObject video = videos.getJSONObject(i);
					UrlInfo info = new UrlInfo();
					info.label = video.getString("name");
					info.url = video.getString("url");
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
