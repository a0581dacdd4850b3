package seltato;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtLdapDir;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;

public class LdapConnector {
	
	/** Error code of a service exception signalling that no matching LDAP entry was found */
	private static final int ERROR_CODE_NOT_FOUND = 32;
	
	/** The cache of usernames per user group */
	private final ResultCache<String, Collection<String>> groupMemberCache = new ResultCache<>();
	
	/** Cache of retrieved DNs */
	private final ResultCache<String, String> dnCache = new ResultCache<>();
	
	private Long dirId;
	private String ldapUrl;
	private String adminAccount;
	private String adminPassword;
	private String userBaseDn;
	private String groupBaseDn;
	private String rootNamingContext;
	private String usernamePattern;
	
	/** Set to true to use SSL */
	private boolean useSsl;
	
	/** The cached LDAP connection */
	private LdapClient cachedConnection;

	/** The LDAP directory configuration */
	private ExtLdapDir ldapDir;

	private ExtLdapDirDirectoryService parentConnector;

	/** The cached hash code */
	private int hashCache;

	public LdapConnector(Long dirId, String ldapUrl, String adminAccount, String adminPassword, String userBaseDn, String groupBaseDn, String usernamePattern, boolean useSsl) {
		
		// A null URL is logged first and then rejected with a NullPointerException.
		Log.info("Creating an LDAP connector for " + ldapUrl);
		Objects.requireNonNull(ldapUrl, "Cannot created an LDAP connector without a URL.");
		this.dirId = dirId;
		this.ldapUrl = ldapUrl;
		this.adminAccount = adminAccount;
		this.adminPassword = adminPassword;
		this.userBaseDn = userBaseDn;
		this.usernamePattern = usernamePattern;
		this.useSsl = useSsl;
		// -1 marks the hash as not yet computed; see hashCode().
		hashCache = -1;
		
		this.groupBaseDn = groupBaseDn;
		// Without a group base DN, one is built from the DC parts of the user base DN. If the user
		// base DN is empty too, the admin account DN is used instead. For example, adminAccount
		// 'CN=admin,OU=Svc,DC=example,DC=com' gives 'DC=example,DC=com'. Only parts starting with
		// 'DC' or 'dc' count; with none, the base stays empty.
		if(StringUtils.isEmpty(this.groupBaseDn)){
			this.groupBaseDn = "";
			if(StringUtils.isEmpty(this.userBaseDn)) {
				final String[] adminAccounSplitted = StringUtils.split(adminAccount, ',');
				for(final String ldapName : adminAccounSplitted){
					final String ldapNameTrimmed = ldapName.trim();
					if(!ldapNameTrimmed.startsWith("DC") && !ldapNameTrimmed.startsWith("dc")){
						continue;
					}
					if(!this.groupBaseDn.isEmpty() && !this.groupBaseDn.endsWith(",")){
						this.groupBaseDn += ",";
					}
					this.groupBaseDn += ldapNameTrimmed;
				}

				// The user base gets the same DC-only DN, so user searches then cover the whole
				// domain.
				this.userBaseDn = this.groupBaseDn;
			}
			else {
				final String[] userBaseDnSplitted = StringUtils.split(userBaseDn, ',');
				for(final String ldapName : userBaseDnSplitted){
					final String ldapNameTrimmed = ldapName.trim();
					if(!ldapNameTrimmed.startsWith("DC") && !ldapNameTrimmed.startsWith("dc")){
						continue;
					}
					if(!this.groupBaseDn.isEmpty() && !this.groupBaseDn.endsWith(",")){
						this.groupBaseDn += ",";
					}
					this.groupBaseDn += ldapNameTrimmed;
				}
			}
		}
		
		// The root naming context is read inside the constructor, before setLdapDir can be called,
		// so this connection is opened without the configured attribute and object class names. A
		// failure only leaves rootNamingContext null, and findDnByObjectSid then searches from
		// userBaseDn.
		try {
			this.rootNamingContext = fetchRootNamingContext();
		} catch(Exception e) {
			
			Log.exception(e);
			Log.warn("Could not fetch the rootDomainNamingContext of the LDAP server " + this.ldapUrl + ": " + e.getMessage());
		}
	}

	/**
	 * For nested LDAP directories: set the parent connector. This parent
	 * connector is in some cases needed for resolving user names or emails into LDAP
	 * user names.
	 * 
	 * @param parentConnector The connector of the parent LDAP directory service.
	 */
	public void setParentConnector(ExtLdapDirDirectoryService parentConnector) {
		
		this.parentConnector = parentConnector;
	}
	
