package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attributes of a signer as lines: the attributes that the certificate holds itself
 * (extensions kept without being understood, by OID) and the descriptions of its attribute
 * certificates.
 */
public final class AttributeFormatter
{
	private AttributeFormatter()
	{
	}

	/** @return the lines, or null without a certificate */
	public static String[] format(CertificateParser certificate, List<AttributeCertificate> attributeCertificates)
	{
		if (certificate == null)
			return null;
		List<String> lines = new ArrayList<>();
		CertExtension[] own = certificate.getAdditionalExtensions();
		if (own != null)
			for (CertExtension extension : own)
				lines.add(extension.getOid().getIdString() + ": " + HexEncoder.encode(extension.getContent()));
		for (AttributeCertificate attributeCertificate : attributeCertificates)
			lines.add(attributeCertificate.getDescription());
		return lines.toArray(new String[0]);
	}
}
