// Stand-in for the host (Minecraft): a decoded picture ready for a texture.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage {
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps only the size; Minecraft's NativeImage also holds the pixels.
     */
    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) {
            throw new IOException("Not a PNG image");
        }
        return new NativeImage(image.getWidth(), image.getHeight());
    }
}
