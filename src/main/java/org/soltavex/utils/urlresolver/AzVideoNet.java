/*
 * Resolves azvideo.net embed and video links. The linked page itself is fetched through
 * requestMedia, and its parser turns each file/label pair of the player script into one UrlInfo,
 * in page order.
 */
package org.soltavex.utils.urlresolver;

import java.util.List;

import org.jsoup.Connection;

public class AzVideoNet extends UrlExtractor {

	@Override
	public String getKey() {
		return "azvideo.net";
	}

	@Override
	public String getUrlPatten() {
		return "(?://|\\.)azvideo\\.net/(?:embed|video)/([0-9a-zA-Z]+)";
	}

	@Override
	public boolean getMediaUrl(String url) {
		if (getMediaID(url) == null) {
			return false;
		}
		return requestMedia(url, url, new PageParser() {
			@Override
			public void parse(Connection.Response response, UrlResult result) throws Exception {
				// The player setup lists file: "URL", label: "LABEL" pairs; groups come in that order.
				List<String> groups = new PatternStreamer("file:\\s*\"([^\"]+)\",\\s*label:\\s*\"([^\"]+)\"")
						.results(response.body()).toList();
				// Groups arrive as url, label, url, label, and the i + 1 bound drops an unpaired
				// trailing url.
				for (int i = 0; i + 1 < groups.size(); i += 2) {
					UrlInfo info = new UrlInfo();
					info.url = groups.get(i);
					info.label = groups.get(i + 1);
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
