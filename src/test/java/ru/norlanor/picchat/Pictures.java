/*
 * Builds image bytes for the tests with ImageIO: solid RGB images, PNG encoding, multi-frame GIFs
 * with fixed per-frame metadata, and copies of a PNG or GIF with a header patched to claim another
 * size. The patched copies keep their small pixel data, so they exercise limits that are checked
 * against the declared size before decoding. GIF output uses the same metadata format names that
 * GifDecoder parses.
 */
package ru.norlanor.picchat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

// Pictures that the tests make: a solid image, as PNG or as GIF frames, and their headers declaring another size
final class Pictures {
    /**
     * Hundredths of a second; GifDecoder turns this into 50 ms.
     */
    static final int GIF_DELAY_CS = 5;

    private Pictures() {
    }

    static BufferedImage solid(int width, int height, Color color) {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    // Every frame after the first is placed at (offset, offset); each is shown GIF_DELAY_CS hundredths of a second
    static byte[] gif(int offset, BufferedImage... frames) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(stream);
            // With no stream metadata the writer takes the logical screen from the first frame,
            // which is why GifDecoderTest sees a 40x30 canvas.
            writer.prepareWriteSequence(null);
            for (int index = 0; index < frames.length; index++) {
                BufferedImage frame = frames[index];
                // Starts from the writer's default metadata for this image type, so fields not set
                // below, such as the colour table, stay consistent, and then merges only the nodes
                // built here.
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                IIOMetadataNode root = new IIOMetadataNode("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = new IIOMetadataNode("ImageDescriptor");
                // The first frame always sits at the origin, so the offset only moves later
                // frames.
                descriptor.setAttribute("imageLeftPosition", String.valueOf(index == 0 ? 0 : offset));
                descriptor.setAttribute("imageTopPosition", String.valueOf(index == 0 ? 0 : offset));
                descriptor.setAttribute("imageWidth", String.valueOf(frame.getWidth()));
                descriptor.setAttribute("imageHeight", String.valueOf(frame.getHeight()));
                descriptor.setAttribute("interlaceFlag", "FALSE");
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                // doNotDispose leaves each frame on the canvas, so later frames are drawn over
                // earlier ones.
                control.setAttribute("disposalMethod", "doNotDispose");
                control.setAttribute("userInputFlag", "FALSE");
                // No transparent index is used, so every pixel of a frame covers what lies under
                // it.
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", String.valueOf(GIF_DELAY_CS));
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(descriptor);
                root.appendChild(control);
                metadata.mergeTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return output.toByteArray();
    }

    static byte[] pngDeclaring(byte[] png, int width, int height) {
        byte[] bytes = png.clone();
        // In a PNG the 8-byte signature comes first. The IHDR length is at 8, its type at 12, and
        // its width and height at 16 and 20, all big-endian as ByteBuffer writes by default.
        ByteBuffer header = ByteBuffer.wrap(bytes).putInt(16, width).putInt(20, height);
        CRC32 crc = new CRC32();
        // The IHDR CRC covers the 4-byte type and the 13 data bytes, 17 bytes from offset 12, and
        // is stored right after them at 29, so the patched header still matches its CRC.
        crc.update(bytes, 12, 17);
        header.putInt(29, (int) crc.getValue());
        return bytes;
    }

    static byte[] gifDeclaring(byte[] gif, int width, int height) {
        byte[] bytes = gif.clone();
        // GIF screen width and height are 16-bit little-endian values at offsets 6 and 8, after
        // the 6-byte signature. The short cast keeps the low 16 bits, so 65535 is written as
        // intended, and GIF has no checksum to update.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putShort(6, (short) width).putShort(8, (short) height);
        return bytes;
    }
}
