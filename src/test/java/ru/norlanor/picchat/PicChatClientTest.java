/*
 * Drives the client mod end to end against a loopback HTTP server. The player's side is chat sent
 * and received through the connection, and the HUD is drawn through its registry. Lines printed to
 * System.out are captured and compared. The server serves a PNG, a slow PNG, a two-frame GIF, a
 * redirect, HTML pages with and without og:image, an oversized body and a PNG whose header claims
 * a huge size. Loading runs off the test thread, so tests poll an entry until it leaves LOADING,
 * and the feed is emptied before each test.
 */
package ru.norlanor.picchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The mod as the host runs it: its entrypoint once, then chat through the connection and the HUD through its registry
class PicChatClientTest {
    private static final ClientPacketListener CONNECTION = Minecraft.getInstance().getConnection();
    /**
     * Created and started once in start and stopped in stop; url() reads the port it is bound to.
     */
    private static HttpServer server;

    @BeforeAll
    static void start() throws IOException {
        // The entrypoint runs once per class. Event.register appends, so running it per test would
        // register every listener again.
        new PicChatClient().onInitializeClient();
        byte[] png = Pictures.png(Pictures.solid(64, 48, Color.RED));
        byte[] gif = Pictures.gif(0, Pictures.solid(40, 30, Color.BLUE), Pictures.solid(40, 30, Color.GREEN));
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            switch (exchange.getRequestURI().getPath()) {
                case "/pic.png" -> reply(exchange, 200, "image/png", png);
                case "/slow.png" -> {
                    // The 800 ms delay keeps this entry in LOADING long enough for the HUD and
                    // eviction tests to see it there.
                    sleep(800);
                    reply(exchange, 200, "image/png", png);
                }
                case "/anim.gif" -> reply(exchange, 200, "image/gif", gif);
                case "/moved" -> {
                    // A relative Location, so the loader must resolve it against the request URL.
                    exchange.getResponseHeaders().set("Location", "/pic.png");
                    reply(exchange, 302, "text/plain", new byte[0]);
                }
                // The og:image content is relative as well, and the loader is expected to fetch it
                // as the preview.
                case "/page" -> reply(exchange, 200, "text/html", "<html><head><meta property=\"og:image\" content=\"/pic.png\"></head></html>".getBytes(StandardCharsets.UTF_8));
                case "/plain" -> reply(exchange, 200, "text/html", "<html><body>no picture</body></html>".getBytes(StandardCharsets.UTF_8));
                // One byte over 8 MiB; the loader reports File is too large for it.
                case "/huge.png" -> reply(exchange, 200, "image/png", new byte[8 * 1024 * 1024 + 1]);
                // A valid small PNG whose header claims 30000x30000, so the rejection has to come
                // from the declared size rather than from the bytes received.
                case "/declared-huge.png" -> reply(exchange, 200, "image/png", Pictures.pngDeclaring(png, 30000, 30000));
                default -> reply(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void emptyFeed() {
        MediaFeed.clear();
    }

    @Test
    void imgCommandSendsMarkerAndShowsOwnPicture() {
        String url = url("/pic.png");
        // The .img command is rewritten into the PC_IMG marker sent to the server, and the
        // sender's own picture joins the feed under the name You.
        assertEquals(List.of("[to server] PC_IMG: " + url), printed(() -> CONNECTION.sendChat(".img " + url)));
        MediaEntry entry = settled(MediaFeed.snapshot().get(0));
        assertEquals("You", entry.sender());
        assertEquals(MediaStatus.READY, entry.status());
        // The shown size is not the 64x48 source size; the test pins it at 128x72.
        assertEquals(128, entry.currentFrame().width());
        assertEquals(72, entry.currentFrame().height());

        assertEquals(List.of("[status] PicChat: invalid URL."), printed(() -> CONNECTION.sendChat(".pic img http://).")));
    }

    @Test
    void gifCommandAnimatesItsFrames() throws InterruptedException {
        CONNECTION.sendChat(".gif " + url("/anim.gif"));
        MediaEntry entry = settled(MediaFeed.snapshot().get(0));
        assertEquals(MediaType.GIF, entry.type());
        assertEquals(MediaStatus.READY, entry.status());
        Set<String> shown = new HashSet<>();
        // Sixty samples at least 5 ms apart span 300 ms or more, several of the 50 ms frame
        // delays, so both frame textures should be seen.
        for (int sample = 0; sample < 60; sample++) {
            shown.add(entry.currentFrame().textureId().toString());
            Thread.sleep(5);
        }
        assertEquals(2, shown.size());
    }

    @Test
    void incomingMarkerIsHiddenAndPreviewed() {
        String url = url("/pic.png?steve");
        // The marker line prints nothing to chat, yet the picture is queued under the sender's
        // name.
        assertEquals(List.of(), printed(() -> CONNECTION.handlePlayerChat(new GameProfile("Steve"), "PC_IMG: " + url)));
        MediaEntry entry = MediaFeed.snapshot().get(0);
        assertEquals("Steve", entry.sender());
        assertEquals(url, entry.url());
    }

    @Test
    void toggleAndClearAreLocalCommands() {
        String marker = "PC_IMG: " + url("/pic.png?toggle");
        // Commands match in any case and under the .pic, .PC and .picchat prefixes. While previews
        // are off, an incoming marker prints as an ordinary chat line and nothing is queued.
        List<String> disabled = printed(() -> CONNECTION.sendChat(".pic toggle"));
        List<String> whileDisabled = printed(() -> CONNECTION.handlePlayerChat(new GameProfile("Steve"), marker));
        List<String> enabled = printed(() -> CONNECTION.sendChat(".PC TOGGLE"));
        assertEquals(List.of("[status] PicChat previews: disabled"), disabled);
        assertEquals(List.of("[chat] <Steve> " + marker), whileDisabled);
        assertEquals(List.of("[status] PicChat previews: enabled"), enabled);
        assertTrue(MediaFeed.snapshot().isEmpty());

        CONNECTION.handlePlayerChat(new GameProfile("Steve"), marker);
        // Clear is local as well: it prints a status line and empties the feed.
        assertEquals(List.of("[status] PicChat cache cleared."), printed(() -> CONNECTION.sendChat(".picchat clear")));
        assertTrue(MediaFeed.snapshot().isEmpty());
    }

    @Test
    void hudShowsLoadingFailedAndReadyEntries() {
        // A system message in the "<name> marker" text form yields the sender and the link, as
        // player chat does.
        CONNECTION.handleSystemChat(net.minecraft.network.chat.Component.literal("<Alex> PC_IMG: " + url("/missing.png")));
        MediaEntry failed = settled(MediaFeed.snapshot().get(0));
        assertEquals("Alex", failed.sender());
        CONNECTION.sendChat(".img " + url("/slow.png"));

        // Rendered while the slow picture still loads, so one frame shows the loading label next
        // to the earlier failure.
        String loadingFrame = String.join("\n", printed(PicChatClientTest::renderHud));
        assertTrue(loadingFrame.contains("text(\"You \u2022 IMG\""), loadingFrame);
        assertTrue(loadingFrame.contains("text(\"Loading...\""), loadingFrame);
        assertTrue(loadingFrame.contains("text(\"Failed: HTTP 404\""), loadingFrame);

        // Index 1 is the slow picture, since the failed one was added first.
        settled(MediaFeed.snapshot().get(1));
        String readyFrame = String.join("\n", printed(PicChatClientTest::renderHud));
        // The pattern pins the blit of texture runtime/<id>/0, the first frame, where \w+ matches
        // the entry id.
        assertTrue(readyFrame.matches("(?s).*innerBlit\\(minecraft:pipeline/gui_textured, picchat:runtime/\\w+/0, 282, 410, 28, 100, .*"), readyFrame);
        assertTrue(readyFrame.contains("text(\"Failed: HTTP 404\""), readyFrame);
    }

    @Test
    void loaderFollowsRedirectsAndPreviewsAndRejectsBadAnswers() {
        // Calls MediaLoader directly, outside chat and the feed.
        assertEquals(MediaStatus.READY, load("/moved").status());
        assertEquals(MediaStatus.READY, load("/page").status());
        assertEquals("HTML page has no image preview", load("/plain").errorMessage());
        assertEquals("HTTP 404", load("/missing.png").errorMessage());
        assertEquals("File is too large", load("/huge.png").errorMessage());
        assertEquals("Image is too large", load("/declared-huge.png").errorMessage());
    }

    @Test
    void droppedPicturesReleaseTheirTextures() throws ReflectiveOperationException {
        // The slow picture is still loading when two newer ones push it out of the two-entry feed,
        // so its textures must be gone even after its load finishes.
        CONNECTION.sendChat(".img " + url("/slow.png?evicted-while-loading"));
        MediaEntry loading = MediaFeed.snapshot().get(0);
        CONNECTION.sendChat(".img " + url("/pic.png?evicted-when-ready"));
        CONNECTION.sendChat(".img " + url("/pic.png?cleared"));
        assertEquals(MediaStatus.READY, settled(loading).status());
        assertFalse(hasTextures(loading));

        MediaEntry ready = settled(MediaFeed.snapshot().get(0));
        MediaEntry cleared = settled(MediaFeed.snapshot().get(1));
        assertTrue(hasTextures(ready));
        // A third picture evicts the older ready entry and frees its textures, while the newer
        // keeps its own.
        CONNECTION.sendChat(".img " + url("/pic.png?newest"));
        assertFalse(hasTextures(ready));
        assertTrue(hasTextures(cleared));
        CONNECTION.sendChat(".pic clear");
        assertFalse(hasTextures(cleared));
    }

    private static boolean hasTextures(MediaEntry entry) throws ReflectiveOperationException {
        // Reads the private textures map of TextureManager by reflection and looks for ids under
        // runtime/<entry id>/, the prefix the entry's frame textures use.
        Field textures = TextureManager.class.getDeclaredField("textures");
        textures.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) textures.get(Minecraft.getInstance().getTextureManager());
        return registered.keySet().stream().anyMatch(id -> ((Identifier) id).path().startsWith("runtime/" + entry.id() + "/"));
    }

    private static void renderHud() {
        HudElementRegistry.renderAll(new GuiGraphicsExtractor(), new DeltaTracker() {
        });
    }

    private static MediaEntry load(String path) {
        MediaEntry entry = new MediaEntry("Test", url(path), MediaType.IMAGE);
        MediaLoader.load(entry);
        return settled(entry);
    }

    private static MediaEntry settled(MediaEntry entry) {
        // Polls every 10 ms for up to 500 tries, about five seconds. An entry still loading after
        // that is returned as it is, so the caller's assertion fails.
        for (int wait = 0; wait < 500 && entry.status() == MediaStatus.LOADING; wait++) {
            sleep(10);
        }
        return entry;
    }

    private static List<String> printed(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Autoflush and UTF-8 keep every line, including the bullet character, in the capture; the
        // finally block restores System.out even when the action throws.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        return output.toString(StandardCharsets.UTF_8).lines().toList();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer that no body follows, which the empty replies need;
        // other replies send their exact length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        } catch (IOException clientWentAway) {
            exchange.close();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
