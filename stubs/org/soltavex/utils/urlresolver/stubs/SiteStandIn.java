/*
 * Stand-in for the video sites, which can't be reached here: a loopback server that answers each
 * request with the body given for that exact URL (scheme, host, path, query), 404 otherwise. The JVM
 * reaches it through the default ProxySelector, so the extractors' own http and https URLs arrive
 * unchanged; https comes through a CONNECT tunnel, with a certificate made at start and trusted by
 * HttpsURLConnection's defaults. close() restores those defaults.
 */
package org.soltavex.utils.urlresolver.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class SiteStandIn implements Closeable {
	private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
	private final MockWebServer http = new MockWebServer();
	private final MockWebServer https = new MockWebServer();
	private final ProxySelector oldSelector = ProxySelector.getDefault();
	private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public SiteStandIn() throws IOException {
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		http.setDispatcher(new Answer(false));
		https.setDispatcher(new Answer(true));
		https.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
		http.start();
		https.start();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				MockWebServer server = "http".equals(uri.getScheme()) ? http : "https".equals(uri.getScheme()) ? https : null;
				return Collections.singletonList(server == null ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHostName(), server.getPort())));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}

	/** Serves body at url, typed by the ending of the url's path. */
	public void route(String url, String body) {
		route(url, typed(url.split("\\?")[0], new Buffer().writeUtf8(body)));
	}

	public void route(String url, MockResponse response) {
		routes.put(url, response);
	}

	/** Reads a routes file: lines of a URL, a tab, and a file path relative to the routes file. */
	public void routes(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath())) {
			String[] parts = line.split("\t");
			if (parts.length == 2) {
				byte[] body = Files.readAllBytes(new File(file.getParentFile(), parts[1]).toPath());
				route(parts[0], typed(parts[1], new Buffer().write(body)));
			}
		}
	}

	private static MockResponse typed(String name, Buffer body) {
		String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".json") ? "application/json"
				: name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "text/html";
		return new MockResponse().setHeader("Content-Type", type).setBody(body);
	}

	@Override
	public void close() throws IOException {
		ProxySelector.setDefault(oldSelector);
		HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
		http.shutdown();
		https.shutdown();
	}

	private final class Answer extends Dispatcher {
		private final boolean tunnel;

		Answer(boolean tunnel) {
			this.tunnel = tunnel;
		}

		@Override
		public MockResponse dispatch(RecordedRequest request) {
			if ("CONNECT".equals(request.getMethod())) {
				return peek();
			}
			// A proxied request names the whole URL; inside a tunnel only the path, the host is in Host.
			String target = request.getRequestLine().split(" ")[1];
			if (tunnel) {
				target = "https://" + request.getHeader("Host") + target;
			}
			MockResponse response = routes.get(target);
			return response != null ? response : new MockResponse().setResponseCode(404);
		}

		@Override
		public MockResponse peek() {
			return tunnel ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) : super.peek();
		}
	}
}
