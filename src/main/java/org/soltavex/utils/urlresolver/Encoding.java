package org.soltavex.utils.urlresolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the escapes of a page's JavaScript escape(): %XX and %uXXXX stand for characters.
 */
public class Encoding {
	/**
	 * The argument of a page's unescape("…") as text: %XX and %uXXXX become their characters.
	 */
	public static String htmlDecode(String text) {
		return decode(text, "%(?:u([0-9a-fA-F]{4})|([0-9a-fA-F]{2}))");
	}

	/**
	 * Only %uXXXX sequences become their characters; the rest stays as it is.
	 */
	public static String unicodeDecode(String text) {
		return decode(text, "%u([0-9a-fA-F]{4})");
	}

	private static String decode(String text, String escape) {
		StringBuffer sb = new StringBuffer();
		Matcher mc = Pattern.compile(escape).matcher(text);
		while (mc.find()) {
			String hex = mc.group(1) != null ? mc.group(1) : mc.group(2);
			mc.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(hex, 16))));
		}
		mc.appendTail(sb);
		return sb.toString();
	}
}
