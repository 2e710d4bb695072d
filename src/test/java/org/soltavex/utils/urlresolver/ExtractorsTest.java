/*
 * Drives the extractors through UrlResolver against pages routed by URL, then checks each
 * broadcast result's labels and urls in order. Helpers build page content in the encodings the
 * sites use: Streamango's masked base64, and hqq's packed eval layers and escapes.
 */
package org.soltavex.utils.urlresolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;

/** The first commit's extractors, each resolving its site's pages through UrlResolver. */
public class ExtractorsTest extends SiteTestBase {
	/**
	 * Each src is encoded with the mask passed beside it to d(), 23 and 61. The results are
	 * expected as 720p then 360p, with https: put before the protocol-relative urls.
	 */
	@Test
	public void streamangoDecodesEachSourceWithItsHeight() throws Exception {
		sites.route("https://streamango.com/embed/k1", "<script>srces.push({type:\"video/mp4\",src:d('" + encode("//s.co/v720.mp4", 23)
				+ "',23),height:720});srces.push({type:\"video/mp4\",src:d('" + encode("//s.co/v360.mp4", 61) + "',61),height:360});</script>");
		assertResolves("https://streamango.com/embed/k1", "720p", "https://s.co/v720.mp4", "360p", "https://s.co/v360.mp4");
	}

	/** Streamango's encoding: base64 over its reversed alphabet, the first byte of each three XORed with mask. */
	private static String encode(String text, int mask) {
		String abc = "=/+9876543210zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA";
		StringBuilder sb = new StringBuilder();
		// Three chars make four six-bit indexes, so text's length must be a multiple of three or
		// charAt throws; both urls here have 15 chars.
		for (int i = 0; i < text.length(); i += 3) {
			// Only the first char of each group is masked, and since chars and masks are below
			// 128, b1 >> 2 stays within the table. For example, '/' is 47, 47 ^ 23 = 56, and its
			// index is 56 >> 2 = 14.
			int b1 = text.charAt(i) ^ mask, b2 = text.charAt(i + 1), b3 = text.charAt(i + 2);
			sb.append(abc.charAt(b1 >> 2)).append(abc.charAt((b1 & 3) << 4 | b2 >> 4))
					.append(abc.charAt((b2 & 15) << 2 | b3 >> 6)).append(abc.charAt(b3 & 63));
		}
		return sb.toString();
	}

	/**
	 * The streaming page has no sources, while load.php sets window.location to an estream.to
	 * embed. The result comes from that extractor and names the embed page as reqUrl instead of
	 * the watch link.
	 */
	@Test
	public void kvidNetHandsWindowLocationOfLoadPageToItsExtractor() throws Exception {
		sites.route("https://k-vid.net/streaming.php?id=k1", "<p>no sources</p>");
		sites.route("https://k-vid.net/load.php?id=k1", "<script>window.location = \"https://estream.to/embed-k1.html\"; var t = \"x\";</script>");
		sites.route("https://estream.to/embed-k1.html", "<source src=\"https://c.estream.to/k1.mp4\" label=\"480p\">");
		assertResult(resolve("https://k-vid.net/watch?id=k1"), "https://estream.to/embed-k1.html", "480p", "https://c.estream.to/k1.mp4");
	}

	/**
	 * The first page's packed script holds the variables that, together with the ip from ip.php,
	 * build the sec page's query in the order the route expects.
	 */
	@Test
	public void hqqTvUnpacksItsPagesToTheHtml5File() throws Exception {
		sites.route("http://hqq.tv/player/embed_player.php?vid=V1&autoplay=no", packed("var vid=\"V1\";var at=\"AT\";var autoplayed=\"yes\";"
				+ "var referer=\"on\";var http_referer=\"hr\";var pass=\"\";var embed_from=\"0\";var need_captcha=\"0\";var hash_from=\"hf\";"));
		sites.route("http://hqq.watch/player/ip.php?type=json", "{\"ip\":\"ip1\"}");
		StringBuilder escaped = new StringBuilder();
		// Spaces become %u0020 and every other char %XX, for example 'l' as %6C, so the unescaped
		// text mixes both escape forms. It names lk and sv, whose values LNK and SRV come from the
		// packed script after it and reach get_md5.
		for (char c : "link_1: lk, server_1: sv,".toCharArray()) {
			escaped.append(c == ' ' ? "%u0020" : String.format("%%%02X", (int) c));
		}
		sites.route("http://hqq.watch/sec/player/embed_player.php?iss=ip1&vid=V1&at=AT&autoplayed=yes&referer=on&http_referer=hr&pass="
				+ "&embed_from=0&need_captcha=0&hash_from=hf", "<script>document.write(unescape(\"" + escaped + "\"));</script>"
				+ packed("var lk = \"LNK\";var sv = \"SRV\";"));
		// html5_file is "#" followed by three lowercase hex digits per char, for example 'h'
		// (0x68) as 068.
		StringBuilder file = new StringBuilder("#");
		for (char c : "http://h.q/v.mp4".toCharArray()) {
			file.append(String.format("%03x", (int) c));
		}
		sites.route("http://hqq.watch/player/get_md5.php?at=AT&adb=0%2F&b=1&link_1=LNK&server_1=SRV&vid=V1", "{\"html5_file\":\"" + file + "\"}");
		JSONObject stream = resolve("https://hqq.tv/player/embed_player.php?vid=V1").getJSONArray("urls").getJSONObject(0);
		// The label is Unknown, and the url is the decoded file followed by a User-Agent header
		// after "|".
		assertEquals("Unknown", stream.getString("label"));
		assertTrue(stream.getString("url"), stream.getString("url").startsWith("http://h.q/v.mp4|User-Agent=Mozilla%2F5.0"));
	}

