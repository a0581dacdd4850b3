/*
 * Reads, checks access to and deletes the e-mail groups of an organization, and turns a group's
 * layout settings into a parameter map. Lookups build an EMailGroup example whose set fields act
 * as the filter for the inherited findByExample, always scoped by org id. Access rests on two
 * sources: rows in the EMailGroupUserGrps mapping table, read directly or through
 * EMailGroupUserGroupMapper, and the user group ids that DirectoryServices returns for a user.
 * Deletion removes mappings, patterns and workflow references before the group row, all on the
 * caller's connection. The static layout methods resolve texts per locale, using the org theme
 * when customLayout is false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

/**
 * Datenbankzugriff für E-Mail-Gruppen<br>
 * <br>
 * 
 */
public class EMailGroupManager extends AbstractDao<EMailGroup>
{

	public EMailGroupManager(RequestContext context, DaoSettings settings)
	{
		super(context, settings);
	}

	@Override
	protected EMailGroup create()
	{
		return new EMailGroup();
	}

	/**
	 * Gibt die E-Mail-Gruppe für eine ID zurück
	 * 
	 * @param emailGroupId die ID der E-Mail-Gruppe
	 * @param orgId die ID der Organisation
	 * @param dbCnx
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public EMailGroup getEmailGroup(Long emailGroupId, Long orgId, Connection dbCnx) throws ServiceException, SQLException
	{
		// Both ids are required. The query filters by id and org together, so a group of another
		// org is reported as not found.
		if (emailGroupId == null)
		{
			throw new ServiceException("Cannot get email group. The email group id is null.");
		}

		if (orgId == null)
		{
			throw new ServiceException("Cannot get email group. The org id is null.");
		}

		EMailGroup example = new EMailGroup();
		example.setOrgId(orgId);
		example.setId(emailGroupId);

		// Exactly one match is accepted. Zero rows and more than one row both throw, so a return
		// from this method always carries a group.
		List<EMailGroup> groups = findByExample(example, dbCnx);
		if (groups.isEmpty())
			throw new ServiceException("Did not find an email group with ID '" + emailGroupId + "' in org with ID '" + orgId + "'.");

		if (groups.size() > 1)
			throw new ServiceException("Found " + groups.size() + " entries for email group id '" + emailGroupId + "' in org with ID '"
					+ orgId + "'. Must be exactly 1!");

		return groups.get(0);
	}
	
	/**
	 * Gibt die E-Mail-Gruppe anhand ihres ShortNames in der übergebenen
	 * Organisation zurück
	 * 
	 * @param shortName der ShortName der E-Mail-Gruppe
	 * @param orgId die ID der Organisation
	 * @param connection
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public EMailGroup getEmailGroupByShortName(String shortName, Long orgId, Connection connection) throws ServiceException,SQLException
	{
		if (shortName == null)
		{
			throw new ServiceException("Cannot get email group. The email group shortname is null.");
		}

		if (orgId == null)
		{
			throw new ServiceException("Cannot get email group. The org id is null.");
		}

		EMailGroup example = new EMailGroup();
		example.setOrgId(orgId);
		example.setShortName(shortName);

		// Unlike getEmailGroup, no match yields null and several matches are not rejected; the
		// first row of findByExample's result is returned.
		List<EMailGroup> groups = findByExample(example, connection);
		if (groups.isEmpty())

			return null;
		else
			return groups.get(0);
	}

	/**
	 * Holt die sichtbaren E-Mail-Gruppen für einen Benutzer
	 * 
	 * @param orgId - ID der Organisation
	 * @param userId - ID des Benutzers
	 * @param emailGroupTypeId - ID des E-Mail-Gruppen-Typs
	 * @param filter liefert auch E-Mail-Gruppen, die für alle Benutzer verfügbar
	 *            sind.
	 * @param sessionHolder SessionHolder Element
	 * @param dbCnx
	 * @throws SQLException 
	 * @throws InvalidStateException 
	 * @throws ConfigException 
	 * @throws DatabaseException 
	 */
	@Nullable
	public List<EMailGroup> listEmailGroupsForUser(Long userId, Long orgId, Long emailGroupTypeId, boolean filter, SessionHolder sessionHolder, Connection dbCnx)
			throws SQLException, ServiceException, DatabaseException, ConfigException, InvalidStateException
	{
		if (orgId == null)
		{
			throw new ServiceException("Cannot get a list of email groups for a user in an organization. Org ID is null.");
		}
		if (userId == null)
		{
			throw new ServiceException("Cannot get a list of email groups for a user in an organization. UserID ID is null.");
		}

		// 1. Alle Gruppen finden, die für alle Benutzer sichtbar sind
		List<EMailGroup> defaultList = null;
		// With filter set, the default list holds the org's groups of the given type that have no
		// row in the mapping table. The NOT IN subquery excludes every group mapped to any user
		// group. With filter unset, defaultList stays null.
		if(filter)
		{
			EMailGroup defaultGroupExample = new EMailGroup();
			defaultGroupExample.setTableAlias("EMailGroup");
			defaultGroupExample.setOrgId(orgId);
			defaultGroupExample.setEMailGroupTypeId(emailGroupTypeId);
			
			// The select template sets only emailGroupId, so the subquery returns that column. The
			// value 1L only marks the column, as setSelectTemplate is used to restrict columns in
			// EMailPatternManager.
			EMailGroupUserGrps mapping = new EMailGroupUserGrps();
			mapping.setEmailGroupId(Long.valueOf(1L));
			EMailGroupUserGrps subquery = new EMailGroupUserGrps();
			subquery.setTableAlias("EMailGroupUserGrps");
			subquery.setSelectTemplate(mapping);
			defaultGroupExample.addCondition("emailGroupId", Entity.NOT_IN, subquery);
			defaultGroupExample.setOrderBy("eMailGroupTypeId DESC, name");
			defaultList = findByExample(defaultGroupExample, dbCnx);
		}
		
		// 2. Gruppen finden, wenn über benutzerbezogene Gruppenzugehörigkeit der Benutzer darauf Zugriff hat

		// 2.1 Gruppen des Benutzers holen
		DirectoryServices directoryServices = DirectoryServices.forContext(sessionHolder, orgId).activateAll();
		// The portal context is added only when a session holder exists.
		if(sessionHolder != null)
			directoryServices.withContext(sessionHolder.getPortalContext());
		
		List<Long> groupIds = directoryServices.listGroupIds(userId, dbCnx, false);
		// Without user groups no mapped group can match, so the result is the default list, or an
		// empty list when filter is false.
		if(groupIds.isEmpty())
		{
			if(defaultList == null)
				return Collections.emptyList();
			else
				return defaultList;
		}
		
		// The second query selects groups of the org and type whose id appears in a mapping row
		// for one of the user's group ids. For example, user groups [4, 8] select every e-mail
		// group mapped to 4 or 8.
		EMailGroupUserGrps mapping = new EMailGroupUserGrps();
		mapping.setEmailGroupId(Long.valueOf(1L));
		EMailGroupUserGrps subquery = new EMailGroupUserGrps();
		subquery.setTableAlias("EMailGroupUserGrps");
		subquery.setSelectTemplate(mapping);
		subquery.addCondition("genericUserGroupId", Entity.IN, groupIds);

		EMailGroup eMailGroupExample = new EMailGroup();
		eMailGroupExample.setOrgId(orgId);
		eMailGroupExample.setEMailGroupTypeId(emailGroupTypeId);
		eMailGroupExample.addCondition("emailGroupId", Entity.IN, subquery);
		eMailGroupExample.setOrderBy("eMailGroupTypeId DESC, name");

		// If this finds nothing, defaultList is returned as it is. That value is null when filter
		// is false, which is why the method is @Nullable.
		List<EMailGroup> userGroupList = findByExample(eMailGroupExample, dbCnx);

		// 3. Keine benutzerbezogenen Gruppen gefunden
		if (userGroupList.isEmpty())
			return defaultList;

		// 3.2 Jetzt die Ergebnisse zusammenführen
		if ((defaultList != null && !defaultList.isEmpty()))
		{
			// The two lists cannot share a group, since one holds only unmapped groups and the
			// other only mapped ones. Defaults come first, and each part keeps its own order (type
			// descending, then name) without a re-sort.
			List<EMailGroup> lst = new ArrayList<EMailGroup>(defaultList);
			lst.addAll(userGroupList);
			return lst;
		}
		else
			return userGroupList;
	}
	
