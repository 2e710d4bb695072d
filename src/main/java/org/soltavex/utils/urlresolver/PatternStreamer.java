/*
 * Wraps one compiled regex and turns all its matches in an input into a stream of capture-group
 * values, ordered by match and then by group number.
 */
package org.soltavex.utils.urlresolver;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternStreamer {
    private final Pattern pattern;

    public PatternStreamer(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public PatternStreamer(Pattern regex) {
        this.pattern = regex;
    }

    public Stream<String> results(CharSequence input) {
		List<String> list = new ArrayList<>();
        Matcher m = pattern.matcher(input);
		while (m.find()) {
			// Group 0 is skipped, and groups that did not take part add null. For example,
			// "(a)(b)?" on "aa" gives a, null, a, null.
			for (int idx = 1; idx <= m.groupCount(); ++idx) {
				list.add(m.group(idx));
			}
        }
		Stream<String> ret = Stream.ofNullable(list.iterator());
		return(ret);
    }
}
