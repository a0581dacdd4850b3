package seltato;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * One uploaded MIME part on its way into storage: a subclass streams the content where it is kept
 * and hands the stored part on as an upload part. The digest covers the content as it was read.
 */
public abstract class ResponseMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final RequestMessage requestHeader;
	protected byte[] digest;
	protected transient HashAlgorithm digestAlgorithm;

	protected ResponseMessage( RequestMessage requestHeader)
	{
		this.requestHeader = requestHeader;
	}

	/**
	 * Reads the content of the part from the request and stores it.
	 */
	public abstract void streamContent( BufferedInputStream in, RequestParams paramMap) throws IOException;

	/**
	 * The stored part, as the handlers of the request take an uploaded file.
	 */
	public abstract HttpResponse toUploadPart();

	public byte[] getDigest()
	{
		return digest;
	}

	public String getFieldName()
	{
		return requestHeader.getFieldName();
	}

	public String getContentType()
	{
		return requestHeader.getContentType();
	}
}
