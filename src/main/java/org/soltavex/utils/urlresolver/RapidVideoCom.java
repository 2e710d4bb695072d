/*
 * Resolves rapidvideo.com embed URLs. A worker fetches the embed page and then requests every link
 * in its body, from last to first. In each linked page it takes the first <source> tag that has
 * src and title, stored as URL and label. The same cancel and mKey checks as the other extractors
 * decide whether the result is posted.
 */
package org.soltavex.utils.urlresolver;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RapidVideoCom extends UrlExtractor
{

	@Override
	public String getKey() {
		return "rapidvideo.com";
	}

	@Override
	public String getUrlPatten() {
		// Group 1 is the host and group 2 the alphanumeric id; getMediaID returns the last group,
		// the id.
		return "(?://|\\.)(rapidvideo\\.com)/(?:e|embed)/([0-9a-zA-Z]+)";
	}

	@Override
	public boolean getMediaUrl(String url)
	{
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
							try {
								Document doc = response.parse();
								Elements elements = doc.select("body a");
								// Walking backwards puts results in reverse document order. Every
								// href is requested, whatever it points to, and a failed fetch is
								// skipped.
								for (int i = elements.size() - 1; i >= 0; --i) {
									Element element = elements.get(i);
									if (element.hasAttr("href")) {
										String path = element.attr("href");
										response = RequestPage(path, null, null, null);
										// Checked after each link fetch; a cancel or replacement
										// returns without posting anything.
										if (mIsCanceled || !urlPath.equals(mKey)) {
											return;
										}
										if (response != null) {
											String html = response.body();
											// Group 1 is src and group 2 is title, and the src
											// must come before the title inside the tag. Only the
											// first match on each page is used.
											String strPatten = "<source\\ssrc=\\\"([^\\\"]+)\\\"\\s.+title=\\\"([^\\\"]+)\\\"\\s.+?>";
											Pattern p = Pattern.compile(strPatten);
											Matcher mc = p.matcher(html);
											if (mc.find() && mc.groupCount() == 2) {
												UrlInfo info = new UrlInfo();
												info.label = mc.group(mc.groupCount());
												info.url = mc.group(mc.groupCount() - 1);
												result.list.add(info);
											}
										}
									}
								}
							} catch (IOException e) {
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
				result = mc.group(mc.groupCount());
			}
		}
		return (result);
	}
}
