// Stand-in for the host (Minecraft): the client, standing in a world, with its own client thread.
package net.minecraft.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final ExecutorService clientThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Client thread");
        thread.setDaemon(true);
        return thread;
    });
    private final TextureManager textureManager = new TextureManager();
    private final Window window = new Window(427, 240);
    private final ClientPacketListener connection = new ClientPacketListener();

    public LocalPlayer player = new LocalPlayer(connection);
    public ClientLevel level = new ClientLevel();
    public Font font = new Font();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Tasks go to a separate daemon thread, not the one Main ticks and renders on; in the game,
     * execute queues work onto that very thread.
     */
    public void execute(Runnable task) {
        clientThread.execute(task);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
