/*
 * Turns a pandora.tv channel page URL into playable stream URLs, one for each resolution the site
 * reports. getMediaUrl first checks that the URL matches, then reads prgid and the user id from
 * its query and builds a mobile JSON API URL from them. A worker thread fetches that URL, walks
 * data.rows.vod_play_info.result and requests every non-empty quality URL. It keeps the address
 * each request ends on, labelled with the matching resolution. The base class's mIsCanceled and
 * mKey let the worker drop its output when the request is cancelled or replaced.
 */
package org.soltavex.utils.urlresolver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class PandoraTv extends UrlExtractor
{
	/**
	 * KEYS and LABELS are parallel by index: the JSON field KEYS[i] holds the URL labelled
	 * LABELS[i]. The loop follows this order, so the result list runs from highest to lowest
	 * resolution.
	 */
	private static String[] KEYS = {"v2160Url", "v1080Url", "v720Url", "v480Url", "v336Url", "v240Url"};
	private static String[] LABELS = {"2160p", "1080p", "720p", "480p", "336p", "240p"};

	@Override
	public String getKey() {
		return "pandora.tv";
	}

	@Override
	public String getUrlPatten() {
		// The single capture group is everything after "ptv?" up to an apostrophe, and getMediaID
		// returns it, so a ptv URL with no query does not match.
		return "(?:.+?\\.)?channel\\.pandora\\.tv/(?:.+?\\.)?ptv\\?([^']+)";
	}

	@Override
	public boolean getMediaUrl(String url)
	{
		boolean ret = false;
		String mediaId = getMediaID(url);
		if (mediaId != null) {
			String video_id = null;
			String user_id = null;
			try {
				URL oUrl = new URL(url);
				Map<String, String> map = getQueryMap(oUrl.getQuery());
				if (map.containsKey("prgid")) {
					video_id = map.get("prgid");
				}
				// ch_userid wins over userid when both are present.
				if (map.containsKey("ch_userid")) {
					user_id = map.get("ch_userid");
				} else if (map.containsKey("userid")) {
					user_id = map.get("userid");
				}
				map.clear();
				// Both a prgid and a user id are required; otherwise false is returned and no
				// worker is started, so nothing is posted.
				if (video_id == null || user_id == null) {
					return (ret);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return (ret);
			}
			final String reqUrl = url;
			final String  urlPath = "http://m.pandora.tv/?c=view&m=viewJsonApi&ch_userid=" + user_id + "&prgid=" + video_id;
			mIsCanceled = false;
			// mKey holds the API URL rather than the page URL, and the worker compares against
			// that same string.
			mKey = urlPath;
			new Thread()
			{
				@Override
				public void run()
				{
					UrlResult result = new UrlResult(reqUrl);
					Connection.Response response = RequestPage(urlPath, null, null,null);
					// If cancelRequest ran or a later call on this instance replaced mKey, nothing
					// is posted at all.
					if (!mIsCanceled && urlPath.equals(mKey)) {
						if (response == null) {
							postResult(result.getResultString());
						}
						else {
							try {
								JSONObject root = new JSONObject(response.body());
								// Each missing level posts the result, still empty, and ends the
								// worker.
								if (!root.has("data")) {
									postResult(result.getResultString());
									return;
								}
								JSONObject jsonObj = root.getJSONObject("data");
								if (!jsonObj.has("rows")) {
									postResult(result.getResultString());
									return;
								}
								jsonObj = jsonObj.getJSONObject("rows");
								if (!jsonObj.has("vod_play_info")) {
									postResult(result.getResultString());
									return;
								}
								jsonObj = jsonObj.getJSONObject("vod_play_info");
								if (!jsonObj.has("result")) {
									postResult(result.getResultString());
									return;
								}
								jsonObj = jsonObj.getJSONObject("result");
								for (int i = 0; i < PandoraTv.KEYS.length; ++i)
								{
									String key = PandoraTv.KEYS[i];
									if (jsonObj.has(key)) {
										String path = jsonObj.getString(key);
										if (!path.isEmpty()) {
											// The stored URL is response.url(), the address after
											// jsoup followed redirects, not the raw value from the
											// JSON.
											response = RequestPage(path, null, null, null);
											if (!mIsCanceled && urlPath.equals(mKey)) {
												if (response != null) {
													path = response.url().toString();
													UrlInfo info = new UrlInfo();
													info.label = LABELS[i];
													info.url = path;
													result.list.add(info);
												}
											} else {
												// A cancel or replacement during a per-quality fetch
												// discards every entry gathered so far without
												// posting.
												return;
											}
										}
									}
								}
							} catch (JSONException e) {
								// After a JSON type error, the entries already added are still
								// posted below.
								e.printStackTrace();
							}
							postResult(result.getResultString());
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
		String result = null;
		String strPatten = getUrlPatten();
		if (strPatten != null) {
			Pattern p1 = Pattern.compile(strPatten);
			Matcher mc = p1.matcher(url);
			if (mc.find()) {
				// The pattern has one group, so this returns the query text.
				result = mc.group(mc.groupCount());
			}
		}
		return (result);
	}

	@Override
	protected Connection.Response RequestPage(String url, Map<String, String> headers, Map<String, String> body, Map<String, String> cookies)
	{
		Connection.Response ret = null;
		Connection conn;
		try {
			conn = Jsoup.connect(url).ignoreContentType(true).ignoreHttpErrors(true);
			if (headers != null && headers.size() > 0) {
				conn = conn.headers(headers);
			}
			if (cookies != null && cookies.size() > 0) {
				conn = conn.cookies(cookies);
			}
			if (body != null && body.size() != 0) {
				conn = conn.data(body).method(Connection.Method.POST);
			} else {
				conn = conn.method(Connection.Method.GET);
			}
			ret = conn.execute();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}


}
