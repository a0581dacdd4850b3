package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.PersonDataType;

/**
 * Data access for PersonDataType rows, the kinds of additional person data, known by their
 * description.
 */
public class PersonDataTypeDao extends AbstractDao<PersonDataType> {

  public PersonDataTypeDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected PersonDataType create() {
    return new PersonDataType();
  }

  public PersonDataType getPersonDataType(Long id, Connection connection) throws SQLException, ServiceException {
    return findById(id, connection);
  }

  /** The type with the given description, or null. */
  public PersonDataType loadByName(String description, Connection connection) throws SQLException, ServiceException {
    PersonDataType pattern = new PersonDataType();
    pattern.setDescription(description);
    return findFirst(pattern, connection);
  }

  /** The ID of the type with the given description, or null. */
  public Long findIdByDescription(Connection connection, String description) throws SQLException, ServiceException {
    PersonDataType type = loadByName(description, connection);
    return type == null ? null : type.getId();
  }

  /**
   * The ID of the org's type with the given description; if there is none and create is set, the
   * type is created.
   */
  public Long findOrCreate(Connection connection, String description, Long orgId, boolean create)
      throws SQLException, ServiceException, FieldValidationException {
    PersonDataType pattern = new PersonDataType();
    pattern.setDescription(description);
    pattern.setAttribute("orgId", orgId);
    PersonDataType found = findFirst(pattern, connection);
    if (found != null) {
      return found.getId();
    }
    if (!create) {
      return null;
    }
    insert(pattern, connection);
    return pattern.getId();
  }

  /**
   * Checks a value of additional person data of the type for the org (with none, the effective
   * org): the type must be a global one or the org's own, and the value must not be empty.
   */
  public void validate(Long orgId, PersonDataType type, String value, Long effectiveOrgId, TextTranslator translator, Connection connection)
      throws ServiceException {
    Long org = orgId != null ? orgId : effectiveOrgId;
    Long typeOrg = (Long) Entity.convert(type.getAttribute("orgId"), Long.class);
    if (typeOrg != null && org != null && !typeOrg.equals(org)) {
      throw new ServiceException(403, "The person data type '" + type.getDescription() + "' belongs to another org.");
    }
    if (value == null || value.trim().isEmpty()) {
      throw new ServiceException(400, "No value for the person data type '" + type.getDescription() + "'.");
    }
  }
}
