package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A page to be signed: a document file or a text, its data in memory or as a stream, and the
 * signature made over it.
 */
public class SignablePage implements DocumentPage
{
	private String path;

	private String name;

	private byte[] data;

	private InputStream inputStream;

	private PageType type;

	private String purpose;

	private boolean multipleSignatures;

	private byte[] signature;

	private byte[] signedDocument;

	private String fileName;

	private String hashAlgorithm;

	private boolean signerCertIncluded;

	private int signatureFormatType;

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

	/** The page's id: its name. */
	public String getPageId()
	{
		return name;
	}

	public void setPageId(String pageId)
	{
		this.name = pageId;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setSignerCertIncluded(boolean signerCertIncluded)
	{
		this.signerCertIncluded = signerCertIncluded;
	}

	/** 3: the signature is to be included into the PDF page. */
	public void setSignatureFormatType(int signatureFormatType)
	{
		this.signatureFormatType = signatureFormatType;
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

	public byte[] getSignedDocument()
	{
		return signedDocument;
	}

	public void setSignedDocument(byte[] signedDocument)
	{
		this.signedDocument = signedDocument;
	}

	/** The SHA-256 digest of the page's file as it lies now; null for a page without a file. */
	public byte[] getHash()
	{
		try
		{
			return path == null ? null : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(path)));
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	public byte[] getDocumentHash()
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public byte[] getOrsData()
	{
		return signedDocument;
	}
}
