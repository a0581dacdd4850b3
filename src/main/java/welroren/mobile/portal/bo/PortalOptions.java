package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

/**
 * Holds portal options: a title, a creation date and fifteen on/off switches. Each is* method
 * turns its nullable Boolean into a primitive boolean, and all seventeen fields appear in
 * attributeNames.
 */
public class PortalOptions extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * secSignIdTitle and creationDate are returned as stored, with no null mapping.
	 */
	private String secSignIdTitle;
	private Date creationDate;
	/**
	 * This class declares no setters for the fifteen switches; only the title and the creation
	 * date have them.
	 */
	private Boolean archiveEnabled;
	private Boolean auditEnabled;
	private Boolean commentsEnabled;
	private Boolean deleteEnabled;
	private Boolean documentsEnabled;
	private Boolean downloadEnabled;
	private Boolean foldersEnabled;
	private Boolean invitationsEnabled;
	private Boolean notificationsEnabled;
	private Boolean publicFoldersEnabled;
	private Boolean searchEnabled;
	private Boolean sharingEnabled;
	private Boolean signingEnabled;
	private Boolean uploadEnabled;
	private Boolean versioningEnabled;

	/**
	 * The names match the seventeen fields in declaration order.
	 */
	private static final String[] attributeNames = { "secSignIdTitle", "creationDate", "archiveEnabled", "auditEnabled", "commentsEnabled", "deleteEnabled", "documentsEnabled", "downloadEnabled", "foldersEnabled", "invitationsEnabled", "notificationsEnabled", "publicFoldersEnabled", "searchEnabled", "sharingEnabled", "signingEnabled", "uploadEnabled", "versioningEnabled" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getSecSignIdTitle()
	{
		return secSignIdTitle;
	}

	public void setSecSignIdTitle(String secSignIdTitle)
	{
		this.secSignIdTitle = secSignIdTitle;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	/**
	 * Returns true only for Boolean.TRUE; a null field reads as false, as does Boolean.FALSE, and
	 * the call cannot throw on null because equals is called on the constant.
	 */
	public boolean isArchiveEnabled()
	{
		// For example, archiveEnabled null gives false, Boolean.FALSE gives false and Boolean.TRUE
		// gives true; the other fourteen is* methods behave the same for their fields.
		return Boolean.TRUE.equals(archiveEnabled);
	}

	public boolean isAuditEnabled()
	{
		return Boolean.TRUE.equals(auditEnabled);
	}

	public boolean isCommentsEnabled()
	{
		return Boolean.TRUE.equals(commentsEnabled);
	}

	public boolean isDeleteEnabled()
	{
		return Boolean.TRUE.equals(deleteEnabled);
	}

	public boolean isDocumentsEnabled()
	{
		return Boolean.TRUE.equals(documentsEnabled);
	}

	public boolean isDownloadEnabled()
	{
		return Boolean.TRUE.equals(downloadEnabled);
	}

	public boolean isFoldersEnabled()
	{
		return Boolean.TRUE.equals(foldersEnabled);
	}

	public boolean isInvitationsEnabled()
	{
		return Boolean.TRUE.equals(invitationsEnabled);
	}

	public boolean isNotificationsEnabled()
	{
		return Boolean.TRUE.equals(notificationsEnabled);
	}

	public boolean isPublicFoldersEnabled()
	{
		return Boolean.TRUE.equals(publicFoldersEnabled);
	}

	public boolean isSearchEnabled()
	{
		return Boolean.TRUE.equals(searchEnabled);
	}

	public boolean isSharingEnabled()
	{
		return Boolean.TRUE.equals(sharingEnabled);
	}

	public boolean isSigningEnabled()
	{
		return Boolean.TRUE.equals(signingEnabled);
	}

	public boolean isUploadEnabled()
	{
		return Boolean.TRUE.equals(uploadEnabled);
	}

	public boolean isVersioningEnabled()
	{
		return Boolean.TRUE.equals(versioningEnabled);
	}
}
