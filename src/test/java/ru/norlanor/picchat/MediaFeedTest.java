/*
 * Checks which entries MediaFeed refuses or drops, and how long a MediaEntry lives in each status:
 * it is counted from creation while loading, and from markReady or markError once the entry has
 * settled.
 */
package ru.norlanor.picchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class MediaFeedTest {
    @Test
    void feedDropsRepeatsAndKeepsTheNewestTwo() {
        MediaFeed.clear();
        MediaEntry first = new MediaEntry("A", "https://host/a.png", MediaType.IMAGE);
        MediaEntry asGif = new MediaEntry("A", "https://host/a.png", MediaType.GIF);
        MediaEntry other = new MediaEntry("B", "https://host/b.png", MediaType.IMAGE);
        assertTrue(MediaFeed.add(first));
        // Same URL and type counts as a repeat even from another sender. The same URL typed as GIF
        // is accepted below, so the type is part of what makes an entry distinct.
        assertFalse(MediaFeed.add(new MediaEntry("B", "https://host/a.png", MediaType.IMAGE)));
        assertTrue(MediaFeed.add(asGif));
        assertTrue(MediaFeed.add(other));
        // After three accepted entries only the two newest remain, and the snapshot lists them
        // oldest first.
        assertEquals(List.of(asGif, other), MediaFeed.snapshot());
        MediaFeed.clear();
    }

    @Test
    void entriesExpireByStatus() {
        MediaEntry loading = new MediaEntry("A", "https://host/a.png", MediaType.IMAGE);
        // A loading entry lives 12 s after creation: at exactly 12,000 ms it is still live, and at
        // 12,001 it has expired.
        assertFalse(loading.isExpired(loading.createdAtMs() + 12_000));
        assertTrue(loading.isExpired(loading.createdAtMs() + 12_001));

        MediaEntry ready = new MediaEntry("A", "https://host/a.png", MediaType.IMAGE);
        // The instant of markReady is unknown, so timestamps taken just before and after it bound
        // the 6 s lifetime from both sides.
        long beforeReady = System.currentTimeMillis();
        ready.markReady(List.of());
        long afterReady = System.currentTimeMillis();
        assertFalse(ready.isExpired(beforeReady + 6_000));
        assertTrue(ready.isExpired(afterReady + 6_001));

        MediaEntry failed = new MediaEntry("A", "https://host/a.png", MediaType.IMAGE);
        long beforeError = System.currentTimeMillis();
        // A null error gives the message Unknown error; failed entries live 4 s from markError.
        failed.markError(null);
        long afterError = System.currentTimeMillis();
        assertEquals("Unknown error", failed.errorMessage());
        assertFalse(failed.isExpired(beforeError + 4_000));
        assertTrue(failed.isExpired(afterError + 4_001));
    }
}
