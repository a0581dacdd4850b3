/*
 * Keeps one default email group per org for each of two workflows and fills the database with the
 * email patterns each group needs. Each subclass supplies a set of pattern type ids, a group type
 * number and names, and the static methods pick the first subclass whose id set contains a given
 * pattern type. The check methods run per org: license flags choose the subclasses,
 * ensureDefaultEmailGroup loads or inserts the group and stores it in the instance, and only after
 * that can getEmailGroupId be used to attach ungrouped patterns and insert missing ones. Pattern
 * bodies come from template files in the org's custom layout, the bundled resources or the server
 * jar folder.
 */
package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.EMailPttrnType;

/**
 * This class creates and manages the default email groups for all workflows.
 */
public abstract class DefaultEMailGroup
{

	/**
	 * Lookup table for the static methods. Order matters because the first instance whose id set
	 * contains the requested pattern type wins. Both instances are built when the class loads,
	 * with whatever RequestContext.getInstance returns at that moment.
	 */
	private static List<DefaultEMailGroup> defaultGroups = Arrays.asList(new SignaturePortalDefaultEMailGroup(RequestContext.getInstance()),
			new SecSignIdDefaultEMailGroup(RequestContext.getInstance()));

	/**
	 * Returns the email group id for an {@link EMailPattern} which belongs to the given pattern type Id.
	 * The default email group has to exist exactly once in the given Org, otherwise a ServiceException is thrown.
	 */
	public static Long getDefaultEmailGroupId(Integer patternTypeId, Long orgId, Connection conn) throws ServiceException
	{
		if (orgId == null)
			throw new ServiceException("Cannot get default email group id. OrgId is null.");

		RequestContext context = RequestContext.getInstance();

		// Maps a pattern type id to a group type. For example, an id in the signature portal set
		// yields 3, an id in the email validation set yields 2, and a null id matches no group.
		Long groupType = null;
		for (DefaultEMailGroup emailGroup : defaultGroups)
		{
			if (emailGroup.supportsPatternType(patternTypeId))
			{
				groupType = (long) emailGroup.getGroupType();
				break;
			}
		}
		if (groupType == null)
			throw new ServiceException("Did not find a default email group for type " + patternTypeId + " in org with ID '" + orgId + "'.");

		// Query by example: only default groups of this type in this org match. Unlike
		// loadDefaultEmailGroup, the group name is not part of the filter.
		EMailGroup egToLoad = new EMailGroup();
		egToLoad.setDefaultGroup(Boolean.TRUE);
		egToLoad.setGroupType(groupType);
		egToLoad.setOrgId(orgId);

		EMailGroupManager egManager = new EMailGroupManager(context, null);

		List<EMailGroup> groups;
		try
		{
			groups = egManager.find(egToLoad, conn);
		}
		catch (SQLException e)
		{
			throw new ServiceException("Could not get the default email group list in org with ID '" + orgId + "': " + e.getMessage(), e);
		}

		if (groups.isEmpty())
		{
			throw new ServiceException("Did not find the default email group for type " + patternTypeId + " in org with ID '" + orgId + "'.");
		}

		// Zero matches and several matches are both errors, so a caller gets an id only when the
		// org has exactly one such group.
		if (groups.size() != 1)
			throw new ServiceException("Found " + groups.size() + " default email groups for type " + patternTypeId + " in org with ID '" + orgId + "'.");

		return groups.get(0).getId();
	}