	/** script in three eval(function(w,i,s,e)…) layers, as the pages pack it. */
	private static String packed(String script) {
		// wise's function returns its first argument, so each eval layer yields the text it wraps.
		// The layers start with one, one and three semicolons, outermost first.
		return "<script>;eval(" + wise(";eval(" + wise(";;;eval(" + wise(script) + ")") + ")") + ");</script>";
	}

	private static String wise(String text) {
		return "function(w,i,s,e){return w}(" + JSONObject.quote(text) + ",0,0,0)";
	}

	/**
	 * The title's middle word tok1 names the manifests address, and the mp4 manifest's keys 720
	 * and 480 become the labels 720p and 480p, in that order.
	 */
	@Test
	public void videoIframeFollowsPlayerScriptAndManifestsToTheMp4s() throws Exception {
		sites.route("http://vi.example/video/abc/iframe?referer=http%3A%2F%2Fref.example%2F", "<title>Video tok1 online</title>"
				+ "<script src=\"/js/p.js\"></script><script>window['xk'] = 'xv'; o({partner_id: 12, domain_id: 34, user_token: 'ut'});</script>");
		sites.route("http://vi.example/js/p.js", "var n={};n.fld=window[\"x\"];a({mw_key:\"mk1\",pk:this.options.partner_id,dk:this.options.domain_id})");
		sites.route("http://vi.example/manifests/video/tok1/all", "{\"mans\":{\"manifest_mp4\":\"http://vi.example/m/tok1.json\"}}");
		sites.route("http://vi.example/m/tok1.json", "{\"720\":\"http://cdn.vi/720.mp4\",\"480\":\"http://cdn.vi/480.mp4\"}");
		assertResolves("http://vi.example/video/abc/iframe?referer=http%3A%2F%2Fref.example%2F",
				"720p", "http://cdn.vi/720.mp4", "480p", "http://cdn.vi/480.mp4");
	}

	/**
	 * Each page lacks one thing the flow needs: a has no title, b's script tag has data-src in
	 * place of src, and c's p.js has no mw_key. Each one still posts a result with no urls and
	 * error -1.
	 */
	@Test
	public void videoIframePostsAnEmptyResultWithoutTitleWordScriptSrcOrMwKey() throws Exception {
		String page = "<title>Video tok1 online</title><script src=\"/js/p.js\"></script><script>window['xk'] = 'xv'; o({partner_id: 12, domain_id: 34});</script>";
		sites.route("http://vi.example/video/a/iframe?referer=r", "<p>no title</p>");
		sites.route("http://vi.example/video/b/iframe?referer=r", page.replace("script src", "script data-src"));
		sites.route("http://vi.example/video/c/iframe?referer=r", page);
		sites.route("http://vi.example/js/p.js", "var n={};n.fld=window[\"x\"];");
		assertResolves("http://vi.example/video/a/iframe?referer=r");
		assertResolves("http://vi.example/video/b/iframe?referer=r");
		assertResolves("http://vi.example/video/c/iframe?referer=r");
	}

	/**
	 * film/1's player.src url is taken with the site name as its label. film/2 has none, so its
	 * #fdplayer iframe goes to the vk.com extractor, which asks al_video.php for video=1_2 built
	 * from oid=1 and id=2 and reports the iframe as reqUrl.
	 */
	@Test
	public void vkinosComTakesPlayerSrcElseHandsItsIframeToVkCom() throws Exception {
		sites.route("https://vkinos.com/film/1", "<script>player.src('http://cdn.vk/a.mp4');</script>");
		sites.route("https://vkinos.com/film/2", "<div id=\"fdplayer\"><iframe src=\"https://vk.com/video_ext.php?oid=1&id=2\"></iframe></div>");
		sites.route("http://vk.com/al_video.php?act=show_inline&al=1&video=1_2", "{\"url240\":\"https://vk.me/240.mp4\",\"url720\":\"https://vk.me/720.mp4\"}");
		assertResolves("https://vkinos.com/film/1", "vkinos.com", "http://cdn.vk/a.mp4");
		assertResult(resolve("https://vkinos.com/film/2"), "https://vk.com/video_ext.php?oid=1&id=2",
				"240p", "https://vk.me/240.mp4", "720p", "https://vk.me/720.mp4");
	}

