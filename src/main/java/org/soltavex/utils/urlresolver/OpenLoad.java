package org.soltavex.utils.urlresolver;

import org.jsoup.Jsoup;

/**
 * The embed page's own script reveals the stream id, so the page is loaded in the hidden browser.
 */
public class OpenLoad extends UrlExtractor {

	@Override
	public String getKey() {
		return "openload.co";
	}

	@Override
	public String getUrlPatten() {
		return "(?://|\\.)(?:openload\\.co|oload\\.tv)/(?:embed|f)/([0-9a-zA-Z-_]+)";
	}

	@Override
	public boolean getMediaUrl(String url) {
		String mediaId = getMediaID(url);
		if (mediaId == null) {
			return false;
		}
		mIsCanceled = false;
		mKey = url;
		// False when there is no browser, i.e. before UrlResolver.start, or below API level 17.
		return requestWebPage("https://openload.co/embed/" + mediaId + "/");
	}

	@Override
	public void onLoadWebPage(String key, String html) {
		if (mIsCanceled || !key.equals(mKey)) {
			return;
		}
		UrlResult result = new UrlResult(key);
		String streamId = Jsoup.parse(html).select("#streamurl").text();
		if (!streamId.isEmpty()) {
			UrlInfo info = new UrlInfo();
			info.label = getKey();
			info.url = "https://openload.co/stream/" + streamId + "?mime=true";
			result.list.add(info);
		}
		postResult(result.getResultString());
	}

	@Override
	public String getMediaID(String url) {
		return findLastGroup(url);
	}
}
