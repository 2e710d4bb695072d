/*
 * Resolves sweetiptv.com live channel pages. A worker fetches the page and takes the first
 * "stream": "<url>" value. Spaces in it are replaced with %20, and it is posted as a single entry
 * labelled with the key. The usual cancel and mKey check decides whether anything is posted.
 */
package org.soltavex.utils.urlresolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;

public class SweetIPTV extends UrlExtractor {

	@Override
	public String getKey() {
		return ("SweetIPTV");
	}

	@Override
	public String getUrlPatten() {
		// Group 2 is the channel name, letters, digits or dashes. The unescaped dots match any
		// character.
		return ("(?://|\\.)(sweetiptv.com)/(?:live)/([0-9a-zA-Z-]+).php");
	}

	@Override
	public boolean getMediaUrl(String url) {
		boolean ret = false;
		String mediaId = getMediaID(url);
		if (mediaId != null) {
			final String  urlPath = url;
			mIsCanceled = false;
			mKey = urlPath;
			new Thread()
			{
				@Override
				public void run()
				{
					UrlResult result = new UrlResult(urlPath);
					Connection.Response response = RequestPage(urlPath, null, null,null);
					if (!mIsCanceled && urlPath.equals(mKey)) {
						if (response == null) {
							postResult(result.getResultString());
						}
						else {
							String html = response.body();
							String strPatten = "\"stream\":\\s\"([^\\\\\\\"]+)\"";
							Pattern p = Pattern.compile(strPatten);
							Matcher mc = p.matcher(html);
							if (mc.find()) {
								String path = mc.group(mc.groupCount());
								if (path != null && !path.isEmpty()) {
									path = path.replaceAll(" ", "%20");
									UrlInfo info = new UrlInfo();
									info.label = SweetIPTV.this.getKey();
									info.url = path;
									result.list.add(info);
									try {
										// Only the success path waits one second before posting;
										// the failure branches post at once.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									postResult(result.getResultString());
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
		String result = null;
		String strPatten = getUrlPatten();
		if (strPatten != null) {
			Pattern p1 = Pattern.compile(strPatten);
			Matcher mc = p1.matcher(url);
			if (mc.find()) {
				result = mc.group(mc.groupCount());
			}
		}
		return (result);
	}

}
