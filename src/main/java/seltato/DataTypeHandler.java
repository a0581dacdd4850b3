/*
 * Maps the six data type ids to names and back, and validates a string value against a type id,
 * throwing ServiceException when the value does not fit the type.
 */
package seltato;

import java.sql.Connection;

import welroren.bo.DataType;
import welroren.user.bo.IdProfile;

public class DataTypeHandler extends AbstractDao<DataType> {
  /**
   * Integer constants matching the ids used by getName, getId and validateValue.
   */
  public static final Integer TYPE_STRING   = Integer.valueOf(1);
  public static final Integer TYPE_BOOLEAN  = Integer.valueOf(2);
  public static final Integer TYPE_NUMERIC  = Integer.valueOf(3);
  public static final Integer TYPE_DATE     = Integer.valueOf(4);
  public static final Integer TYPE_USER     = Integer.valueOf(5);
  public static final Integer TYPE_MULTILINE_STRING = Integer.valueOf(6);

  public static String getName(int id) throws ServiceException {
    switch (id) {
    case 1:
      return "string";
    case 2:
      return "boolean";
    case 3:
      return "numeric";
    case 4:
      return "date";
    case 5:
      return "user";
    case 6:
      return "multilinestring";
    default:
      throw new ServiceException("Unknown datatype id " + id);
    }
  }

  /**
   * Case-insensitive inverse of getName: "Date" gives 4. A null or empty name falls back to 1, and
   * any other unknown name throws.
   */
  public static int getId(String name) throws ServiceException {
    if (StringUtils.isEmpty(name)) {
      return 1;
    }
    switch (name.toLowerCase()) {
    case "string":
      return 1;
    case "boolean":
      return 2;
    case "numeric":
      return 3;
    case "date":
      return 4;
    case "user":
      return 5;
    case "multilinestring":
      return 6;
    default:
      throw new ServiceException("Unknown datatype description " + name);
    }
  }
  
  public DataTypeHandler(RequestContext rc, DaoSettings daoSettings) {
    super(rc, daoSettings);
  }
  
  @Override
  protected DataType create() {
    return new DataType();
  }

  /**
   * Only ids 2 to 5 are checked; 1, 6 and any other id accept every value.
   */
  public void validateValue(String value, int dataTypeId, IdProfileResolver resolver, Connection c) throws ServiceException {
    switch (dataTypeId) {
      case 2: // Boolean
        // The value is lowercased before the check, so case does not matter for booleans.
        if (!StringUtils.isBoolean(value.toLowerCase(), true)) {
          throw new ServiceException("Cannot parse  '" + value + "' probably it is not a boolean value.");
        }
        break;
        
      case 3: // Numeric/Int
        // Whole numbers are tried first, then decimals: "42" passes parseLong, "4.2" and "1e3"
        // pass only parseDouble, and "abc" fails both.
        try {
          Long.parseLong(value);
        } catch (NumberFormatException e) {
          try {
            Double.parseDouble(value);
          } catch (NumberFormatException e1) {
            Log.error(e1);
            throw new ServiceException("Cannot parse  '" + value + "' probably it is not an number.");
          }
        }
        break;
        
      case 4: // date
        // The catch also catches the ServiceException thrown for a null parse result, so both
        // kinds of failure end with the same message.
        try {
          if (DateParser.parse(value) == null) {
            throw new ServiceException("Cannot parse  '" + value + "' probably it is not a date value.");
          }
        } catch (Exception e) {
          throw new ServiceException("Cannot parse  '" + value + "' probably it is not a date value.");
        }
        break;
        
      case 5: // user
        // With no resolver, user values are not checked at all.
        if (resolver != null) {
          IdProfile result = null;
          try {
            result = resolver.getIdProfile(value, false, context, c);
          } catch (Exception e) {
            Log.error(e);
            throw new ServiceException("Could not get the IdProfile for  '" + value + "': " + e.getMessage());
          }
          // A value not found as an id is tried again as an e-mail address; the value is rejected
          // only if both lookups return null.
          if (result == null) {
            try {
              result = resolver.getIdProfileByEmail(value, false, context, c);
            } catch (Exception e) {
              Log.error(e);
              throw new ServiceException("Could not get the IdProfile for e-mail address  '" + value + "': " + e.getMessage());
            }
          }
          if (result == null) {
            throw new ServiceException("Cannot parse  '" + value + "' probably it is not a valid user.");
          }
        }
        break;
    }
  }
}
