package seltato;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A signed document as the signer's dialogs see it: the readers of its signatures, the signature and
 * signer chosen in them, a timestamp or certificates given beside them, and the OCSP responses
 * that the checks gathered.
 */
public class SignatureObject
{
	private final List<EntryReader> signatures;
	private final CertificateParser[] certificates;
	private final byte[] timestampBytes;
	private final byte[] timestampDataBytes;
	private int signatureIndex;
	private int signerIndex;
	private boolean autoOcsp;
	/** The certificate chosen to check in place of the signer's, null for the signer's. */
	protected Certificate signerCertificate;
	private final Map<Certificate, byte[]> ocspResponses = new LinkedHashMap<>();
	private boolean ocspChecked;
	private boolean ocspManual;
	private boolean signatureValid;

	/**
	 * @param signatures the readers of the signatures, empty where only certificates or a timestamp are given
	 * @param certificates certificates given without a signature, may be null
	 * @param timestampBytes a timestamp token given without a signature, may be null
	 * @param timestampDataBytes the data that the timestamp stamps, may be null
	 */
	public SignatureObject(List<EntryReader> signatures, CertificateParser[] certificates, byte[] timestampBytes, byte[] timestampDataBytes)
	{
		this.signatures = signatures;
		this.certificates = certificates;
		this.timestampBytes = timestampBytes;
		this.timestampDataBytes = timestampDataBytes;
	}

	/** The reader of the chosen signature, null where there is no signature. */
	public EntryReader getEntryReader() throws ParseException
	{
		if (signatures.isEmpty())
			return null;
		if (signatureIndex >= signatures.size())
			throw new ParseException("There is no signature " + signatureIndex + ".", signatureIndex);
		return signatures.get(signatureIndex);
	}

	public int getSignatureCount()
	{
		return signatures.size();
	}

	public int getSignatureIndex()
	{
		return signatureIndex;
	}

	public void setSignatureIndex(int signatureIndex)
	{
		this.signatureIndex = signatureIndex;
	}

	public int getSignerIndex()
	{
		return signerIndex;
	}

	public void setSignerIndex(int signerIndex)
	{
		this.signerIndex = signerIndex;
	}

	public Certificate getSignerCertificate()
	{
		return signerCertificate;
	}

	public CertificateParser[] getCertificates()
	{
		return certificates;
	}

	public byte[] getTimestampBytes()
	{
		return timestampBytes;
	}

	public byte[] getTimestampDataBytes()
	{
		return timestampDataBytes;
	}

	/** The time at which a signature without a time of its own is checked: now. */
	public Date getDefaultSigningTime()
	{
		return new Date();
	}

	public boolean isAutoOcsp()
	{
		return autoOcsp;
	}

	public void setAutoOcsp(boolean autoOcsp)
	{
		this.autoOcsp = autoOcsp;
	}

	public void setOcspResponse(Certificate certificate, byte[] response)
	{
		ocspResponses.put(certificate, response);
	}

	public void setOcspStatus(boolean checked, boolean manual)
	{
		ocspChecked = checked;
		ocspManual = manual;
	}

	/** Reads again whether the chosen signer's signature is valid. */
	public void updateSignatureState()
	{
		try
		{
			EntryReader reader = getEntryReader();
			signatureValid = reader != null && reader.isValid(signerIndex);
		}
		catch (ParseException e)
		{
			Log.warn("Cannot read the signature: " + e.getMessage());
			signatureValid = false;
		}
	}
}
