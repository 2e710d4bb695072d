/*
 * Resolves an hqq.tv or netu.tv player link to a direct HTML5 video address by replaying the
 * player's page sequence on a background thread. getMediaUrl takes the id from the link. The
 * worker then fetches the embed page and unpacks its packed script with decodeWise. It reads an ip
 * from a JSON endpoint, fetches a second player page and unpacks that page's script to find the
 * link_1 and server_1 values. It then asks get_md5.php for the html5_file field, which decodeLink
 * turns into a URL that is posted with a User-Agent suffix as a single entry. A failed step posts
 * the empty result, while a cancel or a newer request for another id stops the worker without
 * posting.
 */
package org.soltavex.utils.urlresolver;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

public class HqqTv extends UrlExtractor {
	private static final String TAG = "HqqTv";
	 
    /**
     * Sent on the embed page and get_md5 requests and appended to the final link; the ip request
     * and the second player page request go out without any headers.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:21.0) Gecko/20100101 Firefox/21.0";
	@Override
	public void onLoadWebPage(String key, String html) {		
	}

	@Override
	public String getKey() {
		return "hqq.tv";
	}

	@Override
	public String getUrlPatten() {
		// Group 1 captures the id, and vid, v or hash are all accepted as its parameter name:
		// "hqq.tv/player/embed_player.php?vid=Ab12" yields "Ab12".
		return "(?:hqq|netu)\\.tv/player/(?:embed_player|watch_video|player/hash)\\.php\\?(?:vid|v|hash)=([0-9A-Za-z]+)";
	}

	@Override
	public boolean getMediaUrl(final String url) { 
		boolean ret = false;
		final String mediaId = getMediaID(url);
		if (mediaId != null) {
			// Resetting the flag and storing this id lets the worker check, after each request,
			// whether it was cancelled or superseded by a later call for a different id.
			mIsCanceled = false;
			mKey = mediaId;
			new Thread() {
				@Override
				public void run() {	
					UrlResult result = new UrlResult(url);
					String pageUrl, html;
					Map<String, String> header;
					do {		
						// The embed page is always requested from hqq.tv with autoplay off, even
						// when the link came from netu.tv.
						pageUrl = "http://hqq.tv/player/embed_player.php?vid=" + mediaId + "&autoplay=no";
						header = new HashMap<String, String>();
						header.put("User-Agent", USER_AGENT);
						header.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
					    html = RequestPage(pageUrl, header, null);
					    // A cancelled or superseded run leaves without posting anything; only a
					    // missing page posts the empty result.
					    if (mIsCanceled || !mediaId.equals(mKey)) {
					    	break;
					    } else if (html == null) {
					    	postResult(result.getResultString());
					    	break;
					    }
						    
						// The lazy match captures the packed function from the first ;eval(...)
						// that is followed by ");" and a closing tag.
						Pattern urlPattern = Pattern.compile(";eval\\((function\\(w,i,s,e.+?)\\);\\s*</");
						Matcher mc = urlPattern.matcher(html);
						if (!mc.find()) {
							postResult(result.getResultString());
							break;
						}
						String jsWise = mc.group(mc.groupCount());
						    
						String decode = decodeWise(jsWise);
						if (decode == null) {
							postResult(result.getResultString());
							break;		    	
						}	
						// Nine groups fill data[0..8] in this order: vid, at, autoplayed, referer,
						// http_referer, pass, embed_from, need_captcha and hash_from. The URL
						// built below reads them by index, so this order must be kept.
						urlPattern = Pattern.compile("var vid=\"([^\"]*).*?var at=\"([^\"]*).*?var autoplayed=\"([^\"]*).*?var referer=\"([^\"]*).*var http_referer=\"([^\"]*).*var pass=\"([^\"]*).*var embed_from=\"([^\"]*).*var need_captcha=\"([^\"]*).*var hash_from=\"([^\"]*)");
					    mc = urlPattern.matcher(decode);
					    if (!mc.find()) {
					    	postResult(result.getResultString());
					    	break;
					    }
					    String[] data = new String[mc.groupCount()];
					    for (int i = 1; i <= data.length; i++) {
					    	data[i-1] = mc.group(i);
					    }
					    // Get ip.  
					    pageUrl = "http://hqq.watch/player/ip.php?type=json";
					    html = RequestPage(pageUrl, null, null);
					    if (mIsCanceled || !mediaId.equals(mKey)) {
					    	break;
					    } else if (html == null) {
					    	postResult(result.getResultString());
					    	break;
					    }
					    String ip;
					    String ipBlacklist = null;
					    try {
							// The ip field is required and its absence posts the empty result;
							// ip_blacklist is optional and stays null when absent.
							JSONObject root = new JSONObject(html);
							if (!root.has("ip")) {
								postResult(result.getResultString());
								break;
							}
							ip = root.getString("ip");
							if (root.has("ip_blacklist")) {
								ipBlacklist = root.getString("ip_blacklist");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							postResult(result.getResultString());
							break;
						}
					    // Get Html5 url
					    String vid = data[0];
					    String at = data[1];
					    StringBuffer sb = new StringBuffer();
					    // Appends the ip as iss and the nine unpacked values unescaped, reading
					    // data[] by the index order captured above.
					    sb.append("http://hqq.watch/sec/player/embed_player.php?iss=");
					    sb.append(ip).append("&vid=");
					    sb.append(vid).append("&at=");
					    sb.append(at).append("&autoplayed=");
					    sb.append(data[2]).append("&referer=");
					    sb.append(data[3]).append("&http_referer=");
					    sb.append(data[4]).append("&pass=");
					    sb.append(data[5]).append("&embed_from=");
					    sb.append(data[6]).append("&need_captcha=");
					    // When the ip endpoint reports ip_blacklist "1", need_captcha is sent as 1
					    // whatever the page's own value was.
					    if (ipBlacklist != null && ipBlacklist.equals("1")) {
					    	sb.append("1");
					    } else {
					    	sb.append(data[7]);        	
					    }
					    sb.append("&hash_from=").append(data[8]);
					    
					    pageUrl = sb.toString();    
					    html = RequestPage(pageUrl, null, null);
					    if (mIsCanceled || !mediaId.equals(mKey)) {
					    	break;
					    } else if (html == null) {
					    	postResult(result.getResultString());
					    	break;
					    }
					    
					    // Every document.write(unescape("...")) argument on the page is
					    // HTML-decoded and joined in page order, so the search below runs over all
					    // of them as one string.
					    urlPattern = Pattern.compile("document.write\\(unescape\\(\"([^\"]*)");
					    mc = urlPattern.matcher(html);	
					    String unescapedString = "";
					    while (mc.find()) {
					    	String str = mc.group(mc.groupCount());
					    	unescapedString += Encoding.htmlDecode(str);
					    }
					    
					    // These groups capture variable names, not values. For example, "link_1:
					    // abc, server_1: def," gives keyNames ["abc","def"], which are then looked
					    // up as var abc = "..." in the unpacked script.
					    urlPattern = Pattern.compile("link_1: ([^,]+), server_1: ([^,]+),");
						mc = urlPattern.matcher(unescapedString);
						if (!mc.find()) {
							postResult(result.getResultString());
							break;
						}		
						String[] keyNames = new String[mc.groupCount()];
						for (int i = 1; i <= keyNames.length; i++) {
							keyNames[i-1] = mc.group(i);
						}
						
						// The second page carries its own packed script, and unpacking it yields
						// the variable declarations named above.
						urlPattern = Pattern.compile(";eval\\((function\\(w,i,s,e.+?)\\);\\s*</");
						mc = urlPattern.matcher(html);
						if (!mc.find()) {
							postResult(result.getResultString());
							break;
						}
						jsWise = mc.group(mc.groupCount());
					    decode = decodeWise(jsWise);
					    if (decode == null) {
					    	postResult(result.getResultString());
					    	break;		    	
					    }
					    // Only the first declaration found for each name is used.
					    urlPattern = Pattern.compile("var " + keyNames[0] + " = \"([^\"]+)");
						mc = urlPattern.matcher(decode);
						if (!mc.find()) {
							postResult(result.getResultString());
							break;
						}	
						String link1 = mc.group(mc.groupCount());
						urlPattern = Pattern.compile("var " + keyNames[1] + " = \"([^\"]+)");
						mc = urlPattern.matcher(decode);
						if (!mc.find()) {
							postResult(result.getResultString());
							break;
						}	
						String server1 = mc.group(mc.groupCount());
						sb = new StringBuffer();
					    sb.append("http://hqq.watch/player/get_md5.php?at=");
					    // adb is sent already URL-encoded as "0/"; at and vid are the values taken
					    // from the first unpacked script.
					    sb.append(at).append("&adb=0%2F");
					    sb.append("&b=1").append("&link_1=");
					    sb.append(link1).append("&server_1=");
					    sb.append(server1).append("&vid=").append(vid);
					    header = new HashMap<String, String>();
						header.put("User-Agent", USER_AGENT);
						header.put("Accept", "*/*");
						// Sent as an XMLHttpRequest with the same User-Agent as the embed page
						// request.
						header.put("X-Requested-With", "XMLHttpRequest");
					    pageUrl = sb.toString();
					    html = RequestPage(pageUrl, header, null);
					    if (mIsCanceled || !mediaId.equals(mKey)) {
					    	break;
					    } else if (html == null) {
					    	postResult(result.getResultString());
					    	break;
					    }
					    String link;					   
					    try {
					    	JSONObject root = new JSONObject(html);
					    	if (!root.has("html5_file")) {
					    		postResult(result.getResultString());
					    		return;
					    	}
					    	link = root.getString("html5_file");
						} catch (JSONException e) {
							e.printStackTrace();
							postResult(result.getResultString());
							return;
						}

