package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.PersonDataType;

///
/// A LoginRequest holds the information that is needed to handle the current authentication.
///
public class LoginRequest {

    public static String PAGE_USER_CREDENTIALS = "pageUserCredentials";
    public static String PAGE_ENTER_ID = "pageEnterID";
    public static String PAGE_ENTER_PW = "pageEnterPw";
    public static String LOAD_AUTH_METHOD = "loadAuthMethod";
    public static String PAGE_APPS = "pageApps";

    private boolean samlDisabled;
    private Long userId;
    private String ldapBaseDn;
    private String ldapUsername;
    private String ldapPresetId;

    private boolean finished;
    private ExtLdapDir ldapDir;
    private AuthMethodState secSignMethod;
    private AuthMethodState ldapMethod;

    private String loginType;

    private boolean samlRequested;
    private String samlSubject;
    private Long samlServiceProviderId;
    private SamlServiceProv samlProvider;
    private String dnAttribute;
    private String lookupAttribute;
    private String samlIssuer;
    private String samlRelayState;
    private AuthSettings authSettings;

    private String secSignIdLink;

    private String ldapSearchValue;

    ///
    /// Returns the active authentication method state for this login request: the LDAP one, if it is enabled,
    /// else the SecSign one.
    ///
    /// @return AuthMethodState
    ///
    private final AuthMethodState getActiveMethod() {
        // LDAP takes precedence when it is present and enabled; otherwise the SecSign state is
        // used. Every method getter below goes through this same choice.
        if (ldapMethod != null && ldapMethod.isEnabled()) {
            return ldapMethod;
        }
        return secSignMethod;
    }

    ///
    /// Sets a chosen authentication method by value the user selected. If no method is given, returns false.
    /// @param selectedAuthMethod Method key, that triggers login operation.
    ///
    /// @return property has been applied
    ///
    public boolean applyAuthMethod(Integer selectedAuthMethod) {
        if (selectedAuthMethod == null) {
            // Null leaves the stored method untouched.
            return false;
        }
        Log.trace("The authentication method '" + LoginType.nameOf(selectedAuthMethod) + "' is available for '" + (ldapMethod != null && !ldapMethod.isSamlIdMissing() ? "LDAP(ID:" + ldapMethod.getSamlId() + ")" : "SecSignIDServer") + "'. It will be used to authenticate the user.");
        // Only the active state changes; the inactive one keeps its previous method.
        getActiveMethod().setMethodId(selectedAuthMethod);
        return true;
    }


    ///
    /// Returns all SecSign-IDs that are currently associated with the logged in LDAP-User.
    ///
    /// @param ldapUsername ldap user to query SecSignId's for.
    ///
    /// @return The IDs.
    /// @throws RestException if the lookup fails
    /// @throws DatabaseException On database errors
    /// @throws ServiceException  On all other errors
    /// @throws SQLException      if the SQL query fails
    ///
    public SecSignID[] findSecSignIdsForLdapUser(String ldapUsername, RequestContext requestContext, Connection connection) throws RestException, DatabaseException, ServiceException, SQLException {

        // Load the SecSign ID, the specified LDAP-User is linked to
        String linkPersonAttr = AppConstants.LDAP_USER_LINK_TYPE;
        // Both DAOs get null settings here, unlike in assignLdapUserToSecSignId.
        SecSignIdDao secSignIDDao = new SecSignIdDao(requestContext, null);
        PersonDataTypeDao typeDao = new PersonDataTypeDao(requestContext, null);
        Long personDataType = typeDao.findIdByDescription(connection, linkPersonAttr); // How is the secSignId stored in the dbTables
        // Safety: Create this LinkDataType if it does not yet exist!
        if (personDataType == null) {
            // The link type is created on first use, so a fresh database needs no setup for it.
            personDataType = createPersonDataType(typeDao, linkPersonAttr, connection);
        }
        if (personDataType == null) {
            // Still null here means the insert did not produce an id.
            throw new RestException("personDataTypeId should not be null! The column should've been created automatically.");
        }
        int personDataTypeIdInt = personDataType.intValue();
        try {
            // SecSignIDs directly linked (!) to the user
            Log.trace("Get SecSignID for LDAP/AD user:'" + ldapUsername + "'");
            return secSignIDDao.findByPersonData(ldapUsername, personDataTypeIdInt, getUserId(), connection);
        } catch (ServiceException ex) {
            Log.exception(ex);
            String message = "Failed to find a SecSignID for the logged in LDAP user";
            Log.error(message + ": " + ex.getMessage());
            throw new RestException(message);
        }
    }

