/*
 * Decodes an in-memory GIF into full-canvas ARGB frames with their delays in milliseconds. The
 * logical screen size from the stream metadata sets the canvas. Each frame's image is drawn onto
 * that canvas at its offset, and a copy is stored. The frame's disposal method is then applied
 * before the next frame is drawn. Size checks from MediaLoader run on the screen and on each frame
 * before any pixels are allocated, and the loop keeps the total pixels of all stored copies within
 * MediaLoader.MAX_PIXELS.
 */
package ru.norlanor.picchat;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public final class GifDecoder {
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

    private GifDecoder() {
    }

    // Frames as shown: each one drawn over the canvas that the frames before it left
    public static List<DecodedFrame> decode(byte[] bytes, int maxFrames) throws IOException {
        List<DecodedFrame> frames = new ArrayList<>();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // Input the GIF reader cannot recognise, such as PNG bytes, gives an empty list rather
            // than an exception.
            if (!reader.getOriginatingProvider().canDecodeInput(input)) {
                return frames;
            }
            // Leaving seekForwardOnly and ignoreMetadata off lets the loop read images by index
            // and still parse each frame's metadata after its pixels.
            reader.setInput(input, false, false);

            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata().getAsTree(STREAM_FORMAT), "LogicalScreenDescriptor");
            int width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
            int height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
            // The declared screen is checked before the canvas is allocated, so a header claiming
            // a huge screen fails before that memory is taken.
            MediaLoader.checkPixelCount(width, height);
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            // Each frame kept is a copy of the canvas: stop before they pass the limit
            for (int index = 0; index < maxFrames && (long) width * height * (index + 1) <= MediaLoader.MAX_PIXELS; index++) {
                BufferedImage image;
                try {
                    // Each frame's own size is checked too, before its pixels are decoded.
                    MediaLoader.checkPixelCount(reader.getWidth(index), reader.getHeight(index));
                    image = reader.read(index);
                } catch (IndexOutOfBoundsException lastFrameRead) {
                    break;
                }

                IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(index).getAsTree(IMAGE_FORMAT);
                IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
                IIOMetadataNode control = child(metadata, "GraphicControlExtension");
                int x = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int y = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                // A frame without a GraphicControlExtension is handled as disposal none with no
                // delay.
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
                // GIF delays are in hundredths of a second, so a delayTime of 5 becomes 50 ms.
                int delayMs = control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;

                // restoreToPrevious needs the canvas as it was before this frame, so it must be
                // copied before the drawing below.
                BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                Graphics2D graphics = canvas.createGraphics();
                graphics.drawImage(image, x, y, null);
                graphics.dispose();
                // A copy is stored because the canvas keeps changing, and the returned frames must
                // not change with it.
                frames.add(new DecodedFrame(copy(canvas), delayMs));

                // Disposal runs only after the frame is stored. restoreToBackgroundColor clears
                // just this frame's rectangle to transparent, restoreToPrevious swaps in the saved
                // canvas, and any other method leaves the pixels for the next frame to draw over.
                if (disposal.equals("restoreToBackgroundColor")) {
                    graphics = canvas.createGraphics();
                    graphics.setComposite(AlphaComposite.Clear);
                    graphics.fillRect(x, y, image.getWidth(), image.getHeight());
                    graphics.dispose();
                } else if (previous != null) {
                    canvas = previous;
                }
            }
        } finally {
            reader.dispose();
        }
        return frames;
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        // Gives the first descendant with this tag, or null when there is none; only the
        // GraphicControlExtension lookup is checked for null.
        return (IIOMetadataNode) parent.getElementsByTagName(name).item(0);
    }

    private static BufferedImage copy(BufferedImage source) {
        // Draws into a fresh ARGB image, so later drawing on the source does not change the copy.
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return result;
    }
}
