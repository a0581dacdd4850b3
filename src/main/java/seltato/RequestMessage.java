package seltato;

import java.io.Serializable;

/**
 * The header of one MIME part of a multipart upload: the form field it belongs to and the type of
 * its content.
 */
public class RequestMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fieldName;
	private final String contentType;

	public RequestMessage( String fieldName, String contentType)
	{
		this.fieldName = fieldName;
		this.contentType = contentType;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public String getContentType()
	{
		return contentType;
	}
}
