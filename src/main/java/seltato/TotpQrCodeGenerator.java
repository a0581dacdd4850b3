package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * The QR code an authenticator app scans to take over the TOTP secret of a SecSign ID (key URI
 * format otpauth://totp/...).
 */
public final class TotpQrCodeGenerator {

	private TotpQrCodeGenerator() {
	}

	/**
	 * @return the QR code as Base64-encoded PNG
	 * @throws RestException when the SecSign ID has no TOTP secret or the image can't be made
	 */
	public static String createQrCode(SecSignID secSignId, RequestContext requestContext, Connection connection) throws RestException {
		Object secret = secSignId.getAttribute("totpSecret");
		if (secret == null) {
			throw new RestException("The SecSign ID '" + secSignId.getUserName() + "' has no TOTP secret", 400);
		}
		String uri = "otpauth://totp/" + URLEncoder.encode(secSignId.getUserName(), StandardCharsets.UTF_8).replace("+", "%20")
				+ "?secret=" + URLEncoder.encode(secret.toString(), StandardCharsets.UTF_8);
		BufferedImage image = QrCodeGenerator.generate(uri);
		if (image == null) {
			throw new RestException("Failed to create the TOTP QR code");
		}
		try {
			return Base64Codec.encode(ImageEncoder.encode(image));
		} catch (IOException e) {
			throw new RestException("Failed to create the TOTP QR code", e);
		}
	}
}
