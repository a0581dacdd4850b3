/*
 * Keeps a directory's connection settings and attribute mappings as plain strings and parses the
 * list-valued ones on every read, caching nothing. The private lines helper splits
 * newline-separated text into entries; useCase, isUseCaseEnabled, getRequiredUserGroup,
 * checksUserGroup, the is* flags and getSearchAttributes all build on it, while isAllowed parses
 * the comma-separated domain list on its own. A value changed through a setter therefore shows in
 * the next query. Several getters are plain aliases, either of the inherited ID or of serverUrl.
 */
package welroren.mobile.bo;

import java.util.Arrays;

import seltato.Entity;

/**
 * An LDAP or Active Directory server that an organisation uses: its URL, the names of the LDAP
 * attributes and object classes that hold a user's profile and groups, and the filters that find
 * them. The lists (DN filters, object classes) are stored with one entry a line.
 * <p>
 * The use cases the directory is enabled for are stored in useCases, one entry a line: the use case
 * ID, optionally followed by ':' and the user group that a user needs for it. The IDs are
 * 3 dashboard login, 5 profile data, 6 SecSign ID account creation, 7 remote signature, 8 local
 * signature, 9 SAML login, 10 REST login, 11 LTA access, 12 enrollment, 13 DocuSign DSA signature,
 * 14 signature portal signer. checkUserGroupUseCases lists the use cases whose user group is
 * checked, allowedDomainIds the domains (comma separated) that the directory serves; empty for all.
 */
public class ExtLdapDir extends Entity implements seltato.ExtUserGroupProvider
{
	private static final long serialVersionUID = 1L;

	/**
	 * Names each of the fifty-three fields in declaration order; defAttributes hands out this same
	 * shared array on every call.
	 */
	private static final String[] attributeNames = { "orgId", "active", "birthCountryAttributeName", "birthPlaceAttributeName", "coAttributeName", "companyAttributeName", "countryAttributeName", "departmentAttributeName", "givenNameAttributeName", "groupNameAttributeName", "groupObjectClassName", "languageAttributeName", "localityAttributeName", "logonAttribute", "mailAttributeName", "memberAttributeName", "memberOfAttributeName", "middleNameAttributeName", "mobileAttributeName", "nationalityAttributeName", "objectGuidAttributeName", "objectSidAttributeName", "organizationalUnitObjectClassName", "ouAttributeName", "personObjectClassName", "phoneAttributeName", "postalCodeAttributeName", "serverUrl", "stateAttributeName", "streetAddressAttributeName", "surnameAttributeName", "titleAttributeName", "urlAfterLogin", "userAccountAttributeName", "userNameAttribute", "userObjectClassName", "userPrincipalNameAttributeName", "groupDnFilters", "objectClassNames", "ouDnFilters", "userDnFilters", "nestedGroupsDepth", "samAccountNameOnly", "passwordPolicy", "allowedDomainIds", "useCases", "checkUserGroupUseCases", "name", "adminAccount", "adminPassword", "userBaseDn", "groupBaseDn", "usernamePattern" };

