package seltato;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes images for sending to a browser.
 */
public final class ImageEncoder {

	private ImageEncoder() {
	}

	/** @return the image as PNG */
	public static byte[] encode(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "png", out)) {
			throw new IOException("No PNG writer available");
		}
		return out.toByteArray();
	}
}
