/*
 * Holds one named text style of an organisation's theme as an entity, with every value kept as a
 * string; attributeNames lists the fields in declaration order.
 */
package welroren.bo;

import seltato.Entity;

/** A text style of an organisation's theme (H1, Body M ...): its colour, font size and font weight. */
public class OrgThemeStyle extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "name", "color", "fontSize", "fontWeight" };

	private Long orgId;
	private String name;
	private String color;
	/**
	 * fontSize and fontWeight are strings, so each value keeps any unit or keyword it was given,
	 * and no numeric check is made in this class.
	 */
	private String fontSize;
	private String fontWeight;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getColor() { return color; }
	public void setColor(String color) { this.color = color; }
	public String getFontSize() { return fontSize; }
	public void setFontSize(String fontSize) { this.fontSize = fontSize; }
	public String getFontWeight() { return fontWeight; }
	public void setFontWeight(String fontWeight) { this.fontWeight = fontWeight; }
}