    private final Long createPersonDataType(PersonDataTypeDao personDataTypeDao, String linkPersonAttr, Connection connection) throws DatabaseException, ServiceException, SQLException {
        PersonDataType personDataType = new PersonDataType();
        personDataType.setDescription(linkPersonAttr);
        Long userId = getUserId();
        // The requesting user is passed to insert, while createdBy stays null.
        personDataType.setCreatedBy(null);

        Log.trace("Creating '" + linkPersonAttr + "' to link LDAP/AD user with SecSignIDs.");
        personDataTypeDao.insert(personDataType, userId, connection);
        // The id is read from the object after insert, and callers treat null as failure.
        return personDataType.getId();
    }

    ///
    /// Load the SecSign ID attribute for the LDAP user that is set for the preset-ID mode.
    ///
    /// @param ldapConnector Access to the LDAP server.
    /// @return The ID.
    /// @throws SQLException     if db query fails
    ///
    public String lookupSecSignIdFromLdap(LdapConnector ldapConnector, RequestContext requestContext, DaoSettings dbInfo, Connection connection) throws SQLException {
        String secSignIdFromLdap = null;
        // Outside preset-ID mode no lookup happens and null is returned.
        if (isPresetIdMode()) {
            try {
                SamlSettingsDao samlSettingsDao = new SamlSettingsDao(requestContext, dbInfo);
                String lookupId = samlSettingsDao.getLookupId(userId, connection);
                String lookupAttribute = samlSettingsDao.getLookupAttribute(userId, connection);
                // Any LDAP failure, including the missing-attribute exception thrown just below,
                // is only logged, so the caller gets null rather than an exception.
                try {
                    LdapUserEntry ldapEntry = ldapConnector.queryUserEntry(lookupId, getLdapUsername(), lookupAttribute);
                    secSignIdFromLdap = LdapConnector.buildResultValue(ldapEntry.getAttributes().get(lookupAttribute), lookupAttribute);

                    if (secSignIdFromLdap == null) {
                        throw new ServiceException("No attribute '" + lookupAttribute + "' found at the LDAP server " + ldapConnector.getLdapUrl() + " for SecSign ID in DN '" + ldapEntry.getDn() + "'.");
                    }

                } catch (NullPointerException nullPExcpetion) {
                    Log.error("Lookup values for the presetID are not set correctly: " + nullPExcpetion.getMessage());
                } catch (Exception e) {
                    String message = "Could not find " + lookupAttribute + " for the logged in LDAP user: " + getLdapUsername();
                    Log.error(message + ": " + e.getMessage());
                }
            } catch (SQLException ex) {
                Log.exception(ex);
                String message = "Could not find the username or desired attribute for the SecSignID in the database!";
                Log.error(message + ": " + ex.getMessage());
                // Only database errors from the settings lookup reach the caller, rethrown with a
                // fixed message.
                throw new SQLException(message);
            }
        }
        return secSignIdFromLdap;
    }

    ///
    /// @return the userId
    ///
    public Long getUserId() {
        return userId;
    }

    ///
    /// @return The preset ID
    ///
    public String getLdapPresetId() {
        return ldapPresetId;
    }

    public void setLdapPresetId(String ldapPresetIdLink) {
        this.ldapPresetId = ldapPresetIdLink;
    }

    ///
    /// @return the LDAP base DN
    ///
    public String getLdapBaseDn() {
        return ldapBaseDn;
    }

    public void setLdapConfig(String baseDn, ExtLdapDir ldapDir) {
        this.ldapBaseDn = baseDn;
        this.ldapDir = ldapDir;
    }

    public String getLdapUsername() {
        return ldapUsername;
    }

    public void setLdapUsername(String ldapUsername) {
        this.ldapUsername = ldapUsername;
    }

    public SamlServiceProv getSamlProvider() {
        return samlProvider;
    }

    public String getDnAttribute() {
        return dnAttribute;
    }

    public String getLookupAttribute() {
        return lookupAttribute;
    }

    public String getSamlIssuer() {
        return samlIssuer;
    }

    public String getSamlRelayState() {
        return samlRelayState;
    }

    public AuthSettings getAuthSettings() {
        return authSettings;
    }

    ///
    /// Marks this login request as finished.
    /// <p/>
    ///
    public void finish() {
        finished = true;
    }

    ///
    /// @return whether this login request has been finished
    ///
    public boolean isFinished() {
        return finished;
    }