	private Long orgId;
	private Boolean active;
	private String birthCountryAttributeName;
	private String birthPlaceAttributeName;
	private String coAttributeName;
	private String companyAttributeName;
	private String countryAttributeName;
	private String departmentAttributeName;
	private String givenNameAttributeName;
	private String groupNameAttributeName;
	private String groupObjectClassName;
	private String languageAttributeName;
	private String localityAttributeName;
	private String logonAttribute;
	private String mailAttributeName;
	private String memberAttributeName;
	private String memberOfAttributeName;
	private String middleNameAttributeName;
	private String mobileAttributeName;
	private String nationalityAttributeName;
	private String objectGuidAttributeName;
	private String objectSidAttributeName;
	private String organizationalUnitObjectClassName;
	private String ouAttributeName;
	private String personObjectClassName;
	private String phoneAttributeName;
	private String postalCodeAttributeName;
	private String serverUrl;
	private String stateAttributeName;
	private String streetAddressAttributeName;
	private String surnameAttributeName;
	private String titleAttributeName;
	private String urlAfterLogin;
	private String userAccountAttributeName;
	private String userNameAttribute;
	private String userObjectClassName;
	private String userPrincipalNameAttributeName;
	/**
	 * These four list fields hold raw newline-separated text; their getters return it parsed by
	 * lines, while their setters store the text as given.
	 */
	private String groupDnFilters;
	private String objectClassNames;
	private String ouDnFilters;
	private String userDnFilters;
	private Integer nestedGroupsDepth;
	private Boolean samAccountNameOnly;
	private Boolean passwordPolicy;
	/**
	 * Comma-separated domain IDs as text; isAllowed compares them as strings, so an entry 04 does
	 * not match the domain 4.
	 */
	private String allowedDomainIds;
	/**
	 * One entry a line, matched by useCase; when two entries carry the same ID, the first one
	 * decides.
	 */
	private String useCases;
	/**
	 * Bare use case IDs, one a line, matched by exact string equality; an entry such as 6:Admins
	 * here never matches, since the group suffix belongs in useCases.
	 */
	private String checkUserGroupUseCases;
	private String name;
	private String adminAccount;
	private String adminPassword;
	private String userBaseDn;
	private String groupBaseDn;
	private String usernamePattern;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * These three getters all return the inherited ID, so they cannot differ from each other.
	 */
	public Long getLdapDirId() { return getId(); }
	public Long getExtLdapDirId() { return getId(); }
	public Long getDirId() { return getId(); }
	/**
	 * Same value as getServerUrl; both read serverUrl.
	 */
	public String getUrl() { return serverUrl; }
	/**
	 * Treats null like false, so a directory whose passwordPolicy was never set reports no policy;
	 * getPasswordPolicy still returns the raw Boolean, null included.
	 */
	public boolean hasPasswordPolicy() { return Boolean.TRUE.equals(passwordPolicy); }

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Boolean getActive() { return active; }
	public void setActive(Boolean active) { this.active = active; }
	public String getBirthCountryAttributeName() { return birthCountryAttributeName; }
	public void setBirthCountryAttributeName(String birthCountryAttributeName) { this.birthCountryAttributeName = birthCountryAttributeName; }
	public String getBirthPlaceAttributeName() { return birthPlaceAttributeName; }
	public void setBirthPlaceAttributeName(String birthPlaceAttributeName) { this.birthPlaceAttributeName = birthPlaceAttributeName; }
	public String getCoAttributeName() { return coAttributeName; }
	public void setCoAttributeName(String coAttributeName) { this.coAttributeName = coAttributeName; }
	public String getCompanyAttributeName() { return companyAttributeName; }
	public void setCompanyAttributeName(String companyAttributeName) { this.companyAttributeName = companyAttributeName; }
	public String getCountryAttributeName() { return countryAttributeName; }
	public void setCountryAttributeName(String countryAttributeName) { this.countryAttributeName = countryAttributeName; }
	public String getDepartmentAttributeName() { return departmentAttributeName; }
	public void setDepartmentAttributeName(String departmentAttributeName) { this.departmentAttributeName = departmentAttributeName; }
	public String getGivenNameAttributeName() { return givenNameAttributeName; }
	public void setGivenNameAttributeName(String givenNameAttributeName) { this.givenNameAttributeName = givenNameAttributeName; }
	public String getGroupNameAttributeName() { return groupNameAttributeName; }
	public void setGroupNameAttributeName(String groupNameAttributeName) { this.groupNameAttributeName = groupNameAttributeName; }
	public String getGroupObjectClassName() { return groupObjectClassName; }
	public void setGroupObjectClassName(String groupObjectClassName) { this.groupObjectClassName = groupObjectClassName; }
	public String getLanguageAttributeName() { return languageAttributeName; }
	public void setLanguageAttributeName(String languageAttributeName) { this.languageAttributeName = languageAttributeName; }
	public String getLocalityAttributeName() { return localityAttributeName; }
	public void setLocalityAttributeName(String localityAttributeName) { this.localityAttributeName = localityAttributeName; }
	public String getLogonAttribute() { return logonAttribute; }
	public void setLogonAttribute(String logonAttribute) { this.logonAttribute = logonAttribute; }
	public String getMailAttributeName() { return mailAttributeName; }
	public void setMailAttributeName(String mailAttributeName) { this.mailAttributeName = mailAttributeName; }
	public String getMemberAttributeName() { return memberAttributeName; }
	public void setMemberAttributeName(String memberAttributeName) { this.memberAttributeName = memberAttributeName; }
	public String getMemberOfAttributeName() { return memberOfAttributeName; }
	public void setMemberOfAttributeName(String memberOfAttributeName) { this.memberOfAttributeName = memberOfAttributeName; }
	public String getMiddleNameAttributeName() { return middleNameAttributeName; }
	public void setMiddleNameAttributeName(String middleNameAttributeName) { this.middleNameAttributeName = middleNameAttributeName; }
	public String getMobileAttributeName() { return mobileAttributeName; }
	public void setMobileAttributeName(String mobileAttributeName) { this.mobileAttributeName = mobileAttributeName; }
	public String getNationalityAttributeName() { return nationalityAttributeName; }
	public void setNationalityAttributeName(String nationalityAttributeName) { this.nationalityAttributeName = nationalityAttributeName; }
	public String getObjectGuidAttributeName() { return objectGuidAttributeName; }
	public void setObjectGuidAttributeName(String objectGuidAttributeName) { this.objectGuidAttributeName = objectGuidAttributeName; }
	public String getObjectSidAttributeName() { return objectSidAttributeName; }
	public void setObjectSidAttributeName(String objectSidAttributeName) { this.objectSidAttributeName = objectSidAttributeName; }
	public String getOrganizationalUnitObjectClassName() { return organizationalUnitObjectClassName; }
	public void setOrganizationalUnitObjectClassName(String organizationalUnitObjectClassName) { this.organizationalUnitObjectClassName = organizationalUnitObjectClassName; }
	public String getOuAttributeName() { return ouAttributeName; }
	public void setOuAttributeName(String ouAttributeName) { this.ouAttributeName = ouAttributeName; }
	public String getPersonObjectClassName() { return personObjectClassName; }
	public void setPersonObjectClassName(String personObjectClassName) { this.personObjectClassName = personObjectClassName; }
	public String getPhoneAttributeName() { return phoneAttributeName; }
	public void setPhoneAttributeName(String phoneAttributeName) { this.phoneAttributeName = phoneAttributeName; }
	public String getPostalCodeAttributeName() { return postalCodeAttributeName; }
	public void setPostalCodeAttributeName(String postalCodeAttributeName) { this.postalCodeAttributeName = postalCodeAttributeName; }
	public String getServerUrl() { return serverUrl; }
	public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
	public String getStateAttributeName() { return stateAttributeName; }
	public void setStateAttributeName(String stateAttributeName) { this.stateAttributeName = stateAttributeName; }
	public String getStreetAddressAttributeName() { return streetAddressAttributeName; }
	public void setStreetAddressAttributeName(String streetAddressAttributeName) { this.streetAddressAttributeName = streetAddressAttributeName; }
	public String getSurnameAttributeName() { return surnameAttributeName; }
	public void setSurnameAttributeName(String surnameAttributeName) { this.surnameAttributeName = surnameAttributeName; }
	public String getTitleAttributeName() { return titleAttributeName; }
	public void setTitleAttributeName(String titleAttributeName) { this.titleAttributeName = titleAttributeName; }
	public String getUrlAfterLogin() { return urlAfterLogin; }
	public void setUrlAfterLogin(String urlAfterLogin) { this.urlAfterLogin = urlAfterLogin; }
	public String getUserAccountAttributeName() { return userAccountAttributeName; }
	public void setUserAccountAttributeName(String userAccountAttributeName) { this.userAccountAttributeName = userAccountAttributeName; }
	public String getUserNameAttribute() { return userNameAttribute; }
	public void setUserNameAttribute(String userNameAttribute) { this.userNameAttribute = userNameAttribute; }
	public String getUserObjectClassName() { return userObjectClassName; }
	public void setUserObjectClassName(String userObjectClassName) { this.userObjectClassName = userObjectClassName; }
	public String getUserPrincipalNameAttributeName() { return userPrincipalNameAttributeName; }
	public void setUserPrincipalNameAttributeName(String userPrincipalNameAttributeName) { this.userPrincipalNameAttributeName = userPrincipalNameAttributeName; }
	/**
	 * Builds a new array through lines on each call, so editing the returned array leaves
	 * groupDnFilters unchanged; null text gives an empty array, never null.
	 */
	public String[] getGroupDnFilters() { return lines(groupDnFilters); }
	public void setGroupDnFilters(String groupDnFilters) { this.groupDnFilters = groupDnFilters; }
	/**
	 * Parsed the same way as the DN filters: one object class name a line.
	 */
	public String[] getObjectClassNames() { return lines(objectClassNames); }
	public void setObjectClassNames(String objectClassNames) { this.objectClassNames = objectClassNames; }
	public String[] getOuDnFilters() { return lines(ouDnFilters); }
	public void setOuDnFilters(String ouDnFilters) { this.ouDnFilters = ouDnFilters; }
	/**
	 * Like the other list getters, a stored line spelled null is dropped from the result because
	 * lines filters it.
	 */
	public String[] getUserDnFilters() { return lines(userDnFilters); }
	public void setUserDnFilters(String userDnFilters) { this.userDnFilters = userDnFilters; }
	public Integer getNestedGroupsDepth() { return nestedGroupsDepth; }
	public void setNestedGroupsDepth(Integer nestedGroupsDepth) { this.nestedGroupsDepth = nestedGroupsDepth; }
	public Boolean getSamAccountNameOnly() { return samAccountNameOnly; }
	public void setSamAccountNameOnly(Boolean samAccountNameOnly) { this.samAccountNameOnly = samAccountNameOnly; }
	public Boolean getPasswordPolicy() { return passwordPolicy; }
	public void setPasswordPolicy(Boolean passwordPolicy) { this.passwordPolicy = passwordPolicy; }
	/**
	 * Returns the raw text; isAllowed does the parsed test.
	 */
	public String getAllowedDomainIds() { return allowedDomainIds; }
	public void setAllowedDomainIds(String allowedDomainIds) { this.allowedDomainIds = allowedDomainIds; }
	public String getUseCases() { return useCases; }
	/**
	 * Stores the text as given; entries are parsed only when queried, so a line that matches no ID
	 * is simply ignored by every query.
	 */
	public void setUseCases(String useCases) { this.useCases = useCases; }
	public String getCheckUserGroupUseCases() { return checkUserGroupUseCases; }
	public void setCheckUserGroupUseCases(String checkUserGroupUseCases) { this.checkUserGroupUseCases = checkUserGroupUseCases; }
	public String getAdminAccount() { return adminAccount; }
	public void setAdminAccount(String adminAccount) { this.adminAccount = adminAccount; }
	public String getAdminPassword() { return adminPassword; }
	public void setAdminPassword(String adminPassword) { this.adminPassword = adminPassword; }
	public String getUserBaseDn() { return userBaseDn; }
	public void setUserBaseDn(String userBaseDn) { this.userBaseDn = userBaseDn; }
	public String getGroupBaseDn() { return groupBaseDn; }
	public void setGroupBaseDn(String groupBaseDn) { this.groupBaseDn = groupBaseDn; }
	public String getUsernamePattern() { return usernamePattern; }
	public void setUsernamePattern(String usernamePattern) { this.usernamePattern = usernamePattern; }

