/*
 * Serves a read-only list of SAML attribute format types, keyed by ID string, to users who may
 * create SAML service providers. A GET with path parameters leaves data unchanged, writes are
 * refused, and getIndexPage returns null.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrFrmtType;

public class SamlAttributeFormatTypeResource extends RestRequestHandler2 {

	@Override
	protected void handleGet(RequestContext reqCtx, Connection dbCon) throws SQLException, RestException {
		if (getPathParamCount() == 0) {
			data = listAttributeTypes(reqCtx, dbCon);
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext reqCtx, Connection dbCon) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext reqCtx, Connection dbCon) throws RestException {
		throw methodNotAllowedException();
	}

	/**
	 * Requires the create permission for SAML service providers. A null list from listAll yields
	 * an empty map instead of an error.
	 */
	private final Map<String, Object> listAttributeTypes(RequestContext reqCtx, Connection dbCon)
			throws SQLException, RestException {
		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
				reqCtx, dbCon)) {
			throw new RestException(
					"User '" + session.getUserName() + "' is not allowed to get list of saml attribute types.", 403);
		}

		Map<String, Object> samlAttrFrmtTypesData = new HashMap<String, Object>();

		AttrFrmtTypeDao dao = new AttrFrmtTypeDao(reqCtx, getDataAccess());
		List<SamlAttrFrmtType> samlAttrFrmtTypes = dao.listAll(dbCon);
		if (samlAttrFrmtTypes != null) {
			for (SamlAttrFrmtType samlAttrFrmtType : samlAttrFrmtTypes) {
				Map<String, Object> samlAttrFrmtTypeInfo = toMap(samlAttrFrmtType);
				samlAttrFrmtTypesData.put(String.valueOf(samlAttrFrmtType.getId()), samlAttrFrmtTypeInfo);
			}
		}
		return samlAttrFrmtTypesData;
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}

	/**
	 * Both helpers return null, so no HTML page is rendered in either case.
	 */
	@Override
	public StringBuilder getIndexPage() {
		return getPathParamCount() < 1 ? blankPage() : blankListPage();
	}

	private static StringBuilder blankPage() {
		StringBuilder html = null;
		return html;
	}

	private static StringBuilder blankListPage() {
		StringBuilder html = null;
		return html;
	}
}
