package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A signature process of the sign-me service as it answers: the process ID and the result of each
 * document it signs.
 */
public class SignatureProcessResult {

	private final String processId;
	private final List<ItemProcessingResult> items = new ArrayList<>();

	/** Reads the element "signatureProcess" of an answer: "id" and one "item" per document. */
	public SignatureProcessResult(ParsedSignature node) throws ParseException {
		this.processId = SignMeIdentProcess.text(node, "id");
		for (ParsedSignature item : node.getChildren("item")) {
			items.add(new ItemProcessingResult(item));
		}
	}

	/** The ID of the signature process. */
	public String getProcessId() {
		return processId;
	}

	/** The results of the documents, in the order of the process. */
	public List<ItemProcessingResult> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return processId;
	}
}
