/*
 * Holds one certificate signing request as an entity. It keeps the raw request bytes, the profile
 * and submitter it belongs to, its dates and a soft-key flag. Only the submitter e-mail can be set
 * from outside; the other fields are only read here.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;
import seltato.Entity;

public class CertSignReq extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long certProfileId;
	private Date creationDate;
	private byte[] csrBytes;
	private byte[] reasonForViolation;
	private Date requestDate;
	private String submitterEmail;
	private Long submitterId;
	private Boolean softKey;

	/**
	 * Lists every field by its exact name, in declaration order, and the same array goes to each
	 * caller.
	 */
	private static final String[] attributeNames = { "certProfileId", "creationDate", "csrBytes", "reasonForViolation", "requestDate", "submitterEmail", "submitterId", "softKey" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getCertProfileId()
	{
		return certProfileId;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public byte[] getCsrBytes()
	{
		return csrBytes;
	}

	public byte[] getReasonForViolation()
	{
		return reasonForViolation;
	}

	public Date getRequestDate()
	{
		return requestDate;
	}

	public String getSubmitterEmail()
	{
		return submitterEmail;
	}

	public Long getSubmitterId()
	{
		return submitterId;
	}

	/**
	 * Null and FALSE both give false, so an unset flag reads as not soft-key.
	 */
	public boolean isSoftKey()
	{
		return Boolean.TRUE.equals(softKey);
	}

	public void setSubmitterEmail(String submitterEmail)
	{
		this.submitterEmail = submitterEmail;
	}
}