    ///
    /// The allowed methods of the active method state.
    /// <p/>
    ///
    /// @return all allowed methods
    ///
    public int[] getAllowedMethods() {
        // Returns the state's own array, so changes made by the caller affect this request.
        return getActiveMethod().allowedMethods;
    }

    ///
    /// The method selected in the active method state.
    /// <p/>
    ///
    /// @return selected method
    ///
    public int getAuthMethodType() {
        return getActiveMethod().methodId;
    }

    ///
    /// Whether method 5 or method 4 is selected.
    /// <p/>
    ///
    /// @return true, if method 5 or 4 is selected
    ///
    public boolean requiresExternalAuth() {
        return usesMethodFive() || usesMethodFour();
    }

    ///
    /// @return TRUE, if method 5 is selected
    ///
    public boolean usesMethodFive() {
        return getActiveMethod().methodId == 5;
    }

    ///
    /// @return TRUE, if method 4 is selected
    ///
    public boolean usesMethodFour() {
        return getActiveMethod().methodId == 4;
    }

    ///
    /// @return TRUE, if method 6 is selected
    ///
    public boolean usesMethodSix() {
        return getActiveMethod().methodId == 6;
    }

    ///
    /// @return TRUE, if method 2 is selected
    ///
    public boolean usesMethodTwo() {
        return getActiveMethod().methodId == 2;
    }

    ///
    /// Returns the login type of the current login.
    ///
    /// @return the type
    ///
    public String getLoginType() {
        return loginType;
    }

    public boolean isPresetIdMode() {
        // This is a substring match on loginType, so loginType must not be null. A type containing
        // several markers satisfies several modes.
        return loginType.contains("PRESETID");
    }

    public boolean isExistingIdMode() {
        return loginType.contains("EXISTINGID");
    }

    public boolean isSelfSelectedIdMode() {
        return loginType.contains("SELFSELECTEDID");
    }

    public void setSamlSubject(String samlSubject) {
        this.samlSubject = samlSubject;
    }

    /// @return the name the user logs in with, the subject of the SAML response
    public String getSamlSubject() {
        return samlSubject;
    }

    public boolean isSamlRequested() {
        return samlRequested;
    }

    public void setSamlRequested(boolean samlRequested) {
        this.samlRequested = samlRequested;
    }

    public boolean isAnyIdMode() {
        return isPresetIdMode() || isExistingIdMode() || isSelfSelectedIdMode();
    }

    /// @return whether the login type lets the user enroll an ID (one of the ID modes)
    public boolean isEnrollmentPossible() {
        return isAnyIdMode();
    }

    public Long getSamlServiceProviderId() {
        return samlServiceProviderId;
    }

    public void setSamlServiceProviderId(Long samlServiceProviderId) {
        this.samlServiceProviderId = samlServiceProviderId;
    }

    ///
    /// Assign the logged in LDAP user to the selected SecSignID, in order to enable automatic login onto this ID.
    ///
    /// @param secSignID SecSignID of the user that needs to be assigned.
    /// @throws DatabaseException if the info about the user cannot be saved
    /// @throws ServiceException  if the desired column cannot be created
    /// @throws SQLException      If the query fails
    ///
    public void assignLdapUserToSecSignId(String secSignID, RequestContext requestContext, DaoSettings dbConnector, Connection connection) throws DatabaseException, ServiceException, SQLException {
        if (ldapUsername == null) {
            Log.error("No LDAP username set!");
            return;
        }
        String linkPersonAttr = AppConstants.LDAP_USER_LINK_TYPE;
        SecSignIdDao secSignIDDao = new SecSignIdDao(requestContext, dbConnector);
        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(requestContext, dbConnector);
        Long personDataType = personDataTypeDao.findIdByDescription(connection, linkPersonAttr); // How is the secSignId stored in the dbTables

        // Safety: Create this LinkDataType if it does not yet exist!
        if (personDataType == null) {
            Log.error("There is no " + AppConstants.LDAP_USER_LINK_TYPE + "for the user!");
            personDataType = createPersonDataType(personDataTypeDao, linkPersonAttr, connection);
        }
        // If the type could not be created, the assignment is skipped without an exception.
        if (personDataType != null) {
            secSignIDDao.assignPersonData(secSignID, getUserId(), personDataType.intValue(), new String[]{ldapUsername}, connection);
            Log.notice("The LDAP user '" + ldapUsername + "' was assigned to the SecSignID '" + secSignID);
        }
    }


