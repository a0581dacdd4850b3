package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.OrgThemeImage;

/**
 * Data access for the images (logos, favicon) of an organization's theme.
 */
public class LogoDao extends AbstractDao<OrgThemeImage> {

  /** The image types an org config can point at, in lower case. */
  private static final Set<String> IMAGE_TYPES = Set.of("servicelogo", "applogo", "loginlogo", "favicon");

  public LogoDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected OrgThemeImage create() {
    return new OrgThemeImage();
  }

  /** Whether the org config has an image of that type; the case is ignored. */
  public static boolean isValidImageType(String type) {
    return type != null && IMAGE_TYPES.contains(type.toLowerCase());
  }

  public static boolean isValidType(String type) {
    return isValidImageType(type);
  }

  /** The images of the org by their IDs, in ID order. */
  public Map<Long, OrgThemeImage> findByOrgId(Long orgId, Connection connection) throws SQLException {
    OrgThemeImage pattern = new OrgThemeImage();
    pattern.setOrgId(orgId);
    pattern.setOrderBy(pattern.getKeyAttribute());
    Map<Long, OrgThemeImage> images = new LinkedHashMap<>();
    for (OrgThemeImage image : findByExample(pattern, connection)) {
      images.put(image.getId(), image);
    }
    return images;
  }

  /** Stores a new image of the org and returns its ID. */
  public Long save(String name, String mimeType, byte[] data, Long orgId, Connection connection) throws ServiceException, SQLException {
    OrgThemeImage image = new OrgThemeImage();
    image.setName(name);
    image.setMimeType(mimeType);
    image.setData(data);
    image.setOrgId(orgId);
    try {
      insert(image, connection);
    } catch (FieldValidationException e) {
      throw new ServiceException("Cannot store image '" + name + "': " + e.getMessage(), e);
    }
    return image.getId();
  }

  public Long insertImage(String name, String mimeType, byte[] data, Long orgId, Connection connection) throws ServiceException, SQLException {
    return save(name, mimeType, data, orgId, connection);
  }

  /** Deletes the image if it belongs to the org and returns the number of deleted rows. */
  public long delete(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
    OrgThemeImage pattern = new OrgThemeImage();
    pattern.setId(Objects.requireNonNull(id, "Cannot delete image. Id is null."));
    pattern.setOrgId(orgId);
    return delete(pattern, connection);
  }
}
