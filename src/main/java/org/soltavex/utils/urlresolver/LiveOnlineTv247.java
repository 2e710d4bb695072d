package org.soltavex.utils.urlresolver;

/**
 * Live TV embed pages of the same form as LiveIptv23's.
 */
public class LiveOnlineTv247 extends LiveIptv23 {
	@Override
	public String getKey() {
		return "LiveOnlineTv247";
	}
	@Override
	public String getUrlPatten() {
		return "(?://|\\.)liveonlinetv247\\.(?:info|net)/embed/([a-zA-Z0-9-_]+)\\.php";
	}
}
