/*
 * Links one e-mail group to one user group through their two IDs; the alias and select-template
 * setters only forward to the base entity.
 */
package welroren.bo;

import seltato.Entity;

/** Gives the members of a user group access to an e-mail template group. */
public class EMailGroupUserGrps extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "emailGroupId", "genericUserGroupId" };

	private Long emailGroupId;
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getEmailGroupId() { return emailGroupId; }
	public void setEmailGroupId(Long emailGroupId) { this.emailGroupId = emailGroupId; }
	public Long getGenericUserGroupId() { return genericUserGroupId; }
	public void setGenericUserGroupId(Long genericUserGroupId) { this.genericUserGroupId = genericUserGroupId; }
	public void setTableAlias(String alias) { setTableName(alias); }
	/**
	 * Passes the given record to setFieldSelection.
	 */
	public void setSelectTemplate(EMailGroupUserGrps selection) { setFieldSelection(selection); }
}