	/** Whether the directory serves the domain; a directory without a domain list serves all. */
	public boolean isAllowed(Integer domainId)
	{
		// Grants access whenever there is nothing to check against: a null or blank
		// allowedDomainIds, or a null domainId even when a list is set.
		if (allowedDomainIds == null || allowedDomainIds.trim().isEmpty() || domainId == null)
			return true;
		// Splits on commas with any surrounding whitespace and compares each part with the
		// domain's decimal text. Example: the list 1, 4 ,7 splits into 1, 4 and 7, so domain 4
		// yields true and domain 5 yields false.
		return Arrays.asList(allowedDomainIds.trim().split("\\s*,\\s*")).contains(domainId.toString());
	}

	/** The entry of the use case in useCases, or null if the directory is not enabled for it. */
	private String useCase(int id)
	{
		// Walks the entries in order and returns the first that is exactly the ID or starts with
		// the ID and a colon; the colon keeps ID 1 from matching entries such as 12 or 14:Signers.
		for (String entry : lines(useCases))
			if (entry.equals(String.valueOf(id)) || entry.startsWith(id + ":"))
				return entry;
		// Null is the only signal of a disabled use case; callers must check for it before reading
		// the entry.
		return null;
	}

	/**
	 * True for both a bare entry such as 3 and one with a group such as 3:Staff.
	 */
	public boolean isUseCaseEnabled(int id) { return useCase(id) != null; }

