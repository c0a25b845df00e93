/*
 * Checks GifDecoder on GIFs built by Pictures: compositing onto the shared canvas, delay
 * conversion, the maxFrames cap, non-GIF input, and the limits tied to the declared screen size.
 */
package ru.norlanor.picchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class GifDecoderTest {
    @Test
    void framesKeepTheCanvasAndStopAtTheCap() throws Exception {
        // The 10x10 red frame sits at (5,5) on the 40x30 blue canvas, so pixel (6,6) is red in the
        // second frame but still blue in the first.
        List<DecodedFrame> frames = GifDecoder.decode(Pictures.gif(5, Pictures.solid(40, 30, Color.BLUE), Pictures.solid(10, 10, Color.RED)), 70);
        assertEquals(2, frames.size());
        BufferedImage second = frames.get(1).image();
        assertEquals(BufferedImage.TYPE_INT_ARGB, second.getType());
        assertEquals(40, second.getWidth());
        assertEquals(30, second.getHeight());
        assertEquals(Color.BLUE.getRGB(), second.getRGB(0, 0));
        assertEquals(Color.RED.getRGB(), second.getRGB(6, 6));
        assertEquals(Color.BLUE.getRGB(), frames.get(0).image().getRGB(6, 6));
        assertEquals(Pictures.GIF_DELAY_CS * 10, frames.get(1).delayMs());

        BufferedImage frame = Pictures.solid(8, 8, Color.GREEN);
        // Three frames with maxFrames 2 give exactly two.
        assertEquals(2, GifDecoder.decode(Pictures.gif(0, frame, frame, frame), 2).size());

        assertTrue(GifDecoder.decode(Pictures.png(frame), 70).isEmpty());
    }

    @Test
    void declaredSizeBoundsTheDecodedPixels() throws Exception {
        BufferedImage frame = Pictures.solid(8, 8, Color.GREEN);
        byte[] gif = Pictures.gif(0, frame, frame);
        // At 65535x65535 the screen check throws. At 4100x4100 the canvas passes, but a second
        // copy would exceed the pixel total, so only one frame comes back.
        IOException tooLarge = assertThrows(IOException.class, () -> GifDecoder.decode(Pictures.gifDeclaring(gif, 65535, 65535), 70));
        assertEquals("Image is too large", tooLarge.getMessage());
        assertEquals(1, GifDecoder.decode(Pictures.gifDeclaring(gif, 4100, 4100), 70).size());
    }
}
