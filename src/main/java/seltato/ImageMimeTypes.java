package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Finds the MIME type of an image from the first bytes of its data.
 */
public final class ImageMimeTypes {

    private ImageMimeTypes() {
    }

    /** The MIME type of a PNG, JPEG, GIF, BMP or SVG image, or null for other data. */
    public static String detect(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        if (data[0] == 'B' && data[1] == 'M') {
            return "image/bmp";
        }
        String start = new String(data, 0, Math.min(data.length, 256), StandardCharsets.UTF_8).trim();
        if (start.startsWith("<svg") || (start.startsWith("<?xml") && start.contains("<svg"))) {
            return "image/svg+xml";
        }
        return null;
    }
}
