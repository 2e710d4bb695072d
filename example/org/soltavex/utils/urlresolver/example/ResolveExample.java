package org.soltavex.utils.urlresolver.example;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soltavex.utils.urlresolver.stubs.SiteStandIn;

/**
 * The example, run by Robolectric outside the tests (README): serves the pages of the routes file
 * -Droutes through the site stand-in, resolves each URL of -Durls and prints its result JSON, or
 * false when no extractor takes the URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ResolveExample {
	@Test
	public void run() throws Exception {
		try (SiteStandIn sites = new SiteStandIn()) {
			sites.routes(new File(System.getProperty("routes")));
			ResolverApp app = new ResolverApp(RuntimeEnvironment.getApplication());
			for (String url : System.getProperty("urls").trim().split("\\s+")) {
				System.out.println(url);
				System.out.println(app.resolver.getMediaUrl(url) ? app.nextResult(10000) : false);
			}
			app.resolver.stop();
		}
	}
}
