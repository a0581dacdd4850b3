/*
 * Holds the outcome of a signature check: one DocumentSigCheckResult per document plus a status
 * code and message, all null until set.
 */
package welroren.secpki.bo;

public class ResVerifySignature implements java.io.Serializable
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * The setter and getter pass the array itself, so later changes to its elements show in this
	 * object.
	 */
	private DocumentSigCheckResult[] documentSigCheckResult;
	private Integer statusCode;
	private String statusMsg;

	public DocumentSigCheckResult[] getDocumentSigCheckResult()
	{
		return documentSigCheckResult;
	}

	public Integer getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}

	public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult)
	{
		this.documentSigCheckResult = documentSigCheckResult;
	}

	public void setStatusCode(Integer statusCode)
	{
		this.statusCode = statusCode;
	}
}
