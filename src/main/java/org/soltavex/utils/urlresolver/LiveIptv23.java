/*
 * Resolves live.iptv23.com channel pages to an HLS stream address on a background thread. It reads
 * the hls value from the page and posts it as a single entry labelled with the key, with the page
 * URL attached as Referer.
 */
package org.soltavex.utils.urlresolver;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;

public class LiveIptv23 extends UrlExtractor {
	final static String TAG = "LiveIptv23";
	@Override
	public String getKey() {
		return TAG;
	}
	@Override
	public String getUrlPatten() {
		return "(?:/|.)live.iptv23.com/\\?id=([a-zA-Z0-9-_]+)";
	}
	@Override
	public boolean getMediaUrl(final String url) {
		boolean ret = false;
		final String mediaId = getMediaID(url);
		if (mediaId != null) {
			final String urlPath = url;
			mIsCanceled = false;
			// Here the full page URL, not the id, is stored as mKey and compared after the
			// request.
			mKey = urlPath;
			new Thread() {
				@Override
				public void run() {	
					UrlResult result = new UrlResult(urlPath);
					Connection.Response response = RequestPage(urlPath, null, null, null);
	                if (mIsCanceled || !urlPath.equals(mKey)) {
	                	return;
	                } else if (response == null) {
	                	postResult(result.getResultString()); 
	                    return;
	                }
	                String html = response.body();
	                Pattern urlPattern = Pattern.compile("hls:\\s\"([^\\\"]+)\"");
	                Matcher mc = urlPattern.matcher(html);
	                if (!mc.find()) {
	                	postResult(result.getResultString());            		
	                    return;
	                }
	                
	                String path = mc.group(mc.groupCount());
	                if (path == null || path.isEmpty()) {
	                	postResult(result.getResultString());         		
	                    return;
	                }
	                // Only spaces in the stream address are escaped; the page URL is URL-encoded
	                // and appended after "|Referer=".
	                path = path.replaceAll(" ", "%20");		
					UrlInfo info = new UrlInfo();
					info.label = getKey();
					info.url = path + "|Referer=" + URLEncoder.encode(urlPath);
					result.list.add(info);

					// Posting waits one second. An interruption is printed and the result is still
					// posted, with no further cancel check.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					postResult(result.getResultString());
				}
			}.start();
			ret = true;
		} 
		return ret;
	}
	@Override
	public String getMediaID(String url) {	
		String result = null;
		String strPatten = getUrlPatten();
		if (strPatten != null) {
			Pattern urlPattern = Pattern.compile(strPatten);
			Matcher mc = urlPattern.matcher(url);
			if (mc.find()) {
				result = mc.group(mc.groupCount());
			}
		}       
		return result;
	}
}
