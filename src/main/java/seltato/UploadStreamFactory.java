package seltato;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Random;

/**
 * Chooses how an uploaded MIME part is stored: streamed to S3 when an S3 client is available,
 * otherwise into a temporary file under the configured content directory.
 */
public class UploadStreamFactory implements MessageHandler
{
	private String contentDir;
	private RequestContext context;
	private S3Config s3Config;

	
	public UploadStreamFactory( RequestContext context, S3Config s3Config)
	{
		this.context = context;
		this.s3Config = s3Config;
		this.contentDir = context.getSettings().getTransferredFilesContentDir();
		// Fails at construction rather than at the first upload when the directory is not
		// configured.
		Objects.requireNonNull( this.contentDir, "No directory to store the content of the transferred files has been configured."
													+ " Property secsignidportal.transferredfiles.contentdir must have a value.");
	}
	
	
	@Override
	public ResponseMessage handle( RequestMessage requestMessage, RequestParams requestParams) throws IOException
	{
		CryptoKey cryptoKey = null;
		byte[] cryptoIv = null;
		
		// With an S3 config, the key and a fresh random IV are created even if no client is
		// returned, so the file fallback is then encrypted. Without a config both stay null and
		// the file holds plaintext.
		if( null != s3Config)
		{
			// Get the temporary encryption key to encrypt the file upload and generate a random IV:
			cryptoKey = s3Config.getCryptoKey();
			
			cryptoIv = new byte[cryptoKey.getIvLength()];
			RequestContext.getRandom().nextBytes( cryptoIv);

			// Use a streaming S3 upload if an S3 client is available:
			AmazonS3 s3Client = s3Config.createClient( false);
			if( null != s3Client)
			{
				// Generate a temporary Amazon object key name for the uploaded file:
				String objectKey = "temp-upload-" + randomName();
				
				// Use the request message as a streaming MIME part:
				return new S3MultipartUploadPart( requestMessage,
		                                       contentDir,
		                                       cryptoKey,
		                                       cryptoIv,
		                                       s3Client,
		                                       s3Config.getBucketName(),
		                                       objectKey);
			}
		}
		
		// Either no encryption key or specification of an S3 bucket: Stream the multipart upload into a temporary file before further processing it:
		File file = createTempFile();
		
		return new FileUploadPart( requestMessage, file, cryptoKey, cryptoIv);
	}
	
	
	public File createTempFile() throws IOException
	{
		Log.trace( "Creating a temporary file for the uploaded file in " + contentDir);
		return File.createTempFile( "upload-", ".tmp", new File(contentDir));
	}
	
	
	private static String randomName()
	{
		// Builds 30 characters from 36 symbols, 0-9 then a-z: value 7 gives '7', 10 gives 'a' and
		// 35 gives 'z'.
		final int NAME_LENGTH = 30;

		Random random = RequestContext.getRandom();
		char[] nameChars = new char[NAME_LENGTH];
		for( int charIndex = 0; charIndex < NAME_LENGTH; charIndex++)
		{
			int charValue = random.nextInt( 36);
			
			if( charValue < 10)
			{
				nameChars[charIndex] = (char) ((int) '0' + charValue);
			}
			else
			{
				nameChars[charIndex] = (char) ((int) 'a' + (charValue - 10));
			}
		}
		return new String( nameChars);
	}
}
