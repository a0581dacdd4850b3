/*
 * Reads and deletes an organisation's theme text styles through AbstractDao's example queries,
 * with a pattern that sets only the organisation ID. It also builds style objects from their four
 * values, copies them and fills unset values from defaults.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.OrgThemeStyle;

/** The text styles that organisations set for their theme, by style name. */
public class ThemeStyleDao extends AbstractDao<OrgThemeStyle> {

	public ThemeStyleDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OrgThemeStyle create() {
		return new OrgThemeStyle();
	}

	public static OrgThemeStyle createStyle(String name, String color, String fontSize, String fontWeight) {
		OrgThemeStyle style = new OrgThemeStyle();
		style.setName(name);
		style.setColor(color);
		style.setFontSize(fontSize);
		style.setFontWeight(fontWeight);
		return style;
	}

	public static OrgThemeStyle copyStyle(OrgThemeStyle style) {
		// Only the name, colour, font size and font weight are carried over, so the copy has no
		// organisation ID.
		return createStyle(style.getName(), style.getColor(), style.getFontSize(), style.getFontWeight());
	}

	/** The stored style with the default's values where it sets none. */
	public static OrgThemeStyle mergeStyles(OrgThemeStyle stored, OrgThemeStyle defaults) {
		// Changes stored in place and returns that same object. Only null values are replaced. For
		// example, a stored colour of null and a font size of "12px" take the default's colour but
		// keep "12px".
		if (stored.getColor() == null)
			stored.setColor(defaults.getColor());
		if (stored.getFontSize() == null)
			stored.setFontSize(defaults.getFontSize());
		if (stored.getFontWeight() == null)
			stored.setFontWeight(defaults.getFontWeight());
		return stored;
	}

	/** The styles the organisation has stored, by name. */
	public Map<String, OrgThemeStyle> findByOrgId(Long orgId, Connection connection) throws SQLException {
		OrgThemeStyle pattern = new OrgThemeStyle();
		pattern.setOrgId(orgId);
		Map<String, OrgThemeStyle> styles = new HashMap<>();
		// Styles are keyed by name, so a later row with a duplicate name replaces an earlier one.
		for (OrgThemeStyle s : findByExample(pattern, connection))
			styles.put(s.getName(), s);
		return styles;
	}

	public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
		OrgThemeStyle pattern = new OrgThemeStyle();
		pattern.setOrgId(orgId);
		return deleteByExample(pattern, connection);
	}
}
