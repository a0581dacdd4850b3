/*
 * Holds the limits and quota of a portal user as plain mutable fields with getters and setters; no
 * value is checked or bounded.
 */
package seltato;

/**
 * The limits and the quota of a portal user, as the user-limits codec of AbstractMsg carries them.
 */
public class QuotaInfo
{
	private long availableQuota;
	private long folderLimit;
	private long messageLimit;
	private long documentLimit;
	private long subscriptionsAvailable;
	private long maxUnreadDocuments;
	/**
	 * Stays false until a setter changes it, as the long fields stay 0.
	 */
	private boolean imapAccessAllowed;
	/**
	 * The one boxed field, so unlike the others it can be null and stays null until set.
	 */
	private Long additionalLimit;

	public long getAvailableQuota()
	{
		return availableQuota;
	}

	public void setAvailableQuota(long availableQuota)
	{
		this.availableQuota = availableQuota;
	}

	public long getFolderLimit()
	{
		return folderLimit;
	}

	public void setFolderLimit(long folderLimit)
	{
		this.folderLimit = folderLimit;
	}

	public long getMessageLimit()
	{
		return messageLimit;
	}

	public void setMessageLimit(long messageLimit)
	{
		this.messageLimit = messageLimit;
	}

	public long getDocumentLimit()
	{
		return documentLimit;
	}

	public void setDocumentLimit(long documentLimit)
	{
		this.documentLimit = documentLimit;
	}

	public long getSubscriptionsAvailable()
	{
		return subscriptionsAvailable;
	}

	public void setSubscriptionsAvailable(long subscriptionsAvailable)
	{
		this.subscriptionsAvailable = subscriptionsAvailable;
	}

	public long getMaxUnreadDocuments()
	{
		return maxUnreadDocuments;
	}

	public void setMaxUnreadDocuments(long maxUnreadDocuments)
	{
		this.maxUnreadDocuments = maxUnreadDocuments;
	}

	public boolean isImapAccessAllowed()
	{
		return imapAccessAllowed;
	}

	public void setImapAccessAllowed(boolean imapAccessAllowed)
	{
		this.imapAccessAllowed = imapAccessAllowed;
	}

	/**
	 * May return null; assigning the result to a long then throws NullPointerException.
	 */
	public Long getAdditionalLimit()
	{
		return additionalLimit;
	}

	/**
	 * Accepts null, which the getter then returns as it is.
	 */
	public void setAdditionalLimit(Long additionalLimit)
	{
		this.additionalLimit = additionalLimit;
	}
}
