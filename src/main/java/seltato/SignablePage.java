package seltato;

import java.io.InputStream;

/**
 * A page to be signed: a document file or a text, its data in memory or as a stream, and the
 * signature made over it.
 */
public class SignablePage
{
	private String path;

	private String name;

	private byte[] data;

	private InputStream inputStream;

	private PageType type;

	private String purpose;

	private boolean multipleSignatures;

	private byte[] signature;

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public void setType(PageType type)
	{
		this.type = type;
	}

	/** Whether the page is a document file, not a text of the program. */
	public boolean isFileBased()
	{
		return path != null && type != PageType.TEXT;
	}

	public void setPurpose(String purpose)
	{
		this.purpose = purpose;
	}

	public void setMultipleSignatures(boolean multipleSignatures)
	{
		this.multipleSignatures = multipleSignatures;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}
}
