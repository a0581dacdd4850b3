package seltato;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * An uploaded file that was streamed into a file under the content directory; its content is read
 * from that file when a handler asks for it.
 */
public class FilePart extends HttpResponse
{
	private final File file;
	private final long length;
	private final boolean temporary;
	private final byte[] digest;
	private final HashAlgorithm digestAlgorithm;

	public FilePart( File file, long length, boolean temporary, String fieldName, String contentType, byte[] digest, HashAlgorithm digestAlgorithm)
	{
		super( null, file.lastModified(), null, fieldName, contentType, null);
		this.file = file;
		this.length = length;
		this.temporary = temporary;
		this.digest = digest;
		this.digestAlgorithm = digestAlgorithm;
	}

	@Override
	public byte[] getContent()
	{
		try
		{
			return Files.readAllBytes( file.toPath());
		}
		catch( IOException e)
		{
			throw new UncheckedIOException( "Cannot read the uploaded file " + file.getAbsolutePath(), e);
		}
	}

	@Override
	public int getLength()
	{
		return (int) length;
	}

	public File getFile()
	{
		return file;
	}

	public boolean isTemporary()
	{
		return temporary;
	}

	public byte[] getDigest()
	{
		return digest;
	}

	public HashAlgorithm getDigestAlgorithm()
	{
		return digestAlgorithm;
	}
}
