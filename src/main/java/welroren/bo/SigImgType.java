package welroren.bo;

import seltato.Entity;

/** A kind of signature image: 1 and 3 images, 2 and 4 texts. */
public class SigImgType extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "name" };

	private String name;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
