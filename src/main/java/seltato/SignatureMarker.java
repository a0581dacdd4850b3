package seltato;

import java.nio.charset.StandardCharsets;

/**
 * The keyword that a PDF holding a signature dictionary contains.
 */
public final class SignatureMarker {

	/** The name of the signature dictionary type, "/Sig". */
	public static final byte[] SIG_KEYWORD = "/Sig".getBytes(StandardCharsets.US_ASCII);

	private SignatureMarker() {
	}
}