	/*
	 * Prüft, ob der Benutzer auf die E-Mail-Gruppe zugreifen darf.
	 */
	public boolean isEmailGroupAccessible(Long userId, Long emailGroupId, boolean permitOutsideDefaultGroups, boolean accessOutsideDefaultGroups, Long orgId, SessionHolder sessionHolder, Connection dbCnx) throws ServiceException, SQLException
	{
		if(emailGroupId == null)
			throw new ServiceException("Cannot check if email group is accessible by user. EmailGroupId is null.");
		
		if(userId == null)
			throw new ServiceException("Cannot check if email group is accessible by user. UserIdId is null.");
		
		if(orgId == null)
			throw new ServiceException("Cannot check if email group is accessible by user. OrgId is null.");
		
		// 1. Prüfe ob diese Gruppe fest einer Benutzergruppe zugewiesen wurde
		EMailGroupUserGroupMapper mapper = new EMailGroupUserGroupMapper(context, settings);
		// A group with at least one mapping row is judged only by those mappings, and its default
		// flag is not consulted.
		List<EMailGroupUserGrps> mappings = mapper.getMappingsByEmailGroupId(emailGroupId, dbCnx);
		if(mappings.isEmpty())
		{
			// 2. Alternativ: Hole die Gruppe ab und prüfe das Feld IsDefaultGroup
			EMailGroup group = getEmailGroup(emailGroupId, orgId, dbCnx);
			if(group == null)
				return false;
			
			// Without permitOutsideDefaultGroups, only default groups are accessible. With it,
			// the answer is accessOutsideDefaultGroups as passed in, whatever the group's default flag is.
			if(!permitOutsideDefaultGroups)
				return group.isDefaultGroup();
			else
				return accessOutsideDefaultGroups;
		}
		else
		{
			// 3. Hole die Gruppen zu denen der Benutzer derzeit angehört			
			DirectoryServices directoryServices = DirectoryServices.forContext(sessionHolder, orgId).activateAll();
			if(sessionHolder != null)
				directoryServices.withContext(sessionHolder.getPortalContext());
			
			// Example: mappings to user groups 7 and 9 and a user in groups [3, 9] give true at
			// the mapping for 9. A user in no group is denied at once.
			List<Long> groupIds = directoryServices.listGroupIds(userId, dbCnx, false);
			
			if(groupIds.isEmpty())
				return false;

			// 3.1 Prüfe ob einer der Gruppen Mappings für die vom Benutzer derzeit abgespeicherten Gruppen existiert						
			for(EMailGroupUserGrps gug : mappings)
			{
				if(groupIds.contains(gug.getGenericUserGroupId()))
					return true;
			}
			
			return false;
		}
	}

