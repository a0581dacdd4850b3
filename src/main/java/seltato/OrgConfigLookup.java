package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.OrgThemeText;

/**
 * The named texts of the organisations' themes, with their translations: reading them, creating
 * texts and links, and the value of a text in a language (that language, else English).
 */
public class OrgConfigLookup extends AbstractDao<OrgThemeText> {

	public OrgConfigLookup(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OrgThemeText create() {
		return new OrgThemeText();
	}

	/** The texts of the organisation by name, with their translations. */
	public Map<String, OrgThemeText> findByOrgId(Long orgId, Connection connection) throws SQLException, ServiceException {
		OrgThemeText pattern = new OrgThemeText();
		pattern.setOrgId(orgId);
		List<OrgThemeText> texts = findByExample(pattern, connection);
		List<Long> ids = new ArrayList<>();
		for (OrgThemeText t : texts) {
			if (t.getTextId() != null)
				ids.add(t.getTextId());
			if (t.getLinkTextId() != null)
				ids.add(t.getLinkTextId());
		}
		Map<Long, Map<String, String>> translations = ids.isEmpty() ? new HashMap<>()
				: new SecTranslationDao(requestContext, daoSettings).findTranslationsByIds(ids, connection);
		Map<String, OrgThemeText> byName = new HashMap<>();
		for (OrgThemeText t : texts) {
			t.setTranslations(translations.getOrDefault(t.getTextId(), new HashMap<>()));
			t.setLinkTranslations(translations.getOrDefault(t.getLinkTextId(), new HashMap<>()));
			byName.put(t.getName(), t);
		}
		return byName;
	}

	/** Stores a text of the organisation with its translations; returns the ID of the translated text. */
	public String createText(String name, Map<String, String> translations, Long orgId, Connection connection)
			throws ServiceException, SQLException {
		OrgThemeText text = store(name, translations, null, TextType.TEXT, orgId, connection);
		return String.valueOf(text.getTextId());
	}

	/** Stores a link of the organisation: its label and its URL, each by language. */
	public OrgThemeText createLink(String name, Map<String, String> labels, Map<String, String> links, TextType type, Long orgId,
			Connection connection) throws ServiceException, SQLException {
		return store(name, labels, links, type, orgId, connection);
	}

	private OrgThemeText store(String name, Map<String, String> translations, Map<String, String> links, TextType type, Long orgId,
			Connection connection) throws ServiceException, SQLException {
		SecTranslationDao texts = new SecTranslationDao(requestContext, daoSettings);
		OrgThemeText text = new OrgThemeText();
		text.setOrgId(orgId);
		text.setName(name);
		text.setType(type);
		try {
			text.setTextId(texts.createText(translations, connection).getId());
			if (links != null)
				text.setLinkTextId(texts.createText(links, connection).getId());
			insert(text, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot store the text '" + name + "' of org " + orgId + ": " + e.getMessage(), e);
		}
		text.setTranslations(translations);
		if (links != null)
			text.setLinkTranslations(links);
		return text;
	}

	/** The name of the config's attribute that holds the text ID (e.g. serviceNameTextId), or null. */
	public static String getValue(welroren.bo.OrgConfig config, Long textId) {
		if (config == null || textId == null)
			return null;
		for (String name : config.defAttributes())
			if (name.endsWith("TextId") && textId.equals(config.getAttribute(name)))
				return name;
		return null;
	}

	/** The text in the language, else in English; null for no text. */
	public static String getValue(OrgThemeText text, String language) {
		return text == null ? null : pick(text.getTranslations(), language);
	}

	/** The text as properties: its name to its value, and for a link its name to the URL and name + "Label" to the label. */
	public static Map<String, Object> toProperties(OrgThemeText text, String language) {
		Map<String, Object> props = new HashMap<>();
		if (text.getType() == TextType.LINK) {
			props.put(text.getName(), pick(text.getLinkTranslations(), language));
			props.put(text.getName() + "Label", getValue(text, language));
		} else {
			props.put(text.getName(), getValue(text, language));
		}
		return props;
	}

	/** The text as a map of name, type, value and, for a link, its URL. */
	public static Map<String, Object> toMap(OrgThemeText text, String language) {
		Map<String, Object> map = new HashMap<>();
		map.put("name", text.getName());
		map.put("type", text.getType() == null ? null : text.getType().name());
		map.put("value", getValue(text, language));
		if (text.getType() == TextType.LINK)
			map.put("link", pick(text.getLinkTranslations(), language));
		return map;
	}

	private static String pick(Map<String, String> translations, String language) {
		if (translations == null)
			return null;
		String value = translations.get(language);
		return value != null ? value : translations.get("en");
	}
}
