/*
 * Resolves one routed page per extractor and checks the broadcast labels and urls in order. It
 * then checks that links whose pages lack their data still post an empty result with error -1.
 */
package org.soltavex.utils.urlresolver;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;

/** The extractors that UrlResolverFactory registers beside the first ones, each resolving its site. */
public class NewExtractorsTest extends SiteTestBase {
	/**
	 * The /f/ link maps to the /embed/Ab1/ page, which the hidden browser renders; the span's text
	 * goes between /stream/ and ?mime=true.
	 */
	@Test
	public void openLoadReadsStreamUrlOfTheRenderedEmbedPage() throws Exception {
		sites.route("https://openload.co/embed/Ab1/", "<div><span id=\"streamurl\">Ab1~15~x</span></div>");
		assertResolves("https://openload.co/f/Ab1", "openload.co", "https://openload.co/stream/Ab1~15~x?mime=true");
	}

	/**
	 * The link without embed- still fetches the embed-ab12 page.
	 */
	@Test
	public void estreamToListsItsSources() throws Exception {
		sites.route("https://estream.to/embed-ab12.html", "<video><source src=\"https://c.estream.to/a.mp4\" label=\"720p\">"
				+ "<source src=\"https://c.estream.to/b.mp4\" label=\"360p\"></video>");
		assertResolves("https://estream.to/ab12.html", "720p", "https://c.estream.to/a.mp4", "360p", "https://c.estream.to/b.mp4");
	}

	/**
	 * The sources use single quotes, and only the first file is routed. The protocol-relative
	 * second one is expected with http:, not https:.
	 */
	@Test
	public void gogovidNetTakesStreamingPairsOnceTheFirstIsMedia() throws Exception {
		sites.route("https://gogovid.net/streaming.php?id=g1", "<script>sources:[{file: 'https://g.gogovid.net/a.mp4',label: '720p',"
				+ "type: 'mp4'},{file: '//g.gogovid.net/b.mp4',label: '360p',type: 'mp4'}]</script>");
		sites.route("https://g.gogovid.net/a.mp4", "media");
		assertResolves("https://gogovid.net/videos/watch?id=g1", "720p", "https://g.gogovid.net/a.mp4", "360p", "http://g.gogovid.net/b.mp4");
	}

	@Test
	public void dailymotionLabelsEachQuality() throws Exception {
		sites.route("https://www.dailymotion.com/player/metadata/video/x7a", "{\"qualities\":{\"auto\":[{\"url\":\"https://d.dm/a.m3u8\"}],"
				+ "\"380\":[{\"type\":\"video/mp4\",\"url\":\"https://d.dm/380.mp4\"}]}}");
		assertResolves("https://www.dailymotion.com/embed/video/x7a", "auto", "https://d.dm/a.m3u8", "380p", "https://d.dm/380.mp4");
	}

	/**
	 * Building options with JSONObject quotes metadata as a string inside flashvars, as the page
	 * holds it. The single-quoted attribute keeps its double quotes intact.
	 */
	@Test
	public void okRuReadsTheVideosOfFlashvarsMetadata() throws Exception {
		String metadata = "{\"videos\":[{\"name\":\"hd\",\"url\":\"https://v.ok.ru/1\"},{\"name\":\"sd\",\"url\":\"https://v.ok.ru/2\"}]}";
		String options = new JSONObject().put("flashvars", new JSONObject().put("metadata", metadata)).toString();
		sites.route("https://ok.ru/videoembed/123", "<div data-options='" + options + "'></div>");
		assertResolves("https://ok.ru/video/123", "hd", "https://v.ok.ru/1", "sd", "https://v.ok.ru/2");
	}

	/**
	 * The reply's Set-Cookie supplies video_key=k1, which each url carries URL-encoded, and the
	 * first url gains https:.
	 */
	@Test
	public void mailruAddsSchemeAndTheVideoKeyCookie() throws Exception {
		sites.route("https://my.mail.ru/+/video/meta/456", new MockResponse().addHeader("Set-Cookie", "video_key=k1; path=/")
				.setBody("{\"videos\":[{\"key\":\"720p\",\"url\":\"//c.mail.ru/7.mp4\"},{\"key\":\"360p\",\"url\":\"https://c.mail.ru/3.mp4\"}]}"));
		assertResolves("https://my.mail.ru/mail/user/video/_myvideo/456.html",
				"720p", "https://c.mail.ru/7.mp4|Cookie=video_key%3Dk1", "360p", "https://c.mail.ru/3.mp4|Cookie=video_key%3Dk1");
	}

	@Test
	public void liveOnlineTv247PostsTheHlsUrlWithItsReferer() throws Exception {
		sites.route("http://www.liveonlinetv247.info/embed/bbc.php", "<script>player.setup({hls: \"http://s.tv/bbc.m3u8\"});</script>");
		assertResolves("http://www.liveonlinetv247.info/embed/bbc.php",
				"LiveOnlineTv247", "http://s.tv/bbc.m3u8|Referer=http%3A%2F%2Fwww.liveonlinetv247.info%2Fembed%2Fbbc.php");
	}

	/**
	 * m1's page has og:video first, yet og:video:url is expected; m2 has only og:video.
	 */
	@Test
	public void mgoonPrefersOgVideoUrlThenOgVideo() throws Exception {
		sites.route("http://www.mgoon.com/ch/u/v/m1", "<meta property=\"og:video\" content=\"http://a.mg/f.swf\">"
				+ "<meta property=\"og:video:url\" content=\"http://a.mg/m1.mp4\">");
		sites.route("http://mgoon.com/v/m2", "<meta property=\"og:video\" content=\"http://a.mg/m2.mp4\">");
		assertResolves("http://www.mgoon.com/ch/u/v/m1", "mgoon.com", "http://a.mg/m1.mp4");
		assertResolves("http://mgoon.com/v/m2", "mgoon.com", "http://a.mg/m2.mp4");
	}

	/**
	 * The second pair has no spaces around label:, and the pattern still takes it.
	 */
	@Test
	public void azVideoNetPairsFilesWithLabels() throws Exception {
		sites.route("https://azvideo.net/embed/z1", "<script>setup({sources: [{file: \"https://c.az/1080.mp4\", label: \"1080p\"},"
				+ "{file: \"https://c.az/480.mp4\",label:\"480p\"}]});</script>");
		assertResolves("https://azvideo.net/embed/z1", "1080p", "https://c.az/1080.mp4", "480p", "https://c.az/480.mp4");
	}

	/**
	 * Only three pages are routed: openload's without #streamurl, ok.ru's data-options without
	 * flashvars, and dailymotion's reply without qualities. The other links' pages have no route,
	 * and every link, including the oload.tv and dai.ly forms, still gives a result with no urls.
	 */
	@Test
	public void pagesWithoutTheirDataGiveEmptyResults() throws Exception {
		sites.route("https://openload.co/embed/e1/", "<p>gone</p>");
		sites.route("https://ok.ru/videoembed/1", "<div data-options='{}'></div>");
		sites.route("https://www.dailymotion.com/player/metadata/video/e1", "{\"error\":{}}");
		for (String url : new String[] {"https://oload.tv/embed/e1", "https://estream.to/embed-e1.html", "https://gogovid.net/a?id=e1",
				"https://dai.ly/e1", "https://ok.ru/videoembed/1", "https://my.mail.ru/video/embed/1",
				"http://liveonlinetv247.net/embed/e1.php", "http://mgoon.com/v/e1", "https://azvideo.net/video/e1"}) {
			assertResolves(url);
		}
	}
}
