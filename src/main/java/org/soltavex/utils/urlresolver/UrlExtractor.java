/*
 * Base class for site-specific extractors. Each subclass supplies a key, a URL pattern, getMediaID
 * to test and pick apart a URL, and getMediaUrl to start the work. The base holds the listener, a
 * cancel flag and mKey, the key of the current request. A typical getMediaUrl clears mIsCanceled,
 * sets mKey and starts a thread that fetches with RequestPage and fills a UrlResult. The thread
 * then calls postResult only if the flag is clear and mKey is unchanged. Helpers parse query
 * strings and read a URL's content type.
 */
package org.soltavex.utils.urlresolver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public abstract class UrlExtractor  implements WebPageListener
{
	public interface OnResultListener {
		void onResultUrlExtractor(String result);
	}

	abstract public String getKey();

	abstract public String getUrlPatten();

	abstract public boolean getMediaUrl(String url);

	abstract public String getMediaID(String url);

	public void setOnResultListener(OnResultListener listener)
	{
		mListener = listener;
	}

	/**
	 * postResult calls the listener on the worker thread. With no listener set, the result is
	 * dropped.
	 */
	protected OnResultListener mListener;
	/**
	 * One flag serves every request on this instance. cancelRequest stops whichever request is
	 * running, and the next request clears the flag.
	 */
	protected boolean mIsCanceled = false;
	protected String mKey;

	public boolean requestWebPage(String url)
	{
		// Passes the current mKey, so it only carries a key after a request has set one.
		return(WebPageUtils.getInstance().requestWebPage(url, mKey, this));
	}

	public void cancelRequest()
	{
		mIsCanceled = true;
	}

	@Override
	public void onLoadWebPage(String key, String html)
	{

	}

	public Map<String, String> queryToMap(String query)
	{
		Map<String, String> result = new HashMap<>();
		// The query must not be null. For example, "a=1&b&c=2=3" gives a=1, b="" and c=2, and a
		// repeated name keeps its last value.
		String[] parts = query.split("&");
		for (String part : parts)
		{
			String[] pair = part.split("=");
			if (pair.length > 1)
				result.put(pair[0], pair[1]);
			else
				result.put(pair[0], "");
		}
		return result;
	}

	public void postResult(String str) {
		if (mListener != null) {
			mListener.onResultUrlExtractor(str);
		}
	}

	protected static String getContentType(URL url)
	{
		String ret = null;
		try {
			// Reading the header is what sends the request. An IO or argument error gives null
			// instead of throwing.
			URLConnection conn = url.openConnection();
			ret = conn.getHeaderField("Content-Type");
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(ret);
	}

	protected boolean isMediaContents(String url)
	{
		boolean isMedia = false;
		URL oUrl;
		try {
			oUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return(isMedia);
		}
		String contentType = getContentType(oUrl);
		// This is a case-insensitive substring test, so "Video/MP4" counts as media, and a missing
		// header does not.
		if (contentType != null && contentType.toLowerCase().indexOf("video") != -1) {
			isMedia = true;
		}
		return (isMedia);
	}

	protected Map<String, String> getQueryMap(String query)
	{
		Map<String, String> map = new HashMap<>();
		// A null or empty query gives an empty map rather than an error.
		if (query != null && !query.isEmpty()) {
			String[] params = query.split("&");
			for (String param : params)
			{
				String[] pair = param.split("=");
				String name = pair[0];
				String value = pair.length > 1 ? pair[1] : "";
				map.put(name, value);
			}
		}
		return map;
	}

	/**
	 * Reads a fetched page into result.list.
	 */
	protected interface PageParser {
		void parse(Connection.Response response, UrlResult result) throws Exception;
	}

	/**
	 * Starts a worker that GETs page and posts, for url, what parser adds: an empty result when the
	 * fetch fails or finds nothing, and nothing when the request was cancelled or superseded.
	 */
	protected boolean requestMedia(final String url, final String page, final PageParser parser)
	{
		mIsCanceled = false;
		// mKey is set before the thread starts, so the check after the fetch sees this request's
		// key.
		mKey = url;
		new Thread() {
			@Override
			public void run() {
				UrlResult result = new UrlResult(url);
				Connection.Response response = RequestPage(page, null, null, null);
				// A cancel or a later request on this instance means nothing is posted; a failed
				// fetch posts an empty result.
				if (mIsCanceled || !url.equals(mKey)) {
					return;
				}
				if (response != null) {
					try {
						parser.parse(response, result);
					} catch (Exception e) {
						// Entries added before the error are still posted.
						e.printStackTrace();
					}
				}
				postResult(result.getResultString());
			}
		}.start();
		return true;
	}

	/**
	 * The last group of getUrlPatten()'s first match in url, or null when it does not match.
	 */
	protected String findLastGroup(String url)
	{
		// Compiles the pattern on each call.
		Matcher mc = Pattern.compile(getUrlPatten()).matcher(url);
		return mc.find() ? mc.group(mc.groupCount()) : null;
	}

	protected Connection.Response RequestPage(String url, Map<String, String> headers, Map<String, String> body, Map<String, String> cookies)
	{
		Connection.Response ret = null;
		Connection conn;
		try {
			// ignoreContentType lets non-HTML bodies such as JSON through, and ignoreHttpErrors
			// returns 4xx/5xx pages as a Response. Any exception makes the method return null.
			conn = Jsoup.connect(url).ignoreContentType(true).ignoreHttpErrors(true);
			if (headers != null && headers.size() > 0) {
				conn = conn.headers(headers);
			}
			if (cookies != null && cookies.size() > 0) {
				conn = conn.cookies(cookies);
			}
			// The request is a POST only when body has entries; otherwise it is a GET, and the
			// headers and cookies apply either way.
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
