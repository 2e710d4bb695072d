/*
 * Resolves streamango.com and streamcherry.com video pages into MP4 URLs. A worker loads the page
 * with jsoup and stops with an empty result if the page says the video is missing or converting.
 * Otherwise it pulls out encoded sources, each paired with a numeric mask, and passes both to
 * decode to get protocol-relative URLs prefixed with https:. A first pass also captures the height
 * for "<height>p" labels. Only when that pass finds nothing does a second pass without height
 * label entries with the key. Posting depends on mIsCanceled and on mKey still being the very
 * String object set here.
 */
package org.soltavex.utils.urlresolver;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class Streamango extends UrlExtractor
{

	@Override
	public String getKey() {
		return "Streamango";
	}

	@Override
	public String getUrlPatten() {
		// Group 1 is the host, which getMediaID checks case-insensitively against both domains,
		// and group 2 is the id.
		return "(?://|\\.)(stream(?:ango|cherry)\\.com)/(?:v/d|f|embed)/([0-9a-zA-Z]+)";
	}

	@Override
	public boolean getMediaUrl(String url)
	{
		boolean ret = false;
		String mediaId = getMediaID(url);
		if (mediaId != null) {
			mIsCanceled = false;
			mKey = url;
			final String  urlPath = url;
			new Thread()
			{
				@Override
				public void run()
				{
					UrlResult result = new UrlResult(urlPath);
					Connection connect = Jsoup.connect(urlPath);
					connect.parser(Parser.htmlParser());
					try
					{
						Document doc = connect.get();
						String html = doc.html();
						if (html.indexOf(">We are unable to find the video") != -1 || html.indexOf("Converting") != -1) {
							// This check compares references with ==. A later call on this
							// instance replaces mKey even with an equal string, and that counts as
							// superseded.
							if (!mIsCanceled && urlPath == mKey) {
								postResult(result.getResultString());
							}
							return;
						}
						String strPatten = "type:\"video/mp4\",src:d\\('([^']+)',(\\d+)\\),height:(\\d+)";
						Pattern p = Pattern.compile(strPatten);
						Matcher mc = p.matcher(html);
						while(mc.find()) {
							String value1 = null;
							String value2 = null;
							// Group 1 is the encoded string, group 2 the mask and group 3 the
							// height; for example, a height of "720" gives the label "720p".
							if (mc.groupCount() == 3) {
								value1 = mc.group(mc.groupCount() - 2);
								value2 = mc.group(mc.groupCount() - 1);
								// An empty group ends extraction at once and posts whatever
								// earlier matches already added.
								if (value1 == null || value1.isEmpty() || value2 == null || value2.isEmpty()) {
									if (!mIsCanceled && urlPath == mKey) {
										postResult(result.getResultString());
									}
									return;
								}
								int mask = Integer.parseInt(value2);
								UrlInfo info = new UrlInfo();
								info.label = mc.group(mc.groupCount()) + "p";
								info.url = "https:" + decode(value1, mask);
								result.list.add(info);
							} else {
								break;
							}
						}
						// The looser pattern is tried only when the first pass added nothing, so
						// the two kinds of label are never mixed.
						if (result.list.size() == 0) {
							strPatten = "type:\"video/mp4\",src:d\\('([^']+)',(\\d+)\\)";
							p = Pattern.compile(strPatten);
							mc = p.matcher(html);
							while(mc.find()) {
								String value1 = null;
								String value2 = null;
								if (mc.groupCount() == 2) {
									value1 = mc.group(mc.groupCount() - 1);
									value2 = mc.group(mc.groupCount());
									if (value1 == null || value1.isEmpty() || value2 == null || value2.isEmpty()) {
										if (!mIsCanceled && urlPath == mKey) {
											postResult(result.getResultString());
										}
										return;
									}
									int mask = Integer.parseInt(value2);
									UrlInfo info = new UrlInfo();
									info.label = Streamango.this.getKey();
									info.url = "https:" + decode(value1, mask);
									result.list.add(info);
								} else {
									break;
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// One final post covers both success and an IOException from the page load;
					// the entries gathered before the error are kept.
					if (!mIsCanceled && urlPath == mKey) {
						postResult(result.getResultString());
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
			if (mc.find() && mc.groupCount() == 2) {
				String host = mc.group(mc.groupCount() - 1);
				if (host.toLowerCase().equals("streamango.com") || host.toLowerCase().equals("streamcherry.com")) {
					result = mc.group(mc.groupCount());
				}
			}
		}
		return (result);
	}

	@Override
	public void onLoadWebPage(String key, String html) {

	}

	// Base64-like decoding with a reversed alphabet; the first byte of each group is XORed with mask.
	private String decode(String url, int mask)
	{
		StringBuffer result = new StringBuffer();
		// Characters outside letters, digits, + / and = are dropped before decoding.
		url = url.replaceAll("[^A-Za-z0-9\\+\\/\\=]", "");
		int idx = 0;
		int idx1, idx2, idx3, idx4;
		int c1, c2, c3;
		// Each pass reads four characters and maps each to its index in the alphabet string,
		// giving 6 bits.
		while (idx < url.length()) {
	 		idx1 = "=/+9876543210zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA".indexOf(url.substring(idx, idx + 1));
			++idx;
	 		idx2 = "=/+9876543210zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA".indexOf(url.substring(idx, idx + 1));
			++idx;
	 		idx3 = "=/+9876543210zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA".indexOf(url.substring(idx, idx + 1));
			++idx;
	 		idx4 = "=/+9876543210zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA".indexOf(url.substring(idx, idx + 1));
			++idx;
			// The four 6-bit values pack into three bytes, and only the first is XORed with mask.
			// For example, indices 1,2,3,4 with mask 5 give c1 = 4 ^ 5 = 1, c2 = 32 and c3 = 196.
			// c2 and c3 are skipped when idx3 or idx4 is 64.
			c1 = ((idx1 << 2) | (idx2 >> 4)) ^ mask;
			result.append((char)c1);
			c2 = ((idx2 & 15) << 4) | (idx3 >> 2);
			if (idx3 != 64) {
				result.append((char)c2);
			}
			c3 = ((idx3 & 3) << 6) | idx4;
			if (idx4 != 64) {
				result.append((char)c3);
			}
		}
		return (result.toString());
	}

}
