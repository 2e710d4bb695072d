/*
 * Resolves estream.to links by fetching the embed- page of the id and listing every source element
 * that has a src, labelled by its label attribute.
 */
package org.soltavex.utils.urlresolver;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;

public class EstreamTo extends UrlExtractor {

	@Override
	public String getKey() {
		return "estream.to";
	}

	@Override
	public String getUrlPatten() {
		return "(?://|\\.)estream\\.to/(?:embed-)?([0-9a-zA-Z]+)\\.html";
	}

	@Override
	public boolean getMediaUrl(String url) {
		String mediaId = getMediaID(url);
		if (mediaId == null) {
			return false;
		}
		return requestMedia(url, "https://estream.to/embed-" + mediaId + ".html", new PageParser() {
			@Override
			public void parse(Connection.Response response, UrlResult result) throws Exception {
				for (Element source : response.parse().select("source[src]")) {
					UrlInfo info = new UrlInfo();
					// jsoup's attr gives "" for a source without a label.
					info.label = source.attr("label");
					info.url = source.attr("src");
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
