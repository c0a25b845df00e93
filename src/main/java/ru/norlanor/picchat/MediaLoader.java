/*
 * Downloads and prepares a picture for an entry on a pool of two daemon threads, then finishes on
 * the client thread. The download follows redirects by hand with a loop guard and, for a web page,
 * follows its og:image or twitter:image meta tag once. Decoding tries the GIF decoder first when
 * asked or when the content type says gif, otherwise reads one still image after checking its
 * declared size. On the client thread each frame is letterboxed to the preview size, converted to
 * a NativeImage, registered as a dynamic texture and uploaded, and the entry is marked ready or
 * failed.
 */
package ru.norlanor.picchat;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class MediaLoader {
    /**
     * Counts every hop, including the one to an HTML preview image; the ninth follow-up throws.
     */
    private static final int MAX_REDIRECTS = 8;
    // Pixels decoded for one picture, GIF frames together: at most 128 MiB as ARGB
    static final int MAX_PIXELS = 32 * 1024 * 1024;
    /**
     * Matches a meta tag whose property or name attribute comes before content; group 1 holds the
     * content value.
     */
    private static final Pattern META_IMAGE_PROPERTY_FIRST = Pattern.compile(
        "<meta\\s+[^>]*(?:property|name)\\s*=\\s*[\"'](?:og:image|og:image:url|twitter:image|twitter:image:src)[\"'][^>]*content\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Same tag with content before the property or name attribute, tried only when the first
     * pattern finds nothing.
     */
    private static final Pattern META_IMAGE_CONTENT_FIRST = Pattern.compile(
        "<meta\\s+[^>]*content\\s*=\\s*[\"']([^\"']+)[\"'][^>]*(?:property|name)\\s*=\\s*[\"'](?:og:image|og:image:url|twitter:image|twitter:image:src)[\"'][^>]*>",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * At most two downloads run at once and later ones queue; daemon threads do not keep the JVM
     * alive on exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "PicChat-Downloader");
        thread.setDaemon(true);
        return thread;
    });

    private MediaLoader() {
    }

    public static void load(MediaEntry entry) {
        EXECUTOR.submit(() -> {
            try {
                DownloadedMedia downloaded = download(entry.url());
                // Network reading and decoding stay off the client thread; only texture work is
                // handed over below.
                List<DecodedFrame> decodedFrames = decode(downloaded, entry.type());

                // Textures must be created and uploaded on the client thread
                Minecraft.getInstance().execute(() -> {
                    try {
                        List<TextureFrame> textureFrames = new ArrayList<>();
                        int index = 0;
                        for (DecodedFrame decodedFrame : decodedFrames) {
                            BufferedImage thumbnail = fitToThumbnail(decodedFrame.image());
                            NativeImage nativeImage = toNativeImage(thumbnail);
                            // A fresh final copy of index for the lambda, since index keeps
                            // changing.
                            int frameIndex = index;
                            // The path is unique per entry id and frame index, and
                            // MediaEntry.release frees textures by this id.
                            Identifier id = Identifier.fromNamespaceAndPath(
                                PicChatClient.MOD_ID,
                                "runtime/" + entry.id() + "/" + frameIndex
                            );
                            DynamicTexture texture = new DynamicTexture(
                                () -> "picchat-" + entry.id() + "-" + frameIndex,
                                nativeImage
                            );
                            registerTextureCompat(id, texture);
                            texture.upload();
                            textureFrames.add(new TextureFrame(id, thumbnail.getWidth(), thumbnail.getHeight(), decodedFrame.delayMs()));
                            index++;
                        }

                        // An empty list is reported as an error so the entry leaves LOADING.
                        if (textureFrames.isEmpty()) {
                            entry.markError("No frames decoded");
                        } else {
                            entry.markReady(textureFrames);
                        }
                    } catch (Exception e) {
                        // Failures here, such as a missing register method or a PNG conversion
                        // error, also end as an ERROR status.
                        entry.markError(shortError(e));
                    }
                });
            } catch (Exception e) {
                // Download and decode failures are recorded on the entry rather than thrown out of
                // the pool task.
                entry.markError(shortError(e));
            }
        });
    }

    private static DownloadedMedia download(String rawUrl) throws IOException {
        // Starts with no visited URIs, zero hops and the HTML preview not yet followed.
        return downloadFollowingRedirects(URI.create(rawUrl), new HashSet<>(), 0, false);
    }

    private static DownloadedMedia downloadFollowingRedirects(
        URI uri,
        Set<String> visited,
        int redirectCount,
        boolean fromHtmlPreview
    ) throws IOException {
        if (redirectCount > MAX_REDIRECTS) {
            throw new IOException("Too many redirects");
        }

        // visited is shared across every hop, so returning to any earlier URI throws.
        if (!visited.add(uri.toString())) {
            throw new IOException("Redirect loop");
        }

        URL url = uri.toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are followed by hand so each hop passes the count and loop checks.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 PicChatClient/0.1");
        connection.setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg,image/gif,text/html;q=0.8,*/*;q=0.5");

        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.isBlank()) {
                throw new IOException("HTTP " + status + " without Location");
            }
            // A relative Location is resolved against the current URI.
            URI next = uri.resolve(location.trim());
            return downloadFollowingRedirects(next, visited, redirectCount + 1, fromHtmlPreview);
        }

        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status);
        }

        String contentType = connection.getContentType();
        // getContentLength gives -1 when the length is unknown, which passes this check; the
        // streaming count below enforces the limit either way.
        int contentLength = connection.getContentLength();
        if (contentLength > PicChatClient.MAX_DOWNLOAD_BYTES) {
            connection.disconnect();
            throw new IOException("File is too large");
        }

        byte[] bytes;
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Stops as soon as the running total passes the limit, so a stream without a
                // declared length is still bounded.
                if (total > PicChatClient.MAX_DOWNLOAD_BYTES) {
                    throw new IOException("File is too large");
                }
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        } finally {
            connection.disconnect();
        }

        // A web page instead of an image: follow its og:image / twitter:image preview once
        String safeContentType = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        // fromHtmlPreview is true on the hop to the preview image, so a second HTML page is not
        // followed again and its bytes go on to decoding.
        if (!fromHtmlPreview && (safeContentType.contains("text/html") || looksLikeHtml(bytes))) {
            URI preview = extractPreviewImageUrl(bytes, uri);
            if (preview != null) {
                return downloadFollowingRedirects(preview, visited, redirectCount + 1, true);
            }
            throw new IOException("HTML page has no image preview");
        }

        // A missing content type becomes an empty string, so decode can lowercase it without a
        // null check.
        return new DownloadedMedia(bytes, contentType == null ? "" : contentType);
    }

    /**
     * Looks at no more than the first 512 bytes, trimmed and lowercased, for a doctype, an html
     * tag or any meta tag.
     */
    private static boolean looksLikeHtml(byte[] bytes) {
        int length = Math.min(bytes.length, 512);
        String start = new String(bytes, 0, length, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
        return start.startsWith("<!doctype html") || start.startsWith("<html") || start.contains("<meta");
    }

    /**
     * Tries the property-first pattern, then the content-first one, unescapes the value and
     * resolves it against the page URI; a blank or unparseable value gives null.
     */
    private static URI extractPreviewImageUrl(byte[] htmlBytes, URI baseUri) {
        String html = new String(htmlBytes, StandardCharsets.UTF_8);
        String value = firstMetaImage(html, META_IMAGE_PROPERTY_FIRST);
        if (value == null) {
            value = firstMetaImage(html, META_IMAGE_CONTENT_FIRST);
        }
        if (value == null) {
            return null;
        }

        value = htmlUnescape(value.trim());
        if (value.isBlank()) {
            return null;
        }

        try {
            return baseUri.resolve(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Only the first matching tag is used.
     */
    private static String firstMetaImage(String html, Pattern pattern) {
        Matcher matcher = pattern.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1);
    }

    /**
     * Handles only these five ampersand, double-quote and single-quote entities; anything else
     * stays as written.
     */
    private static String htmlUnescape(String value) {
        return value
            .replace("&amp;", "&")
            .replace("&#38;", "&")
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&#39;", "'");
    }

    private static List<DecodedFrame> decode(DownloadedMedia media, MediaType requestedType) throws IOException {
        String contentType = media.contentType().toLowerCase(Locale.ROOT);
        boolean shouldDecodeGif = requestedType == MediaType.GIF || contentType.contains("gif");

        // An empty GIF result falls through to the still-image path instead of failing.
        if (shouldDecodeGif) {
            List<DecodedFrame> frames = GifDecoder.decode(media.bytes(), 70);
            if (!frames.isEmpty()) {
                return frames;
            }
        }

        // The declared size is checked before ImageIO allocates the full picture.
        checkDeclaredSize(media.bytes());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(media.bytes()));
        // ImageIO.read returns null when no installed reader accepts the bytes.
        if (image == null) {
            throw new IOException("Unsupported image format");
        }

        // A still image becomes a single frame; the 1000 ms delay has no effect since currentFrame
        // returns a lone frame directly.
        return List.of(new DecodedFrame(forceArgb(image), 1000));
    }

    // Reads the header alone: a small file may declare a picture far too large to decode
    private static void checkDeclaredSize(byte[] bytes) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // With no reader, the check is skipped and ImageIO.read below returns null, giving the
            // unsupported-format error.
            if (!readers.hasNext()) {
                return;
            }
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata let the reader parse just the header for
                // the first image's dimensions.
                reader.setInput(input, true, true);
                checkPixelCount(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
    }

    static void checkPixelCount(int width, int height) throws IOException {
        // The product is taken as a long: 50000 × 50000 is 2.5 billion, which overflows int but
        // compares correctly against 33,554,432.
        if ((long) width * height > MAX_PIXELS) {
            throw new IOException("Image is too large");
        }
    }

    /**
     * Scales the image to fit inside the preview box, keeping its aspect ratio, and centres it.
     * For a 200×100 box and a 400×100 source, scale = min(0.5, 1.0) = 0.5, giving 200×50 at offset
     * (0, 25).
     */
    private static BufferedImage fitToThumbnail(BufferedImage source) {
        BufferedImage image = forceArgb(source);

        double scale = Math.min(PicChatClient.PREVIEW_WIDTH / (double) image.getWidth(), PicChatClient.PREVIEW_HEIGHT / (double) image.getHeight());
        // Math.max keeps a very thin image at least one pixel wide or tall.
        int scaledWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int scaledHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
        int offsetX = (PicChatClient.PREVIEW_WIDTH - scaledWidth) / 2;
        int offsetY = (PicChatClient.PREVIEW_HEIGHT - scaledHeight) / 2;

        BufferedImage result = new BufferedImage(PicChatClient.PREVIEW_WIDTH, PicChatClient.PREVIEW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // An opaque dark fill covers the letterbox bars left around the scaled image.
        graphics.setColor(new Color(10, 10, 14, 255));
        graphics.fillRect(0, 0, PicChatClient.PREVIEW_WIDTH, PicChatClient.PREVIEW_HEIGHT);
        graphics.drawImage(image, offsetX, offsetY, scaledWidth, scaledHeight, null);
        graphics.dispose();
        return result;
    }

    /**
     * Returns the same instance when it is already TYPE_INT_ARGB, otherwise draws it into a new
     * ARGB copy.
     */
    private static BufferedImage forceArgb(BufferedImage source) {
        if (source.getType() == BufferedImage.TYPE_INT_ARGB) {
            return source;
        }
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return result;
    }

    /**
     * Encodes to PNG bytes and reads them back with NativeImage.read; an IOException becomes
     * unchecked and is caught by the client-thread handler in load.
     */
    private static NativeImage toNativeImage(BufferedImage image) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            ImageIO.write(image, "PNG", output);
            return NativeImage.read(new ByteArrayInputStream(output.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to convert image", e);
        }
    }

    // The register method is looked up reflectively so it works across mappings and versions
    private static void registerTextureCompat(Identifier id, DynamicTexture texture) {
        Object textureManager = Minecraft.getInstance().getTextureManager();
        Method method = findRegisterMethod(textureManager.getClass(), id, texture);
        if (method == null) {
            throw new IllegalStateException("TextureManager register method was not found");
        }

        try {
            method.setAccessible(true);
            method.invoke(textureManager, id, texture);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to register texture", e);
        }
    }

    /**
     * Searches in order: a public method named register taking the id and texture, then any public
     * two-argument method that accepts them, then methods declared on the manager's own class.
     */
    private static Method findRegisterMethod(Class<?> managerClass, Identifier id, DynamicTexture texture) {
        Method named = findRegisterMethodIn(managerClass.getMethods(), id, texture, true);
        if (named != null) {
            return named;
        }

        Method anyPublic = findRegisterMethodIn(managerClass.getMethods(), id, texture, false);
        if (anyPublic != null) {
            return anyPublic;
        }

        return findRegisterMethodIn(managerClass.getDeclaredMethods(), id, texture, false);
    }

    private static Method findRegisterMethodIn(Method[] methods, Identifier id, DynamicTexture texture, boolean requireName) {
        for (Method method : methods) {
            if (method.getParameterCount() != 2) {
                continue;
            }
            if (requireName && !method.getName().equals("register")) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            // isAssignableFrom lets a parameter declared as a supertype or interface of the
            // argument's class match.
            boolean idMatches = parameters[0].isAssignableFrom(id.getClass());
            boolean textureMatches = parameters[1].isAssignableFrom(texture.getClass());
            if (idMatches && textureMatches) {
                return method;
            }
        }
        return null;
    }

    /**
     * Messages longer than 60 characters are cut to 57 plus "...", exactly 60; a null or blank
     * message falls back to the exception's simple class name.
     */
    private static String shortError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }
        return message.length() > 60 ? message.substring(0, 57) + "..." : message;
    }

    /**
     * contentType is never null here; download stores an empty string instead.
     */
    private record DownloadedMedia(byte[] bytes, String contentType) {
    }
}
