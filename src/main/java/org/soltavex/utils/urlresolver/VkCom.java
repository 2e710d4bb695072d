/*
 * Resolves vk.com video links into direct stream addresses. getMediaUrl reads the oid and id query
 * values, then a background thread fetches vk.com's inline video page and posts a result listing
 * each quality found. mKey and mIsCanceled are set before the thread starts, so the thread can
 * drop its result if it was canceled or a newer request replaced it.
 */
package org.soltavex.utils.urlresolver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class VkCom extends UrlExtractor {
	@Override
	public void onLoadWebPage(String key, String html) {
	}
	
	@Override
	public String getKey() {
		return "vk.com";
	}

	@Override
	public String getUrlPatten() {
		return "(?://|\\.)(vk\\.com)/(?:video_ext\\.php\\?|video)(.+)";
	}

	@Override
	public boolean getMediaUrl(String url) {
		boolean ret = false;
		final String mediaId = getMediaID(url);
		if (mediaId != null) {
			String oid = null, id = null;
			try {
				Map<String, String> map = getQueryMap(new URL(url).getQuery());
				if (map.containsKey("oid"))
					oid = map.get("oid");

				if (map.containsKey("id"))
					id = map.get("id");

				// Both values are needed for the video parameter built below; if either is
				// missing, false is returned and no thread starts.
				if (oid == null || id == null)
					return ret;

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return ret;
			}
			
			// For oid=1 and id=2 the video parameter reads "1_2".
			final String urlPath = "http://vk.com/al_video.php?act=show_inline&al=1&video="+oid+"_"+id;
			mIsCanceled = false;
			mKey = urlPath;
			final String reqUrl = url;
			new Thread( ) {
				@Override
				public void run() {
					UrlResult result = new UrlResult(reqUrl);
					String html = RequestPage(urlPath, null, null);
					// The page is dropped if the request was canceled or mKey now holds another
					// request's address.
					if (!mIsCanceled && urlPath.equals(mKey)) {
						if (html != null && !html.isEmpty()) {
							// A pair such as "url720":"x" yields label "720p" and url "x";
							// groupCount()-1 is the height group.
							Pattern urlPattern = Pattern.compile("\"url(\\d+)\"\\s*:\\s*\"(.+?)\"");
							Matcher mc = urlPattern.matcher(html);
							while (mc.find()) {
								UrlInfo info = new UrlInfo();
								info.label = mc.group(mc.groupCount()-1) + "p";
								info.url = mc.group(mc.groupCount());
								result.list.add(info);
							}
							
							if (result.list.size() > 0) {
								VkCom.this.postResult(result.getResultString());
							} else {
								// fall back to HLS streams listed as "<height>x<width> ... <url>.m3u8"
								mc = Pattern.compile("(\\d+)x\\d+.+?(http.+?\\.m3u8.+?)n").matcher(html);
								while (mc.find()) {
									UrlInfo info = new UrlInfo();
									info.label = mc.group(mc.groupCount()-1) + "p";
									info.url = mc.group(mc.groupCount());
									result.list.add(info);
								}
								
								VkCom.this.postResult(result.getResultString());
							}
						} else {
							VkCom.this.postResult(result.getResultString());
						}
					}
				}
			}.start();
			// True only means the lookup started; the outcome arrives later through postResult,
			// with an empty list if nothing matched.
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
				// A link that does not match yields null.
				result = mc.group(mc.groupCount());
			}
		}
		return result;
	}
	
	private String RequestPage(String url, Map<String, String> headers, Map<String, String> body) {
		String html = null;
		try {
			// HTTP error pages and non-HTML bodies are still read instead of throwing; any
			// exception is printed and yields null.
			Connection conn = Jsoup.connect(url) 
					.ignoreContentType(true)
					.ignoreHttpErrors(true);
			
			if (headers != null && headers.size() > 0) {
				conn = conn.headers(headers);
			}
			
			// A non-empty body map is sent as POST form data; otherwise the request is a GET.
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
