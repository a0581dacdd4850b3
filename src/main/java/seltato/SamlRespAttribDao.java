/*
 * Reads SamlRespAttrib rows through the AbstractDao base. findByServiceProv follows a service
 * provider's link rows to the attributes they name.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;

/**
 * Data access for the SAML response attributes.
 */
public class SamlRespAttribDao extends AbstractDao<SamlRespAttrib> {

	public SamlRespAttribDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SamlRespAttrib create() {
		return new SamlRespAttrib();
	}

	/** @return the attributes assigned to the service provider */
	public SamlRespAttrib[] findByServiceProv(Long serviceProvId, Connection connection)
			throws SQLException, ServiceException, DatabaseException {
		SamlAttrSrvProv pattern = new SamlAttrSrvProv();
		pattern.setServiceProvId(serviceProvId);
		List<SamlRespAttrib> result = new ArrayList<>();
		// Makes one findById per link row, in the order the links come back, and returns an empty
		// array when there are none. A link to an attribute that does not exist fails the whole
		// call instead of being skipped.
		for (SamlAttrSrvProv link : new SamlAttrSrvProvDao(requestContext, daoSettings).findByExample(pattern, connection)) {
			SamlRespAttrib attribute = findById(link.getRespAttribId(), connection);
			if (attribute == null) {
				throw new DatabaseException("The SAML response attribute " + link.getRespAttribId() + " of service provider " + serviceProvId + " does not exist");
			}
			result.add(attribute);
		}
		return result.toArray(new SamlRespAttrib[0]);
	}
}
