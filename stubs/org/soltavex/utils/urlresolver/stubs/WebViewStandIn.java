/*
 * Stand-in for the WebView renderer, which Robolectric lacks: a shadow of WebView that, on loadUrl of
 * an http(s) page, fetches it over the network and calls its WebViewClient's onPageFinished, and on
 * the javascript: URL that calls JSBridge.showHTML hands the fetched page's HTML to the object
 * registered as "JSBridge". It runs no script. Registered in robolectric.properties.
 */
package org.soltavex.utils.urlresolver.stubs;

import java.lang.reflect.Method;

import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
	@RealObject
	private WebView webView;
	private String html = "";

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("http")) {
			try {
				html = Jsoup.connect(url).ignoreContentType(true).ignoreHttpErrors(true).execute().body();
			} catch (Exception e) {
				// a page that can't be had finishes empty, as a failed load does
				html = "";
			}
			getWebViewClient().onPageFinished(webView, url);
		} else if (url.startsWith("javascript:") && url.contains("JSBridge.showHTML")) {
			try {
				Object bridge = getJavascriptInterface("JSBridge");
				Method showHtml = bridge.getClass().getMethod("showHTML", String.class);
				showHtml.setAccessible(true);
				showHtml.invoke(bridge, html);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
