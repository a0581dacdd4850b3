package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import welroren.bo.EMailPattern;

/**
 * Datenbankzugriff für die E-Mail-Vorlagen ("E-Mail-Pattern")<br>
 * <br>
 * 
 */
public class EMailPatternManager extends AbstractDao<EMailPattern>
{

	public EMailPatternManager(RequestContext context, DaoSettings settings)
	{
		super(context, settings);
	}

	@Override
	protected EMailPattern create()
	{
		return new EMailPattern();
	}
	
	/**
	 * Every single update also sets the changed flag on pre. pre must be an EMailPattern or the
	 * cast throws.
	 */
	@Override
	public long update(Entity pre, Entity post, Connection connection) throws ServiceException, SQLException, DatabaseException, FieldValidationException
	{
		((EMailPattern) pre).setChanged(Boolean.TRUE);
		return super.update(pre, post, connection);	
	}

	@Override
	public void updateAll(Iterator<? extends Entity> pre, Iterator<? extends Entity> post, Connection connection) throws FieldValidationException, ServiceException, SQLException
	{
		// pre is drained fully into a list before delegating. Its order is kept, so each entry
		// still lines up with its counterpart in post.
		List<Entity> preList = new ArrayList<Entity>();
		while(pre.hasNext())
		{
			EMailPattern patr = (EMailPattern)pre.next();
			patr.setChanged(Boolean.TRUE);
			preList.add(patr);
		}
		super.updateAll(preList.iterator(), post, connection);
	}

