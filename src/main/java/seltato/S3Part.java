package seltato;

/**
 * An uploaded file that was streamed into an S3 multipart upload: the object key names it in the
 * bucket.
 */
public class S3Part extends HttpResponse
{
	private final String objectKey;
	private final long length;
	private final boolean temporary;
	private final byte[] digest;
	private final HashAlgorithm digestAlgorithm;

	public S3Part( String objectKey, long length, boolean temporary, String fieldName, String contentType, byte[] digest, HashAlgorithm digestAlgorithm)
	{
		super( null, 0L, null, fieldName, contentType, null);
		this.objectKey = objectKey;
		this.length = length;
		this.temporary = temporary;
		this.digest = digest;
		this.digestAlgorithm = digestAlgorithm;
	}

	@Override
	public int getLength()
	{
		return (int) length;
	}

	public String getObjectKey()
	{
		return objectKey;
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