	/**
	 * Löscht eine E-Mail-Gruppe aus der Datenbank
	 * @param emailGroupId - ID der E-Mail-Gruppe
	 * @param orgId - ID der Organisation
	 * @param force - Forciert das Löschen der Gruppe (auch Standard-E-Mail-Gruppen werden gelöscht)
	 * @param dbCnx
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void deleteEmailGroup(Long emailGroupId, Long orgId, boolean force, Connection dbCnx) throws ServiceException, SQLException
	{
		// orgId is not checked here, but getEmailGroup throws when it is null and finds only a
		// group of that org.
		if(emailGroupId == null)
		{
			throw new ServiceException("Cannot delete email group. EmailGroupId is null.");
		}

		EMailGroup group = getEmailGroup(emailGroupId, orgId, dbCnx);
		if (group == null)
			throw new ServiceException("Email group with ID '" + emailGroupId + "' not found.");
	
		if(!group.getOrgId().equals(orgId))
		{
			throw new ServiceException("Cannot delete email group with ID '" + emailGroupId + "'. The email group belongs to a different org.");
		}

		// Without force, a group whose default flag is set makes the call throw before anything is
		// deleted.
		if(!force)
		{
			if (group.isDefaultGroup())
				throw new ServiceException("Cannot delete default email group '" + group.getName() + "'.");
		}

		// Delete the mapping between the email group id and the generic usergroup id
		EMailGroupUserGroupMapper dao = new EMailGroupUserGroupMapper(context, settings);
		// Dependents go first: user-group mappings, then every pattern of the group, then
		// references in WorkflowContext, Workflow and WorkflPortfolio. Only then is the group row
		// deleted. The method neither commits nor rolls back, so steps already done stay on dbCnx
		// if a later step throws, unless the caller rolls back.
		dao.deleteByEmailGroupId(emailGroupId, dbCnx);

		// Delete all email patterns of this email group
		EMailPatternManager patternDao = new EMailPatternManager(context, settings);
		EMailPattern patternExample = new EMailPattern();
		patternExample.setEmailGroupId(emailGroupId);
		long deletedPatterns = patternDao.deleteByExample(patternExample, dbCnx);
		Log.info("Deleted " + deletedPatterns + " email templates in order to delete email group '" + group.getName() + "' with ID '" + group.getId() + "'.");
		
		// Update WorkflowContext; remove reference to email group id
		final String[] where = new String[] { "eMailGroupId" };

		// All three tables use the same pair. The pre object names eMailGroupId as the field to
		// write and leaves it unset, and the post object holds the group id to match. The returned
		// count is logged as the number of references removed.
		WorkflowContext preContext = new WorkflowContext();
		preContext.setFieldsToUpdate(where);
		
		WorkflowContext postContext = new WorkflowContext();
		postContext.setEMailGroupId(emailGroupId);

		WorkflowContextDao workflowContextDao = new WorkflowContextDao(context, settings);
		long updatedWorkflowsContext;
		try
		{
			// Each update's DatabaseException is wrapped in a ServiceException naming the table,
			// which stops the deletion before the group row is removed.
			updatedWorkflowsContext = workflowContextDao.update(preContext, postContext, dbCnx);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot remove reference in WorkflowContext to email group with ID '" + emailGroupId + "': "
					+ e.getMessage(), e);
		}

		Log.info("Updated " + updatedWorkflowsContext + " WorkflowContext entries in database to remove reference to email group with ID '" + emailGroupId + "'.");

		// Update Workflow; remove reference to email group id
		Workflow preWorkflow = new Workflow();
		preWorkflow.setFieldsToUpdate(where);

		Workflow postWorkflow = new Workflow();
		postWorkflow.setEMailGroupId(emailGroupId);

		WorkflowDao workflowDao = new WorkflowDao(context, settings);
		long updatedWorkflows;
		try
		{
			updatedWorkflows = workflowDao.update(preWorkflow, postWorkflow, dbCnx);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot remove reference in Workflow to email group with ID '" + emailGroupId + "': " + e.getMessage(), e);
		}

		Log.info("Updated " + updatedWorkflows + " Workflow entries in database to remove reference to email group with ID '" + emailGroupId + "'.");
		
		// Update WorkflPortfolio; remove reference to email group id
		WorkflPortfolio prePortfolio = new WorkflPortfolio();
		prePortfolio.setFieldsToUpdate(where);

		WorkflPortfolio postPortfolio = new WorkflPortfolio();
		postPortfolio.setEMailGroupId(emailGroupId);

		PortfolioFinder portfolioDao = new PortfolioFinder(context, settings);
		long updatedPortfolios;
		try
		{
			updatedPortfolios = portfolioDao.update(prePortfolio, postPortfolio, dbCnx);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot remove reference in WorkflPortfolio to email group with ID '" + emailGroupId + "': "
					+ e.getMessage(), e);
		}

		Log.info("Updated " + updatedPortfolios + " WorkflPortfolio entries in database to remove reference to email group with ID '"
				+ emailGroupId + "'.");
		
		// Delete the email group
		try
		{
			// A failure here comes after mappings, patterns and references were already changed.
			delete(group, dbCnx);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot delete email group '" + group.getName() + "' with ID '" + group.getId() + "'", e);
		}
	}
	
	public static Map<String, Object> buildEmailGroupParams(EMailGroup eMailGroup, String localeStr, RequestContext ctx, Connection connection)
	{
		// No group, or a group without a customLayout value, yields an empty map and no database
		// access.
		if(eMailGroup == null || eMailGroup.getCustomLayout() == null)
			return Collections.emptyMap();
		
		EMailLayoutParams params = new EMailLayoutParams();

		String txtMessageLabel = null;
		String txtFooterLine1 = null;
		String txtFooterLine2 = null;
		String txtFooterLine3 = null;
		String txtFooterLine4 = null;
		String txtFooterLine5 = null;
		String txtFooterLink1Url = null;
		String txtFooterLink1Label = null;
		String txtFooterLink2Url = null;
		String txtFooterLink2Label = null;
		String txtFooterLink1Target = null;
		
		// With customLayout true, each text is looked up by its own translation id on the group,
		// and the logo and colours come from the group. A null id leaves that text null.
		if(eMailGroup.getCustomLayout())
		{
			txtMessageLabel = resolveEmailGroupName(eMailGroup.getMessageLabelId(), localeStr, ctx, connection);
			txtFooterLine1 = resolveEmailGroupName(eMailGroup.getFooterLine1Id(), localeStr, ctx, connection);
			txtFooterLine2 = resolveEmailGroupName(eMailGroup.getFooterLine2Id(), localeStr, ctx, connection);
			txtFooterLine3 = resolveEmailGroupName(eMailGroup.getFooterLine3Id(), localeStr, ctx, connection);
			txtFooterLine4 = resolveEmailGroupName(eMailGroup.getFooterLine4Id(), localeStr, ctx, connection);
			txtFooterLine5 = resolveEmailGroupName(eMailGroup.getFooterLine5Id(), localeStr, ctx, connection);
			txtFooterLink1Url = resolveEmailGroupName(eMailGroup.getFooterLink1UrlId(), localeStr, ctx, connection);
			txtFooterLink1Label = resolveEmailGroupName(eMailGroup.getFooterLink1LabelId(), localeStr, ctx, connection);
			txtFooterLink2Url = resolveEmailGroupName(eMailGroup.getFooterLink2UrlId(), localeStr, ctx, connection);
			txtFooterLink2Label = resolveEmailGroupName(eMailGroup.getFooterLink2LabelId(), localeStr, ctx, connection);
			txtFooterLink1Target = resolveEmailGroupName(eMailGroup.getFooterLink1TargetId(), localeStr, ctx, connection);
			
			params.setLogo(eMailGroup.getLogo());
			params.setLogoAlign("center");

			// Alignment starts at "center". A vertical value of 5 gives "bottom" and takes
			// precedence over horizontal; otherwise horizontal 1 gives "left" and 2 gives "right".
			// Example: vertical 3 with horizontal 2 yields "right", and vertical null with
			// horizontal 7 stays "center".
			if(eMailGroup.getLogoVerticalAlign() != null && eMailGroup.getLogoVerticalAlign() == 5)
				params.setLogoAlign("bottom");
			else
			{
				if(eMailGroup.getLogoHorizontalAlign() != null)
				{
					if(eMailGroup.getLogoHorizontalAlign() == 1)
						params.setLogoAlign("left");
					else if(eMailGroup.getLogoHorizontalAlign() == 2)
						params.setLogoAlign("right");
				}
			}
			
			params.setBackgroundColor(eMailGroup.getBackgroundColor());
			params.setTextColor(eMailGroup.getTextColor());
			params.setHighlightColor(eMailGroup.getHighlightColor());
		}
		else
		{
			// Get text message label, footer text, ... and logo path
			OrgTheme orgTheme = ctx.getOrgTheme(eMailGroup.getOrgId());
			
			// The default path takes its texts from the org theme by fixed keys for the locale.
			// The first footer link gets an empty label, the logo is the theme's service logo,
			// colours are fixed, and only this path sets defaultLayout.
			txtMessageLabel = orgTheme.translate("70004727", localeStr);
			txtFooterLine1 = orgTheme.translate("89200004", localeStr);
			txtFooterLine2 = orgTheme.translate("70004728", localeStr);
			txtFooterLine3 = orgTheme.translate("89200001", localeStr);
			txtFooterLine4 = orgTheme.translate("70004730", localeStr);
			txtFooterLine5 = orgTheme.translate("89200003", localeStr);
			txtFooterLink1Url =  orgTheme.translate("70004729", localeStr);
			txtFooterLink1Label = "";
			txtFooterLink2Url =  orgTheme.translate("70004731", localeStr);
			txtFooterLink2Label = orgTheme.translate("70004732", localeStr);
			txtFooterLink1Target = orgTheme.translate("70004733", localeStr);
			
			params.setLogo(orgTheme.ensureLoaded(connection).getServiceLogoBytes(connection));
			params.setLogoAlign("center");
			params.setDefaultLayout(Boolean.TRUE);
			
			params.setBackgroundColor("#FFFFFF");
			params.setTextColor("#15181E");
			params.setHighlightColor("#E8EFFD");
		}
						
		// Both branches fill the same eleven text variables, which are copied here; on the custom
		// path any of them may be null.
		params.setMessageLabel(txtMessageLabel);
		params.setFooterLine1(txtFooterLine1);
		params.setFooterLine2(txtFooterLine2);
		params.setFooterLine3(txtFooterLine3);
		params.setFooterLine4(txtFooterLine4);
		params.setFooterLine5(txtFooterLine5);
		params.setFooterLink1Url(txtFooterLink1Url);
		params.setFooterLink1Label(txtFooterLink1Label);
		params.setFooterLink2Url(txtFooterLink2Url);
		params.setFooterLink2Label(txtFooterLink2Label);
		params.setFooterLink1Target(txtFooterLink1Target);
		
		return BooleanUtils.toParameterMap(params, false);
	}
	
	static private String resolveEmailGroupName(Long id, String localeStr, RequestContext ctx, Connection connection)
	{
		// Returns null for a null id and also when the lookup throws. The error is only logged, so
		// one failed translation does not stop buildEmailGroupParams.
		if(id == null)
			return null;
		
		try
		{
			SecTranslationDao secTranslationDao = new SecTranslationDao(ctx, null);
			return secTranslationDao.findTranslation(id, localeStr, connection);
		}
		catch (ServiceException | SQLException e)
		{
			Log.error(e);
		}
		return null;
	}
}
