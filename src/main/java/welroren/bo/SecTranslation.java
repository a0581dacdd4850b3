/*
 * Holds one translation as an entity: a text key, a language key and the translated string, named
 * in attributeNames in that order. Text, the entity for the translated text, has no field for its
 * translations; they are kept in rows of this kind.
 */
package welroren.bo;

import seltato.Entity;

/** The translation of a text into one language. */
public class SecTranslation extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "textId", "languageId", "translation" };

	private Long textId;
	private Long languageId;
	private String translation;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getTextId() { return textId; }
	public void setTextId(Long textId) { this.textId = textId; }
	public Long getLanguageId() { return languageId; }
	public void setLanguageId(Long languageId) { this.languageId = languageId; }
	public String getTranslation() { return translation; }
	public void setTranslation(String translation) { this.translation = translation; }
}
