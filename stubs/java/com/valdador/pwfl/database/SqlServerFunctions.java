/*
 * Stand-in for SQL Server built-in functions that H2 lacks (aliases in pwfl/schema.sql).
 */
package com.valdador.pwfl.database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerFunctions {

	/** PATINDEX(pattern, text): 1-based start of the first match of a LIKE pattern ('%', '_', '[...]'), 0 if none */
	public static Integer patindex(String pattern, String text) {
		if (pattern == null || text == null) {
			return null;
		}
		boolean anyStart = pattern.startsWith("%");
		boolean anyEnd = pattern.length() > 1 && pattern.endsWith("%");
		String p = pattern.substring(anyStart ? 1 : 0, pattern.length() - (anyEnd ? 1 : 0));
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			int close = p.indexOf(']', i);
			if (c == '[' && close > i) {
				regex.append(p, i, close + 1);
				i = close;
			} else if (c == '%') {
				regex.append("(?s:.*?)");
			} else if (c == '_') {
				regex.append("(?s:.)");
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		Matcher m = Pattern.compile(regex + (anyEnd ? "" : "$")).matcher(text);
		if (anyStart ? m.find() : m.lookingAt()) {
			return m.start() + 1;
		}
		return 0;
	}
}
