package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import welroren.bo.OrgThemeFont;

/**
 * Data access for the fonts of an organization's theme.
 */
public class FontDao extends AbstractDao<OrgThemeFont> {

  public FontDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected OrgThemeFont create() {
    return new OrgThemeFont();
  }

  /** The fonts of the org by their IDs, in ID order. */
  public Map<Long, OrgThemeFont> findByOrgId(Long orgId, Connection connection) throws SQLException {
    OrgThemeFont pattern = new OrgThemeFont();
    pattern.setOrgId(orgId);
    pattern.setOrderBy(pattern.getKeyAttribute());
    Map<Long, OrgThemeFont> fonts = new LinkedHashMap<>();
    for (OrgThemeFont font : findByExample(pattern, connection)) {
      fonts.put(font.getId(), font);
    }
    return fonts;
  }

  /** Stores a new font of the org, with the font value the pages name it by, and returns its ID. */
  public Long save(String name, String mimeType, byte[] data, String fontValue, Long orgId, Connection connection) throws ServiceException, SQLException {
    OrgThemeFont font = new OrgThemeFont();
    font.setName(name);
    font.setMimeType(mimeType);
    font.setData(data);
    font.setFontValue(fontValue);
    font.setOrgId(orgId);
    try {
      insert(font, connection);
    } catch (FieldValidationException e) {
      throw new ServiceException("Cannot store font '" + name + "': " + e.getMessage(), e);
    }
    return font.getId();
  }

  /** Deletes the font if it belongs to the org and returns the number of deleted rows. */
  public long delete(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
    OrgThemeFont pattern = new OrgThemeFont();
    pattern.setId(Objects.requireNonNull(id, "Cannot delete font. Id is null."));
    pattern.setOrgId(orgId);
    return delete(pattern, connection);
  }
}