    ///
    /// Links a newly created SecSignID with the LDAP user of this login request.
    ///
    /// @throws SamlLinkException if the link cannot be saved
    ///
    public void linkUser(String secSignID, RequestContext requestContext, DaoSettings dbConnector, Connection connection) throws SamlLinkException, ServiceException, SQLException {
        try {
            assignLdapUserToSecSignId(secSignID, requestContext, dbConnector, connection);
        } catch (DatabaseException e) {
            throw new SamlLinkException("The SecSignID '" + secSignID + "' cannot be linked with the LDAP user '" + ldapUsername + "': " + e.getMessage());
        }
    }

    public boolean matchesAuthMethod(int... authMethodTypes) {
        // An empty argument list matches nothing and returns false.
        return Arrays.stream(authMethodTypes).anyMatch(it -> it == getAuthMethodType());
    }

    ///
    /// Checks whether SAML SSO is enabled for this login.
    /// <p/>
    ///
    /// @return true if SAML is enable, false otherwise.
    ///
    public boolean isSamlSsoEnabled(RequestContext requestContext, DaoSettings dbConnector, Connection connection) {
        SamlSettingsDao samlSettingsDao = new SamlSettingsDao(requestContext, dbConnector);
        try {
            Boolean samlEnabled = samlSettingsDao.isSamlEnabled(userId, connection);
            Boolean ssoRequired = samlSettingsDao.isSsoRequired(userId, connection);

            // True when SAML is enabled and either this request did not disable it or SSO is
            // required. The request flag alone cannot turn SSO off when it is required. A database
            // error counts as disabled.
            if (samlEnabled && !samlDisabled) {
                return true;
            } else if (samlEnabled && ssoRequired) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            Log.error("Failed to retreive SAML SSO setting.");
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof LoginRequest) {
            LoginRequest otherLoginRequest = (LoginRequest) obj;
            // Equality looks only at the provider, LDAP search value and ID link; the user, method
            // states and other SAML fields are ignored.
            return Objects.equals(samlProvider, otherLoginRequest.samlProvider) && Objects.equals(ldapSearchValue, otherLoginRequest.ldapSearchValue) && Objects.equals(secSignIdLink, otherLoginRequest.secSignIdLink);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(samlProvider, ldapSearchValue, secSignIdLink);
    }

    ///
    /// Check if the SecSignID has the required permissions to create a SAML response
    ///
    /// @param secSignIDToCheck      The SecSign ID to check
    /// @param userId                The user ID
    /// @param serviceProviderNameId ID of the service provider
    /// @throws ServiceException if permission is not granted
    ///
    public static void checkSamlPermission(String secSignIDToCheck, Long userId, long serviceProviderNameId, RequestContext requestContext, Connection connection, DaoSettings dbConnector) throws ServiceException {
        SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao(requestContext, null);
        Log.trace("Check permissions of SecSignID '" + secSignIDToCheck + "' to generate a SAML response.");
        // Returns normally when permitted; a denial always comes as an exception, never as a
        // return value.
        if (!samlServiceProvDao.isSamlResponseAllowed(serviceProviderNameId, secSignIDToCheck, userId, connection)) {
            ServiceException exception = new ServiceException("The SecSign ID '" + secSignIDToCheck + "' is not allowed to have a SAML response generated for a log-in at the SAML service provider with ID " + serviceProviderNameId + ".");
            throw exception;
        }
    }


    //==========================
    //        NestedTypes
    //==========================

    ///
    /// State of an authentication method.
    ///
    private class AuthMethodState {
        // Allowed authentication methods.
        private int[] allowedMethods;
        // ID of the currently chosen authentication method.
        private int methodId;

        private Long samlId;
        private boolean enabled;

        ///
        /// Sets the authentication method.
        ///
        /// @param methodId The id of the authentication method.
        ///
        public void setMethodId(int methodId) {
            Log.trace("Setting current SAML authentication method of this loginrequest to: " + methodId);
            // Not range-checked; the usesMethod checks compare only against 2, 4, 5 and 6, and the
            // value stays 0 until this is called.
            this.methodId = methodId;
        }

        ///
        /// @return true, if there is no samlId set
        ///
        public boolean isSamlIdMissing() {
            return samlId == null;
        }

        ///
        /// @return true, if this method state is enabled
        ///
        public boolean isEnabled() {
            return enabled;
        }

        ///
        /// @return the samlId
        ///
        public Long getSamlId() {
            return samlId;
        }
    }

    public class AuthSettings {
        private String url;
        private String user;
        private String password;

        public String getUrl() {
            return url;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }
    }
}
