// Stand-in for the host (Minecraft): the GUI renderer. It draws nothing and prints each call instead.
package net.minecraft.client.gui;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    /**
     * Corners print as passed, while the game's fill swaps reversed corners first, so a trace here
     * can show x1 greater than x2.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        print("fill", x1, y1, x2, y2, hex(color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        print("outline", x, y, width, height, hex(color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        print("text", '"' + text + '"', x, y, hex(color), shadow);
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        print("blit", pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    private void innerBlit(String pipeline, Identifier texture, int x1, int x2, int y1, int y2, float u1, float u2, float v1, float v2, int color) {
        print("innerBlit", pipeline, texture, x1, x2, y1, y2, u1, u2, v1, v2, hex(color));
    }

    private static String hex(int color) {
        return String.format("0x%08X", color);
    }

    private static void print(String call, Object... arguments) {
        System.out.println("[hud] " + call + Arrays.stream(arguments).map(String::valueOf).collect(Collectors.joining(", ", "(", ")")));
    }
}
