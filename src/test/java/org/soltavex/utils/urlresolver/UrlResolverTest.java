/*
 * Checks UrlResolver's lifecycle through the running app with the DAUM lookups: taken and refused
 * links, stop, cancel and a superseded lookup. It then checks WebPageUtils' hidden browser on the
 * main looper, its context handling, and the group order of PatternStreamer.
 */
package org.soltavex.utils.urlresolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** UrlResolver as an app uses it, cancelling, the hidden browser and PatternStreamer. */
public class UrlResolverTest extends SiteTestBase {
	private static final String DAUM = "http://videofarm.daum.net/controller/player/VodPlayer.swf?vid=v1";

	/** v1 has two profiles, whose location replies hold the url under result and under location. */
	private void routeDaum() {
		// Each profile name is appended to this address, giving one location request per entry of
		// output_list.
		String location = "http://videofarm.daum.net/controller/api/open/v1_2/MovieLocation.apijson?vid=v1&profile=";
		sites.route("http://videofarm.daum.net/controller/api/closed/v1_2/IntegratedMovieData.json?vid=v1", "{\"location\":{},"
				+ "\"output_list\":{\"output_list\":[{\"profile\":\"HIGH\",\"label\":\"720p\"},{\"profile\":\"MAIN\",\"label\":\"480p\"}]}}");
		sites.route(location + "HIGH", "{\"result\":{\"url\":\"http://cdn.daum/high.mp4\"}}");
		sites.route(location + "MAIN", "{\"location\":{\"url\":\"http://cdn.daum/main.mp4\"}}");
	}

	@Test
	public void resolvesTakenUrlsRefusesOthersAndDropsResultsAfterStop() throws Exception {
		routeDaum();
		assertResolves(DAUM, "720p", "http://cdn.daum/high.mp4", "480p", "http://cdn.daum/main.mp4");
		// A link no extractor takes returns false, and the lookup begun just before stop posts
		// nothing within 1.5 s.
		assertFalse(app.resolver.getMediaUrl("https://example.com/watch?v=1"));
		assertTrue(app.resolver.getMediaUrl(DAUM));
		app.resolver.stop();
		assertNull(app.nextResult(1500));
	}

	@Test
	public void cancelledOrSupersededLookupsPostNothing() throws Exception {
		routeDaum();
		assertTrue(app.resolver.getMediaUrl(DAUM));
		// createUrlExtractor gives the extractor running the pending DAUM lookup, so its
		// cancelRequest keeps that lookup's result from being posted.
		UrlResolverFactory.getInstance().createUrlExtractor(DAUM).cancelRequest();
		assertNull(app.nextResult(1500));
		// v0 has no pages, so it would post an empty result were it not superseded by v1
		assertTrue(app.resolver.getMediaUrl(DAUM.replace("v1", "v0")));
		assertResolves(DAUM, "720p", "http://cdn.daum/high.mp4", "480p", "http://cdn.daum/main.mp4");
		// Only v1's result arrives; a second one within a second would have been v0's.
		assertNull(app.nextResult(1000));
	}

	@Test
	public void hiddenBrowserHandsTheRenderedPageToItsListenerOnTheMainThread() throws Exception {
		sites.route("https://page.example/a", "<p id=\"x\">rendered</p>");
		final String[] got = new String[3];
		WebPageListener listener = new WebPageListener() {
			@Override
			public void onLoadWebPage(String key, String html) {
				got[0] = key;
				got[1] = html;
				got[2] = String.valueOf(Looper.myLooper() == Looper.getMainLooper());
			}
		};
		WebPageUtils pages = WebPageUtils.getInstance();
		// Idling the main looper lets the page load and the listener run, and got[2] records that
		// it ran on the main thread.
		assertTrue(pages.requestWebPage("https://page.example/a", "key1", listener));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("key1", got[0]);
		assertTrue(got[1], got[1].contains("<p id=\"x\">rendered</p>"));
		assertEquals("true", got[2]);

		// getFilesDir follows the context given to WebPageUtils, here the app's, and becomes null
		// after setContext(null).
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), pages.getFilesDir());
		pages.clearPage();
		// clearPage is checked through the private mBrowser field, whose last loaded url must be
		// about:blank.
		Field browser = WebPageUtils.class.getDeclaredField("mBrowser");
		browser.setAccessible(true);
		assertEquals("about:blank", shadowOf((WebView) browser.get(pages)).getLastLoadedUrl());

		// below API level 17 a page's script could reach the bridge's every public method
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		boolean loadedOnOldPlatform = pages.requestWebPage("https://page.example/a", "key2", listener);
		// SDK_INT is restored before the assert, so a failure cannot leave it at 16 for later
		// tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		assertFalse(loadedOnOldPlatform);

		pages.setContext(null);
		assertFalse(pages.requestWebPage("https://page.example/a", "key2", listener));
		assertNull(pages.getFilesDir());
	}

	@Test
	public void setContextOffTheMainThreadReturnsEvenWhenTheBrowserIsMadeBeforeItWaits() throws Exception {
		final WebPageUtils pages = WebPageUtils.getInstance();
		Field token = WebPageUtils.class.getDeclaredField("syncToken");
		token.setAccessible(true);
		Thread caller = new Thread() {
			@Override
			public void run() {
				pages.setContext(RuntimeEnvironment.getApplication());
			}
		};
		// As a daemon, the caller cannot keep the JVM alive if setContext never returns.
		caller.setDaemon(true);
		// holding the lock keeps the caller, once it has posted, from waiting until the browser is made
		synchronized (token.get(pages)) {
			caller.start();
			// Waits until the caller blocks on syncToken, or ends, before idling the main looper
			// to make the browser.
			while (caller.isAlive() && caller.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released, setContext must return within 5 s.
		caller.join(5000);
		assertFalse(caller.isAlive());
	}

	@Test
	public void patternStreamerGivesEveryGroupOfEveryMatchInOrder() {
		// b2 does not match, so only the two a-matches give their groups.
		assertEquals(Arrays.asList("a", "1", "a", "3"), new PatternStreamer("(a)(\\d)").results("a1 b2 a3").toList());
		// In an alternation, the group that took no part is null, so a gives a, null and b gives
		// null, b.
		assertArrayEquals(new String[] {"a", null, null, "b"}, new PatternStreamer("(a)|(b)").results("ab").toList().toArray());
	}
}
