/*
 * Holds one frame: texture identifier, pixel size and millisecond delay.
 */
package ru.norlanor.picchat;

import net.minecraft.resources.Identifier;

public record TextureFrame(Identifier textureId, int width, int height, int delayMs) {
}
