/*
 * Data access for mappings between a registration authority and profiles, plus lookups of the
 * certificate and smartcard profiles mapped to one. Both lookup methods check their ids and build
 * a mapping entity as a filter. They attach that filter as an IN condition on the profile id of a
 * profile template carrying the org id. The template then goes to the matching profile DAO, which
 * runs the query on the given connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.SmartcardProfile;

public class RegAuthProfileMapper extends AbstractDao<RegAuthCrtProf> {

	public RegAuthProfileMapper(RequestContext rContext, DaoSettings daoSettings) {
		super(rContext, daoSettings);
	}

	@Override
	protected RegAuthCrtProf create() {
		return new RegAuthCrtProf();
	}

	@Override
	public void store(Entity entity, Connection con) 
	throws ServiceException, FieldValidationException, SQLException {
		// Delegates to the inherited three-argument store with false as the last argument.
		store(entity, con, false);
	}
	
	
	public List<CertProfile> getMappedCertProfiles(Long registAuthId, Long orgId, Connection con) 
	throws ServiceException, SQLException {
		// Both ids are required; a null one throws ServiceException before any filter is built or
		// query run.
		if (orgId == null) {
			throw new ServiceException("Cannot get mapped certificate profiles since orgId is null.");
		}
		if (registAuthId == null) {
			throw new ServiceException("Cannot get mapped certificate profiles since registAuthId is null.");
		}
		
		CertProfile certProfile;
		RegAuthCrtProf regAuthCrtProf;
		
		regAuthCrtProf = new RegAuthCrtProf();
		// The filter's parent is a mapping entity with only id 1 set. The filter itself carries
		// the registration authority id and an object type name equal to the mapping class name.
		regAuthCrtProf.setId(1L);
		
		RegAuthCrtProf filterRegAuthCrtProf = new RegAuthCrtProf();
		filterRegAuthCrtProf.setRegistrationAuthorityId(registAuthId);
		filterRegAuthCrtProf.setObjectType("RegAuthCrtProf");
		filterRegAuthCrtProf.setParent(regAuthCrtProf);
		
		certProfile = new CertProfile();
		certProfile.setOrgId(orgId);
		try {
			// A DatabaseException while adding the IN filter is wrapped in a ServiceException
			// naming both ids.
			certProfile.addFilter("certProfileId", Entity.IN, filterRegAuthCrtProf);
		}
		catch (DatabaseException e) {
			throw new ServiceException("Cannot get mapped certificate profiles for registration authority id '" 
					+ registAuthId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
		}
		
		// A new profile DAO is created per call with the inherited request context and settings.
		CertProfileDao certProfileDao = new CertProfileDao(requestContext, daoSettings);
	
		return certProfileDao.findAllByProfile(certProfile, con);
	}

	
	public List<SmartcardProfile> getMappedSmartcardProfiles(Long registAuthId, Long orgId, Connection con) 
	throws ServiceException, SQLException {
		if (orgId == null) {
			throw new ServiceException("Cannot get mapped smartcard profiles since orgId is null.");
		}
		if (registAuthId == null) {
			throw new ServiceException("Cannot get mapped smartcarc profiles since registAuthId is null.");
		}
		
		SmartcardProfile smartcardProfile;
		RegASmartCrdProf regASmartCrdProf;
		
		regASmartCrdProf = new RegASmartCrdProf();
		regASmartCrdProf.setId(1L);
		
		// Mirrors the certificate profile lookup, using the smartcard mapping type, its object
		// type name and the smartcardProfileId field.
		RegASmartCrdProf filterRegASmartCrdProf = new RegASmartCrdProf();
		filterRegASmartCrdProf.setRegistrationAuthorityId(registAuthId);
		filterRegASmartCrdProf.setObjectType("RegASmartCrdProf");
		filterRegASmartCrdProf.setParent(regASmartCrdProf);
		
		smartcardProfile = new SmartcardProfile();
		smartcardProfile.setOrgId(orgId);
		try {
			smartcardProfile.addFilter("smartcardProfileId", Entity.IN, filterRegASmartCrdProf);
		}
		catch (DatabaseException e) {
			throw new ServiceException("Cannot get mapped smartcard profiles for registration authority id '" 
					+ registAuthId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
		}
		
		SmartcardProfileDao smartcardProfileDao = new SmartcardProfileDao(requestContext, daoSettings);
	
		return smartcardProfileDao.findAllByProfile(smartcardProfile, con);
	}
}
