package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs pages with the signature key of the signer's session and its certificate chain: each page
 * gets a detached CMS SignedData (SHA-256) that holds the chain. The key is a soft key or one that
 * the card's JCA provider gives; the card itself is not driven here.
 */
public class SecSigner
{
	private static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
	private static final String DATA = "1.2.840.113549.1.7.1";
	private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
	private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	private static final String SHA256_WITH_ECDSA = "1.2.840.10045.4.3.2";

	private final PrivateKey key;

	private final X509Certificate[] chain;

	private final List<AttributeCertificate> attributeCertificates = new ArrayList<>();

	public SecSigner(PrivateKey key, X509Certificate[] chain)
	{
		this.key = key;
		this.chain = chain;
	}

	/** The certificates of the sign units: the signature certificate of the key. */
	public SignerCertificates initSignUnits(boolean login) throws SignException
	{
		try
		{
			return new SignerCertificates(chain[0].getEncoded(), null, null);
		}
		catch (GeneralSecurityException e)
		{
			throw new SignException(602, "The signer's certificate cannot be read: " + e.getMessage(), e);
		}
	}

	/** Adds an attribute certificate of the signer, given DER encoded. */
	public void setAttributeCertificate(byte[] encoded) throws SignException
	{
		try
		{
			attributeCertificates.add(new AttributeCertificate(new ByteArrayInputStream(encoded)));
		}
		catch (IOException | ParseException e)
		{
			throw new SignException(603, "The attribute certificate cannot be read: " + e.getMessage(), e);
		}
	}

	public int getAttributeCertCount() throws SignException
	{
		return attributeCertificates.size();
	}

	/**
	 * Signs each page over its data, or over its stream where it has no data, and sets its signature.
	 * The signers of this program pass null for the card's own parameters (async signatures, paths,
	 * URLs, single digests); the signatures are always detached.
	 */
	public void sign(SignablePage[] pages, byte[][] asyncSignatures, byte[] cardInput, byte[] rootUrl,
			byte[][] singleSignDigests, boolean detached) throws SignException
	{
		for (SignablePage page : pages)
		{
			try
			{
				page.setSignature(signedData(signatureValue(page)));
			}
			catch (GeneralSecurityException | IOException | ParseException e)
			{
				throw new SignException(601, "Could not sign " + page.getPath() + ": " + e.getMessage(), e);
			}
		}
	}

	private boolean isRsa()
	{
		return "RSA".equals(key.getAlgorithm());
	}

	private byte[] signatureValue(SignablePage page) throws GeneralSecurityException, IOException
	{
		Signature signature = Signature.getInstance(isRsa() ? "SHA256withRSA" : "SHA256withECDSA");
		signature.initSign(key);
		if (page.getData() != null)
		{
			signature.update(page.getData());
		}
		else
		{
			InputStream in = page.getInputStream();
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0;)
				signature.update(buffer, 0, n);
		}
		return signature.sign();
	}

	private static AsnSequence algorithm(String oid, boolean withNull)
	{
		AsnSequence algorithm = new AsnSequence(true);
		algorithm.add(Asn1ObjectId.of(oid));
		if (withNull)
			algorithm.add(Asn1Null.INSTANCE);
		return algorithm;
	}

	private byte[] signedData(byte[] signatureValue) throws GeneralSecurityException, IOException, ParseException
	{
		AsnSequence certificates = new AsnSequence(false);
		for (X509Certificate certificate : chain)
			certificates.add(new CertificateParser(certificate.getEncoded()));
		AsnSequence issuerAndSerial = new AsnSequence(true);
		issuerAndSerial.add(Asn1Parser.parse(chain[0].getIssuerX500Principal().getEncoded()));
		issuerAndSerial.add(new Asn1Integer(chain[0].getSerialNumber()));
		AsnSequence signerInfo = new AsnSequence(true);
		signerInfo.add(new Asn1Integer(BigInteger.ONE));
		signerInfo.add(issuerAndSerial);
		signerInfo.add(algorithm(SHA256, true));
		signerInfo.add(algorithm(isRsa() ? SHA256_WITH_RSA : SHA256_WITH_ECDSA, isRsa()));
		signerInfo.add(new Asn1OctetString(signatureValue));
		AsnSequence digestAlgorithms = new AsnSequence(false);
		digestAlgorithms.add(algorithm(SHA256, true));
		AsnSequence encapContent = new AsnSequence(true);
		encapContent.add(Asn1ObjectId.of(DATA));
		AsnSequence signerInfos = new AsnSequence(false);
		signerInfos.add(signerInfo);
		AsnSequence signedData = new AsnSequence(true);
		signedData.add(new Asn1Integer(BigInteger.ONE));
		signedData.add(digestAlgorithms);
		signedData.add(encapContent);
		signedData.add(new Asn1TaggedObject(certificates, 0, true));
		signedData.add(signerInfos);
		AsnSequence contentInfo = new AsnSequence(true);
		contentInfo.add(Asn1ObjectId.of(SIGNED_DATA));
		contentInfo.add(new Asn1TaggedObject(signedData, 0, false));
		return contentInfo.getEncoded();
	}
}