	/**
	 * Each anchor's page is fetched and its source read; the expected order puts 480p first,
	 * though the anchors list 720p first.
	 */
	@Test
	public void rapidVideoComReadsTheSourceOfEachAnchoredPage() throws Exception {
		sites.route("https://www.rapidvideo.com/e/R1", "<a href=\"https://www.rapidvideo.com/e/R1?q=720p\">720p</a>"
				+ "<a href=\"https://www.rapidvideo.com/e/R1?q=480p\">480p</a>");
		sites.route("https://www.rapidvideo.com/e/R1?q=720p", "<source src=\"https://r.v/720.mp4\" type=\"video/mp4\" title=\"720p\" data-res=\"720\">");
		sites.route("https://www.rapidvideo.com/e/R1?q=480p", "<source src=\"https://r.v/480.mp4\" type=\"video/mp4\" title=\"480p\" data-res=\"480\">");
		assertResolves("https://www.rapidvideo.com/e/R1", "480p", "https://r.v/480.mp4", "720p", "https://r.v/720.mp4");
	}

	/**
	 * The channel link's ch_userid and prgid select the JSON API reply. 720.mp4 answers 302, so
	 * the result holds the Location address, while 480.mp4 stays as given.
	 */
	@Test
	public void pandoraTvReportsEachQualityWhereItsFetchEnded() throws Exception {
		sites.route("http://m.pandora.tv/?c=view&m=viewJsonApi&ch_userid=u1&prgid=9", "{\"data\":{\"rows\":{\"vod_play_info\":{\"result\":"
				+ "{\"v480Url\":\"http://p.tv/480.mp4\",\"v720Url\":\"http://p.tv/720.mp4\"}}}}}");
		sites.route("http://p.tv/720.mp4", new MockResponse().setResponseCode(302).setHeader("Location", "http://cdn.p.tv/720.mp4"));
		sites.route("http://cdn.p.tv/720.mp4", "media");
		sites.route("http://p.tv/480.mp4", "media");
		assertResolves("http://channel.pandora.tv/channel/video.ptv?ch_userid=u1&prgid=9",
				"720p", "http://cdn.p.tv/720.mp4", "480p", "http://p.tv/480.mp4");
	}

	@Test
	public void sweetIptvEncodesSpacesOfItsStream() throws Exception {
		sites.route("http://sweetiptv.com/live/ch1.php", "<script>var c = {\"stream\": \"http://s.tv/ch 1.m3u8\"};</script>");
		assertResolves("http://sweetiptv.com/live/ch1.php", "SweetIPTV", "http://s.tv/ch%201.m3u8");
		sites.route("http://www.sweetiptv.com/live/ch2.php", "<script>var c = {\"stream\": \"http://s.tv/ch2.m3u8\"};</script>");
		assertResolves("http://www.sweetiptv.com/live/ch2.php", "SweetIPTV", "http://s.tv/ch2.m3u8");
	}

	/**
	 * The Referer is the page link itself, URL-encoded after "|".
	 */
	@Test
	public void liveIptv23PostsTheHlsUrlWithItsReferer() throws Exception {
		sites.route("http://live.iptv23.com/?id=c1", "<script>setup({hls: \"http://l.tv/c1.m3u8\"});</script>");
		assertResolves("http://live.iptv23.com/?id=c1", "LiveIptv23", "http://l.tv/c1.m3u8|Referer=http%3A%2F%2Flive.iptv23.com%2F%3Fid%3Dc1");
	}

	/**
	 * v1's first source, the m3u8, is skipped, and the others take labels 1 and 2; v2's single
	 * source takes the extractor's name.
	 */
	@Test
	public void vidloxTvLabelsSourcesAfterTheFirstElseTheSingleOne() throws Exception {
		sites.route("https://vidlox.tv/embed-v1", "<script>sources: [\"https://v.lox/a.m3u8\",\"https://v.lox/1080.mp4\",\"https://v.lox/720.mp4\"],"
				+ " labels: {1: '1080p', 2: '720p',}</script>");
		sites.route("https://vidlox.tv/embed-v2", "<script>sources: [\"https://v.lox/only.mp4\"], poster: ''</script>");
		assertResolves("https://vidlox.tv/embed-v1", "1080p", "https://v.lox/1080.mp4", "720p", "https://v.lox/720.mp4");
		assertResolves("https://vidlox.tv/embed-v2", "VidloxTV", "https://v.lox/only.mp4");
		// No third result arrives within a second.
		assertNull(app.nextResult(1000));
	}
}
