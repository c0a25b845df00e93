/*
 * Holds the shown media entries in a static list shared by all callers, capped at the two most
 * recent. Every add and snapshot first prunes expired entries and releases their textures. An add
 * for the same URL and type within 1.5 seconds of an earlier entry is rejected.
 */
package ru.norlanor.picchat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaFeed {
    private static final int MAX_ENTRIES = 2;
    private static final long DEDUPE_WINDOW_MS = 1500L;
    /**
     * CopyOnWriteArrayList lets loader and client threads iterate while others add or remove.
     */
    private static final CopyOnWriteArrayList<MediaEntry> ENTRIES = new CopyOnWriteArrayList<>();

    private MediaFeed() {
    }

    public static boolean add(MediaEntry entry) {
        pruneExpired();
        long now = System.currentTimeMillis();
        for (MediaEntry existing : ENTRIES) {
            boolean sameUrl = existing.url().equals(entry.url());
            boolean sameType = existing.type() == entry.type();
            boolean veryRecent = now - existing.createdAtMs() < DEDUPE_WINDOW_MS;
            // Returns false so the caller can skip loading a duplicate.
            if (sameUrl && sameType && veryRecent) {
                return false;
            }
        }

        ENTRIES.add(entry);
        // Oldest entries sit at index 0; adding a third drops and releases the first.
        while (ENTRIES.size() > MAX_ENTRIES) {
            ENTRIES.remove(0).release();
        }
        return true;
    }

    public static List<MediaEntry> snapshot() {
        pruneExpired();
        // Returns a copy so callers can iterate while the feed changes.
        return new ArrayList<>(ENTRIES);
    }

    public static void clear() {
        ENTRIES.forEach(MediaEntry::release);
        ENTRIES.clear();
    }

    public static void pruneExpired() {
        long now = System.currentTimeMillis();
        ENTRIES.removeIf(entry -> {
            if (!entry.isExpired(now)) {
                return false;
            }
            entry.release();
            return true;
        });
    }
}