	/**
	 * Resolves the language id to a code, then lets a supporting default group build unsaved
	 * patterns from its templates. A ServiceException or SQLException is logged and the loop moves
	 * on to any further supporting group. An empty list comes back when no group succeeds or none
	 * supports the type.
	 */
	public static List<EMailPattern> loadEmailPatterns(Integer patternTypeId,
													   int languageId,
													   Long emailGroupId,
													   Long orgId,
													   Connection conn)
	{
		RequestContext context = RequestContext.getInstance();
		String language = LanguageHandler.getCode(languageId);

		for (DefaultEMailGroup emailGroup : defaultGroups)
		{
			if (emailGroup.supportsPatternType(patternTypeId))
			{
				try
				{
					return emailGroup.loadEmailPatternsForLanguage(patternTypeId,
							language,
							emailGroupId,
							orgId,
							context,
							conn);
				}
				catch (ServiceException | SQLException e)
				{
					Log.exception(e);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Folder in the server jar that loadEmailPatternFromTemplate reads with FileReader when
	 * neither the org layout nor the resources hold a template.
	 */
	public static final String SERVER_JAR_FOLDER = "welroren/secappserver/";

	protected RequestContext context;
	/**
	 * Set for the current org by ensureDefaultEmailGroup, from either the loaded row or the newly
	 * inserted one, and getEmailGroupId fails while it is null. checkEmailPatternsForOrgs reuses
	 * one instance across orgs, so this field is overwritten for each org.
	 */
	protected EMailGroup emailGroup;

	private EMailGroupManager emailGroupDao;

	protected DefaultEMailGroup(RequestContext context)
	{
		super();
		this.context = context;
		this.emailGroupDao = new EMailGroupManager(context, null);
	}

	/**
	 * Runs the pattern check for every org in the database. If reading the org ids fails, or no
	 * org exists, it only logs and returns. Exceptions from the check itself are caught and logged
	 * as warnings, so the caller is never interrupted.
	 */
	public static void checkEmailPatterns(RequestContext context, Connection conn)
	{
		OrgDao orgManager = new OrgDao(context, null);

		Long[] orgIds;
		try
		{
			orgIds = orgManager.getAllOrgIds(conn);
		}
		catch (SQLException e)
		{
			Log.error("Could not get org form database to check email pattern: " + e.getMessage());
			Log.exception(e);
			return;
		}

		if (ArrayUtil.isEmpty(orgIds))
		{
			Log.info("No Org exists yet so email pattern are not yet available in the database.");
			return;
		}

		try
		{
			Log.debug("Will check whether all email pattern are available in the database for all organziations.");
			checkEmailPatternsForOrgs(orgIds, context, conn);
			Log.info("All default email pattern have been set in the database.");
		}
		catch (Exception e)
		{
			Log.warn("Error during email pattern check: " + e.getLocalizedMessage());
			Log.exception(e);
		}
	}

	/**
	 * Same check as checkEmailPatterns but for a single org id. Errors are logged, not thrown.
	 */
	public static void checkEmailPatternsForOrg(Long orgId, RequestContext context, Connection conn)
	{
		try
		{
			Log.debug("Will check whether all email pattern are available in the database for org ID '" + orgId + "'.");
			checkEmailPatternsForOrgs(new Long[] {orgId}, context, conn);
			Log.info("All default email pattern have been set in the database.");
		}
		catch (Exception e)
		{
			Log.warn("Error during email pattern check: " + e.getLocalizedMessage());
			Log.exception(e);
		}
	}

	private static void checkEmailPatternsForOrgs(Long[] orgIds, RequestContext context, Connection conn)
	{

		if (ArrayUtil.isEmpty(orgIds))
		{
			Log.info("No Org exists yet so email pattern are not yet available in the database.");
			return;
		}

		// Fresh instances are made for each call, so the emailGroup field of the static
		// defaultGroups instances is not touched here.
		DefaultEMailGroup secSignIdDefaults = new SecSignIdDefaultEMailGroup(context);
		DefaultEMailGroup signaturePortalDefaultEMailGroup = new SignaturePortalDefaultEMailGroup(context);

		for (Long orgId : orgIds)
		{
			// For one org, collects every pattern type id handled by either group check, so the
			// second check runs with the ids the first one added.
			Set<Integer> securityIds = new HashSet<Integer>();

			// Any of these five licenses enables the email validation group, while the signature
			// portal group needs its own license. An org with none of them gets no check and no
			// default group.
			if (context.getFeatures().isIdServerLicensed() || context.getFeatures().isAuthenticationServerLicensed() ||
				context.getFeatures().isPortalLicensed() || context.getFeatures().isMobileLicensed() ||
				context.getFeatures().isApiLicensed())
			{
				checkEmailPatternTypes(secSignIdDefaults, securityIds, orgId, context, conn);
			}

			if (context.getFeatures().isSignaturePortalLicensed())
			{
				checkEmailPatternTypes(signaturePortalDefaultEMailGroup, securityIds, orgId, context, conn);
			}
		}
	}

	/**
	 * Ensures the default group exists, then reconciles its pattern types and patterns with the
	 * database. Any exception is logged with the group name and swallowed, so one failing group
	 * does not stop the other group or the remaining orgs.
	 */
	private static void checkEmailPatternTypes(DefaultEMailGroup defaultEMailGroup,
											   Set<Integer> securityIds,
											   Long orgId,
											   RequestContext context,
											   Connection conn)
	{

		try
		{
			defaultEMailGroup.ensureDefaultEmailGroup(orgId, conn);

			EMailPatternManager emailPatternManager = new EMailPatternManager(context, null);

			Set<Integer> templateIds = defaultEMailGroup.getPatternTypeIds();
			List<EMailPttrnType> patternTypes = defaultEMailGroup.getPatternTypes(conn);

			// The number of pattern type rows in the database must equal the size of the code's id
			// set. For example, 7 ids in code but 6 rows means a type row is missing, and the
			// check stops before any pattern is touched.
			if (patternTypes.size() != CollectionHelpers.sizeOf(templateIds))
			{

				Log.warn("Email pattern type set defined in code     : " + templateIds);
				Log.warn("Email pattern type set defined in database : " + (patternTypes.isEmpty() ? "null" :
						patternTypes.stream().map(E -> E.getId()).collect(Collectors.toSet())));
				throw new IllegalArgumentException("The email pattern type list contains different elements than the set of " +
						"email pattern type ids: " + CollectionHelpers.sizeOf(patternTypes) + " != " + CollectionHelpers.sizeOf(templateIds));
			}

			if (!patternTypes.isEmpty())
			{
				// Assign existing email patterns without a group to the default email group
				for (EMailPttrnType pttrnType : patternTypes)
				{
					if (securityIds.contains(pttrnType.getId()))
					{
						throw new IllegalArgumentException("The email pattern type " + pttrnType.getId() + " was " +
								"checked already. This means the email pattern is assigned to different groups. " +
								"But an email pattern can belong only to one email group.");
					}
					securityIds.add(pttrnType.getId().intValue());
					List<EMailPattern> foundPatterns = emailPatternManager.getEmailPatternsByType(pttrnType.getId().intValue(), orgId, conn);
					for (EMailPattern pattern : foundPatterns) {
						// Only patterns without a group are moved. pattern1 carries just the new
						// group id and pattern2 just the pattern id, and the group id comes from
						// the instance's emailGroup set a few steps above.
						if (pattern.getEMailGroupId() == null) {
							EMailPattern pattern1 = new EMailPattern();
							pattern1.setEMailGroupId(defaultEMailGroup.getEmailGroupId());
							EMailPattern pattern2 = new EMailPattern();
							pattern2.setId(pattern.getId());
							emailPatternManager.update(pattern1, pattern2, conn);
						}
					}
				}

				// check for available email pattern for each supported email group.
				List<EMailGroup> emailGroups = defaultEMailGroup.findEmailGroups(orgId, context, conn);

				for (EMailPttrnType pttrnType : patternTypes)
				{
					for (EMailGroup emailGroup : emailGroups)
					{
						List<EMailPattern> missingEmailPatterns = emailPatternManager.getEmailPatternsByTypeAndGroup(pttrnType.getId().intValue(), emailGroup.getId(), orgId, conn);

						// An empty result means this type has no pattern in this group, so all
						// language variants from the templates are inserted for it.
						if (missingEmailPatterns.isEmpty())
						{
							Log.info("Org '" + context.getOrgName(orgId, conn) + "' with ID '" + orgId + "' is missing the email pattern '" + pttrnType.getName() + "' " +
									"for email group '" + emailGroup.getName() + "' with ID '" + emailGroup.getId() + "'.");

							insertEmailPattern(pttrnType, emailGroup.getId(), orgId, context, conn);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.error("Cannot check email pattern for default email group '" + defaultEMailGroup.getGroupName() + "': " + e.getMessage());
			Log.exception(e);
		}
	}

	/**
	 * Query by example on group type and org only, so both default and non-default groups of this
	 * type are returned.
	 */
	private final List<EMailGroup> findEmailGroups(Long orgId, RequestContext context, Connection conn) throws SQLException
	{
		EMailGroup tmpEMailGroup = new EMailGroup();
		tmpEMailGroup.setGroupType((long) getGroupType());
		tmpEMailGroup.setOrgId(orgId);

		EMailGroupManager emailGroupDAO = new EMailGroupManager(context, null);
		List<EMailGroup> groups = emailGroupDAO.find(tmpEMailGroup, conn);

		return groups;
	}

	/**
	 * Builds unsaved EMailPattern objects from template files for one pattern type. The file base
	 * name is the type's description. An empty language loads the plain, _en and _de variants,
	 * otherwise only base_language. Sources are tried in this order: the org's custom layout if
	 * its theme has custom CSS, then the bundled resources, then the server jar folder. A
	 * ServiceException is thrown when all of them are empty, and each file found yields one
	 * pattern.
	 */
	private static List<EMailPattern> loadEmailPatternFromTemplate(Integer patternTypeId,
																   String language,
																   String patternName,
																   Long groupId,
																   Long orgId,
																   RequestContext context)
			throws IOException, ServiceException
	{
		String description = EMailPatternTypeHandler.getDescription(patternTypeId);

		if (description == null)
			throw new ServiceException("Cannot load email pattern type. Email pattern filename is null for email pattern type " + patternTypeId + ".");

		IconSource config = context.getIconSource();
		HttpResponse[] htmlBodies = null;
		boolean hasCustomLayout = context.getOrgTheme(orgId).hasCustomCss();

		if (hasCustomLayout)
		{
			Log.info("Load default email pattern for ID '" + patternTypeId + "' and language code " +
					"'" + language + "' for org with ID '" + orgId + "' from custom layout " +
					"'" + context.getOrgTheme(orgId).getCustomLayout() + "'.");
		}
		else
		{
			Log.info("Load default email pattern for ID '" + patternTypeId + "' and language code " +
					"'" + language + "' for org with ID '" + orgId + "'.");
		}

		if (StringUtils.isNullOrEmpty(language))
		{
			if (hasCustomLayout)
			{
				htmlBodies = context.getOrgTheme(orgId).getCustomLayout().loadLayouts("emailpattern/pattern/" + description,
						"emailpattern/pattern/" + description + "_en",
						"emailpattern/pattern/" + description + "_de");
			}

			if (ArrayUtil.isEmpty(htmlBodies))
			{
				htmlBodies = config.loadResources("emailpattern/pattern/" + description,
						"emailpattern/pattern/" + description + "_en",
						"emailpattern/pattern/" + description + "_de");
			}
		}
		else
		{
			if (hasCustomLayout)
			{
				htmlBodies = context.getOrgTheme(orgId).getCustomLayout().loadLayouts("emailpattern/pattern/" + description + "_" + language);
			}

			if (ArrayUtil.isEmpty(htmlBodies))
			{
				htmlBodies = config.loadResources("emailpattern/pattern/" + description + "_" + language);
			}
		}

		// Reached only when both earlier sources returned nothing. FileReader looks in
		// SERVER_JAR_FOLDER using the bare names, without the emailpattern/pattern/ prefix.
		if (ArrayUtil.isEmpty(htmlBodies))
		{
			String jarFolder = SERVER_JAR_FOLDER;

			Log.warn("Found no default email pattern for ID '" + patternTypeId + "' in server jar. Will " +
					"check folder '" + jarFolder + "'.");

			if (StringUtils.isNullOrEmpty(language))
			{
				htmlBodies = FileReader.readFiles(jarFolder,
						description,
						description + "_en",
						description + "_de");
			}
			else
			{
				htmlBodies = FileReader.readFiles(jarFolder,
						description + "_" + language);
			}
		}

		if (ArrayUtil.isEmpty(htmlBodies))
			throw new ServiceException("Cannot load email pattern. No email body template was found with name '" + description + "' in the server jar.");

		// Fallback language for files that carry no =language header line.
		if (StringUtils.isNullOrEmpty(language))
			language = "en";

		List<EMailPattern> emailPatterns = new ArrayList<>();
		for (HttpResponse response : htmlBodies)
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(response.getContent()), StandardCharsets.UTF_8));

			String line;
			boolean startBody = false;
			boolean html = false;
			// Reset for each file, so a =language header in one file does not carry over to the
			// next.
			String lang = language;
			String subject = null;
			StringBuilder body = new StringBuilder();
			// Header lines (=language, =subject) come first, every line after =body belongs to the body
			while ((line = reader.readLine()) != null)
			{
				if (!startBody)
				{
					if (line.startsWith("=language"))
					{
						lang = StringUtils.split(line, '=')[1];
					}
					else if (line.startsWith("=subject"))
					{
						subject = StringUtils.split(line, '=')[1];
					}
					else if (line.startsWith("=body"))
					{
						startBody = true;
					}
				}
				else
				{
					if (!html && line.contains("<html"))
						html = true;
					body.append(line).append('\n');
				}
			}
			reader.close();

			EMailPattern emailPattern = new EMailPattern();
			emailPattern.setOrgId(orgId);
			emailPattern.setPatternTypeId(patternTypeId);
			emailPattern.setEMailGroupId(groupId);
			emailPattern.setPatternName(patternName);
			emailPattern.setCustomized(Boolean.FALSE);
			// The header's language code, or the fallback code, is mapped back to a language id
			// for storage.
			emailPattern.setLanguageId(Long.valueOf(LanguageHandler.getId(lang)));
			emailPattern.setSubject(subject);
			emailPattern.setBody(body.toString().getBytes(StandardCharsets.UTF_8));

			emailPatterns.add(emailPattern);
		}
		return emailPatterns;
	}

	/**
	 * Looks up the pattern type row only to get its pattern name, which stays null when the type
	 * is not in the database. IOExceptions from reading templates are wrapped in a
	 * ServiceException.
	 */
	private final List<EMailPattern> loadEmailPatternsForLanguage(Integer patternTypeId,
																  String language,
																  Long emailGroupId,
																  Long orgId,
																  RequestContext context,
																  Connection conn)
			throws ServiceException, SQLException
	{

		try
		{
			EMailPttrnType pattType = findPatternType(patternTypeId, conn);

			String patternName = null;
			if (pattType != null)
			{
				patternName = pattType.getPatternName();
			}

			return loadEmailPatternFromTemplate(patternTypeId, language, patternName, emailGroupId, orgId, context);
		}
		catch (IOException e)
		{
			Log.exception(e);
			throw new ServiceException("Could not load email pattern for type id '" + patternTypeId + "' and " +
					"language '" + language + "': " + e.getMessage(), e);
		}

	}

	/**
	 * Passes a null language so every language variant of the template is loaded and inserted in
	 * one batch. A SQLException that the manager classifies as a duplicate entry is only logged at
	 * debug level, so running the check again over existing patterns does not fail. Any other
	 * insert failure becomes a ServiceException.
	 */
	private static void insertEmailPattern(EMailPttrnType pttrnType, Long groupId, Long orgId, RequestContext context, Connection conn)
			throws ServiceException, IOException
	{
		List<EMailPattern> emailPattern = loadEmailPatternFromTemplate(pttrnType.getId().intValue(),
				null,
				pttrnType.getPatternName(),
				groupId,
				orgId,
				context);

		if (CollectionHelpers.isEmpty(emailPattern))
			throw new ServiceException("Cannot create email pattern. Could not load email pattern from loaded email templates form server jar.");

		EMailPatternManager emailPatternManager = new EMailPatternManager(context, null);

		try
		{
			emailPatternManager.insertAll(emailPattern, conn);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Could not insert email pattern: " + e.getMessage(), e);
		}
		catch (SQLException sqle)
		{
			if (!emailPatternManager.isDuplicateEntry(sqle))
				throw new ServiceException("Could not insert email pattern: " + sqle.getMessage(), sqle);
			Log.debug("Email pattern already exists");
		}
	}

	/**
	 * Pattern type ids owned by this group. supportsPatternType and getPatternTypes both depend on
	 * it.
	 */
	protected abstract Set<Integer> getPatternTypeIds();

	protected abstract String getDisplayName();

	protected abstract String getGroupName();

	/**
	 * Stored in the group rows' type and used as a filter in every group query here. Each subclass
	 * returns its own constant.
	 */
	protected abstract int getGroupType();

	protected List<EMailPttrnType> getPatternTypes(Connection conn) throws SQLException, ServiceException
	{
		return findPatternTypes(getPatternTypeIds(), conn);
	}

	/**
	 * A null or empty id collection returns an empty list without querying. Otherwise a single
	 * query fetches every row whose EMailPttrnTypeId is in the collection, bound as VARCHAR.
	 */
	protected List<EMailPttrnType> findPatternTypes(Collection<Integer> typeIds, Connection conn) throws ServiceException, SQLException
	{
		if (CollectionHelpers.isEmpty(typeIds))
			return Collections.emptyList();

		EMailPatternTypeHandler pttrnTypeHandler = new EMailPatternTypeHandler(this.context, null);

		EMailPttrnType tmpPattType = new EMailPttrnType();
		try
		{
			tmpPattType.addCondition("EMailPttrnTypeId", Types.VARCHAR, typeIds);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot add pattern condition for EMailPttrnTypeId: " + e.getMessage(), e);
		}
		List<EMailPttrnType> emailPttrnTypes = pttrnTypeHandler.find(tmpPattType, conn);
		return emailPttrnTypes;
	}

	/**
	 * Returns the first row for the id, or null for a null id or when no row matches.
	 */
	protected EMailPttrnType findPatternType(Integer patternTypeId, Connection conn) throws SQLException
	{
		if (patternTypeId == null)
			return null;

		EMailPatternTypeHandler pattTypeManager = new EMailPatternTypeHandler(this.context, null);

		EMailPttrnType tmpPatternType = new EMailPttrnType();
		tmpPatternType.setId(patternTypeId);

		List<EMailPttrnType> lst = pattTypeManager.find(tmpPatternType, conn);
		if (lst.isEmpty())
			return null;

		return lst.get(0);
	}

	/**
	 * Valid only after ensureDefaultEmailGroup has run for the current org.
	 */
	private final Long getEmailGroupId() throws ServiceException
	{
		if (this.emailGroup == null)
		{
			throw new ServiceException("EMail Group is not set. Call checkAndCreateEmailGroup first.");
		}

		return this.emailGroup.getId();
	}

	/**
	 * Returns true only when the group had to be inserted, and false when it already existed. In
	 * both cases emailGroup holds the org's group afterwards.
	 */
	protected boolean ensureDefaultEmailGroup(Long orgId, Connection conn) throws ServiceException, SQLException
	{
		boolean exists = loadDefaultEmailGroup(orgId, conn);

		if (!exists)
		{
			return createDefaultEmailGroup(orgId, conn);
		}
		return false;
	}

	/**
	 * Inserts a new default group with the subclass's type and names, using one timestamp for both
	 * creation and modification. The group is stored in emailGroup only if the insert succeeds.
	 */
	private final boolean createDefaultEmailGroup(Long orgId, Connection conn) throws ServiceException, SQLException
	{
		if (orgId == null)
			throw new ServiceException("Cannot create the default email group '" + getGroupName() + "'. OrgId is null.");

		Date now = new Date();

		EMailGroup emailGroup = new EMailGroup();
		emailGroup.setOrgId(orgId);
		emailGroup.setGroupType((long) getGroupType());
		emailGroup.setName(getGroupName());
		emailGroup.setDisplayName(getDisplayName());
		emailGroup.setDescription("Default EMail Group : " + getDisplayName());
		emailGroup.setDefaultGroup(Boolean.TRUE);
		emailGroup.setCreationDate(now);
		emailGroup.setModificationDate(now);

		try
		{
			this.emailGroupDao.insert(emailGroup, conn);
			this.emailGroup = emailGroup;
			return true;
		}
		catch (DatabaseException e)
		{
			Log.exception(e);
			throw new ServiceException("Cannot insert default email group '" + getGroupName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Matches org, group type, default flag and group name. If several rows match, the first one
	 * returned is kept.
	 */
	private final boolean loadDefaultEmailGroup(Long orgId, Connection conn) throws ServiceException, SQLException
	{
		if (orgId == null)
			throw new ServiceException("Cannot check whether the default email group '" + getGroupName() + "' exists. OrgId is null.");

		EMailGroup egToLoad = new EMailGroup();
		egToLoad.setOrgId(orgId);
		egToLoad.setGroupType((long) getGroupType());
		egToLoad.setDefaultGroup(Boolean.TRUE);
		egToLoad.setName(getGroupName());

		List<EMailGroup> groups = this.emailGroupDao.find(egToLoad, conn);
		if (!groups.isEmpty())
		{
			this.emailGroup = groups.get(0);
			return true;
		}
		return false;
	}

	/**
	 * A null id counts as unsupported and is never passed to the set's contains.
	 */
	private final boolean supportsPatternType(Integer patternTypeId)
	{
		if (patternTypeId == null)
			return false;

		return getPatternTypeIds().contains(patternTypeId);
	}
}