	/** The user group that a user needs for the use case, or null if there is none. */
	public String getRequiredUserGroup(int id)
	{
		// Reuses useCase, so a disabled use case and an enabled one without a group both give
		// null.
		String entry = useCase(id);
		int colon = entry == null ? -1 : entry.indexOf(':');
		// Takes everything after the first colon: 6:Admins gives Admins, 6:a:b gives a:b, and 6:
		// gives an empty string rather than null.
		return colon < 0 ? null : entry.substring(colon + 1);
	}

	private boolean checksUserGroup(int id)
	{
		// Looks only at checkUserGroupUseCases, not at useCases, so the check can be listed for a
		// use case that is not enabled.
		return Arrays.asList(lines(checkUserGroupUseCases)).contains(String.valueOf(id));
	}

	/**
	 * Each flag tests one fixed use case ID from the class description; changing an ID here
	 * changes which useCases entry the flag reads.
	 */
	public boolean isDashboardLogin() { return isUseCaseEnabled(3); }
	public boolean isGetProfileData() { return isUseCaseEnabled(5); }
	public boolean isSecSignCreation() { return isUseCaseEnabled(6); }
	/**
	 * IDs 7, 8 and 13 are queried only through the user-group check flags below and through
	 * isUseCaseEnabled.
	 */
	public boolean isSamlLoginLdap() { return isUseCaseEnabled(9); }
	public boolean isRestLoginLdap() { return isUseCaseEnabled(10); }
	public boolean isLtaAccess() { return isUseCaseEnabled(11); }
	public boolean isEnrollmentLdap() { return isUseCaseEnabled(12); }
	public boolean isSignaturePortalSigner() { return isUseCaseEnabled(14); }
	/**
	 * These four read checkUserGroupUseCases with IDs 6, 7, 8 and 13, independent of
	 * isSecSignCreation or any other enabled flag.
	 */
	public boolean isCheckUserGroupAccountCreation() { return checksUserGroup(6); }
	public boolean isCheckUserGroupRemoteSig() { return checksUserGroup(7); }
	public boolean isCheckUserGroupLocalSig() { return checksUserGroup(8); }
	public boolean isCheckUserGroupDocuSignDsaSig() { return checksUserGroup(13); }

	/** The LDAP attributes a search for the use case looks in: those of the user name and the mail address. */
	public String getSearchAttributes(int id)
	{
		// The id only decides whether a result exists: every enabled use case gets the same
		// attribute list. Joining both names with a newline and passing them through lines drops a
		// null one, which concatenation turns into the text null. Example: uid and mail give
		// uid,mail; uid and null give uid; two nulls give an empty string, while a disabled use
		// case gives null.
		return isUseCaseEnabled(id) ? String.join(",", lines(userNameAttribute + "\n" + mailAttributeName)) : null;
	}

	private static String[] lines(String value)
	{
		// Splits on each newline together with the whitespace around it, which also absorbs a
		// carriage return, then drops empty entries and the literal text null. Whitespace at the
		// very start or end of the whole value stays, since no newline touches it, so a leading
		// space before 3 keeps useCase from matching 3. Example: 3, a blank line, then 6:Admins
		// with spaces around it gives the two entries 3 and 6:Admins.
		return value == null ? new String[0] : Arrays.stream(value.split("\\s*\\n\\s*")).filter(s -> !s.isEmpty() && !s.equals("null")).toArray(String[]::new);
	}
}
