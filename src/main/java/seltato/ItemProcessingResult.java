package seltato;

import java.text.ParseException;
import java.util.Base64;

/**
 * The result of one document of a sign-me signature process: its state and, once signed, its
 * signature.
 */
public class ItemProcessingResult {

	private final ProcessStatus status;
	private final byte[] signature;

	/** Reads an element "item": "status" (a ProcessStatus name) and "signature" (Base64). */
	public ItemProcessingResult(ParsedSignature node) throws ParseException {
		String state = SignMeIdentProcess.text(node, "status");
		String value = SignMeIdentProcess.text(node, "signature");
		try {
			this.status = state == null ? null : ProcessStatus.valueOf(state.trim());
			this.signature = value == null ? null : Base64.getMimeDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid item of a signature process: " + e.getMessage(), 0);
		}
	}

	/** The state of the document in the process. */
	public ProcessStatus getStatus() {
		return status;
	}

	/** The signature of the document, null while it is not signed. */
	public byte[] getSignature() {
		return signature;
	}
}
