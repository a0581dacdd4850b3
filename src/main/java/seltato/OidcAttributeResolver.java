package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

/**
 * Resolver for OIDC attributes relative to a user ID in an audience context.
 * 
 */
public class OidcAttributeResolver {

  /**
   * LDAP server connectors cached by the ID of their configuration.
   */
  private HashMap<Long, LdapConnector> ldapServerCache = new HashMap<Long, LdapConnector>();

  /**
   * Constructor.
   */
  public OidcAttributeResolver() {

  }

  /**
   * Gets the value of an attribute relating to a user ID in a certain audience
   * context represented by organization ID.<br/>
   * The value may be taken from the server's data base or from an external
   * directory (LDAP).<br/>
   * 
   * @param name
   *          Name of the attribute
   * @param srcPersDataTypeId
   *          Database attribute type ID of the person data
   * @param orgID
   *          ID of the user's organization.
   * @param ldapLocationId
   *          If the attribute shall be read from an external LDAP server, the
   *          ID of that server's configuration in our data base can be
   *          specified. May be null if the attribute shall be read from our
   *          database.
   * @param userId
   *          The user ID
   * @param multivalued
   *          Tells whether multiple values of this attribute shall be read from
   *          the LDAP server.
   * @param isNameId
   *          Tells whether the attribute shall be used to set the nameID in the
   *          OIDC response.
   * @param connection
   *          DB connection
   * @return The attribute value if found, or null
   * @throws RestException
   *           if a configuration error occurs
   */
  public AttributeValue resolveAttribute(final String name, final Long srcPersDataTypeId, final Long orgID, final Long ldapLocationId, final String userId, final boolean multivalued,
          final boolean isNameId, final Connection connection) throws RestException {
    final RequestContext reqContext = RequestContext.getCurrent();
    // Without an LDAP location the value comes from the database. secSignID is answered from the
    // user ID alone, without any lookup.
    if (null == ldapLocationId) {
      final String theValue;
      if ("secSignID".equalsIgnoreCase(name)) {
        return new AttributeValue(userId);
      }
      final SecPkiService pkiService = reqContext.getSecPkiService();
      final SecSignID userIdObj;
      final IdProfile idProfile;
      try {
        // The ID and its profile are looked up for every database attribute, so an unknown user
        // fails here with 500 before any value is read.
        userIdObj = pkiService.findSecSignId(userId, orgID, true, connection);
        idProfile = pkiService.getIdProfile(userIdObj, connection);
      } catch (final SeltaToException | SQLException | ServiceException e) {
        Log.exception(e);
        throw new RestException("Could not find the authenticated Keystone ID in the database for IdP initiated OIDC: " + e.getMessage(), 500);
      }

      // A person data type ID takes precedence over the attribute name, which is then only used in
      // messages.
      if (null != srcPersDataTypeId) {
        final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(reqContext, null);
        final ExtPersonData extPersData;
        try {
          extPersData = extPersonDataDao.getExtPersonData(userId, orgID, srcPersDataTypeId.longValue(), connection);
        } catch (final Exception e) {
          Log.exception(e);
          throw new RestException("Could not get the ExtPersonData value of type " + srcPersDataTypeId + " Keystone ID " + userId + " from the Keystone ID Server's data base: " + e.getMessage(),
                  500);
        }
        theValue = null != extPersData ? extPersData.getContent() : null;
      } else {
        if ("email".equalsIgnoreCase(name)) {
          // An e-mail address is released only when it is marked verified. An unknown verification
          // state also yields null.
          theValue = null == idProfile ? null : null == idProfile.getEmailAddressVerifd() ? null : idProfile.getEmailAddressVerifd().booleanValue() ? idProfile.getEmailAddress() : null;
          if (null != idProfile && null != idProfile.getEmailAddress() && Boolean.FALSE.equals(idProfile.getEmailAddressVerifd())) {
            Log.warn("The user has an e-mail address set but it will not " + "be included into the OIDC response " + "because it has not been verified yet.");
          }
        } else if ("firstName".equalsIgnoreCase(name)) {
          theValue = null == idProfile ? null : idProfile.getFirstName();
        } else if ("lastName".equalsIgnoreCase(name)) {
          theValue = null == idProfile ? null : idProfile.getLastName();
        } else if ("group".equalsIgnoreCase(name)) {
          Log.info("Get user groups of keystone id '" + userId + "'");
          final UserGroupDao groupDao = new UserGroupDao(reqContext, null);
          try {
            final List<UserGroup> userGroups = groupDao.getUserGroups(userIdObj.getId(), false, true, connection);

            if (userGroups.isEmpty()) {
              theValue = null;
            } else {
              final StringBuilder sb = new StringBuilder();
              for (final UserGroup group : userGroups) {
                sb.append(group.getName() + ",");
              }
              // The trailing comma is cut off: groups A and B give "A,B".
              theValue = sb.substring(0, sb.length() - 1);
            }
          } catch (SQLException | ServiceException eSql) {
            Log.exception(eSql);
            throw new RestException("Could not get the usergroups of '" + userId + "': " + eSql.getMessage(), 500);
          }
        } else {
          throw new RestException("Illegal OIDC nameID source attribute name '" + name + "' for Keystone ID Server's data base.", 500);
        }
      }
      // A missing value is fatal only when it serves as NameID. Otherwise null is returned and the
      // attribute is left out.
      if (null == theValue) {
        if (isNameId) {
          throw new RestException("Cannot generate a OIDC response for " + "Keystone ID '" + userId + "' because the '" + name + "', srcPersDataTypeId=" + srcPersDataTypeId
                  + " shall be used as NameID in the OIDC reponse " + "but no such value for this user is stored in the "
                  + "database of the Keystone ID Server.", 500);
        } else {
          Log.warn("Cannot include the OIDC response source attribute '" + name + "', srcPersDataTypeId=" + srcPersDataTypeId + " for Keystone ID '" + userId + "' since no value for this "
                  + "attribute is stored in the database of the Keystone ID " + "Server for this user.");
        }
      }
      if (null != theValue) {
        // Any value containing a comma becomes multivalued, database person data included: "A,B"
        // gives ["A", "B"].
        if (theValue.contains(",")) {
          return new AttributeValue(theValue.split(","));
        } else {
          return new AttributeValue(theValue);
        }
      } else {
        return null;
      }
    } else {
      final ExtLdapDirDao ldapDirDao = new ExtLdapDirDao(reqContext, null);
      LdapConnector ldapConnector;
      try {
        // Connectors stay cached for the lifetime of this resolver, so a changed LDAP
        // configuration is only seen by a new instance.
        ldapConnector = ldapServerCache.get(ldapLocationId);
        if (null == ldapConnector) {
          ldapConnector = ldapDirDao.loadConnector(ldapLocationId, orgID, connection);
          ldapServerCache.put(ldapLocationId, ldapConnector);
        }
      } catch (SQLException | ServiceException eSql) {
        throw new RestException("Did not find a external LDAP server having ID " + ldapLocationId + " in the database: " + eSql.getMessage(), 500, eSql);
      }
      String loginAttributeName = ldapConnector.getUserAccountAttribute();
      if (null == loginAttributeName) {
        // sAMAccountName is the fallback when the connector defines no login attribute.
        loginAttributeName = "sAMAccountName";
      }
      final AttributeValue attrValue;
      try {
        // The single-value search runs in both cases. Any exception from it or from getValues
        // becomes a 500.
        final String attrValueSingle = LdapConnector.buildResultValue((List) ldapConnector.queryUserEntry(loginAttributeName, userId, name).getAttributes().get(name), name);
        if (multivalued) {
          final String[] groups = ldapConnector.findUserGroupNames(name, userId);
          attrValue = new AttributeValue(groups);
        } else {
          attrValue = new AttributeValue(attrValueSingle);
        }
      } catch (final Exception e) {
        Log.exception(e);
        throw new RestException("Could not query the attribute '" + name + "' at the LDAP at '" + ldapConnector.getLdapUrl() + "' for the user '"
                + userId + "' with the attribute name '" + loginAttributeName + "': " + e.getMessage(), 500);
      }
      Log.debug("The LDAP user having Keystone ID '" + userId + "' has '" + name + "'='" + attrValue + "'.");
      return attrValue;
    }
  }

}
