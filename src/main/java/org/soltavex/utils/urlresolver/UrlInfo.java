/*
 * One resolved stream: a display label and the URL to play.
 */
package org.soltavex.utils.urlresolver;

public class UrlInfo
{
	public String label;
	public String url;
}