					    // The pipe-separated suffix carries the URL-encoded User-Agent in the same
					    // string as the media URL.
					    link = decodeLink(link) + "|User-Agent=" + URLEncoder.encode(USER_AGENT);
					    UrlInfo info = new UrlInfo();
					    info.label = "Unknown";
					    info.url = link;
					    result.list.add(info);
					    postResult(result.getResultString());
					    return;
					} while(false);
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
            if (mc.find()){
                // The pattern has one capture group, so this is the id; the method returns null
                // when the link does not match.
                result = mc.group(mc.groupCount());
            }
        }       
        return result;
	}

	String RequestPage(String url, Map<String,String> headers, Map<String,String> body) {
		String html = null;
		try {
			// HTTP error statuses still return their body instead of throwing, and content that is
			// not HTML is accepted too.
			Connection conn = Jsoup.connect(url).ignoreContentType(true).ignoreHttpErrors(true);		
			if (headers != null && headers.size() > 0) {
				conn = conn.headers(headers);
			}
			// A non-empty body switches the request to a POST of form fields, and otherwise it is
			// a GET; any exception, network failures included, yields null.
			if (body != null && body.size() != 0) {
				conn = conn.data(body).method(Connection.Method.POST);
			} else {
				conn = conn.method(Connection.Method.GET);
			}
			Connection.Response res = conn.execute();
			html = res.body();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}

	// Unpacks three nested eval(function(w,i,s,e...)) layers with the script engine, in a scope
	// that holds only the standard objects and reaches no Java class.
	private String decodeWise(String s) {
		String result = null;
		Context engine = new ContextFactory().enterContext();
		// Level -1 runs the script in interpreted mode.
		engine.setOptimizationLevel(-1);
		engine.setLanguageVersion(Context.VERSION_1_8);
		// Hiding every Java class, together with the safe standard objects below, limits the page
		// script to plain JavaScript.
		engine.setClassShutter(new ClassShutter() {
			@Override
			public boolean visibleToScripts(String fullClassName) {
				return false;
			}
		});
		Scriptable scope = engine.initSafeStandardObjects();
		do {
			try {
				// Each layer runs as the initializer of result, so the unpacked source is read
				// back from the scope as a string.
				engine.evaluateString(scope, "var result=" + s, TAG, 1, null);
				String jsDecode = scope.get("result", scope).toString();
	    			
				// This match is greedy, so the captured function runs up to the last closing
				// parenthesis in the output; a missing layer leaves result null.
				Pattern urlPattern = Pattern.compile(";eval\\((function\\(w,i,s,e.+)\\)");
			    Matcher mc = urlPattern.matcher(jsDecode);	
		    		
			    if (!mc.find()) {
			    	break;
			    }
				String jsWise = mc.group(mc.groupCount());
				engine.evaluateString(scope, "var result=" + jsWise, TAG, 1, null);
				jsDecode = scope.get("result", scope).toString();
			    
				// The third layer is expected after ";;", optional whitespace and ";eval(".
				urlPattern = Pattern.compile(";;\\s*;eval\\((function\\(w,i,s,e.+)\\)");
			    mc = urlPattern.matcher(jsDecode);
			    if (!mc.find()) {
			    	break;
			    }	
		    	
			    jsWise = mc.group(mc.groupCount());
				engine.evaluateString(scope, "var result=" + jsWise, TAG, 1, null);
				result = scope.get("result", scope).toString();
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		} while(false);
		// Exceptions are caught inside the loop, so the context entered above is exited after both
		// success and failure.
		Context.exit();
		return result;
	}

	private String decodeLink(String obfLink) {
		String result = obfLink;
		// A link containing a dot is returned as it is. Otherwise the first character is dropped
		// and each following three-character group becomes a %u0 escape: "x064065" gives
		// "%u0064%u0065", which Encoding.unicodeDecode then converts.
		if (obfLink.indexOf('.') == -1) {
    		obfLink = obfLink.substring(1);
    		StringBuffer sb = new StringBuffer();
    		for(int i = 0; i < obfLink.length(); i+= 3) {
    			sb.append("%u0").append(obfLink.substring(i, i + 3));
    		}   
			result = Encoding.unicodeDecode(sb.toString());
    	}
		return result;
	}

}
