/*
 * Reads Person rows through the AbstractDao lookups, and with withContacts also the Contact rows
 * that carry the person's ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Contact;
import welroren.user.bo.Person;

/**
 * Data access for Person rows, optionally with the person's contacts.
 */
public class PersonDao extends AbstractDao<Person> {

  public PersonDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected Person create() {
    return new Person();
  }

  /** The person, or null. */
  public Person findPerson(Long personId, Connection connection) throws SQLException, ServiceException {
    return findById(personId, connection);
  }

  /** The person, or null; with withContacts also the contacts that name the person. */
  public Person findPerson(Connection connection, Long personId, boolean withContacts) throws SQLException, ServiceException {
    // A missing person is returned as null, without a contact query.
    Person person = findById(personId, connection);
    if (person != null && withContacts) {
      // The contacts are found by example, with only the person ID set here, through a one-off
      // Contact DAO that shares this DAO's context and settings.
      Contact pattern = new Contact();
      pattern.setPersonId(personId);
      person.setContacts(new AbstractDao<Contact>(requestContext, daoSettings) {
        @Override
        protected Contact create() {
          return new Contact();
        }
      }.findByExample(pattern, connection).toArray(new Contact[0]));
    }
    return person;
  }

  public Person getPerson(Connection connection, Long personId, boolean withContacts) throws SQLException, ServiceException {
    // Same as findPerson with the same arguments.
    return findPerson(connection, personId, withContacts);
  }
}
