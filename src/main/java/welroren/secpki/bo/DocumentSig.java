/*
 * Carries one document and its signature, with a file name, description, OCSP responses and a
 * format type, as a Serializable value passed in a ReqVerifySignature. Unlike the Entity classes
 * beside it, it has no attribute list.
 */
package welroren.secpki.bo;

public class DocumentSig implements java.io.Serializable
{
	private static final long serialVersionUID = 20240101001L;

	private String description;
	private String signatureFileName;
	private byte[] signature;
	private byte[] document;
	/**
	 * One byte array per OCSP response; the outer array stays null until setOcspResponses is
	 * called.
	 */
	private byte[][] ocspResponses;
	private Integer signatureFormatType;

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	public void setSignatureFileName(String signatureFileName)
	{
		this.signatureFileName = signatureFileName;
	}

	public void setDocument(byte[] document)
	{
		this.document = document;
	}

	public void setOcspResponses(byte[][] ocspResponses)
	{
		this.ocspResponses = ocspResponses;
	}

	public void setSignatureFormatType(Integer signatureFormatType)
	{
		this.signatureFormatType = signatureFormatType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getDocument()
	{
		return document;
	}

	public String getSignatureFileName()
	{
		return signatureFileName;
	}
}
