package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Datenbankzugriff für die Mapping-Tabelle, die die Zuordnung zwischen einer E-Mail-Gruppe
 * und einer generischen Benutzergruppe herstellt.<br>
 * <br>
 * 
 */
public class EMailGroupUserGroupMapper extends AbstractDao<EMailGroupUserGrps>
{

	public EMailGroupUserGroupMapper(RequestContext context, DaoSettings settings)
	{
		super(context, settings);
	}

	@Override
	protected EMailGroupUserGrps create()
	{
		return new EMailGroupUserGrps();
	}

	/**
	 * Löscht die Zuordnungen einer E-Mail-Gruppe zu generischen Benutzergruppen
	 * @param emailGroupId - ID der E-Mail-Gruppe
	 * @param dbCnx - Verbindung zur Datenbank
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void deleteByEmailGroupId(Long emailGroupId, Connection dbCnx) throws ServiceException, SQLException
	{
		if(emailGroupId == null)
			throw new ServiceException("Cannot delete mapping between generic usergroup and email group id. Email group id is null.");
		
		EMailGroupUserGrps example = new EMailGroupUserGrps();
		example.setEmailGroupId(emailGroupId);
		
		// Removes every mapping of the group. Zero matches is not an error and is only logged.
		long deletedMappings = deleteByExample(example, dbCnx);
		Log.info("Deleted " + deletedMappings + " generic usergroup mappings for email group id with ID '" + emailGroupId + "'.");
	}
	
	/**
	 * Erlaubt das Löschen der Beziehung zwischen E-Mail-Gruppen-ID und generischer Benutzergruppen-ID
	 * @param genericUserGroupId - Generische Benutzergruppen-ID
	 * @param dbCnx - Verbindung zur Datenbank
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void deleteByGenericUserGroupId(Long genericUserGroupId, Connection dbCnx) throws ServiceException, SQLException
	{
		if(genericUserGroupId == null)
			throw new ServiceException("Cannot delete mapping between generic usergroup and email group id. Generic user group id is null.");
		
		EMailGroupUserGrps example = new EMailGroupUserGrps();
		example.setGenericUserGroupId(genericUserGroupId);
		
		// Same as above, but for one generic user group across all email groups.
		long deletedMappings = deleteByExample(example, dbCnx);
		Log.info("Deleted " + deletedMappings + " email group mappings for generic usergroup with ID '" + genericUserGroupId + "'.");
	}
	
	/**
	 * Erzeugt eine Beziehung zwischen E-Mail-Gruppen-ID und generischer Benutzergruppen-ID 
	 * @param emailGroupId - E-Mail-Gruppen-ID
	 * @param genericUserGroupId - Generische Benutzergruppen-ID
	 * @param dbCnx - Verbindung zur Datenbank
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void createMapping(Long emailGroupId, Long genericUserGroupId, Connection dbCnx) throws ServiceException, SQLException
	{
		if(emailGroupId == null)
			throw new ServiceException("Cannot create mapping between between email group and generic user group. Email group id is null.");
		
		if(genericUserGroupId == null)
			throw new ServiceException("Cannot create mapping between between email group and generic user group. Generic usergroup id is null.");
		
		EMailGroupManager groupDao = new EMailGroupManager(context, settings);
		// Both sides must exist before the org comparison below, so a wrong id gets its own error
		// message.
		EMailGroup grp = groupDao.findById(emailGroupId, dbCnx);
		if(grp == null)
			throw new ServiceException("Cannot create mapping between between email group and generic user group. Email group with id '" + emailGroupId + "' not found.");
		
		GenericUserGroupDao genUserGroupDao = new GenericUserGroupDao(context, settings);
		GenericUserGroup genUserGrp = genUserGroupDao.findById(genericUserGroupId, dbCnx);
		if(genUserGrp == null)
			throw new ServiceException("Cannot create mapping between between email group and generic user group. Generic usergroup with id '" + genericUserGroupId + "' not found.");
		
		// A mapping is only saved when both belong to the same org, and an email group with a null
		// orgId is always rejected. No existing mapping for the same pair is looked up first.
		if(grp.getOrgId() != null && grp.getOrgId().equals(genUserGrp.getOrgId()))
		{
			EMailGroupUserGrps mapping = new EMailGroupUserGrps();
			mapping.setEmailGroupId(emailGroupId);
			mapping.setGenericUserGroupId(genericUserGroupId);
			try
			{
				save(mapping, dbCnx);
			}
			catch (DatabaseException e)
			{
				throw new ServiceException("Cannot insert mapping between email group and generic user group: " + e.getMessage(), e);
			}
		}
		else
		{	
			throw new ServiceException("Cannot create mapping between between email group and generic user group. The org of local usergroup is different than the org of the external usergroup.");
		}
	}
	
	/**
	 * Holt die festen Mappings zwischen einer E-Mail-Gruppe und 
	 * der generischen Benutzergruppe aus der Datenbank.
	 * @param emailGroupId - ID der E-Mail-Gruppe
	 * @param dbCnx - Verbindung zur Datenbank
	 * @return Liste mit EMailGroupUserGrps-Objekten
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public List<EMailGroupUserGrps> getMappingsByEmailGroupId(Long emailGroupId, Connection dbCnx) throws ServiceException, SQLException
	{
		// Not restricted by org. An empty result means the group has no fixed assignment, which
		// isEmailGroupAccessible treats as a fall-back to the default flag.
		if(emailGroupId == null)
			throw new ServiceException("Cannot get mappings between email group and generic user group. EmailGroupId is null.");
			
		EMailGroupUserGrps mapping = new EMailGroupUserGrps();
		mapping.setEmailGroupId(emailGroupId);
		return findByExample(mapping, dbCnx);
	}

}