	/**
	 * Holt die E-Mail-Vorlage aus der Datenbank
	 * @param emailTemplateId - ID der E-Mail-Vorlage
	 * @param orgId - ID der Organization
	 * @param dbCnx
	 * @return Die E-Pattern (nicht als List)
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public EMailPattern getEmailPattern(Long emailTemplateId, Long orgId, Connection dbCnx) throws ServiceException, SQLException
	{
		// Unlike getEmailGroup, no match returns null, while more than one match throws.
		if (emailTemplateId == null)
		{
			throw new ServiceException("Cannot get email pattern for email pattern id. EmailPatternId is null.");
		}

		if (orgId == null)
		{
			throw new ServiceException("Cannot get email pattern for email pattern id. OrgID is null.");
		}

		EMailPattern example = new EMailPattern();
		example.setOrgId(orgId);
		example.setId(emailTemplateId);

		List<EMailPattern> templates = findByExample(example, dbCnx);
		if (templates.isEmpty())
			return null;

		if (templates.size() > 1)
			throw new ServiceException("Found " + templates.size() + " entries for email pattern with ID '" + emailTemplateId + "' in org with ID '" + orgId
					+ "'. Must be exactly 1!");

		return templates.get(0);
	}

	/**
	 * Holt die E-Mail-Vorlage mit einem bestimmten Vorlagen-Typ aus der Datenbank 
	 * 
	 * @param emailPatternType - Id des E-Mail Pattern Types
	 * @param orgId - ID der Organization
	 * @param dbCnx
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public List<EMailPattern> getEmailPatternsByType(int emailPatternType, Long orgId, Connection dbCnx) throws ServiceException, SQLException
	{
		if (orgId == null)
		{
			throw new ServiceException("Cannot get email pattern for email pattern type. OrgID is null.");
		}

		// Returns patterns of this type across all email groups of the org.
		EMailPattern pattern = new EMailPattern();
		pattern.setOrgId(orgId);
		pattern.setPatternTypeId(emailPatternType);
		return findByExample(pattern, dbCnx);
	}
	
	/**
	 * Holt die E-Mail-Vorlage mit einem bestimmten Vorlagen-Typ aus der Datenbank 
	 * 
	 * @param emailPatternType - Id des E-Mail Pattern Types
	 * @param eMailGroupId - Id der E-Mail-Gruppe
	 * @param orgId - ID der Organization
	 * @param dbCnx
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public List<EMailPattern> getEmailPatternsByTypeAndGroup(int emailPatternType, Long eMailGroupId, Long orgId, Connection dbCnx) throws ServiceException, SQLException
	{
		if (orgId == null)
		{
			throw new ServiceException("Cannot get email pattern for email pattern type. OrgID is null.");
		}

		if (eMailGroupId == null)
			throw new ServiceException("Cannot get email pattern for email pattern type. EMailGroupId is null.");

		EMailPattern pattern = new EMailPattern();
		pattern.setOrgId(orgId);
		pattern.setEmailGroupId(eMailGroupId);
		pattern.setPatternTypeId(emailPatternType);
		return findByExample(pattern, dbCnx);
	}

	/**
	 * Holt die erste Vorlage mit dem angegebenen Vorlagen-Typ aus der Datenbank
	 * 
	 * @param emailPatternType - Id des E-Mail Pattern Types
	 * @param orgId - ID der Organization
	 * @param dbCnx
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public EMailPattern getFirstEmailPatternByType(int emailPatternType, Long orgId, Connection dbCnx) throws ServiceException, SQLException
	{
		if (orgId == null)
			throw new ServiceException("Cannot get email pattern for email pattern type. OrgID is null.");

		EMailPattern pattern = new EMailPattern();
		pattern.setOrgId(orgId);
		pattern.setPatternTypeId(emailPatternType);
		// No order is set on the example, so which pattern counts as first is whatever order
		// findByExample returns.
		List<EMailPattern> patterns = findByExample(pattern, dbCnx);
		if (!patterns.isEmpty())
			return patterns.get(0);
		else
			return null;
	}

	/**
	 * Holt eine E-Mail-Vorlage eines bestimmten Vorlagen-Typs für einen bestimmten Sprache aus der Datenbank
	 * 
	 * @param emailPatternType - Id des E-Mail Pattern Types
	 * @param emailPatternLanguage - Id der gewünschten Sprache
	 * @param eMailGroupId - Id der gewünschten E-Mail-Gruppe
	 * @param orgId - Id der Organisation
	 * @param dbCnx
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public EMailPattern getEmailPatternByTypeAndLanguage(int emailPatternType, int emailPatternLanguage, Long eMailGroupId, Long orgId, Connection dbCnx)
			throws ServiceException, SQLException
	{
		if (orgId == null)
		{
			throw new ServiceException("Cannot get email pattern for email pattern type. OrgId is null.");
		}
		
		if (eMailGroupId == null)
		{
			throw new ServiceException("Cannot get email pattern for email pattern type. EMailGroupId is null.");
		}
		
		EMailPattern pattern = new EMailPattern();
		pattern.setOrgId(orgId);
		pattern.setEmailGroupId(eMailGroupId);
		pattern.setPatternTypeId(emailPatternType);
		// The int language id is widened to Long to match the entity field.
		pattern.setLanguageId(Long.valueOf(emailPatternLanguage));
		List<EMailPattern> patterns = findByExample(pattern, dbCnx);
		// No match and several matches raise different error codes, so callers can tell them
		// apart. Exactly one match is returned.
		if (patterns.isEmpty())
			throw new ServiceException(2, "Could not find instance of email pattern with email pattern type ID '" + emailPatternType + "' and language ID '"
					+ emailPatternLanguage + "' for email group ID '" + eMailGroupId + "' in database.");

		if (patterns.size() != 1)
			throw new ServiceException(115, "Found " + patterns.size() + " entries of email pattern in database for email pattern type ID '" + emailPatternType
					+ "' and language ID '" + emailPatternLanguage + "' for email group ID '" + eMailGroupId + "'.");

		return patterns.get(0);
	}
	
	/**
	 * Holt alle E-Mail-Pattern einer bestimmten Gruppe.
	 * 
	 * @param defaultEmailGroupId - ID der E-Mail-Gruppe
	 * @param orgId - Org ID
	 * @param connection
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public List<EMailPattern> getAllEmailPatternsOfGroup(Long defaultEmailGroupId, Long orgId, Connection connection) throws SQLException, ServiceException
	{
		// No type filter and ignoreGIRLId set to true give all types and all columns.
		return getEmailPatternsOfGroup(defaultEmailGroupId, null, true, orgId, connection);
	}
	
	public List<EMailPattern> getEmailPatternsOfGroup(Long defaultEmailGroupId, Long eMailPatternType, boolean ignoreGIRLId, Long orgId, Connection connection) throws SQLException, ServiceException
	{
		if(orgId == null)
			throw new ServiceException("Cannot get email pattern of email group. OrgID is null.");

		if (defaultEmailGroupId == null)
			throw new ServiceException("Cannot get email pattern of email group. EMailGroupId is null.");

		EMailPattern example = new EMailPattern();
		example.setOrgId(orgId);
		example.setEmailGroupId(defaultEmailGroupId);
		
		// A null type means patterns of every type in the group.
		if(eMailPatternType != null)
			example.setPatternTypeId(eMailPatternType.intValue());

		// Restrict the selected columns
		if(!ignoreGIRLId)
		{
			EMailPattern pattern = new EMailPattern();
			pattern.setOrgId(Long.valueOf(1L));
			pattern.setId(Long.valueOf(1L));
			pattern.setEmailGroupId(Long.valueOf(1L));
			pattern.setPatternTypeId(Integer.valueOf(1));
			pattern.setSubject("");
			pattern.setText("");
			pattern.setLanguageId(Long.valueOf(1L));
			example.setSelectTemplate(pattern);
		}
		
		return findByExample(example, connection);
	}
}
