package org.soltavex.utils.urlresolver;

/**
 * The same site family and flow as KvidNet, on gogovid.net.
 */
public class GogovidNet extends KvidNet {
	@Override
	public String getKey() {
		return "gogovid.net";
	}
	@Override
	public String getUrlPatten() {
		return "//gogovid.net/";
	}
}
