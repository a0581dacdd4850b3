/*
 * Data holder for one item of a sign-up configuration, tied to it by signUpConfId: a column with
 * its name, alias, preset value, position and flags, extending Entity and naming its attributes
 * through defAttributes.
 */
package welroren.user.bo;

import seltato.Entity;

public class SignUpItem extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String columnAlias;
	private String columnName;
	/**
	 * The flags are Boolean objects, so each may be null as well as true or false, and unboxing a
	 * null one in a condition throws NullPointerException.
	 */
	private Boolean immutable;
	private Boolean mandatoryColumn;
	private String presetValue;
	private Integer columnIndex;
	private Boolean forUserName;
	private Long signUpConfId;

	/**
	 * Lists all eight fields in declaration order; columnIndex, forUserName and signUpConfId can
	 * be set here, but this class has no getters for them.
	 */
	private static final String[] attributeNames = { "columnAlias", "columnName", "immutable", "mandatoryColumn", "presetValue", "columnIndex", "forUserName", "signUpConfId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public Boolean getImmutable()
	{
		return immutable;
	}

	public void setImmutable(Boolean immutable)
	{
		this.immutable = immutable;
	}

	public Boolean getMandatoryColumn()
	{
		return mandatoryColumn;
	}

	public void setMandatoryColumn(Boolean mandatoryColumn)
	{
		this.mandatoryColumn = mandatoryColumn;
	}

	public String getPresetValue()
	{
		return presetValue;
	}

	public void setPresetValue(String presetValue)
	{
		this.presetValue = presetValue;
	}

	public void setColumnIndex(Integer columnIndex)
	{
		this.columnIndex = columnIndex;
	}

	public void setForUserName(Boolean forUserName)
	{
		this.forUserName = forUserName;
	}

	public void setSignUpConfId(Long signUpConfId)
	{
		this.signUpConfId = signUpConfId;
	}
}
