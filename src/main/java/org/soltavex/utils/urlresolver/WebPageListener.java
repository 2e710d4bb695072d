package org.soltavex.utils.urlresolver;

public interface WebPageListener {
	/**
	 * src receives the key passed to requestWebPage, not the loaded URL. Calls arrive on the main
	 * thread.
	 */
	public void onLoadWebPage(String src, String html);
}
