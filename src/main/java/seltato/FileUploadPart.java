package seltato;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a file uploaded as a MIME part.
 */
public class FileUploadPart extends ResponseMessage
{
	private static final long serialVersionUID = -5798937204382453864L;

	private CryptoKey cryptoKey;
	private byte[] cryptoIv;
	private File tempFile;
	private long byteCount;
	
	
	/**
	 * A null key or IV makes streamContent write the upload unencrypted.
	 */
	public FileUploadPart( RequestMessage requestHeader, File tempFile, CryptoKey cryptoKey, byte[] cryptoIv)
	{
		super( requestHeader);
		this.tempFile = tempFile;
		this.cryptoKey = cryptoKey;
		this.cryptoIv = cryptoIv;
	}
	
	
	/**
	 * Consumes the content of this MIME part in an input stream and stores the uploaded data in a temporary file and along the way computes a digest of the uploaded data.
	 */
	@Override
	public void streamContent( BufferedInputStream in, RequestParams paramMap) throws IOException
	{
		CipherEncryptStream encryptStream = null;
		if( (null != cryptoKey) && (null != cryptoIv))
		{
			try
			{
				encryptStream = new CipherEncryptStream( null, cryptoKey, cryptoIv, true, false);
			}
			catch( Exception e)
			{
				Log.error( e);
				throw new IOException( "Could not prepare a stream to encrypt the content of a MIME part upload into a file: " + e.getMessage());
			}
		}
		
		Sha256Digest digestAlgorithm = new Sha256Digest();
		OutputStream out = null;

		try
		{
			Log.trace( "Streaming an uploaded file to the temporary file: " + this.tempFile.getAbsolutePath());
			out = new BufferedOutputStream( new FileOutputStream( this.tempFile));
			
			// The encryption stream writes into out, so input passes through it instead of going
			// straight to the file.
			if( null != encryptStream)
			{
				encryptStream.attachOutput( out);
			}
			
			this.byteCount = StreamCopier.copy( in, ((null != encryptStream) ? encryptStream : out), digestAlgorithm);
			
			if( null != encryptStream)
			{
				// We have to close the encryption stream in order to write the authentication tag at the end of the file:
				encryptStream.close();
			}
			// Closed after the encryption stream so the authentication tag reaches the file before
			// the file is closed.
			out.close();
			
			// The digest covers the uploaded bytes as read from the input, before encryption.
			this.digest = digestAlgorithm.getDigestBytes();
			this.digestAlgorithm = digestAlgorithm;
			
			Log.trace( "Streamed " + this.byteCount + " bytes into the " + ((encryptStream != null) ? "encryption stream leading to the " : "") + "temporary file.");
		}
		catch( Exception e)
		{
			Log.error( e);
			if( null != out)
			{
				try
				{
					out.close();
				}
				catch( IOException closeError)
				{
					Log.error( closeError);
				}
			}
			throw new IOException( "Could not stream the temporary MIME part upload file: " + e.getMessage());
		}
	}
	
	
	/**
	 * Zero until streamContent has completed.
	 */
	public long getByteCount()
	{
		return this.byteCount;
	}
	
	
	@Override
	public HttpResponse toUploadPart()
	{
		return new FilePart( this.tempFile, getByteCount(), true, getFieldName(), getContentType(), this.digest, this.digestAlgorithm);
	}


	@Override
	public byte[] getDigest()
	{
		return this.digest;
	}
}
