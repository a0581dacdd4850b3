package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.CertOcspResp;

/**
 * Base of the REST resources on the registry of certificates and OCSP responses
 * (/rest/certocsp/v1/...). An entry of the registry is named by its ID
 * "&lt;serial number&gt;_&lt;issuer ID&gt;", the serial number in decimal.
 */
public abstract class AbstractCertHandler extends RestRequestHandler2 {

	/**
	 * @return true if the URL names data (IDs) after the resource name
	 */
	protected boolean isDataProcessRightsChecked() {
		return getPathParamCount() > 0;
	}

	/**
	 * Finds the IDs of all registry entries matching the query of the request: the optional
	 * parameter "issuerid" limits them to one issuer.
	 */
	protected String[] findMatchingCertIds(RequestParams requestParams, Connection connection)
			throws SQLException, ServiceException {
		CertOcspResp filter = new CertOcspResp();
		String issuerId = requestParams.getParameter("issuerid");
		if (null != issuerId && !issuerId.isEmpty()) {
			filter.setIssuerId(Long.valueOf(issuerId));
		}
		List<CertOcspResp> entries = new CertOcspResponseDao(RequestContext.getCurrent(), getDaoSettings())
				.findCertOcspResp(filter, connection);
		String[] ids = new String[entries.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = entries.get(i).getSerialNumber() + "_" + entries.get(i).getIssuerId();
		}
		return ids;
	}

	/**
	 * @return a registry entry template holding the serial number and the issuer ID of the ID
	 * @throws ServiceException if the ID is not "&lt;serial number&gt;_&lt;issuer ID&gt;"
	 */
	protected CertOcspResp parseCertId(String certId) throws ServiceException {
		int separator = null == certId ? -1 : certId.lastIndexOf('_');
		if (separator < 1) {
			throw new ServiceException("The ID '" + certId + "' is not <serial number>_<issuer ID>.");
		}
		CertOcspResp entry = new CertOcspResp();
		try {
			entry.setSerialNumber(new java.math.BigInteger(certId.substring(0, separator)).toString(10));
			entry.setIssuerId(Long.valueOf(certId.substring(separator + 1)));
		} catch (NumberFormatException e) {
			throw new ServiceException("The ID '" + certId + "' is not <serial number>_<issuer ID>: " + e.getMessage());
		}
		return entry;
	}
}