	/**
	 * Fetch the default naming context from the LDAP server.
	 * 
	 * @return the default naming context
	 * 
	 * @throws ServiceException
	 */
	public String fetchRootNamingContext() throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			Log.debug("Fetching the default naming context from the LDAP server.");
			return connection.getDefaultNamingContext();
		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("Fetching the default naming context from the LDAP server failed due to: " + e); 
		}
		finally {
			
			// Close the connection unless it is the shared cached one, because later calls reuse
			// that one. Every query method below follows the same rule.
			if(null != connection && connection != cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Get the root domain naming context of the configured LDAP server.
	 * 
	 * @return the root naming context or null if it could not be read from the server
	 */
	public String getRootNamingContext() {
		
		return this.rootNamingContext;
	}
	
	/**
	 * @return the dirId
	 */
	public Long getDirId() {
		return this.dirId;
	}
	
	/**
	 * Determine the LDAP username if some kind of username, mail or full name was provided. This
	 * is either done using the configure usernamePattern or by searching for the user entry using
	 * the mail or full name.
	 * 
	 * @param usernameMailOrFullName A username, email or full name of the user.
	 * @return an LDAP username, e.g. 'domain\\username' or 'username@domain'
	 * @throws ServiceException
	 */
	private final String resolveLdapUsername(final String usernameMailOrFullName) throws ServiceException, ParseException {
		
		
		if(usernameMailOrFullName == null){
			return null;
		}
		/*
		 * check if there is no configured naming pattern
		 */
		if(StringUtils.isEmpty(this.usernamePattern)){
		
			
			/*
			 * if the entered username already contains a windows domain prefix,
			 * use it unchanged as LDAP username
			 */
			if(usernameMailOrFullName.toLowerCase().indexOf('\\') > 0){
				
				// A backslash at position 0 does not count as a domain prefix. 'CORP\jdoe' is
				// returned unchanged, while '\jdoe' goes on to the search below.
				Log.debug("The entered user name '" +  usernameMailOrFullName + "' is already prefixed with a windows domain name. "
						+ "Using this entered user name identical as LDAP user name.");
				return usernameMailOrFullName;
			}
			else{
				
				/*
				 * maybe the parameter is an email, not the LDAP username
				 */
				try {
					
					/*
					 * lookup the attributes of the LDAP user with that email
					 */
					List<LdapUserEntry> searchUsers = null;
					// Entries from this search carry no DN of their own. The DN is therefore taken
					// from a distinguishedName attribute, or looked up again by account attribute
					// with the entry's account name. Only the first entry is used.
					searchUsers = this.searchUsersWithFlag(usernameMailOrFullName, true, true);
					
					for (LdapUserEntry ldapUserInfo : searchUsers) {
						
						if(ldapUserInfo.getAttributes().get("distinguishedName") != null) {
							return ldapUserInfo.getAttributes().get("distinguishedName").get(0);
						} else{
							final String accountName = buildResultValue(ldapUserInfo.getAttributes().get(this.getUserAccountAttribute()), "user account");
							LdapUserEntry entry = this.queryUserEntry(this.getUserAccountAttribute(), accountName != null ? accountName : usernameMailOrFullName, null);
							return entry.getDn();
						}
					}
				} catch (ServiceException e) {
					throw new ServiceException(e.toString());
				}
				
				// Reached only when the search returns no entries.
				throw new ServiceException("No user found for entered username " + usernameMailOrFullName + " in the external LDAP server " + this.getLdapUrl());
			}
		}
		else {
			
			/*
			 * there is a configured naming pattern, apply it
			 */
			final int pos = this.usernamePattern.indexOf('%');
			 if(0 > pos){
				 
				 /*
				  * The naming pattern cannot be applied and the user cannot be searched.
				  * 
				  * Therefore prefix the pattern to the username. This typically yields an invalid
				  * LDAP username. But this is the best chance to still get a match.
				  * 
				  */
				 final String ldapUsername = this.usernamePattern + "\\" + usernameMailOrFullName;
				 Log.debug("The LDAP username pattern does not contain '%'. Hence, the "
				 		+ "entered user name '" +  usernameMailOrFullName + "' will be prefixed with the LDAP username pattern '" + this.usernamePattern + "'. "
				 		+ "The resulting LDAP username is '" + ldapUsername + "'.");
				 
				 return ldapUsername;
			 }
			 else{
				 
				 /*
				  * build an LDAP username from the pattern, typically something like userBase\\username or username@domain
				  * 
				  * Also build the result from only the part of the pattern until '%' in case the usernamePattern does not start with userBase\\. 
				  */
				 final String remainder;
				 // The remainder is the text after the first '%'; any further '%' in it is kept
				 // literally.
				 if(this.usernamePattern.length() > (pos + 1)){
					 remainder = this.usernamePattern.substring(pos + 1);
				 }
				 else {
					 remainder = "";
				 }
				 final String ldapUsername = this.usernamePattern.substring(0, pos) + usernameMailOrFullName + remainder;
				 Log.debug("The LDAP username pattern is '" +  this.usernamePattern + "'. Hence, the "
				 		+ "entered user name '" +  usernameMailOrFullName + "' will be converted to the LDAP username '" + ldapUsername + "'.");
				 
				 return ldapUsername;
			 }
					
		}
	}
	
	public final void connect() throws ServiceException{
		
		// Later calls reuse this connection while isConnected() stays true; disconnect() closes
		// it.
		this.cachedConnection = openConnection();
	}
	
	public final boolean isConnected(){
		return (this.cachedConnection != null) && this.cachedConnection.isConnected();
	}
	
	public final void disconnect(){
		if(this.cachedConnection != null){
			this.cachedConnection.close();
			this.cachedConnection = null;
		}
	}

	public void setLdapDir(ExtLdapDir ldapDir) {
		this.ldapDir = ldapDir;
		this.hashCache = -1;
	}

	/**
	 * Check if the specified username exists in the associated LDAP
	 * directory.
	 * 
	 * @param username
	 *            The username used for log-in.
	 * @return true if the user exists, false otherwise
	 */
	public boolean userExists(final String username) {

		Log.debug("Check if user '" + username + "' exists in LDAP " + this.getLdapUrl() + ".");
		
		final String ldapUsername;
		try {
			
			/*
			 * determine the username used for the LDAP server
			 */
			ldapUsername = findUsername(username);
		}catch (ServiceException e) {
			Log.debug("Cannot get username for user '" + username + "' from LDAP server " + this.getLdapUrl() + "." + e.getMessage());
			
			return false;
		}catch (ParseException e) {
			Log.debug("ParseExeption on get username for user '" + username + "' from LDAP server " + this.getLdapUrl() + ".");
			return false;
		}
		
		/*
		 * Test if the user really exists by testing if a DN is returned for the user entry
		 */
		final String accountAttribute = this.getUserAccountAttribute();
		String attribute = null;
		try {
			
			attribute = null;
			final LdapUserEntry entry = this.queryUserEntry(accountAttribute, ldapUsername, attribute);
			// The user counts as existing only when the entry has a non-empty DN. A failed lookup
			// of any kind returns false.
			return !StringUtils.isEmpty(entry.getDn());
		}
		catch (ServiceException e) {
			
			if(e.getErrorCode() == ERROR_CODE_NOT_FOUND){
				Log.debug("User '" + username + "' not found in LDAP " + this.getLdapUrl() + ".");
			}
			
			Log.exception(e, "Cannot query attribute '" + attribute + "' from LDAP server " + this.getLdapUrl() + ".");
		}
		catch (Exception e) {
			
			Log.exception(e, "Cannot query attribute '" + attribute + "' from the LDAP server " + this.getLdapUrl() + ".");
		}
		
		return false;
	}
	
	/**
	 * Fetch the profile of the specified user from the directory.
	 * 
	 * @param usernameMailOrFullName A username, email or full name of the user.
	 * @param connection A database connection
	 * @return The profile that the directory has or null is the user is not known by the directory.
	 * @throws ServiceException
	 */
	public ActiveDirectoryUserProfile fetchUserProfile(final String usernameMailOrFullName, final Connection connection) throws ServiceException{
		
			
		Log.debug("Get the attributes of the user '" + usernameMailOrFullName + "' from the LDAP server.");

		/*
		 * strip the domain prefix of the username
		 */
		final String userAccount = LdapConnector.stripDomainPrefix(usernameMailOrFullName);

		final String accountAttribute = this.getUserAccountAttribute();			
		return this.queryUserProfile(accountAttribute, userAccount, connection);
	}
	
	/**
	 * Fetch the profile of the specified user from the directory.
	 * 
	 * @param attributeName the name of the attribute used for the query
	 * @param attributeValue the value of the attribute used for the query
	 * @return The profile of the specified user.
	 * @throws ServiceException
	 */
	public ActiveDirectoryUserProfile queryUserProfile(final String attributeName, final String attributeValue, final Connection connection) throws ServiceException{
		
		Log.debug("Get the attributes of the user having '" + attributeName + "'='" + attributeValue + "' from the LDAP server at " + this.getLdapUrl() + ".");

		/*
		 * query the user attributes
		 */ 
		final Map<String, List<String>> attributes;
		try {

			/*
			 * retrieve the attributes of the user from the user entry
			 */
			LdapUserEntry ldapUserEntry = this.queryUserEntry(attributeName, attributeValue, null);
			attributes = ldapUserEntry.getAttributes();
		}
		catch (ServiceException e) {
			
			Log.exception(e);

			// Not found yields null; every other failure is rethrown as a ServiceException.
			if(e.getErrorCode() == ERROR_CODE_NOT_FOUND){
				
				Log.warn("Cannot query the user attributes of the user having '" + attributeName + "'='" + attributeValue + "' "
						+ "cannot be found at the LDAP server " + this.getLdapUrl() + ".");
				return null;
			}
			else{
				
				throw new ServiceException("Could not query the user attributes of the user having '" + attributeName + "'='" + attributeValue + "' from the LDAP server at " + this.getLdapUrl() + ": " + e.getMessage());
			}
		
		}
		catch (Exception e) {

			Log.exception(e);
			throw new ServiceException("Failed to query the user attributes of the user having '" + attributeName + "'='" + attributeValue + "' from the LDAP server at " + this.getLdapUrl() + ": " + e.getMessage());
		}
		
		final ActiveDirectoryUserProfile result = this.mapToProfile(attributes);
		// The directory id is null as long as no ldapDir has been set.
		result.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());
		return result;
	}
	
	
	/**
	 * Map the specified attribute results to a user profile.
	 * 
	 * @param attributes The attributes received from the LDAP server
	 * @return the profile object
	 */
	private final ActiveDirectoryUserProfile mapToProfile(final Map<String, List<String>> attributes){
		
		/*
		 * map the attributes to the profile object
		 */
		final IdProfile idProfile = new IdProfile();
		// Each field takes the first value of its configured attribute. A getter that returns null
		// matches no key, so that field stays null.
		idProfile.setEmailAddress(buildResultValue(attributes.get(this.getMailAttribute()), "e-mail"));
		idProfile.setFirstName(buildResultValue(attributes.get(this.getGivenNameAttribute()), "first name"));
		idProfile.setLastName(buildResultValue(attributes.get(this.getSurnameAttribute()), "last name"));
		
		idProfile.setDepartment(buildResultValue(attributes.get(this.getDepartmentAttribute()), "department"));
		idProfile.setTitle(buildResultValue(attributes.get(this.getTitleAttribute()), "title"));
		idProfile.setLanguage(buildResultValue(attributes.get(this.getLanguageAttribute()), "language"));
		idProfile.setMiddleName(buildResultValue(attributes.get(this.getMiddleNameAttribute()), "middle name"));
		idProfile.setBirthPlace(buildResultValue(attributes.get(this.getBirthPlaceAttribute()), "birth place"));
		idProfile.setBirthCountry(buildResultValue(attributes.get(this.getBirthCountryAttribute()), "birth country"));
		idProfile.setNationality(buildResultValue(attributes.get(this.getNationalityAttribute()), "nationality"));
		
		idProfile.setMobilPhoneNr(buildResultValue(attributes.get(this.getMobileAttribute()), "mobile phone number"));
		idProfile.setLandlineNr(buildResultValue(attributes.get(this.getPhoneAttribute()), "landline phone number"));
		
		idProfile.setCompanyName(buildResultValue(attributes.get(this.getCompanyAttribute()), "company name"));
		idProfile.setAddress1(buildResultValue(attributes.get(this.getStreetAddressAttribute()), "address 1"));
		idProfile.setCo(buildResultValue(attributes.get(this.getCoAttribute()), "c/o"));
		idProfile.setCity(buildResultValue(attributes.get(this.getLocalityAttribute()), "city"));
		idProfile.setZipCode(buildResultValue(attributes.get(this.getPostalCodeAttribute()), "zip code"));
		idProfile.setState(buildResultValue(attributes.get(this.getStateAttribute()), "state"));
		idProfile.setCountry(buildResultValue(attributes.get(this.getCountryAttribute()), "country"));
		
		idProfile.setUserPrincipalName(buildResultValue(attributes.get(this.getUserPrincipalNameAttribute()), "user principal name"));
		idProfile.setAdObjectGUID(buildResultValue(attributes.get(this.getObjectGuidAttribute()), "objectGUID"));
		idProfile.setAdObjectSid(buildResultValue(attributes.get(this.getObjectSidAttribute()), "objectSid"));
		
		final ActiveDirectoryUserProfile profile = new ActiveDirectoryUserProfile(idProfile);
		// cn and userPrincipalName use fixed attribute names here, unlike the configurable user
		// principal name attribute set on idProfile above.
		profile.setCn(buildResultValue(attributes.get("cn"), "common name"));
		profile.setUserAccount(buildResultValue(attributes.get(this.getUserAccountAttribute()), "sAMAccountName"));
		profile.setUserPrincipalName(buildResultValue(attributes.get("userPrincipalName"), "userPrincipalName"));
		
		return profile;
	}
	
	/**
	 * 
	 * @param attributeValues
	 * @return the first of the values in the specified list
	 */
	public static String buildResultValue(final List<String> attributeValues, final String attributeLabel) {
		
		// Null or empty input gives null. With several values, the first in the list is used.
		if(null != attributeValues && !attributeValues.isEmpty()){
			
			if(attributeValues.size() != 1){
				
				Log.warn("Found " + attributeValues.size() + " LDAP user " + attributeLabel + " attributes: " +  attributeValues + ". "
						+ "Will only use the first.");
			}
			return attributeValues.get(0);
		}
		
		return null;
	}
	
	/**
	 * Strips any domain prefix from the username.
	 * @param usernameMailOrFullName
	 * @return the username without any windows domain prefix.
	 */
	public static String stripDomainPrefix(final String usernameMailOrFullName) {
		
		// Uses the last backslash, so 'A\B\jdoe' gives 'jdoe'. Input without a backslash, such as
		// an email, comes back unchanged. Null input throws a NullPointerException.
		final int usernameStart = usernameMailOrFullName.lastIndexOf('\\');
		if(0 <= usernameStart){
			
			return StringUtils.strip(usernameMailOrFullName.substring(usernameStart + 1), "\\");
		}
		else{
			
			return usernameMailOrFullName;
		}
	}
	
	/**
	 * Finds the username for the entered email or full name.
	 * 
	 * @param usernameMailOrFullName A username, email or full name of the user.
	 * @return the username in the LDAP
	 * @throws ServiceException 
	 */
	public String findUsername(final String usernameMailOrFullName) throws ServiceException, ParseException{
		
		List<LdapUserEntry> searchUsers = null;
		searchUsers = this.searchUsersWithFlag(usernameMailOrFullName, true, true);
		
		// Only the first entry counts, and its account attribute must be present.
		for (LdapUserEntry ldapUserInfo : searchUsers) {
			List<String> list = ldapUserInfo.getAttributes().get(this.getUserAccountAttribute());
			return list.get(0);
		}
		
		// Reached only for an empty search result.
		throw new ServiceException("No user found for entered usernameMailOrFullName " + usernameMailOrFullName + " in the external LDAP server " + this.getLdapUrl());
	}
	
	/**
	 * Validates whether the specified username has the specified password in the LDAP.
	 * 
	 * @param usernameMailOrFullName A username, email or full name of the user. The full name is combined of the first and last name.
	 * @param password The password that must be correct
	 * @return the LDAP username that was used for the successful validation
	 * @throws ServiceException In case of technical difficulties or an incorrect password
	 */
	public String validatePassword(final String usernameMailOrFullName, final String password) throws ServiceException, ParseException{
		
		// An empty password is rejected before any bind. An LDAP simple bind with a name and an
		// empty password counts as an unauthenticated bind, which many servers accept without
		// checking a password.
		if(password == null || password.isEmpty()){
			throw new ServiceException("No password was entered for the user " + usernameMailOrFullName + " to log in at the external LDAP server " + this.getLdapUrl() + ".");
		}
		
		final String result;
		LdapClient connection = null;
		try{
			/*
			 * open a connection for the log-in password
			 */
			connection = this.openLoginConnection();
			
			final String ldapUsername = this.resolveLdapUsername(usernameMailOrFullName);
			Log.detail("Validating the password for the user " + ldapUsername + " (" + usernameMailOrFullName + ") entered by the user in the KeyGateApp or KeyGate ID Server Dashboard.");
				
			/*
			 * try to connect with the user's password
			 */
			connection.bind(ldapUsername, password);
			result = ldapUsername;
			
			// The license check runs only after a successful bind. If it fails, a correct password
			// still ends in a failed login and no username is returned.
			try {
				/*
				 * a successful validation must be approved by the license.
				 * 
				 * If the service exception is thrown, the license does not allow the log-in. Hence it
				 * must be regarded as an error.
				 */
				LicenceManager.getInstance().approveLogin();
			} catch (ServiceException ex) {
				
				Log.exception(ex);
				throw new ServiceException("Could not approve the Password log-in due to a license problem: " + ex.getMessage());
			}
		}
		finally{
			
			if(null != connection){
				
				connection.close();
				connection = null;
			}
		}
		return result;
	}
	
	/**
	 * Tests whether the specified user's user account is disabled in the LDAP server.
	 * 
	 * @param usernameMailOrFullName A username, email or full name of the user. The full name is combined of the first and last name.
	 * @return {@code true} if the user account is disabled, {@code false} if it is enabled.
	 * 
	 * @throws ServiceException
	 */
	public boolean isAccountDisabled(final String usernameMailOrFullName) throws ServiceException{
		
		final String attribute = "userAccountControl";
		final String accountAttribute = this.getUserAccountAttribute();
		final LdapUserEntry ldapUserEntry;
		final String userAccountControl;
		try {
			
			/*
			 * query the user account control attribute
			 */
			ldapUserEntry = this.queryUserEntry(accountAttribute, usernameMailOrFullName, attribute);
			final List<String> list = ldapUserEntry.getAttributes().get(attribute);
			userAccountControl = buildResultValue(list, "user account control");
		} catch (Exception e) {
			throw new ServiceException("Could not query the " + attribute + " attribute of the LDAP user '" + usernameMailOrFullName + "': " + e.getMessage());
		}
			
		if(userAccountControl == null) {
			
			throw new ServiceException("No attribute '" + attribute + "' found at the LDAP server " + this.getLdapUrl() + " for KeyGate ID in DN '" + ldapUserEntry.getDn() + "' to check if account is disabled.");
		}
		
		// userAccountControl is a bit field in which the value 2 is the disabled flag. For
		// example, 514 (512 + 2) gives true and 512 gives false. A non-numeric value throws
		// NumberFormatException here, outside the ServiceException wrapping above.
		final long attributeValue = Long.parseLong(userAccountControl, 10);
		
		/*
		 * keep only the user account disabled bit
		 */
		return (attributeValue & 2L) > 0L;
	}

	/**
	 * Query the specified attribute of a user at the LDAP server.
	 * 
	 * @param attributeName The name of the attribute that will be used to filter for users
	 * @param attributeValue The value of the attribute that will be used to filter for users
	 * @param returnAttributeName The name of the one attribute that will be included in the result. 
	 * @return the DN of the queried user and the email
	 */
	public LdapUserEntry queryUserEntry(final String attributeName, final String attributeValue, final String returnAttributeName) throws ServiceException, ParseException{
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			return this.searchUserEntry(connection, attributeName, attributeValue, returnAttributeName);
		}
		finally {
			
			/*
			 * don't close the cached connection
			 */
			if(null != connection && connection != this.cachedConnection){
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Get attribute names and types of any user entry.
	 * 
	 * @return a List attribute names and types of any user entry of the LDAP directory
	 * 
	 * @throws ServiceException
	 */
	public List<String> listSchemaAttributes(final boolean showEntryType)
			throws ServiceException {

		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			Log.debug("Query schema attributes of a user.");
			// Most queries below also search from groupBaseDn, even the ones listing users. Only
			// listAllUsers, the user searches and searchUserEntry use userBaseDn.
			return connection.getUserAttributeTypes(this.groupBaseDn, showEntryType);
			
		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * Find the DN of the object with the specified object SID.
	 * 
	 * @param objectSid the SID of the object
	 * @return the DN of the object or null if it cannot be found
	 * @throws ServiceException if anything goes wrong
	 */
	public synchronized String findDnByObjectSid(final String objectSid) throws ServiceException {
		
		/*
		 * the base DN is the root naming context if known, otherwise the user base DN
		 */
		final String baseDn = this.rootNamingContext == null ? this.userBaseDn : this.rootNamingContext;

		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			Log.debug("Query DN of objectSid '" + objectSid + "' in base DN '" + baseDn + "'.");
			return connection.getDnForObjectSid(baseDn, objectSid);
		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("Query DN of objectSid '" + objectSid + "' in base DN '" + baseDn + "' failed due to: " + e.getMessage()); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Find the objectSid of the object with the specified DN.
	 * 
	 * @param dn the DN of the object
	 * @return the objectSid of the object or null if it cannot be found
	 * @throws ServiceException if anything goes wrong
	 */
	public synchronized String findObjectSidByDn(final String dn) throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			Log.debug("Query objectSid of DN '" + dn + "'.");
			return connection.getObjectSidForDn(dn);
		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("Query objectSid of DN '" + dn + "' failed due to: " + e.getMessage()); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List the groups in this LDAP directory service.
	 * 
	 * @return a List of the groups
	 * 
	 * @throws ServiceException
	 */
	public List<Map<String, List<byte[]>>> listUserGroups()
			throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();

			Log.debug("Query all user groups from ldap.");
			return connection.searchGroups(this.groupBaseDn, false);

		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List the groups in this LDAP directory service filtered by cn.
	 * 
	 * @return a List of the groups
	 * 
	 * @throws ServiceException
	 */
	public List<Map<String, List<byte[]>>> listUserGroupsFiltered(final String cnfilter)
			throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();

			Log.debug("Query all user groups from ldap.");
			return connection.searchGroupsByCnContaining(this.groupBaseDn, false, cnfilter);

		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List the OUs in this LDAP directory service filtered by dn.
	 * 
	 * @return a List of the OUs
	 * 
	 * @throws ServiceException
	 */
	public List<Map<String, List<byte[]>>> listOrganizationalUnits(final String filter)
			throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();

			Log.debug("Query all organizational units from ldap.");
			return connection.searchGroupsInOrganizationalUnit(this.groupBaseDn, filter);

		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List the User groups in this LDAP directory service by cn.
	 * 
	 * @return a List of attributes of the queried common name
	 * @throws ServiceException
	 */
	public List<Map<String, List<byte[]>>> listUserGroupsByName(final String cn)
			throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();

			Log.debug("Query all user groups from ldap.");
			return connection.searchGroupsByCn(this.groupBaseDn, false, cn);

		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List all users from the configured user base dn.
	 * 
	 * @return a List of attributes of all user found within the specified user base dn.
	 * @throws ServiceException
	 */
	public List<Map<String, List<byte[]>>> listAllUsers()
			throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();

			Log.debug("Query all users from ldap.");
			return connection.searchAllUsers(this.userBaseDn);

		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List users in the specified user group by cn.
	 * 
	 * @return a List of attributes of all users found within the specified user group.
	 * @throws ServiceException
	 */
	public List<Map<String, List<byte[]>>> listUsersInUserGroup(final String cn)
			throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();

			Log.debug("Query users in usergroup '" + cn + "'.");
			// Selects users by group cn. listUsersInOrganizationalUnit makes the same call with an
			// OU DN instead.
			return connection.searchUsersMatching(this.groupBaseDn, null, cn);

		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List users in the specified organizational unit.
	 * 
	 * @return a List of attributes of all users found within specified organizational unit.
	 * @throws ServiceException
	 */
	public List<Map<String, List<byte[]>>> listUsersInOrganizationalUnit(final String dn)
			throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();

			Log.debug("Query users in organizational unit '" + dn + "'.");
			return connection.searchUsersMatching(this.groupBaseDn, dn, null);

		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Get the amount of entries found within the configured groupbase dn. 
	 * The two filter flags define which entries will be included to the amount.
	 * 
	 * @param filterIdEntries first filter flag passed to the LDAP query
	 * @param filterScaAttribute second filter flag passed to the LDAP query
	 * 
	 * @return the amount of entries accorting to the defined filters
	 * @throws ServiceException in case of an error
	 */
	public long countEntries(final boolean filterIdEntries, final boolean filterScaAttribute) throws ServiceException, ParseException {
		
		LdapClient connection = null;
		try {
			
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			/*
			 * Query the LDAP server for the amount of entries
			 */
			return connection.countUsers(this.groupBaseDn, filterIdEntries, filterScaAttribute);
		}
		
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List the dn's of all entries found inside the configured group base dn
	 * 
	 * @return a list of dn's of all entries found inside the configured group base dn
	 * @throws ServiceException in case of an error
	 */
	public List<String> listAllGroupDns() throws ServiceException, ParseException {
		
		LdapClient connection = null;
		try {
			
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			/*
			 * Query the LDAP server for the DNs
			 */
			return connection.getOrganizationalUnits(this.groupBaseDn);
		}
		
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * List the dn's of all entries found inside the configured group base dn
	 * 
	 * @return a list of dn's of all entries found inside the configured group base dn
	 * @throws ServiceException in case of an error
	 */
	public List<String> listGroupDns(final boolean filterScaAttribute) throws ServiceException, ParseException {
		
		LdapClient connection = null;
		try {
			
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			/*
			 * Query the LDAP server for the DNs
			 */
			return connection.getUsergroupNames(this.groupBaseDn, filterScaAttribute);
		}
		
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Search the users matching the specified username, email or full name.
	 * 
	 * @param usernameMailOrFullName A username, email or full name of the user.
	 * @param lookupFirstName flag passed to the LDAP user search
	 * @return The found user entries
	 * @throws ServiceException in case the LDAP connection failed
	 * @throws ParseException 
	 */
	public List<LdapUserEntry> searchUsers(final String usernameMailOrFullName, final boolean lookupFirstName) throws ServiceException, ParseException{
		// Uses the variant with justLookUpMembers false, unlike findUsername and
		// resolveLdapUsername.
		return searchUsersWithFlag(usernameMailOrFullName, lookupFirstName, false);
	}
		
	/**
	 * Search the users matching the specified username, email or full name.
	 * 
	 * @param usernameMailOrFullName A username, email or full name of the user.
	 * @param lookupFirstName flag passed to the LDAP user search
	 * @param justLookUpMembers selects the variant of the LDAP user search
	 * @return The found user entries
	 * @throws ServiceException in case the LDAP connection failed
	 * @throws ParseException 
	 */
	public List<LdapUserEntry> searchUsersWithFlag(final String usernameMailOrFullName, final boolean lookupFirstName, boolean justLookUpMembers) throws ServiceException, ParseException{
		LdapClient connection = null;

		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			/*
			 * the DN of the user is unknown, hence find it
			 */
			List<Map<String, List<byte[]>>> searchUsersByName;
			Log.debug("Query users from ldap for pattern '" + usernameMailOrFullName + "'");
			
			// justLookUpMembers only selects which searchUsersByName variant runs.
			if(justLookUpMembers) {
				searchUsersByName = connection.searchUsers(this.userBaseDn, usernameMailOrFullName, lookupFirstName, true);
			}else {
				searchUsersByName = connection.searchUsersByName(this.userBaseDn, usernameMailOrFullName, lookupFirstName);
			}


			List<LdapUserEntry> msSearchResult = new ArrayList<>();
			if(searchUsersByName != null){
				for (Map<String, List<byte[]>> map : searchUsersByName) {
					
					Map<String, List<String>> map2 = new HashMap<>();
					for (Map.Entry<String, List<byte[]>> entry : map.entrySet()) {
						List<byte[]> values = entry.getValue();
						String key = entry.getKey();
						// Attributes without values are left out of the map, so looking them up
						// gives null rather than an empty list.
						if(values != null && !values.isEmpty()){
							List<String> tmpList = new ArrayList<>();
							for(final byte[] valueArr : values){
							
								final String tmpValue = connection.decodeAttributeValue(key, valueArr, null);
								tmpList.add(tmpValue);
							}
							map2.put(key, tmpList);
						}
					}
					ActiveDirectoryUserProfile profile = mapToProfile(map2);
					profile.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());
						
					// Entries built from this search have a null DN; use queryUserEntry when a DN
					// is needed.
					LdapUserEntry ldapUserAttributeMap = new LdapUserEntry(null, this.getUserAccountAttribute(), profile.getIdProfile(), map2);
					msSearchResult.add(ldapUserAttributeMap);
				}
			}
			return msSearchResult;
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Same as searchUsersWithFlag, but runs searchUsersInGroup with filterAttribute and passes the
	 * flag through as its last argument.
	 */
	public List<LdapUserEntry> searchUsersByAttribute(final String usernameMailOrFullName, final String filterAttribute, final boolean lookupFirstName, boolean justLookUpMembers) throws ServiceException, ParseException{
		LdapClient connection = null;

		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			/*
			 * the DN of the user is unknown, hence find it
			 */
			List<Map<String, List<byte[]>>> searchUsersByName;
			Log.debug("Query users from ldap for pattern '" + usernameMailOrFullName + "'");
			
			if(justLookUpMembers) {
				searchUsersByName = connection.searchUsersInGroup(this.userBaseDn, usernameMailOrFullName, filterAttribute, lookupFirstName, true);
			}else {
				searchUsersByName = connection.searchUsersInGroup(this.userBaseDn, usernameMailOrFullName, filterAttribute, lookupFirstName, false);
			}


			List<LdapUserEntry> msSearchResult = new ArrayList<>();
			if(searchUsersByName != null){
				for (Map<String, List<byte[]>> map : searchUsersByName) {
					
					Map<String, List<String>> map2 = new HashMap<>();
					for (Map.Entry<String, List<byte[]>> entry : map.entrySet()) {
						List<byte[]> values = entry.getValue();
						String key = entry.getKey();
						if(values != null && !values.isEmpty()){
							List<String> tmpList = new ArrayList<>();
							for(final byte[] valueArr : values){
							
								final String tmpValue = connection.decodeAttributeValue(key, valueArr, null);
								tmpList.add(tmpValue);
							}
							map2.put(key, tmpList);
						}
					}
					ActiveDirectoryUserProfile profile = mapToProfile(map2);
					profile.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());
						
					LdapUserEntry ldapUserAttributeMap = new LdapUserEntry(null, this.getUserAccountAttribute(), profile.getIdProfile(), map2);
					msSearchResult.add(ldapUserAttributeMap);
				}
			}
			return msSearchResult;
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Check if the specified user is a member of the specified group and build up a
	 * cache for recently used user account names.
	 * 
	 * @param usersAccountName The name of the user. This is the sAMAccountName in most cases. This might also be the username@domain.name syntax. Or alternatively, the email address.
	 * @param groupName The name of the group that will be tested
	 * @return true if the specified sAMAccountName is member of the specified group, false otherwise
	 *  
	 * @throws ParseException 
	 * @throws ServiceException
	 */
	public boolean isMemberOfGroup(final String usersAccountName, final String userDN, final String groupName) throws ServiceException, ParseException{
		
		return this.isUserInGroup(usersAccountName, userDN, new String[]{groupName});
	}
		
	/**
	 * The DN attribute names as well as their values must be compared in a case insensitive way. This method
	 * normalizes the dn so that only the keys and values are transformed to lowercase.
	 * 
	 * @param dn The DN to be normalized.
	 * @return The normalized DN.
	 */
	public static String normalizeDn(final String dn){
		
		if(null != dn){
			
			final StringBuilder result = new StringBuilder();
			
			/*
			 * a DN looks like:
			 * distinguishedName=CN=Some Service,OU=Services,OU=DEV,DC=example,DC=com
			 * or
			 * CN=Some Service,OU=Services,OU=DEV,DC=example,DC=com
			 * 
			 * It is split by , and escaped by \\
			 */
			boolean isEscaped = false;
			StringBuilder intermediateResult = new StringBuilder();
			for(int index = 0; index < dn.length(); index++){
				
				final char currentChar = dn.charAt(index);
				if(!isEscaped){
					
					// A backslash is dropped and the character after it is copied as is, so an
					// escaped comma stays inside the current part. For example, 'CN=Doe\,
					// John,OU=Users' becomes 'cn=doe, john,ou=users'. The result is meant for
					// comparison and is no longer a correctly escaped DN.
					if('\\' == currentChar){
						
						isEscaped = true;
					}
					else if(',' == currentChar){
						
						final String token = intermediateResult.toString();
						intermediateResult = new StringBuilder();
						
						/*
						 * split at =
						 */
						final String[] keyValueToken = token.split("=");
						// Any part that does not split into exactly one key and one value makes
						// the method return the input unchanged. A leading
						// 'distinguishedName=CN=x' splits into three pieces, so such a DN is not
						// normalized. An empty part from ',,' is not normalized either.
						if(keyValueToken.length == 2){
							
							final String transformedToken = keyValueToken[0].trim().toLowerCase() + "=" + keyValueToken[1].trim().toLowerCase();
							if(result.length() > 0){
								result.append(",");
							}
							result.append(transformedToken);
						}
						else{
							
							Log.error("Cannot normalize the DN '" + dn + "' since it contains a key value part that does not have the length 2.");
							return dn;
						}
					}
					else{
						
						intermediateResult.append(currentChar);
					}
				}
				else {
				
					isEscaped = false;
					intermediateResult.append(currentChar);
				}
			}
			
			/*
			 * split at =
			 */
			final String[] keyValueToken = intermediateResult.toString().split("=");
			// The last part has no trailing comma and is handled here. An empty input string, or
			// one ending in ',', also ends here and comes back unchanged.
			if(keyValueToken.length == 2){
				
				final String transformedToken = keyValueToken[0].trim().toLowerCase() + "=" + keyValueToken[1].trim().toLowerCase();
				if(result.length() > 0){
					result.append(",");
				}
				result.append(transformedToken);
			}
			else{
				
				Log.error("Cannot normalize the DN '" + dn + "' since it contains a last key value part that does not have the length 2.");
				return dn;
			}
			
			return result.toString();
		}
		
		return null;
	}	
		
	/**
	 * Check if the specified user is a member of the specified group and build up a
	 * cache for recently used user account names.
	 * 
	 * @param usersAccountName The name of the user. This is the sAMAccountName in most cases. This might also be the username@domain.name syntax. Or alternatively, the email address.
	 * @param groupName The name of the group that will be tested
	 * @return true if the specified sAMAccountName is member of the specified group, false otherwise
	 * 
	 * @throws ServiceException
	 * @throws ParseException 
	 */
	public boolean isUserInGroup(final String usersAccountName, String userDN, final String[] groupName) throws ServiceException, ParseException{
		
		if(usersAccountName == null){
			throw new NullPointerException("usersAccountName is null in isUserInGroup()");
		}
		if(groupName == null){
			throw new NullPointerException("groupName is null in isUserInGroup()");
		}
		
		// The user is a member as soon as one group matches. An empty array returns false.
		for(String name : groupName) {
			
			
			/*
			 * check if the member list contains a username or a DN
			 */
			final boolean sAMAccountNameOnly = this.isSamAccountNameOnly();
			final int lookupNestedGroupsDepth = this.getNestedGroupsDepth();
			
			Log.debug("Checking if '" + usersAccountName + "' is a member of the LDAP usergroup '" + name + "' "
					+ "at the LDAP server '" + this.ldapUrl + "', sAMAccountNameOnly=" + sAMAccountNameOnly + ", lookupNestedGroupsDepth=" + lookupNestedGroupsDepth);
			
			
			final Collection<String> usersNamesInGroupInLdap = this.queryGroupMembers(name, sAMAccountNameOnly, lookupNestedGroupsDepth);
			
			/*
			 * If there does not exist a group name, the user is not really a member of such a group.
			 */
			if (usersNamesInGroupInLdap == null) {
				
				Log.error("LDAP usergroup '" + name + "' does not exist. Hence '" + usersAccountName + "' cannot be a member of it.");
				// A missing group only skips that group; the remaining names are still checked.
				continue;
			}
			
			// In account-name mode the member list holds account names, compared ignoring case. In
			// DN mode it holds DNs, compared after normalizeDn.
			if(sAMAccountNameOnly){
				
				
				// 'CORP\jdoe' is compared as 'jdoe', while an email or user principal name is
				// compared unchanged.
				final String sAMAccountName = stripDomainPrefix(usersAccountName);
							
				/*
				 * check if the specified String is present
				 */
				for ( String userNameInGroup : usersNamesInGroupInLdap ) {
					if ( sAMAccountName.equalsIgnoreCase(userNameInGroup)){
						Log.debug("User '" + sAMAccountName + "' is a member of the LDAP usergroup '" + name + "'.");
						return true;
					}
				}
			}
			else{
				
				// The key uses the name as entered, so 'CORP\jdoe' and 'jdoe' are cached
				// separately.
				final String key = "SecSignLdapConnector::userDN=" + this.getLdapUrl() + "." + usersAccountName;
				
				// A DN passed in by the caller is used as given. It is not normalized and not put
				// into the cache.
				if(userDN == null) {
					final Optional<String> userDnOpt = dnCache.lookup(key);
					if(userDnOpt.isPresent()){
						Log.debug("Found DN='" + userDnOpt.get() + "' of user '" + usersAccountName + "' in the cache.");
						userDN = userDnOpt.get();
					}
				}
				
				/*
				 * the DN of the user is unknown, hence find it
				 */
				if(null == userDN){
					// Only the account part is searched in the candidate directories, while the
					// cache key keeps the full entered name.
					final String sAMAccountName = stripDomainPrefix(usersAccountName);
					
					/*
					 * a direct DN search is not possible, since user and group might be in different domains
					 */
					final List<LdapConnector> foundConnectors = findConnectorsForUser(usersAccountName);
					// Candidates are tried in order, and the first one that finds the user ends
					// the search. A not-found result moves on to the next candidate; any other
					// ServiceException aborts the whole check.
					for( final LdapConnector ldapConnectorCandidate : foundConnectors ) {
						try {
							
							/*
							 * try to find the entry in this LDAP directory
							 */
							LdapUserEntry entry = ldapConnectorCandidate.queryUserEntry(this.getUserAccountAttribute(), sAMAccountName, null);
							userDN = entry.getDn();
							
							/*
							 * normalize the DN since it might be upper case in this case and lowercase at other places.
							 * It has to be lower case at least for the cache to work.
							 */
							userDN = normalizeDn(userDN);
							
							Log.debug("The DN of the user '" + usersAccountName + "' is '" + userDN + "'.");
							
							/*
							 * since this directory can find the user, put the user and DN into the cache
							 */
							dnCache.put(key, userDN, TimeUnit.MINUTES.toMillis(60));
							
							/*
							 * The user has been found in the ldapConnectorCandidate. Hence, it has to be linked to this
							 * (most probably nested) directory.
							 */
							if(null != this.parentConnector){
								this.parentConnector.link(ldapConnectorCandidate.parentConnector, usersAccountName);
							}
							
							/*
							 * the user is found and must not be search anymore
							 */
							break;
						}
						catch(ServiceException e) {
							
							if(e.getErrorCode() == ERROR_CODE_NOT_FOUND){
								
								/*
								 * the user is not (yet) found at the LDAP server
								 */
								Log.warn("Could not find the DN of the user '" + usersAccountName + "' at the LDAP server '" + ldapConnectorCandidate + "'. Will try the next LDAP Server. " + e.getMessage());
							}
							else{
								
								/*
								 * re-throw the exception 
								 */
								throw e;
							}
						}
					}
				}
				
				if(null == userDN){
					
					/*
					 * the user cannot be found in any configured LDAP connector. Hence they are not in the specified
					 * group, since the user itself is not found anywhere in the system
					 */
					Log.warn("Could not find the DN of the user '" + usersAccountName + "' at any LDAP server. Hence, they are regarded as not member of the group '" + name + "'.");
					// The DN does not depend on the group, so failing to find it ends the check
					// for all remaining groups at once.
					return false;
				}
				
				/*
				 * search within the cached list of DNs
				 */
				for( final String userDnInGroup : usersNamesInGroupInLdap ) {
					
					/*
					 * normalize the DN since it might be upper case sometimes and lowercase at other places
					 */
					final String userDnInGroupNormalized = normalizeDn(userDnInGroup);
					
					// Member DNs are normalized on every check, because the cached list keeps the
					// server's spelling.
					if ( userDN.equalsIgnoreCase(userDnInGroupNormalized)){
						Log.debug("User '" + usersAccountName + "' (" + userDN + ") is a member of the LDAP usergroup '" + name + "'.");
						return true;
					}
				}
				
			}
		}	
		Log.debug("User '" + usersAccountName + "' is not among the members of the LDAP usergroups '" + Arrays.toString(groupName) + "'.");
		
		return false;
	}

	/**
	 * Determine the connectors in which the user is searched. For nested LDAP directories
	 * these are the connectors of the parent's directories that know the user.
	 * @param usersAccountName
	 * @return the connectors to search
	 */
	private final List<LdapConnector> findConnectorsForUser(final String usersAccountName) {
		
		final ExtLdapDirDirectoryService parent = this.parentConnector;
		final List<LdapConnector> result = new ArrayList<>();
		// With a parent, this connector itself is never searched. Without one, only this connector
		// is.
		if(null != parent){
			
			/*
			 * the current LDAP directory is in the chain of parents
			 */
			final List<Directory> foundParentDirectories = parent.findMembers(usersAccountName);
			if(!foundParentDirectories.isEmpty()){
				
				// Only directories that are an ExtLdapDirDirectoryService contribute a connector.
				// If none is, the list stays empty and no DN is looked up.
				for(final Directory foundParentDirectory : foundParentDirectories){
					
					if(foundParentDirectory instanceof ExtLdapDirDirectoryService){
						
						result.add(((ExtLdapDirDirectoryService) foundParentDirectory).getConnector());
					}
				}
			}
			else {
				
				// When no parent directory knows the user, the parent's own connector is searched.
				result.add(parent.getConnector());
			}
		}
		else{
			
			/*
			 * the current LDAP directory is the current top-most parent
			 */
			result.add(this);
		}
		return result;
	}

	/**
	 * Query the DNs of members of the group with the specified name. If the
	 * group name cannot be found, null is returned.
	 * 
	 * @param groupName The name of the group as provided by the admin
	 * 
	 * @param isUsernameOnly Set to true to use LDAP server search filters that only
	 *            return the username of the user and not the DN. Set to false to
	 *            use search filters that return the DN. Only set to true if the
	 *            LDAP directory has such data.
	 * @return The collection of user names using the syntax that was indicated by
	 *         the isUsernameOnly flag
	 * 
	 * @throws ServiceException
	 */
	private final Collection<String> queryGroupMembers(final String groupName, final boolean isUsernameOnly, final int lookupNestedGroupsDepth) throws ServiceException{
		
		/*
		 * the cache algorithm uses user's username. They are put into it in this class,
		 * some of them might include windows domain names while the isUsernameOnly setting
		 * might be changed. This is still safe since the cache is short-lived.
		 */
		final String key = "SecSignLdapConnector::queryUserNamesInGroupInLdap=" + this.getLdapUrl() + "." + groupName;
		// The key holds only the URL and group name, not isUsernameOnly or the nesting depth.
		// After either setting changes, a member list in the old form can be served until its
		// 5-minute entry expires.
		final Optional<Collection<String>> usersNamesInGroupInLdapOpt = this.groupMemberCache.lookup(key);
		if(usersNamesInGroupInLdapOpt.isPresent()){
			Log.debug("Found " + usersNamesInGroupInLdapOpt.get() + " as members of group '" + groupName + "' in the cache.");
			return usersNamesInGroupInLdapOpt.get();
		}
		else{
			
			/*
			 * search for all members of the group
			 */		
			LdapClient connection = null;
			try {
				/*
				 * open a connection
				 */
				connection = this.openConnection();
				

				try {
					
					Log.debug("Query members of user group '" + groupName + "'." );
					final Collection<String> membersInLdap = connection.getUsergroupMembers(this.groupBaseDn, groupName, true, isUsernameOnly, lookupNestedGroupsDepth, true, this.parentConnector);

					Log.debug("Found " + membersInLdap + " as members of group '" + groupName + "'.");
					
					/*
					 * put the result into the cache
					 */
					this.groupMemberCache.put(key, membersInLdap, TimeUnit.MINUTES.toMillis(5));
					
					return membersInLdap;
					
				} catch (Exception e) {
					
					Log.exception(e);
					throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
				}
			}
			finally {
				
				if(null != connection && connection != this.cachedConnection) {
					connection.close();
					connection = null;
				}
			}
		}
	}

	public List<String> listUserGroupsOfUser(String username) throws ServiceException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			
			try {
				final int lookupNestedGroupsDepth = this.getNestedGroupsDepth();
				// This lookup always uses account names, whatever the configured
				// isSamAccountNameOnly setting.
				final boolean sAMAccountNameOnly = true;
				
				Log.debug("Query usergroups of user '" + username + "'." );
				final List<String> groups = connection.getUsergroupsOfUser(this.userBaseDn, this.groupBaseDn, username, sAMAccountNameOnly, lookupNestedGroupsDepth, this.parentConnector);

				Log.debug("Found " + groups + " the user '" + username + "' is member.");
				
				return groups;	
			} catch (Exception e) {
				
				Log.exception(e);
				throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
			}
			
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Find any group names the specified user is member of and which fulfils the specified filter.
	 * 
	 * Only subing groups are used for searching.
	 * 
	 * @param subgroupName An organizational unit or groupName under which all groups will be searched. Set to null
	 * to search throwout all groups in the configured base dn. 
	 * @param username The username which will be searched.
	 * @return An array of all Groups the user is assigned to
	 * @throws ServiceException
	 */
	public String[] findUserGroupNames(final String subgroupName, final String username) throws ServiceException, ParseException {
		
		LdapClient connection = null;
		try {
			/*
			 * open a connection
			 */
			connection = this.openConnection();
			return findGroupsOfUserInBase(connection, subgroupName, username);
			
		}
		finally {
			
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
	}
	
	/**
	 * Lookup the group names of groups in which the user is a member. If a subgroupName is given, it will
	 * only consider subgroups of the specified subgroupName. If the subgroupName is null all groups will
	 * be seached throwout the specified groupBase in the connector settings.
	 * 
	 * @param connection The connector to the LDAP server.
	 * @param subgroupName The subgroup under which all groups will be searched. Set to null to search in all groups under the group base. 
	 * @param username The user for which all groups are queried for membership.
	 * @return The group names of groups in which the user is member. The groups will only be in further search context if they are subgroups of the given subgroupName.
	 * @throws ServiceException
	 */
	private final String[] findGroupsOfUserInBase(final LdapClient connection, final String subgroupName, final String username) throws ServiceException, ParseException {
		
		/*
		 * Get all sub-groups of the specified group
		 */
		final List<String> filterGroups = new ArrayList<>();
		try {
			// Both lists are fetched with isUsernameOnly false and depth 0, so the intersection
			// below compares values of the same form and does not follow nested groups.
			filterGroups.addAll(connection.getUsergroupMembers(this.groupBaseDn, subgroupName, true, false, 0, false, this.parentConnector));
		} catch (Exception e) {

			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query for sub groups of '" + subgroupName + "' in base DN '" + this.groupBaseDn + "' at " + connection + " failed due to " + e); 
		}
		
		/*
		 * lookup the groups in which the user is member
		 */
		final List<String> userGroups;
		try {
			userGroups = connection.getUsergroupsOfUser(this.userBaseDn, groupBaseDn, username, false, 0, this.parentConnector);
		} catch (Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query for groups in which the user '" + username + "' is member in user base DN '" + this.userBaseDn + "' and group base DN '" + this.groupBaseDn + "' at " + connection + " failed due to " + e); 
		}
		
		/*
		 * only use the filtered groups that the user is also member of
		 */
		final Set<String> foundGroups = filterGroups.stream().distinct().filter(userGroups::contains).collect(Collectors.toSet());
		
		/*
		 * lookup the names of the groups
		 */
		final List<String> groupNames = new ArrayList<>();
		for(String foundGroup : foundGroups) {
			
			// Each matching group costs one more LDAP lookup.
			groupNames.add(connection.lookupUsergroupName(foundGroup));
		}
		
		Log.info("The user '" + username + "' in user base DN '" + this.userBaseDn + "' and group base DN '" + this.groupBaseDn + "' is member of the groups: " + groupNames + ".");
		
		return groupNames.toArray(new String[0]);
	}

	public Collection<String> listMemberGroupNames(final String groupName, final String userBase, final int depth) throws ServiceException, ParseException {
			
		LdapClient connection = null;
		try {			
			connection = openConnection();	
			return connection.getGroupMembers(groupName, userBase, parentConnector, depth);
		} finally {
			if(null != connection && connection != this.cachedConnection) {
				connection.close();
				connection = null;
			}
		}
		
	}

	/**
	 * Query the specified attribute of a user at the LDAP server.
	 * 
	 * @param connection The connector to an LDAP server
	 * @param attributeName The name of the attribute that will be used to filter for users
	 * @param attributeValue The value of the attribute that will be used to filter for users
	 * @param returnAttribute The name of the one attribute that will be included in the result. 
	 * @return the DN of the queried user
	 */
	private final LdapUserEntry searchUserEntry(final LdapClient connection, final String attributeName, final String attributeValue, final String returnAttribute) throws ServiceException, ParseException{
		
		/*
		 * build a filter with the provided attribute
		 */
		final EqualityFilter equalFilter = new EqualityFilter(attributeName, attributeValue);
		final List<LdapFilter> filters = new ArrayList<>();
		filters.add(new EqualityFilter("objectClass", this.getUserObjectClass()));
		filters.add(equalFilter);
		
		List<SearchResultEntry> entries;
		try {
			entries = connection.searchWithFilters(
					this.userBaseDn, 
					returnAttribute == null ? null : new String[]{returnAttribute}, 
					2, 
					3, 
					30, 
					filters
			);
		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("KeyGate ID LDAP query failed due to " + e); 
		}
		
		/*
		 * process the result
		 */
		if(entries != null && !entries.isEmpty()){
			
			/*
			 * Only consider the first entry, if there are more than one.
			 */
			if(entries.size() > 1){
				
				// Several hits on the account attribute are an error, since an account name must
				// identify a single user. For any other attribute, the first hit is used.
				if(attributeName.equalsIgnoreCase(this.getUserAccountAttribute())){
					
					throw new ServiceException("Found " + entries.size() + " users with " + attributeName + "='" + attributeValue + "' "
							+ "in base DN='" + this.userBaseDn + "' at the external LDAP server " + getLdapUrl() + ".");
				}
				else{
					
					Log.info("Found " + entries.size() + " entries with " + attributeName + "='" + attributeValue + "' in base DN='" + this.userBaseDn + "' at the external LDAP server " + getLdapUrl() + ". Will return the first.");
				}
			}

			final SearchResultEntry entry = entries.get(0);
			final String entryDn = entry.getObjectName();
			Map<String, List<String>> searchAttributeMap = new HashMap<>();
			// Only the attributes of the first hit are used. The DN, and the DN passed for
			// decoding, are those of the
			// first hit.
			for(final SearchResultEntry foundEntry : entries.subList(0, 1)){
				
				final Collection<String> searchAttributeNames = foundEntry.getAttributeNames();
				for(final String searchAttributeName : searchAttributeNames){
					final List<byte[]> searchAttributeValues = foundEntry.getAttributeValues(searchAttributeName);
					List<String> decodedAttributeValues = new ArrayList<>();
					for(final byte[] encodedAttr : searchAttributeValues){
						final String attributeValueDecoded = connection.decodeAttributeValue(searchAttributeName, encodedAttr, entry.getObjectName());
						decodedAttributeValues.add(attributeValueDecoded);
					}
					searchAttributeMap.put(searchAttributeName, decodedAttributeValues);
				}
				
			}
			
			final LdapUserEntry entryResult = new LdapUserEntry(entryDn, this.getUserAccountAttribute(), null, searchAttributeMap);
			return entryResult;
		}
		
		// A null or empty result is reported with ERROR_CODE_NOT_FOUND. userExists,
		// queryUserProfile and isUserInGroup treat this code differently from other errors.
		throw new ServiceException(ERROR_CODE_NOT_FOUND, 
				"No LDAP users found with " + attributeName + "='" + attributeValue + "' in base DN='" + this.userBaseDn + "' at the external LDAP server " + getLdapUrl() + ".");
	}
	
	/**
	 * @return an open connection for log-in. This connection must therefore be closed by the client
	 */
	private final LdapClient openLoginConnection() throws ServiceException{
		
		// userBaseDn is null only when a group base DN was given without a user base DN. The
		// constructor fills it in every other case, possibly with an empty string.
		if(null == this.userBaseDn){
			throw new ServiceException("Cannot look up user attributes at the external LDAP server " + getLdapUrl() + " for KeyGate ID log-in, because"
					+ " no base DN was configured.");
		}
		
		ConfigLookup ldapServer = null;
		try {
			
			ldapServer = new ConfigLookup(this.ldapUrl);
		}
		catch (Exception e) {
			
			Log.exception(e);
			throw new ServiceException("LDAP URL '" + this.ldapUrl + "' for KeyGate ID log-in is not a valid URL");
		}

		Log.detail("Opening a connection to the external LDAP server for KeyGate ID log-in at " + ldapServer);
		Map<String, String> defaultLdapMap = null;
		Map<String, String> defaultObjectClasses = null;
		
		// Keys are the built-in attribute and object class names, and values are the configured
		// replacements. Only non-empty settings are added. Without an ldapDir, both maps are
		// passed as null.
		if(this.ldapDir != null) {
			
			defaultLdapMap = new HashMap<>();
			
			if(!StringUtils.isEmpty(this.ldapDir.getMailAttributeName())) {
				defaultLdapMap.put("mail", this.ldapDir.getMailAttributeName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getGivenNameAttributeName())) {
				defaultLdapMap.put("givenName", this.ldapDir.getGivenNameAttributeName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getSurnameAttributeName())) {
				defaultLdapMap.put("sn", this.ldapDir.getSurnameAttributeName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getUserAccountAttributeName())) {
				defaultLdapMap.put("sAMAccountName", this.ldapDir.getUserAccountAttributeName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getGroupNameAttributeName())) {
				defaultLdapMap.put("userGroupCN", this.ldapDir.getGroupNameAttributeName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getMemberOfAttributeName())) {
				defaultLdapMap.put("memberOf", this.ldapDir.getMemberOfAttributeName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getMemberAttributeName())) {
				defaultLdapMap.put("member", this.ldapDir.getMemberAttributeName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getOuAttributeName())) {
				defaultLdapMap.put("ou", this.ldapDir.getOuAttributeName());
			}
			
			defaultObjectClasses = new HashMap<>();
			
			if(!StringUtils.isEmpty(this.ldapDir.getUserObjectClassName())) {
				defaultObjectClasses.put("user", this.ldapDir.getUserObjectClassName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getPersonObjectClassName())) {
				defaultObjectClasses.put("person", this.ldapDir.getPersonObjectClassName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getGroupObjectClassName())) {
				defaultObjectClasses.put("group", this.ldapDir.getGroupObjectClassName());
			}
			
			if(!StringUtils.isEmpty(this.ldapDir.getOrganizationalUnitObjectClassName())) {
				defaultObjectClasses.put("organizationalUnit", this.ldapDir.getOrganizationalUnitObjectClassName());
			}
		}
		
		try {
			return new LdapClient(ldapServer, useSsl, RequestContext.current(), defaultLdapMap, defaultObjectClasses);
		}
		catch(Exception e) {
			
			Log.exception(e);
			throw new ServiceException("Connection to the external LDAP server " + getLdapUrl() + " for KeyGate ID log-in at " + ldapServer + " failed: " + e.getMessage()); 
		}
	}

	/**
	 * Get the LDAP connection. This can be the cached connection or a new connection.
	 * 
	 * @return the currently open connection.
	 */
	private final LdapClient openConnection() throws ServiceException{
		
		final LdapClient connection;
		// Only a cached connection that is still connected is reused. Otherwise every call opens a
		// fresh connection bound with the admin account. That connection is not stored in
		// cachedConnection, so callers close it themselves after comparing it against
		// cachedConnection.
		if(this.cachedConnection != null && this.cachedConnection.isConnected()){
			
			/*
			 * refresh the cached connection before using it
			 */
			this.cachedConnection.updateLastUsed();
			return this.cachedConnection;
		}
		else{
		
			/*
			 * no usable cached connection, create a new one
			 */
			connection = this.openLoginConnection();
			Log.debug("LDAP server admin login using the account " + this.adminAccount + " at LDAP server " + this.getLdapUrl() + ".");
			// Every new connection is bound with the admin account, so wrong admin credentials
			// make every query fail here.
			try {
				connection.bind(this.adminAccount, this.adminPassword);
			}
			catch(Exception e) {
				connection.close();
				throw e;
			}
		}
		
		return connection;
	}

	public String getLdapUrl() {
		return ldapUrl;
	}
	
	public String getLdapServerName(){
		if(ldapDir != null){
			return ldapDir.getName();
		}
		return null;
	}
	
	/**
	 * Defaults are the Active Directory attribute names, and an empty setting counts as unset. The
	 * same holds for the getters below.
	 */
	public String getUserAccountAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getUserAccountAttributeName())){
			return this.ldapDir.getUserAccountAttributeName();
		}
		else{
			return "sAMAccountName";
		}
	}
	
	public String getGroupNameAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getGroupNameAttributeName())){
			return this.ldapDir.getGroupNameAttributeName();
		}
		else{
			return "cn";
		}
	}
	
	public String getUserObjectClass() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getUserObjectClassName())){
			return this.ldapDir.getUserObjectClassName();
		}
		else{
			return "user";
		}
	}
	
	public String getMailAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getMailAttributeName())){
			return this.ldapDir.getMailAttributeName();
		}
		else{
			return "mail";
		}
	}
	
	public String getGivenNameAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getGivenNameAttributeName())){
			return this.ldapDir.getGivenNameAttributeName();
		}
		else{
			return "givenName";
		}
	}
	
	public String getSurnameAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getSurnameAttributeName())){
			return this.ldapDir.getSurnameAttributeName();
		}
		else{
			return "sn";
		}
	}
	
	public String getCountryAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getCountryAttributeName())){
			return this.ldapDir.getCountryAttributeName();
		}
		else{
			return "c";
		}
	}
	
	public String getStateAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getStateAttributeName())){
			return this.ldapDir.getStateAttributeName();
		}
		else{
			return "st";
		}
	}
	
	public String getPostalCodeAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getPostalCodeAttributeName())){
			return this.ldapDir.getPostalCodeAttributeName();
		}
		else{
			return "postalCode";
		}
	}
	
	public String getLocalityAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getLocalityAttributeName())){
			return this.ldapDir.getLocalityAttributeName();
		}
		else{
			return "l";
		}
	}
	
	/**
	 * There is no default here: unless configured, the c/o field stays null. The nationality,
	 * birth country and middle name getters behave the same.
	 */
	public String getCoAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getCoAttributeName())){
			return this.ldapDir.getCoAttributeName();
		}
		else{
			return null;
		}
	}
	
	public String getStreetAddressAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getStreetAddressAttributeName())){
			return this.ldapDir.getStreetAddressAttributeName();
		}
		else{
			return "streetAddress";
		}
	}
	
	public String getCompanyAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getCompanyAttributeName())){
			return this.ldapDir.getCompanyAttributeName();
		}
		else{
			return "company";
		}
	}
	
	public String getDepartmentAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getDepartmentAttributeName())){
			return this.ldapDir.getDepartmentAttributeName();
		}
		else{
			return "department";
		}
	}
	
	public String getPhoneAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getPhoneAttributeName())){
			return this.ldapDir.getPhoneAttributeName();
		}
		else{
			return "telephoneNumber";
		}
	}
	
	public String getMobileAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getMobileAttributeName())){
			return this.ldapDir.getMobileAttributeName();
		}
		else{
			return "mobile";
		}
	}
	
	public String getNationalityAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getNationalityAttributeName())){
			return this.ldapDir.getNationalityAttributeName();
		}
		else{
			return null;
		}
	}
	
	public String getBirthCountryAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getBirthCountryAttributeName())){
			return this.ldapDir.getBirthCountryAttributeName();
		}
		else{
			return null;
		}
	}
	
	public String getBirthPlaceAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getBirthPlaceAttributeName())){
			return this.ldapDir.getBirthPlaceAttributeName();
		}
		else{
			return "birthLocation";
		}
	}
	
	public String getMiddleNameAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getMiddleNameAttributeName())){
			return this.ldapDir.getMiddleNameAttributeName();
		}
		else{
			return null;
		}
	}
	
	public String getLanguageAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getLanguageAttributeName())){
			return this.ldapDir.getLanguageAttributeName();
		}
		else{
			return "preferredLanguage";
		}
	}
	
	public String getTitleAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getTitleAttributeName())){
			return this.ldapDir.getTitleAttributeName();
		}
		else{
			return "title";
		}
	}
	
	public String getUserPrincipalNameAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getUserPrincipalNameAttributeName())){
			return this.ldapDir.getUserPrincipalNameAttributeName();
		}
		else{
			return "userPrincipalName";
		}
	}
	
	public String getObjectGuidAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getObjectGuidAttributeName())){
			return this.ldapDir.getObjectGuidAttributeName();
		}
		else{
			return "objectGUID";
		}
	}
	
	public String getObjectSidAttribute() {
		
		if(this.ldapDir != null && !StringUtils.isEmpty(this.ldapDir.getObjectSidAttributeName())){
			return this.ldapDir.getObjectSidAttributeName();
		}
		else{
			return "objectSid";
		}
	}
	
	
	/**
	 * Without a setting, group membership is checked by DN.
	 */
	private final boolean isSamAccountNameOnly(){
		
		if(this.ldapDir != null && this.ldapDir.getSamAccountNameOnly() != null){
			return this.ldapDir.getSamAccountNameOnly();
		}
		else{
			return false;
		}
	}
	
	/**
	 * Without a setting, depth 0 is passed to the group queries.
	 */
	private final int getNestedGroupsDepth(){
		
		if(this.ldapDir != null && this.ldapDir.getNestedGroupsDepth() != null){
			return this.ldapDir.getNestedGroupsDepth().intValue();
		}
		else{
			return 0;
		}
	}

	/**
	 * This and the three filter getters below return null when no ldapDir is set.
	 */
	public String[] getGroupDnFilters() {
		
		if (this.ldapDir == null) {
			return null;
		}
		return this.ldapDir.getGroupDnFilters();
	}
	
	public String[] getUserDnFilters() {
		
		if (this.ldapDir == null) {
			return null;
		}
		return this.ldapDir.getUserDnFilters();
	}
	
	public String[] getOuDnFilters() {
		
		if (this.ldapDir == null) {
			return null;
		}
		return this.ldapDir.getOuDnFilters();
	}
	
	public String[] getObjectClassNames() {
		
		if (this.ldapDir == null) {
			return null;
		}
		return this.ldapDir.getObjectClassNames();
	}
	
	/**
	 * Null until setLdapDir is called, so profiles built before then carry no directory id.
	 */
	public Long getExtLdapDirId() {
		
		if(this.ldapDir == null){
			return null;
		}
		else{
			return this.ldapDir.getId();
		}
	}
	
	public ExtLdapDir getLdapDir(){
		return this.ldapDir;
	}
	
	@Override
	public String toString() {
		// hashCode() and equals() depend on this exact text.
		return "SecSignLdapConnector [" +
				"getLDAPServerUrl()=" + getLdapUrl() + ", " +
				"getLDAPServerName()=" + getLdapServerName() + ", " +
				"getExtLdapDirId()=" + getExtLdapDirId() +
				"]";
	}
	
	@Override
	public int hashCode() {
		
		// A negative string hash is never stored and is recomputed on each call. setLdapDir
		// clears the stored value.
		if(this.hashCache < 0){
			this.hashCache = this.toString().hashCode();
		}
		return this.hashCache;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if(obj instanceof LdapConnector){
			
			// Two connectors are equal when their toString() output matches, which
			// covers the URL, server name and ldapDir id. Changing toString() therefore changes
			// equality.
			return obj.toString().equals(this.toString());
		}
		else{
			return false;
		}
	}
}
