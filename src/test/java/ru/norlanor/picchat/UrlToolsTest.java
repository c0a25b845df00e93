/*
 * Checks trimming of trailing chat punctuation, the rule of http or https with a host, and GIF
 * detection by path.
 */
package ru.norlanor.picchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UrlToolsTest {
    @Test
    void chatUrlsAreTrimmedCheckedAndTypedAsGif() {
        assertEquals("https://host/a.png", UrlTools.trimChatUrl("https://host/a.png)."));
        // The quote and the exclamation mark are both trimmed, while ? and = inside the URL are
        // kept.
        assertEquals("https://host/a.png", UrlTools.trimChatUrl("https://host/a.png\"!"));
        assertEquals("https://host/a.png?x=1", UrlTools.trimChatUrl("https://host/a.png?x=1"));

        assertTrue(UrlTools.isHttpUrl("HTTPS://host/a.png"));
        assertTrue(UrlTools.isHttpUrl("http://127.0.0.1:8080/a"));
        assertFalse(UrlTools.isHttpUrl("ftp://host/a.png"));
        assertFalse(UrlTools.isHttpUrl("https://"));
        assertFalse(UrlTools.isHttpUrl("https://host/a b"));

        assertTrue(UrlTools.looksLikeGif("https://host/cat.GIF?x=1"));
        // An uppercase .GIF path counts, but .gif inside the query does not.
        assertFalse(UrlTools.looksLikeGif("https://host/cat.png?x=.gif"));
    }
}
