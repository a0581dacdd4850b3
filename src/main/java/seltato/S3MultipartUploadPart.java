package seltato;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Represents a file uploaded as a MIME part which is streamed into an Amazon S3 multipart upload.
 */
public class S3MultipartUploadPart extends ResponseMessage
{
	private static final long serialVersionUID = -9178002698939913634L;

	private String tempDir;
	private CryptoKey cryptoKey;
	private byte[] cryptoIv;
	private AmazonS3 s3Client;
	private String bucketName;
	private String objectKey;
	private long byteCount;
	
	
	/**
	 * Content is always encrypted here. Unlike FileUploadPart, there is no plaintext path.
	 */
	public S3MultipartUploadPart( RequestMessage requestHeader, String tempDir, CryptoKey cryptoKey, byte[] cryptoIv, AmazonS3 s3Client, String bucketName, String objectKey)
	{
		super( requestHeader);
		this.tempDir = tempDir;
		this.cryptoKey = cryptoKey;
		this.cryptoIv = cryptoIv;
		this.s3Client = s3Client;
		this.bucketName = bucketName;
		this.objectKey = objectKey;
	}
	
	
	/**
	 * Consumes the content of this MIME part in an AWS S3 multipart upload and computes a digest of the uploaded data and stores it as a MIME part.
	 * Uses a fixed part size.
	 */
	@Override
	public void streamContent( BufferedInputStream in, RequestParams paramMap) throws IOException
	{
		CipherEncryptStream encryptStream;
		
		try
		{
			encryptStream = new CipherEncryptStream( null, this.cryptoKey, this.cryptoIv, true, false);
		}
		catch( Exception e)
		{
			Log.error( e);
			throw new IOException( "Could not prepare a stream to encrypt the content of a MIME part upload for S3 upload: " + e.getMessage());
		}
		
		Log.trace( "Initiating a multipart upload to the temporary Amazon S3 object key " + this.objectKey + ".");
		
		InitiateMultipartUploadRequest initiateRequest = new InitiateMultipartUploadRequest( this.bucketName, this.objectKey);
		InitiateMultipartUploadResult initiateResponse = this.s3Client.initiateMultipartUpload( initiateRequest);
		String uploadId = initiateResponse.getUploadId();
		
		Sha256Digest digestAlgorithm = new Sha256Digest();
		// S3 part numbers start at 1 and rise by one per part.
		int partNumber = 1;
		LinkedList<PartUploader> uploadThreadList = new LinkedList<>();
		boolean lastPart = false;
		
		while( !lastPart)
		{
			OutputStream out = null;
			File tempFile = null;
			try
			{
				// Create a new file to hold the current part:
				// One continuous ciphertext is split into one temporary file per part. The S3
				// object is the concatenation of these files in part-number order.
				tempFile = File.createTempFile( "upload-", ".tmp", new File( this.tempDir));

				Log.trace( "Streaming part " + partNumber + " of an uploaded file to the temporary file: " + tempFile.getAbsolutePath());
				out = new BufferedOutputStream( new FileOutputStream( tempFile));
				
				// Attach the current part file's output stream to the encryption stream.
				// TODO: Check behavior of an encryption stream attached to multiple output streams one after the other.
				encryptStream.attachOutput( out);
				
				// Copy the given number of bytes from the unencrypted input stream to the given encryption stream and the digest. Do NOT close the encryption stream:
				long partBytes = StreamCopier.copy( in, encryptStream, 5 * 1024 * 1024, false, digestAlgorithm);
				
				this.byteCount += partBytes;
				
				// Each part reads 5 MiB (5,242,880 bytes) of plaintext, because S3 requires every
				// part but the last to be at least 5 MiB. A short read marks the end: 12 MiB gives
				// parts of 5, 5 and 2 MiB. Exactly 10 MiB gives a third part with no plaintext,
				// holding only what closing the encryption stream writes.
				if( partBytes < 5 * 1024 * 1024)
				{
					lastPart = true;
					
					Log.trace( "Received the final " + partBytes + " bytes of the uploaded file.");

					// Now, the encryption stream must be closed to write the authentication tag at the end of the encrypted file.
					encryptStream.close();
				}
				
				// Close the current temporary file.
				out.close();
				
				Log.trace( "Streamed " + partBytes
								+ " bytes into the encryption stream leading to the temporary file for S3 upload.");

				UploadPartRequest uploadRequest = new UploadPartRequest();
				uploadRequest.setBucketName( this.bucketName);
				uploadRequest.setKey( this.objectKey);
				uploadRequest.setPartNumber( partNumber);
				uploadRequest.setUploadId( uploadId);
				uploadRequest.setFile( tempFile);
				// The size is taken from the file, which holds ciphertext, not from partBytes.
				uploadRequest.setPartSize( tempFile.length());
				uploadRequest.setLastPart( lastPart);
				
				// Start a new thread dispatching the upload to the Amazon S3 object store:
				PartUploader uploader = new PartUploader( uploadRequest);
				uploadThreadList.add( uploader);
				// Every part gets its own thread, so uploads run while later parts are still being
				// read.
				uploader.start();
				
				partNumber++;
			}
			catch( Exception e)
			{
				Log.error( e);
				if( out != null)
				{
					try
					{
						out.close();
					}
					catch( IOException closeException)
					{
						Log.error( closeException);
					}
				}
				if( tempFile != null)
				{
					tempFile.delete();
				}
				throw new IOException( "Could not encrypt the temporary MIME part upload file for S3: " + e.getMessage());
			}
		}

		// The digest is complete once the last part has been read and does not wait for the
		// uploads.
		this.digest = digestAlgorithm.getDigestBytes();
		this.digestAlgorithm = digestAlgorithm;
		
		// Collect the Amazon partial multiparts waiting for the upload threads to finish:
		LinkedList<PartETag> partETagList = new LinkedList<>();
		// Joining in list order keeps partETagList in ascending part-number order, which
		// completion requires. The join also makes each thread's partETag visible here.
		for( PartUploader uploader : uploadThreadList)
		{
			Log.trace( "Waiting for " + uploader.getPartNumber() + ". part to finish uploading into S3.");
				
			try
			{
				uploader.join();
			}
			catch(InterruptedException e)
			{
				throw new IOException( "Interrupted while waiting for the S3 upload of part " + uploader.getPartNumber() + " to finish: " + e.getMessage());
			}
			
			if( uploader.failure != null)
			{
				Log.error( uploader.failure);
				throw new IOException( "Could not upload part " + uploader.getPartNumber() + " to Amazon S3: " + uploader.failure.getMessage(), uploader.failure);
			}
			
			partETagList.add( uploader.getPartETag());
		}
		
		Log.trace( "Completing the multipart upload to Amazon S3.");
		
		CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest( this.bucketName, this.objectKey, uploadId, partETagList);
		try
		{
			this.s3Client.completeMultipartUpload( completeRequest);
		}
		catch( Exception e)
		{
			Log.error( e);
			throw new IOException( "Could not complete the Amazon S3 multipart upload: " + e.getMessage());
		}

		Log.trace( "Multipart upload to Amazon S3 completed.");
	}
	
	
	/**
	 * Uploads one part on its own thread and deletes the part file only once uploadPart has returned or thrown.
	 */
	private class PartUploader extends Thread
	{
		private UploadPartRequest request;
		private PartETag partETag;
		private Exception failure;
		
		
		private PartUploader(UploadPartRequest uploadRequest)
		{
			super();
			setName( "S3Uploader-" + ThreadIds.idOf( this) + ">" + ThreadIds.nextId());
			this.request = uploadRequest;
		}
		
		
		public PartETag getPartETag()
		{
			return this.partETag;
		}
		
		
		public int getPartNumber()
		{
			return this.request.getPartNumber();
		}

		
		@Override
		public void run()
		{
			Log.trace( "Uploading part " + this.request.getPartNumber() + " to Amazon S3.");
			// If uploadPart throws, the exception is kept for the waiting thread and partETag
			// stays null.
			try
			{
				partETag = s3Client.uploadPart( this.request).getPartETag();
			}
			catch( Exception e)
			{
				this.failure = e;
			}
			
			// Delete the temporary file of the uploaded part:
			File tempFile = this.request.getFile();
			Log.trace( "Deleting the temporary file " + tempFile.getAbsolutePath() + " since its upload to S3 is complete.");
			tempFile.delete();
		}
	}
	
	
	public long getByteCount()
	{
		return this.byteCount;
	}
	
	
	@Override
	public HttpResponse toUploadPart()
	{
		return new S3Part( this.objectKey, getByteCount(), true, getFieldName(), getContentType(), this.digest, this.digestAlgorithm);
	}


	@Override
	public byte[] getDigest()
	{
		return this.digest;
	}
}
