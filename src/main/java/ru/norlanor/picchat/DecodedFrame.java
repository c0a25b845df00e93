/*
 * One decoded picture frame with its display delay in milliseconds.
 */
package ru.norlanor.picchat;

import java.awt.image.BufferedImage;

public record DecodedFrame(BufferedImage image, int delayMs) {
}
