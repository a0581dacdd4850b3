/*
 * Holds one language record: its code and its English and German names, the three attributes that
 * defAttributes lists.
 */
package welroren.bo;

import seltato.Entity;

/** A language with its two-letter ISO 639 code and its English and German names. */
public class Language extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "code", "englishName", "germanName" };

	/**
	 * Stored as given; no length or case is checked here.
	 */
	private String code;
	private String englishName;
	private String germanName;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getEnglishName() { return englishName; }
	public void setEnglishName(String englishName) { this.englishName = englishName; }
	public String getGermanName() { return germanName; }
	public void setGermanName(String germanName) { this.germanName = germanName; }
}
