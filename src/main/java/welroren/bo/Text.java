package welroren.bo;

import seltato.Entity;

/** A text that is translated into several languages; its translations are SecTranslation rows. */
public class Text extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "dateCreated" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getTextId() { return getId(); }
	public void setTextId(Long textId) { setId(textId); }
}
