/*
 * Answers a participant search in which the name parameter is the search text and the single path
 * parameter lists the sources to search: internal accounts, local groups, external directory
 * groups, directory or Azure users, and external e-mail signers. After an access check, each
 * requested source adds entries to one LinkedHashMap keyed by user name, group name or e-mail
 * address. A key found twice keeps its first position but holds the later entry. Each entry is a
 * flat map carrying type and typeid, built by the helper methods. When user contingents are
 * active, only internal accounts are searched, filtered to the allowed user ids. Finally the map
 * becomes the model, sorted in Java unless a database sort column was given.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflowConf;

public class ParticipantSearchPage
				extends SignatureTemplateBase {

	/** Inactive users and external users are left out of the results. */
	private final boolean includeInactive = false;
	private final boolean includeInactiveExternal = false;

	/**
	 * These are the typeid values the entry builders write: user and group here, the external
	 * e-mail signer id below, and the directory user and group ids further down.
	 */
	static int userTypeId = 1;
	static int groupTypeId = 2;
	private static int externalEmailTypeId = 3;

	static int extUserTypeId = 1001;
	private static int extGroupTypeId = 1000;

	
	/**
	 * Holding any one of these permissions is enough to search outside a portfolio, because the
	 * check uses hasAnyPermission.
	 */
	private static String[] workflowPermissions = new String[] {"welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
		"welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
		"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
		"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.updateWorkflow",
		"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
		"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
		"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow",
		"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio",
		"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
		"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio"};


	@Override
	protected Set<Integer> getAllowedRequestTypes() { return ROLES_1; }

	@Override
	protected void prepareModel(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException {
		
		//Only when the user is searching in portfolio.  Check permission for the portfolio.
		if(hasParameter("portfolioid")) {
			Long portfolioId = getLongParam("portfolioid");
			Long workflowStepId = getLongParam("workflowstepid");
			checkPortfolioDataAccess(getPortfolio(portfolioId, requestContext, con), workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow", false, true, requestContext, con);
		} else if((!session.hasAnyPermission(workflowPermissions,requestContext,con))) {
			throw new RestException("User '" + session.getUserLabel() + "' is now allowed to search for users'", 403);
		}
		
		// The only path parameter is the list of source types; any other count fails before a
		// search runs.
		if (getPathParamCount() != 1) {
			throw wrongParameterCountException();
		}


		String sName = getStringParam("name");
		// A blank search text ends the request here, after the access checks, with no entries
		// added.
		if (StringUtils.isBlank(sName)) {
			// return if name is blank
			return;
		}
		String paramString = getPathParam(0);
		// Splits at '+' as well as at spaces, so "UserGroup+Extern" and "UserGroup Extern" both
		// give the tokens UserGroup and Extern.
		String[] types = StringUtils.splitByChars(paramString, new char[] {'+', ' '});
		String sortByColumn = getStringParam("sortByColumn");
		// When a sortByColumn is given, the database queries order their rows and the Java sort at
		// the end is skipped; when it is blank, sortResults does the ordering.
		boolean sortInJava = StringUtils.isBlank(sortByColumn);

		Map<String, Map<String, Object>> resultsToSort = new LinkedHashMap<String, Map<String, Object>>();
		boolean contingentEnabled = SignUpUserContingentUtils.isContingentActive(getOrgId());
		// Every branch after the first checks !contingentEnabled, so with contingents active only
		// internal accounts can appear in the results.
		if (contingentEnabled) {
			Log.info("User contingents are enabled. Workflow participant search will only return users of the same user contingent");
		}
		if (containsIgnoreCase(types, "SecSignId")) {
			SecSignIdQuery db = new SecSignIdQuery(requestContext, getDaoSettings());
			IdProfileDao idProfileDao = new IdProfileDao(requestContext, getDaoSettings());
			try {
				// The query is capped at 150 rows before the contingent filter runs, so fewer may
				// remain after filtering.
				List<AllSecSignIDUse> allSecSignIDUses = db.searchUsers(sName, true, includeInactive, sortByColumn, true, Long.valueOf(150L), getOrgId(), con);
				if(contingentEnabled && !allSecSignIDUses.isEmpty()) {
					UserContingentDao dao = new UserContingentDao(requestContext, getDaoSettings());
					List<Long> allowedUserIds = dao.listAllowedUserIds(getAccessingUserId(), con);
					// A null or empty allow list becomes an empty set, and the filter then removes
					// every account instead of failing.
					if(CollectionHelpers.isEmpty(allowedUserIds)) {
						allowedUserIds = new ArrayList<>();
					}
					
					Set<Long> allowed = new HashSet<>(allowedUserIds);
					allSecSignIDUses = allSecSignIDUses.stream().filter(use -> allowed.contains(use.getUserIdId())).collect(Collectors.toList());
				}
				for (AllSecSignIDUse user : allSecSignIDUses) {
					boolean external = false;
					String email = user.getUserName();
					IdProfile profile = idProfileDao.findProfile(user.getUserIdId(), con);
					// The display name joins first and last name, with null parts as empty, and
					// then trims: first null and last "Doe" gives "Doe", and both null give an
					// empty string.
					String cn = ((profile.getFirstName() == null ? "" : profile.getFirstName()) + " " + (profile.getLastName() == null ? "" : profile.getLastName())).trim();
					Map<String, Object> map1 = buildUserEntry(external, email, cn, profile);
					resultsToSort.put(user.getUserName(), map1);
					Log.info("Found matching user '" + email + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + user.getEmailAddress() + "' in SecPKI's database.");
				}
			} catch (Exception e) {
				// Any failure in this branch, including in the profile lookup or the contingent
				// filter, aborts the request as a server error, whereas the directory branches
				// below only log.
				throw serverErrorWithCauseException("Cannot search for SecSign ID in database table AllSecSignIDUse", e);
			}
		}
		// Looking for local usergroups
		if (!contingentEnabled && containsIgnoreCase(types, "UserGroup")) {
			try {
				WorkflowConf conf = getWorkflowConf(getOrgId(), requestContext, con);
				// Without group search enabled in the workflow configuration, this branch adds
				// nothing and raises no error.
				if (conf.isGroupSearchEnabled()) {
					// Lower-casing both the text and the column makes the LIKE test a
					// case-insensitive substring match: "Sales" becomes the pattern "%sales%".
					String name = sName.toLowerCase();
					UserGroup where = new UserGroup();
					where.addWhereFunctionPattern("name", Entity.FUNCTION_LOWER);
					where.addPatternCondition("name", Entity.LIKE, '%' + name + '%');
					where.setTableNameForNestedSelect("UserGroup");
					where.setOrgId(getOrgId());
					// Only word characters and dots reach the sort order text, for example "name"
					// or "g.name"; "name desc" fails the check, and the database then applies no
					// ordering.
					if (!StringUtils.isBlank(sortByColumn) && isPlainColumnName(sortByColumn)) {
						where.setSortOrder(sortByColumn + " ASC");
					}
					List<UserGroup> usergroups = new UserGroupDao(requestContext, getDaoSettings()).listGroups(where, con);
					for (UserGroup ugr : usergroups) {
						boolean external = false;
						Map<String, Object> map1 = buildGroupEntry(external, ugr.getName());
						resultsToSort.put(ugr.getName(), map1);
					}
				}
			} catch (Exception e) {
				throw serverErrorWithCauseException("Cannot search for local usergroups in database table UserGroup", e);
			}
		}
		// Looking for external usergroups
		if (!contingentEnabled && containsIgnoreCase(types, "ExternUserGroup")) {
			// External groups come from two sources: the LDAP and Azure AD directories, then the
			// ExtUserGroup table. A failure in either is logged and the other still runs, and a
			// name found in both keeps a single entry.
			WorkflowConf conf = getWorkflowConf(getOrgId(), requestContext, con);
			if (conf.isGroupSearchEnabled()) {
				try {
					// ldap and azure ad
					for (DirectoryUser u : DirectoryServices.forContext(session, getOrgId())
							.activateTypeFor(DirectoryType.LDAP, Integer.valueOf(14))
							.activateType(DirectoryType.AZUREAD)
							.withContext(session.getPortalContext())
							.listGroupsByNamePrefix(sName, con, false)) {
						boolean external = true;
						Map<String, Object> map = buildGroupEntry(external, u.getUsername());
						resultsToSort.put(u.getUsername(), map);
					}
				} catch (Exception e) {
					Log.error(e);
				}
				try {
					String name = sName.toLowerCase();
					ExtUserGroup where = new ExtUserGroup();
					where.addWhereFunctionPattern("name", Entity.FUNCTION_LOWER);
					where.addPatternCondition("name", Entity.LIKE, '%' + name + '%');
					where.setTableNameForNestedSelect("ExtUserGroup");
					where.setOrgId(getOrgId());
					if (!StringUtils.isBlank(sortByColumn) && isPlainColumnName(sortByColumn)) {
						where.setSortOrder(sortByColumn + " ASC");
					}
					List<ExtUserGroup> usergroups = new ExtUserGroupDao(requestContext, getDaoSettings()).listGroups(where, con);
					for (ExtUserGroup ugr : usergroups) {
						boolean external = true;
						Map<String, Object> map1 = buildGroupEntry(external, ugr.getName());
						resultsToSort.put(ugr.getName(), map1);
					}
				} catch (Exception e) { // Ignore missing groups and issues with ext. groups
					Log.error(e);
				}
			}
		}

		// An OidcExternalUserResource session is searched by e-mail prefix through its Azure group
		// checker; any other non-null session goes to its LDAP directory. Failures are logged and
		// keep the entries of earlier branches.
		if (!contingentEnabled && containsIgnoreCase(types, "Extern")) {
			if ((session instanceof OidcExternalUserResource)) {
				try {
					// remote user
					OidcExternalUserResource oidcExtUser = (OidcExternalUserResource) session;
					// The auth listener is cast to AzureGroupChecker; any exception from the cast
					// or the lookup is caught and logged below.
					AzureGroupChecker azureGroupChecker = (AzureGroupChecker) oidcExtUser.getAuthListener();
					Log.debug("Looking for e-mail addresses of users starting with '" + sName + "' in Azure.");
					String[] emailaddresses = azureGroupChecker.findEmailsStartingWith(sName);
					Log.debug("E-mail addresses of users starting with '" + sName + "': " + Arrays.toString(emailaddresses));
					if (emailaddresses!=null) {
						for (String email : emailaddresses) {
							// Blank addresses are skipped. Every other address becomes an external
							// user entry with only its e-mail set and no display name.
							if (StringUtils.isBlank(email)) {
								continue;
							}
							boolean external = true;
							String cn = null;
							IdProfile profile = new IdProfile();
							profile.setEmailAddress(email);
							resultsToSort.put(email, buildUserEntry(external, email, cn, profile));
						}
					}
				} catch (Exception e) {
					Log.error(e);
				}
			} else if (session != null) {
				try {
					ExtLdapDir ldapDir = session.getLdapDir();
					if (null == ldapDir) {
						Log.info("This session has no LDAP connection. Hence, cannot look up users at an LDAP server.");
					} else {
						// If creating the connector or checking its use cases throws, enableSearch
						// stays false, so the branch below only logs and ldapConn is not touched.
						LdapConnector ldapConn = null;
						boolean enableSearch = false;
						try {
							ExtLdapDirDao dao = new ExtLdapDirDao(requestContext, getDaoSettings());
							ldapConn = dao.createConnector(ldapDir.getExtLdapDirId(), getOrgId(), true, con);
							enableSearch = isLdapUseCaseAllowed(ldapConn.getExtLdapDirId(), 14, con) || isLdapUseCaseAllowed(ldapConn.getExtLdapDirId(), 3, con);
						} catch (Exception e) {
							Log.error("Could not get LDAP connectors to look up a user starting with '" + sName + "': " + e.getMessage());
							Log.error(e);
						}
						if (!enableSearch) {
							Log.info("This session's LDAP server is not configured to look up users.");
						} else {
							Log.debug("Looking for users whose username, first name, last name or e-mail address starts with '" + sName + "' at the LDAP server at " + ldapConn.getLdapUrl());
							String usernameAttr = ldapDir.getUserNameAttribute();
							if (StringUtils.isBlank(usernameAttr)) {
								// fall back to the default user name attribute
								usernameAttr = "sAMAccountName";
							}
							boolean external = true;

							// A comma-separated attribute list runs one search per attribute, so
							// "mail,cn" gives two searches. Results are keyed by user name, so a
							// user matched through several attributes is stored once.
							String searchAttrs = ldapDir.getSearchAttributes(14);
							if (searchAttrs != null && !searchAttrs.isEmpty()) {
								String[] attrs = searchAttrs.split(",");
								for (String attr : attrs) {
									List<LdapUserEntry> foundUsers = ldapConn.searchUsersByAttribute(sName, attr, external, false);
									if (foundUsers != null) {
										for (LdapUserEntry entry : foundUsers) {
											external = true;
											IdProfile profile = entry.getProfile();
											Map<String, List<String>> attributes = entry.getAttributes();
											String username = LdapConnector.buildResultValue(attributes.get(usernameAttr), usernameAttr);
											String cn = LdapConnector.buildResultValue(attributes.get("cn"), "cn");
											Map<String, Object> map2 = buildUserEntry(external, username, cn, profile);
											resultsToSort.put(username, map2);
											Log.debug("Found matching user '" + username + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() + "' at the LDAP server.");
										}
									}
								}
							} else {
								// With no attributes configured, a single search with the search
								// text is made instead.
								List<LdapUserEntry> foundUsers = ldapConn.searchUsersWithFlag(sName, external, false);
								for (LdapUserEntry entry : foundUsers) {
									external = true;
									IdProfile profile = entry.getProfile();
									Map<String, List<String>> attributes = entry.getAttributes();
									String username = LdapConnector.buildResultValue(attributes.get(usernameAttr), usernameAttr);
									String cn = LdapConnector.buildResultValue(attributes.get("cn"), "cn");
									Map<String, Object> map2 = buildUserEntry(external, username, cn, profile);
									resultsToSort.put(username, map2);
									Log.debug("Found matching user '" + username + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() + "' at the LDAP server.");
								}
							}
						}
					}
				} catch (Exception e) {
					Log.error(e);
				}
			}
		}
		if (!contingentEnabled && containsIgnoreCase(types, "ExternMailAddress")) {
			// Looking for external email addresses
			boolean allow = false;
			WorkflowConf conf = getWorkflowConf(getOrgId(), requestContext, con);
			// External e-mail signers are searched only when the option allow_search_external_user
			// is set, external users are enabled and external user search is not disabled; if any
			// one of these fails, the branch is skipped without an error.
			if (conf.isOptionEnabled("allow_search_external_user") && conf.isExternalUserEnabled() && !conf.isExternalUserSearchDisabled()) {
				allow = true;
			}
			if (allow) {
				ExternalUserService db = new ExternalUserService(requestContext, getDaoSettings());
				try {
					List<ExternalUser> externalUsers = db.searchExternalUsers(sName, includeInactiveExternal, sortByColumn, true, Long.valueOf(150L), getOrgId(), con);
					for (ExternalUser user : externalUsers) {
						Map<String,Object> map1 = buildExternalEmailEntry(user);
						// Entries are keyed by e-mail, so an earlier entry whose key is the same
						// address is replaced in place by this one.
						resultsToSort.put(user.getEmailAddress(), map1);
						Log.info("Found matching external signer '" + user.getEmailAddress() + "', '" + user.getFirstName() + "', '" + user.getLastName() + "', '" + user.getEmailAddress() + "' in SecPKI's database.");
					}
				} catch (Exception e) {
					throw serverErrorWithCauseException("Cannot search for SecSign ID in database table AllSecSignIDUse", e);
				}
			}
		}

		try {
			if (sortInJava) {
				// The model field is replaced by the result map, not added to.
				model = sortResults(sName, resultsToSort);
			} else {
				// primary sort done by db. no java sort necessary
				model = new LinkedHashMap<String, Object>(resultsToSort);
			}
		} catch (Exception e) {
			Log.error(e);
			throw serverErrorWithCauseException("Cannot sort the result map in request SPSearch: " + e.getMessage(), e);
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection con) throws RestException {
		// Only read requests are served; POST and PUT are refused as not allowed.
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection con) throws RestException {
		// DELETE is refused the same way.
		throw methodNotAllowedException();
	}

	/**
	 * Matches whole tokens without regard to case: "extern" matches the token Extern, but
	 * "ExternUserGroup" does not, so each branch runs only for its own token. A null array or null
	 * tokens never match.
	 */
	private static boolean containsIgnoreCase(String[] array, String key) {
		if (array == null) {
			return false;
		}
		for (String val : array) {
			if (val != null && val.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	// only plain column names may be put into a sort order
	private static boolean isPlainColumnName(String column) {
		// "lastname" and "u.lastname" pass; spaces, commas and quotes fail.
		return column.matches("[\\w.]+");
	}

	/**
	 * Starts from the profile's map, then sets cn, username, emailaddress, type and typeid, so
	 * these keys overwrite any same keys from the profile. The profile must not be null. External
	 * entries get type extuser, and all others get type user.
	 */
	public static Map<String, Object> buildUserEntry(boolean external, String username, String cn, IdProfile profile) {
		Map<String, Object> map = toMap(profile);
		map.put("cn", cn);
		map.put("username", username);
		map.put("emailaddress", profile.getEmailAddress());
		if (external) {
			map.put("type", "extuser");
			map.put("typeid", extUserTypeId);
		} else {
			map.put("type", "user");
			map.put("typeid", userTypeId);
		}
		return map;
	}

	/**
	 * Built from the external user alone, with the e-mail address also used as the username and no
	 * profile map merged in.
	 */
	private static Map<String, Object> buildExternalEmailEntry(ExternalUser user) {
		Map<String, Object> map = new HashMap<String,Object>();
		map.put("username", user.getEmailAddress());
		map.put("firstname", user.getFirstName());
		map.put("lastname", user.getLastName());
		map.put("emailaddress", user.getEmailAddress());
		map.put("mobilephonenr", user.getMobilePhoneNr());
		map.put("companyname", user.getCompanyName());
		map.put("type", "extemailaddress");
		map.put("typeid", externalEmailTypeId);
		return map;
	}

	/**
	 * Group entries carry only name, type and typeid, and sortResults re-keys them by that name.
	 */
	private static Map<String, Object> buildGroupEntry(boolean external, String name) {
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", name);
		if (external) {
			map1.put("type", "extgroup");
			map1.put("typeid", extGroupTypeId);
		} else {
			map1.put("type", "group");
			map1.put("typeid", groupTypeId);
		}
		return map1;
	}

	/**
	 * Sorts copies of the entries with ResultComparator for the search text; if sorting throws,
	 * the error is logged and insertion order is kept. The result is re-keyed by name where an
	 * entry has one and by username otherwise, so entries sharing that key collapse into the later
	 * one, placed at the earlier one's position.
	 */
	public static Map<String, Object> sortResults(String name, Map<String, Map<String, Object>> resultsToSort) {
		Map<String, Object> mapHit = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(resultsToSort.values());
		try {
			// eventually sort the list and the respective map below
			list.sort(new ResultComparator(name));
		} catch (Exception e) {
			Log.error(e);
		}
		for (Map<String, Object> map : list) {
			if (map.get("name") != null) {
				mapHit.put((String) map.get("name"), map);
			} else {
				mapHit.put((String) map.get("username"), map);
			}
		}
		return mapHit;
	}

	@Override
	public StringBuilder getPageContent() {
		return null;
	}

}
