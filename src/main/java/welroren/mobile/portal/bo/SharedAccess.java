/*
 * Holds one share: a reference string and creation date, the document, message or folder it points
 * to, four permission flags, a validity window held as two integers, a secret key and an internal
 * note. defAttributes returns the names listed in attributeNames. graceGranted is a primitive flag
 * that defaults to false and is not in that list.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.ByteKey;
import seltato.Entity;

public class SharedAccess extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String shareReference;
	private Date creationDate;
	private Long documentId;
	private Long messageId;
	private Long folderId;
	private Boolean readPermission;
	private Boolean exportPermission;
	private Boolean removePermission;
	private Boolean propagatePermission;
	/**
	 * validFrom and validUntil are Integers, not Dates like creationDate, and their unit is not
	 * fixed in this class; each is null until set.
	 */
	private Integer validFrom;
	private Integer validUntil;
	/**
	 * ByteKey held by reference; it appears in attributeNames under the name secret.
	 */
	private ByteKey secret;
	private String internalNote;
	/**
	 * A primitive boolean, so it reads false until set and is never null, unlike the Boolean
	 * permission fields above; it has no entry in attributeNames.
	 */
	private boolean graceGranted;

	/**
	 * Fourteen names; description has no field in this class, and graceGranted has no entry.
	 */
	private static final String[] attributeNames = { "shareReference", "creationDate", "documentId", "messageId", "folderId", "readPermission", "exportPermission", "removePermission", "propagatePermission", "validFrom", "validUntil", "description", "secret", "internalNote" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getShareReference()
	{
		return shareReference;
	}

	public void setShareReference(String shareReference)
	{
		this.shareReference = shareReference;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public Long getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(Long documentId)
	{
		this.documentId = documentId;
	}

	public Long getMessageId()
	{
		return messageId;
	}

	public void setMessageId(Long messageId)
	{
		this.messageId = messageId;
	}

	public Long getFolderId()
	{
		return folderId;
	}

	public void setFolderId(Long folderId)
	{
		this.folderId = folderId;
	}

	/**
	 * The permission getters return the Boolean as stored, so an unset permission comes back as
	 * null, and unboxing it throws NullPointerException.
	 */
	public Boolean getReadPermission()
	{
		return readPermission;
	}

	public void setReadPermission(Boolean readPermission)
	{
		this.readPermission = readPermission;
	}

	public Boolean getExportPermission()
	{
		return exportPermission;
	}

	public void setExportPermission(Boolean exportPermission)
	{
		this.exportPermission = exportPermission;
	}

	public Boolean getRemovePermission()
	{
		return removePermission;
	}

	public void setRemovePermission(Boolean removePermission)
	{
		this.removePermission = removePermission;
	}

	public Boolean getPropagatePermission()
	{
		return propagatePermission;
	}

	public void setPropagatePermission(Boolean propagatePermission)
	{
		this.propagatePermission = propagatePermission;
	}

	public Integer getValidFrom()
	{
		return validFrom;
	}

	public void setValidFrom(Integer validFrom)
	{
		this.validFrom = validFrom;
	}

	public Integer getValidUntil()
	{
		return validUntil;
	}

	public void setValidUntil(Integer validUntil)
	{
		this.validUntil = validUntil;
	}

	public ByteKey getSecret()
	{
		return secret;
	}

	public void setSecret(ByteKey secret)
	{
		this.secret = secret;
	}

	public String getInternalNote()
	{
		return internalNote;
	}

	public void setInternalNote(String internalNote)
	{
		this.internalNote = internalNote;
	}

	public boolean getGraceGranted()
	{
		return graceGranted;
	}

	public void setGraceGranted(boolean graceGranted)
	{
		this.graceGranted = graceGranted;
	}
}
