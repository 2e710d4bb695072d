/*
 * Resolves mgoon.com links by fetching the linked page and taking its Open Graph video address as
 * one UrlInfo, labelled with the key.
 */
package org.soltavex.utils.urlresolver;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class Mgoon extends UrlExtractor {

	@Override
	public String getKey() {
		return "mgoon.com";
	}

	@Override
	public String getUrlPatten() {
		// mgoon.com/v/ID and mgoon.com/…/v/ID.
		return "(?://|\\.)mgoon\\.com/(?:.+?/)?v/([0-9a-zA-Z]+)";
	}

	@Override
	public boolean getMediaUrl(String url) {
		if (getMediaID(url) == null) {
			return false;
		}
		return requestMedia(url, url, new PageParser() {
			@Override
			public void parse(Connection.Response response, UrlResult result) throws Exception {
				Document doc = response.parse();
				// Elements.attr gives "" when no element matches, so og:video:url wins wherever it
				// stands in the page, and og:video is read only as the fallback.
				String path = doc.select("meta[property=og:video:url]").attr("content");
				if (path.isEmpty()) {
					path = doc.select("meta[property=og:video]").attr("content");
				}
				// A page with neither tag adds nothing, leaving the list empty.
				if (!path.isEmpty()) {
					UrlInfo info = new UrlInfo();
					info.label = getKey();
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
