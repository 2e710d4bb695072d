package org.soltavex.utils.urlresolver.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.soltavex.utils.urlresolver.UrlResolver;

/**
 * The app's part, as UrlResolver's comment tells it: registers the OnResult receiver, starts the
 * resolver and keeps each broadcast "result" in arrival order.
 */
public class ResolverApp {
	public final UrlResolver resolver = new UrlResolver();
	private final List<String> results = new ArrayList<>();

	public ResolverApp(Context context) {
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringExtra("result"));
			}
		}, new IntentFilter("org.soltavex.utils.urlresolver.OnResult"), Context.RECEIVER_EXPORTED);
		resolver.start(context);
	}

	/**
	 * Runs the main looper, which delivers the broadcasts, until a result arrives or millis pass;
	 * null when none came.
	 */
	public JSONObject nextResult(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (results.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return results.isEmpty() ? null : new JSONObject(results.remove(0));
	}
}
