/*
 * Resolves vkinos.com page links into a playable source. The page is fetched on a background
 * thread. A direct player.src('...') address is posted as the single result; otherwise the first
 * iframe inside #fdplayer goes to the extractor the factory picks for it, and that extractor
 * reports through this one's listener. As in VkCom, mKey and mIsCanceled let a canceled or
 * replaced request end without posting.
 */
package org.soltavex.utils.urlresolver;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class VkinosCom extends UrlExtractor {

	@Override
	public void onLoadWebPage(String key, String html) {
	}
	
	@Override
	public String getKey() {
		return "vkinos.com";
	}

	@Override
	public String getUrlPatten() {
		// getMediaID matches this as a plain substring, not as a regex.
		return "//vkinos.com/";
	}

	@Override
	public boolean getMediaUrl(String url) {
		boolean ret = false;
		final String mediaId = getMediaID(url);
		if (mediaId != null) {
			mIsCanceled = false;
			mKey = url;
			final String urlPath = url;
			new Thread( ) {
				@Override
				public void run() {
					UrlResult result = new UrlResult(urlPath);
					String html = RequestPage(urlPath, null, null);
					// A missing or empty page posts an empty result.
					if (!mIsCanceled && urlPath.equals(mKey)) {
						if (html == null || html.isEmpty()) {
							postResult(result.getResultString());
							return;
						}
						Pattern urlPattern = Pattern.compile("player.src\\('([^']+)'\\);");
						Matcher mc = urlPattern.matcher(html);
						if (mc.find()) {
							String path = mc.group(mc.groupCount());
							if (path != null && !path.isEmpty()) {
								UrlInfo info = new UrlInfo();
								// The label is the site key, since the page gives no quality.
								info.label = getKey();
								info.url = path;
								result.list.add(info);
								postResult(result.getResultString());
							} else {
								postResult(result.getResultString());
							}
						} else {
							// no direct source: hand the embedded player iframe to its own extractor
							Elements elements = Jsoup.parse(html).select("#fdplayer iframe");
							if (elements != null && elements.size() != 0) {
								String reUrl = elements.get(0).attr("src");
								if (reUrl != null && !reUrl.isEmpty()) {
									UrlExtractor extractor = UrlResolverFactory.getInstance().createUrlExtractor(reUrl);
									// An extractor with this one's key is refused, so the page
									// never delegates back to vkinos.com; the empty result is
									// posted instead.
									if (extractor != null && !extractor.getKey().equals(getKey())) {
										extractor.setOnResultListener(mListener);
										// If the delegate accepts the link, it posts to mListener
										// itself and nothing is posted here.
										if (!extractor.getMediaUrl(reUrl)) {
											postResult(result.getResultString());
										}
									} else {
										postResult(result.getResultString());
									}
								} else {
									postResult(result.getResultString());
								}
							} else {
								postResult(result.getResultString());
							}
						}
					}
				}
			}.start();
			ret = true;
		}
		return ret;
	}

	@Override
	public String getMediaID(String url) {
		String patten = getUrlPatten();
		int index = url.indexOf(patten);
		if (index == -1) {
			return null;
		} else {
			return url;
		}
	}
	
	/**
	 * HTTP errors and the content type are ignored, and any exception yields null.
	 */
	private String RequestPage(String url, Map<String, String> headers, Map<String, String> body) {
		String html = null;
		try {
			Connection conn = Jsoup.connect(url) 
					.ignoreContentType(true)
					.ignoreHttpErrors(true);
			
			if (headers != null && headers.size() > 0) {
				conn = conn.headers(headers);
			}
			
			if (body != null && body.size() != 0) {
				conn = conn.data(body).method(Connection.Method.POST);
			} else {
				conn = conn.method(Connection.Method.GET);
			}
			
			Connection.Response res = conn.execute(); 
			html = res.body(); 
		} catch (Exception e) { 
			e.printStackTrace(); 
		} finally {
			return html;
		}
	}
}
