// Stand-in for the host's start (Minecraft with the Fabric loader): loads the mod's client entrypoint
// named in fabric.mod.json, then plays the player's part, one action a line from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public final class Main {
    /**
     * Only the first plain string in the "client" array matches; Fabric Loader parses the JSON and
     * starts every client entrypoint, object-form entries included.
     */
    private static final Pattern CLIENT_ENTRYPOINT = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String modJson;
        try (InputStream input = Main.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher entrypoint = CLIENT_ENTRYPOINT.matcher(modJson);
        if (!entrypoint.find()) {
            throw new IllegalStateException("fabric.mod.json names no client entrypoint");
        }
        ((ClientModInitializer) Class.forName(entrypoint.group(1)).getDeclaredConstructor().newInstance()).onInitializeClient();

        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] action = line.trim().split("\\s+", 2);
            String rest = action.length > 1 ? action[1] : "";
            switch (action[0]) {
                case "say" -> connection.sendChat(rest);
                case "chat" -> {
                    String[] chat = rest.split("\\s+", 2);
                    connection.handlePlayerChat(new GameProfile(chat[0]), chat.length > 1 ? chat[1] : "");
                }
                case "game" -> connection.handleSystemChat(Component.literal(rest));
                case "wait" -> Thread.sleep(Long.parseLong(rest));
                // Ticks and HUD renders happen only here, one each per line; in the game, ticks
                // run twenty a second and the HUD renders every frame.
                case "hud" -> {
                    ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
                    HudElementRegistry.renderAll(new GuiGraphicsExtractor(), new DeltaTracker() {
                    });
                }
                case "" -> {
                }
                default -> System.err.println("Unknown action: " + action[0]);
            }
        }
    }
}
