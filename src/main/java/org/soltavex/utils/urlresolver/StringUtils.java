package org.soltavex.utils.urlresolver;

import org.jsoup.Jsoup;

public class StringUtils {
	/**
	 * The body of a GET of url as text; "" when the request fails or answers an HTTP error.
	 */
	public static String urlToString(String url) {
		String ret = "";
		try {
			ret = Jsoup.connect(url).ignoreContentType(true).execute().body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
