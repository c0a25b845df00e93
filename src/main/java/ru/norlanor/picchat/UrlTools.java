/*
 * Helpers for links typed in chat: they strip trailing punctuation, accept only http or https URIs
 * that have a host, and spot a GIF by its path extension.
 */
package ru.norlanor.picchat;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class UrlTools {
	private static final String TRAILING_PUNCTUATION = ".,;:!?)]}>\"'";

	private UrlTools() {
	}

	// Chat puts punctuation right after a link: it is not part of the URL
	public static String trimChatUrl(String url) {
		int end = url.length();
		// Strips the whole trailing run of these characters, so "a.png)." loses both, and a string
		// made only of them becomes empty.
		while (end > 0 && TRAILING_PUNCTUATION.indexOf(url.charAt(end - 1)) >= 0) {
			end--;
		}
		return url.substring(0, end);
	}

	public static boolean isHttpUrl(String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				&& uri.getHost() != null;
		} catch (URISyntaxException exception) {
			return false;
		}
	}

	public static boolean looksLikeGif(String url) {
		try {
			String path = new URI(url).getPath();
			// Only the path is tested, so ".gif" inside a query string does not count.
			return path != null && path.toLowerCase(Locale.ROOT).endsWith(".gif");
		} catch (URISyntaxException exception) {
			return false;
		}
	}
}
