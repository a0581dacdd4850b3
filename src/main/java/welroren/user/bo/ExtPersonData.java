/*
 * Holds one extra person data value for a user: its content, its type given by both ID and name,
 * who created it and when. Each value is set and read through plain accessors.
 */
package welroren.user.bo;

import java.util.Date;
import seltato.Entity;

public class ExtPersonData extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String content;
	/**
	 * personDataTypeName and personDataTypeId are set separately, and nothing here checks that the
	 * name belongs to the ID, so a caller that changes one must set the other too.
	 */
	private String personDataTypeName;
	private Long createdBy;
	private Date dateCreated;
	private Long userIdId;
	private Long personDataTypeId;

	private static final String[] attributeNames = { "content", "personDataTypeName", "createdBy", "dateCreated", "userIdId", "personDataTypeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getPersonDataTypeName()
	{
		return personDataTypeName;
	}

	public void setPersonDataTypeName(String personDataTypeName)
	{
		this.personDataTypeName = personDataTypeName;
	}

	public void setCreatedBy(Long createdBy)
	{
		this.createdBy = createdBy;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	/** The user (UserIdId) the data belong to. */
	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public Long getPersonDataTypeId()
	{
		return personDataTypeId;
	}

	public void setPersonDataTypeId(Long personDataTypeId)
	{
		this.personDataTypeId = personDataTypeId;
	}
}
