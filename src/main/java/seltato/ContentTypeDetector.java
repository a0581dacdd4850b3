package seltato;

/**
 * Recognises document types by their first bytes.
 */
public class ContentTypeDetector
{
	/** The DER encoding of the object identifier 1.2.840.113549.1.7.2 (CMS signed data). */
	private static final byte[] SIGNED_DATA_OID = { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x02 };

	public static boolean isPdf(byte[] data)
	{
		return null != data && data.length >= 5 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F' && data[4] == '-';
	}

	/**
	 * Whether the data is a DER encoded CMS ContentInfo of signed data, or, where the data are not DER,
	 * whether the given MIME type names a PKCS#7 signature.
	 */
	public static boolean isCmsSignature(byte[] data, String contentType)
	{
		if (null != data && data.length > 2 && data[0] == 0x30)
		{
			int lengthBytes = (data[1] & 0x80) == 0 ? 0 : data[1] & 0x7f;
			int start = 2 + lengthBytes;
			if (data.length < start + SIGNED_DATA_OID.length)
				return false;
			for (int i = 0; i < SIGNED_DATA_OID.length; i++)
				if (data[start + i] != SIGNED_DATA_OID[i])
					return false;
			return true;
		}
		return null != contentType && contentType.toLowerCase().contains("pkcs7-signature");
	}
}
