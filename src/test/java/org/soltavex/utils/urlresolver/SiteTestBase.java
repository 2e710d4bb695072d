package org.soltavex.utils.urlresolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soltavex.utils.urlresolver.example.ResolverApp;
import org.soltavex.utils.urlresolver.stubs.SiteStandIn;

/** An app that has started the resolver, and the sites' stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestBase {
	protected SiteStandIn sites;
	protected ResolverApp app;

	@Before
	public void setUp() throws Exception {
		sites = new SiteStandIn();
		app = new ResolverApp(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		app.resolver.stop();
		sites.close();
	}

	/** getMediaUrl(url) must take it; returns the broadcast result. */
	protected JSONObject resolve(String url) throws Exception {
		assertTrue(url, app.resolver.getMediaUrl(url));
		JSONObject result = app.nextResult(10000);
		assertNotNull(url, result);
		return result;
	}

	/** The result is for reqUrl and lists these label, url pairs in order; none means error -1. */
	protected static void assertResult(JSONObject result, String reqUrl, String... labelsAndUrls) throws Exception {
		assertEquals(reqUrl, result.getString("reqUrl"));
		assertEquals(labelsAndUrls.length == 0 ? -1 : 0, result.getInt("error"));
		JSONArray urls = result.getJSONArray("urls");
		assertEquals(result.toString(), labelsAndUrls.length / 2, urls.length());
		for (int i = 0; i < urls.length(); i++) {
			assertEquals(labelsAndUrls[2 * i], urls.getJSONObject(i).getString("label"));
			assertEquals(labelsAndUrls[2 * i + 1], urls.getJSONObject(i).getString("url"));
		}
	}

	/** Resolves url and asserts its result as assertResult does. */
	protected void assertResolves(String url, String... labelsAndUrls) throws Exception {
		assertResult(resolve(url), url, labelsAndUrls);
	}
}
