package welroren.bo;

import seltato.Entity;

/** A kind of e-mail template; its pattern name names the default template files. */
public class EMailPttrnType extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "patternName" };

	private String patternName;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getPatternName() { return patternName; }
	public void setPatternName(String patternName) { this.patternName = patternName; }

	public void setId(Integer id) { setId(id == null ? null : Long.valueOf(id)); }
}
