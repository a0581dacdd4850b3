package welroren.bo;

import java.util.Collections;
import java.util.Map;

import seltato.Entity;
import seltato.TextType;

/**
 * A named text of an organisation's theme (serviceName, linkImprint ...): the translated text, and
 * for a link the translated URL as well. The translations are loaded with the text.
 */
public class OrgThemeText extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "name", "textId", "linkTextId", "type" };

	private Long orgId;
	private String name;
	private Long textId;
	private Long linkTextId;
	private String type;
	private transient Map<String, String> translations = Collections.emptyMap();
	private transient Map<String, String> linkTranslations = Collections.emptyMap();

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Long getTextId() { return textId; }
	public void setTextId(Long textId) { this.textId = textId; }
	public Long getLinkTextId() { return linkTextId; }
	public void setLinkTextId(Long linkTextId) { this.linkTextId = linkTextId; }
	public TextType getType() { return type == null ? null : TextType.valueOf(type); }
	public void setType(TextType type) { this.type = type == null ? null : type.name(); }

	/** The text by language code. */
	public Map<String, String> getTranslations() { return translations; }
	public void setTranslations(Map<String, String> translations) { this.translations = translations; }
	/** The URL of a link by language code. */
	public Map<String, String> getLinkTranslations() { return linkTranslations; }
	public void setLinkTranslations(Map<String, String> linkTranslations) { this.linkTranslations = linkTranslations; }
}
