package seltato;

/**
 * A page of a document to be signed: its id, its data, and the signature and signed document made
 * over it.
 */
public interface DocumentPage
{
	String getPageId();

	byte[] getData();

	void setData(byte[] data);

	byte[] getSignature();

	void setSignature(byte[] signature);

	byte[] getSignedDocument();

	void setSignedDocument(byte[] signedDocument);

	/** The hash of the page as its file holds it now. */
	byte[] getHash();

	/** The SHA-256 digest of the page's data. */
	byte[] getDocumentHash();

	/** The signed document where the signature is included in it (ORS data). */
	byte[] getOrsData();
}
