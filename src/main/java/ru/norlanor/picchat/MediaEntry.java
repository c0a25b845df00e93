/*
 * Tracks one shared picture from request to display. A loader thread moves it from LOADING to
 * READY or ERROR while the client thread reads it, so every mutable field is volatile and the
 * frame list is replaced whole rather than edited. The feed asks isExpired to decide when to drop
 * it and calls release when it does, which frees the frame textures. Readers pick the frame to
 * draw from the time elapsed since the last status change.
 */
package ru.norlanor.picchat;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class MediaEntry {
    /**
     * A 32-character hex id with no dashes, used in each frame's texture identifier.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final String sender;
    private final String url;
    private final MediaType type;
    private final long createdAtMs = System.currentTimeMillis();

    /**
     * Starts at creation time; animation timing and the READY and ERROR lifetimes are measured
     * from it.
     */
    private volatile long statusChangedAtMs = createdAtMs;
    private volatile MediaStatus status = MediaStatus.LOADING;
    private volatile List<TextureFrame> frames = List.of();
    private volatile String errorMessage = "";
    private volatile boolean released;

    public MediaEntry(String sender, String url, MediaType type) {
        this.sender = sender;
        this.url = url;
        this.type = type;
    }

    public String id() {
        return id;
    }

    public String sender() {
        return sender;
    }

    public String url() {
        return url;
    }

    public MediaType type() {
        return type;
    }

    public long createdAtMs() {
        return createdAtMs;
    }

    public MediaStatus status() {
        return status;
    }

    public String errorMessage() {
        return errorMessage;
    }

    /**
     * If release already ran, the frames are freed at once and the entry becomes READY with an
     * empty list, so currentFrame returns null.
     */
    public void markReady(List<TextureFrame> frames) {
        this.frames = frames;
        if (released) {
            // Dropped from the feed while loading: nothing will show these frames
            release();
        }
        this.status = MediaStatus.READY;
        this.statusChangedAtMs = System.currentTimeMillis();
    }

    public void markError(String errorMessage) {
        // A null or blank message is stored as "Unknown error", so errorMessage is never blank
        // once ERROR is set.
        this.errorMessage = errorMessage == null || errorMessage.isBlank() ? "Unknown error" : errorMessage;
        this.status = MediaStatus.ERROR;
        this.statusChangedAtMs = System.currentTimeMillis();
    }

    // Frees the frames' textures once the entry leaves the feed
    public void release() {
        released = true;
        // The list is read once into a local and replaced by an empty one before freeing, so a
        // second call finds nothing left to free.
        List<TextureFrame> currentFrames = this.frames;
        this.frames = List.of();
        for (TextureFrame frame : currentFrames) {
            Minecraft.getInstance().getTextureManager().release(frame.textureId());
        }
    }

    /**
     * A LOADING entry ages from creation, the others from their last status change; Math.max keeps
     * a clock that steps backwards from producing a negative age.
     */
    public boolean isExpired(long nowMs) {
        return switch (status) {
            case LOADING -> Math.max(0L, nowMs - createdAtMs) > PicChatClient.LOADING_LIFETIME_MS;
            case ERROR -> Math.max(0L, nowMs - statusChangedAtMs) > PicChatClient.ERROR_LIFETIME_MS;
            case READY -> Math.max(0L, nowMs - statusChangedAtMs) > PicChatClient.READY_LIFETIME_MS;
        };
    }

    public TextureFrame currentFrame() {
        List<TextureFrame> currentFrames = this.frames;
        if (currentFrames.isEmpty()) {
            return null;
        }

        if (currentFrames.size() == 1) {
            return currentFrames.get(0);
        }

        // Example: delays 10, 100 and 50 count as 20, 100 and 50, total 170; at 1000 ms elapsed,
        // 1000 % 170 = 150, cursors run 20, 120, 170, so the third frame is drawn.
        long elapsed = Math.max(0L, System.currentTimeMillis() - statusChangedAtMs);
        int totalDuration = 0;
        for (TextureFrame frame : currentFrames) {
            // Delays under 20 ms count as 20, so a zero or negative delay still takes time and the
            // total stays above zero.
            totalDuration += Math.max(20, frame.delayMs());
        }

        int time = (int) (elapsed % Math.max(1, totalDuration));
        int cursor = 0;
        for (TextureFrame frame : currentFrames) {
            cursor += Math.max(20, frame.delayMs());
            if (time < cursor) {
                return frame;
            }
        }
        // Reached only if no cursor passes time, which the modulo above prevents; the last frame
        // is returned as a fallback.
        return currentFrames.get(currentFrames.size() - 1);
    }
}
