/*
 * Holds a user certificate: its encoded bytes and a hashCertificate byte array, issuer and subject
 * common names, serial number, validity and revocation dates, and IDs for its type, source, soft
 * sign unit and OCSP issuer.
 */
package welroren.user.bo;

import java.util.Date;
import seltato.Entity;

public class UserCertificate extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * The byte arrays are stored and returned as the same array with no copy, so a caller that
	 * changes an array it passed in or got back changes this object.
	 */
	private byte[] certificate;
	private Long certificateTypeId;
	private byte[] hashCertificate;
	private String issuerCommonName;
	private Date revocationDate;
	private String serialNumber;
	private Long softSignUnitId;
	private String subjectCommonName;
	private Long userCertSourceId;
	/**
	 * Date is mutable and the getters return the stored instances, so a caller that changes a
	 * returned Date changes the certificate's validity or revocation date too.
	 */
	private Date validNotAfter;
	private Date validNotBefore;
	private Long ocspCertIDIssuerId;

	/**
	 * Names all twelve fields in declaration order.
	 */
	private static final String[] attributeNames = { "certificate", "certificateTypeId", "hashCertificate", "issuerCommonName", "revocationDate", "serialNumber", "softSignUnitId", "subjectCommonName", "userCertSourceId", "validNotAfter", "validNotBefore", "ocspCertIDIssuerId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	public Long getCertificateTypeId()
	{
		return certificateTypeId;
	}

	public void setCertificateTypeId(Long certificateTypeId)
	{
		this.certificateTypeId = certificateTypeId;
	}

	public byte[] getHashCertificate()
	{
		return hashCertificate;
	}

	public String getIssuerCommonName()
	{
		return issuerCommonName;
	}

	public Date getRevocationDate()
	{
		return revocationDate;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public Long getSoftSignUnitId()
	{
		return softSignUnitId;
	}

	public String getSubjectCommonName()
	{
		return subjectCommonName;
	}

	public Long getUserCertSourceId()
	{
		return userCertSourceId;
	}

	public Date getValidNotAfter()
	{
		return validNotAfter;
	}

	public Date getValidNotBefore()
	{
		return validNotBefore;
	}

	public void setOcspCertIDIssuerId(Long ocspCertIDIssuerId)
	{
		this.ocspCertIDIssuerId = ocspCertIDIssuerId;
	}
}
