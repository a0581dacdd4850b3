/*
 * Reads and deletes an organisation's theme colours through AbstractDao's example queries. It uses
 * a pattern whose only set field is the organisation ID. It also builds colour objects and turns
 * lists of them into name-to-value maps.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.OrgThemeColor;

/** The colours that organisations set for their theme, by CSS variable name. */
public class ThemeColorDao extends AbstractDao<OrgThemeColor> {

	public ThemeColorDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OrgThemeColor create() {
		return new OrgThemeColor();
	}

	public static OrgThemeColor createColor(String name, String value) {
		OrgThemeColor color = new OrgThemeColor();
		color.setName(name);
		color.setValue(value);
		return color;
	}

	public static Map<String, String> toColorMap(Collection<OrgThemeColor> colors) {
		// Keyed by colour name. If two colours share a name, the one iterated later wins.
		Map<String, String> map = new HashMap<>();
		for (OrgThemeColor c : colors)
			map.put(c.getName(), c.getValue());
		return map;
	}

	/** The colours the organisation has stored, by name. */
	public Map<String, OrgThemeColor> findByOrgId(Long orgId, Connection connection) throws SQLException {
		OrgThemeColor pattern = new OrgThemeColor();
		pattern.setOrgId(orgId);
		Map<String, OrgThemeColor> colors = new HashMap<>();
		// Each stored row is keyed by its name, so a later row with a duplicate name replaces an
		// earlier one.
		for (OrgThemeColor c : findByExample(pattern, connection))
			colors.put(c.getName(), c);
		return colors;
	}

	public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
		OrgThemeColor pattern = new OrgThemeColor();
		pattern.setOrgId(orgId);
		// Removes every colour row matching the organisation ID in the pattern.
		return deleteByExample(pattern, connection);
	}
}
