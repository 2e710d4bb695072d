/*
 * Resolves k-vid.net links by their id query parameter, trying three sources in order on a
 * background thread. It first parses file and label pairs from streaming.php, then from load.php,
 * and probes one stream with isMediaContents before accepting a list. If neither page yields
 * entries, it follows a window.location redirect in the load.php page. That URL goes to whichever
 * other extractor the factory picks, which then reports through the same listener. A cancel or a
 * newer request stops the worker without posting.
 */
package org.soltavex.utils.urlresolver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class KvidNet extends UrlExtractor {
	private static final String TAG = "KvidNet";
	
	@Override
	public void onLoadWebPage(String key, String html) {
	}
	@Override
	public String getKey() {
		return "k-vid.net";
	}
	@Override
	public String getUrlPatten() {
		// Serves both as the substring getMediaID looks for and, after "https:", as the base of
		// every request URL.
		return "//k-vid.net/";
	}
	@Override
	public boolean getMediaUrl(final String url) { 
		boolean ret = false;
		final String mediaId = getMediaID(url);
		if (mediaId != null) {
			mIsCanceled = false;
			mKey = mediaId;
			new Thread() {
				@Override
				public void run() {	
					UrlResult result = new UrlResult(url);
					String path = "https:" + getUrlPatten() + "streaming.php?id=" + mediaId;
					Document doc = getHtmlPage(path);
					if (mIsCanceled || !mediaId.equals(mKey)) {
						return;
					} else if (doc == null) { 
						postResult(result.getResultString()); 
						return; 
					}
					
					// Set when an "auto" entry has been probed; in that case the first listed
					// entry is not probed again below.
					boolean isCheckMedia = false;
					String html = doc.html();
					Pattern urlPattern;
					Matcher mc;
					urlPattern = Pattern.compile("file: '([^']+)',label: '([^']+)',");
					mc = urlPattern.matcher(html);
					while ( mc.find()) {
						if (mc.groupCount() != 2) {
							break;
						}
						String value1 = mc.group(mc.groupCount()-1);
						if (value1 == null || value1.isEmpty()) {
							break;
						}
						if (!value1.startsWith("http")) {
							value1 = "http:" + value1;
						}
						String value2 = mc.group(mc.groupCount());
						// Entries with other labels are listed. An "auto" entry, in any case, is
						// not listed; its URL is probed instead, and a failed probe stops reading
						// further pairs.
						if (value2 == null || !value2.toLowerCase().equals("auto")) {
							UrlInfo info = new UrlInfo();
							info.label = value2;
							info.url = value1;
							result.list.add(info);
						} else {
							isCheckMedia = true;
							if (!isMediaContents(value1)) {
								break;
							}
						}
					}
					// Without an auto probe only the first entry is checked; if that check fails,
					// the whole list is dropped and the next source is tried.
					if (result.list.size() != 0 && !isCheckMedia) {
						UrlInfo info = result.list.get(0);
						if (!isMediaContents(info.url)) {
							result.list.clear();
						}
					}
					if (result.list.size() > 0) {
						postResult(result.getResultString());
						return;
					}
					
					path = "https:" + getUrlPatten() + "load.php?id=" + mediaId;
					doc = getHtmlPage(path);
					if (mIsCanceled || !mediaId.equals(mKey)) {
						return;
					} else if (doc == null) { 
						postResult(result.getResultString()); 
						return; 
					}
					isCheckMedia = false;
					html = doc.html();
					urlPattern = Pattern.compile("file: '([^']+)',label: '([^']+)',");
					mc = urlPattern.matcher(html);
					while ( mc.find()) {
						if (mc.groupCount() != 2) {
							break;
						}
						String value1 = mc.group(mc.groupCount()-1);
						if (value1 == null || value1.isEmpty()) {
							break;
						}
						if (!value1.startsWith("http")) {
							value1 = "http:" + value1;
						}
						String value2 = mc.group(mc.groupCount());
						if (value2 == null || !value2.toLowerCase().equals("auto")) {
							UrlInfo info = new UrlInfo();
							info.label = value2;
							info.url = value1;
							result.list.add(info);
						} else {
							isCheckMedia = true;
							if (!isMediaContents(value1)) {
								break;
							}
						}
					}
					
					if (result.list.size() != 0 && !isCheckMedia) {
						UrlInfo info = result.list.get(0);
						if (!isMediaContents(info.url)) {
							result.list.clear();
						}
					}
					if (result.list.size() > 0) {
						postResult(result.getResultString());
						return;
					}

					// Spaces are removed first, so a window.location = "..." written with spaces
					// still matches.
					html = html.replaceAll(" ", "");
					urlPattern = Pattern.compile("window.location=\\\"([^\"]+)\\\";");
					mc = urlPattern.matcher(html);
					if (!mc.find()) {
						postResult(result.getResultString());
						return;
					}
					
					do {
						path = mc.group(mc.groupCount());
						if (path == null || path.isEmpty()) {
							break;
						}
						UrlExtractor extractor = UrlResolverFactory.getInstance().createUrlExtractor(path);
						// The redirect is not followed when no extractor is found or when the
						// extractor has this same key, so a redirect back to k-vid.net does not
						// restart this resolver.
						if (extractor == null || extractor.getKey().equals(getKey())) {
							break;
						}
						extractor.setOnResultListener(mListener);
						// Once another extractor accepts the URL it owns the result, and this
						// thread returns without posting.
						if (!extractor.getMediaUrl(path)) {
							break;
						}
						return;
					} while (false);
					postResult(result.getResultString());
				}
			}.start();
			ret = true;
		} 
		return ret;
	}
	@Override
	public String getMediaID(String url) {	
		String ret = null;
		// Only URLs containing //k-vid.net/ are parsed, and the id query parameter is the media
		// id; a malformed URL or a missing id gives null.
		if (url.indexOf(getUrlPatten()) != -1) {
			try {
				URL u = new URL(url);
				Map<String, String> query = queryToMap(u.getQuery());
				if (query.containsKey("id")) {
					ret = query.get("id");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private Document getHtmlPage(String url) {
		Document ret = null;
		// Any network or argument error is printed and returns null, which the worker posts as an
		// empty result.
		Connection connect = Jsoup.connect(url); 
		connect.parser(Parser.htmlParser());
		try {
			ret = connect.get();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
