package com.meldetec.utils;

import java.util.regex.Pattern;

/**
 * Cleans chat texts of markup that could run script when the text is shown.
 */
public final class XSSSaniter {

	private static final Pattern[] PATTERNS = new Pattern[] {
		// Script blocks with their content, and stray script tags
		Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		Pattern.compile("</?script[^>]*>", Pattern.CASE_INSENSITIVE),
		// Script urls and expressions
		Pattern.compile("(javascript|vbscript)\\s*:", Pattern.CASE_INSENSITIVE),
		Pattern.compile("(eval|expression)\\s*\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		// Event handlers such as onclick=
		Pattern.compile("\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE),
		// Any remaining angle bracket
		Pattern.compile("[<>]")
	};

	private XSSSaniter() {
	}

	/**
	 * Removes script tags, script urls, expressions, event handlers and angle brackets.
	 *
	 * @param value the text to clean
	 * @return the cleaned text, or null for null
	 */
	public static String stripXSS(String value) {
		if (value == null) {
			return null;
		}
		String result = value.replace("\0", "");
		for (Pattern pattern : PATTERNS) {
			result = pattern.matcher(result).replaceAll("");
		}
		return result;
	}
}
