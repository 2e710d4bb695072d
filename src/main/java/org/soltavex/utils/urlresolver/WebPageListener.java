package org.soltavex.utils.urlresolver;

public interface WebPageListener {
	/**
	 * key is the one passed to requestWebPage, not the loaded URL. Calls arrive on the main
	 * thread.
	 */
	public void onLoadWebPage(String key, String html);
}
