/*
 * Serves a read-only REST endpoint that returns the data deletion history of the effective
 * organization, once the caller holds a named permission. handleGet stores the result in the
 * inherited data field, and getIndexPage renders that field as an overview list. POST, PUT and
 * DELETE are always refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class DataDeletionHistoryRest extends RestRequestHandler2 {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}

	@Override
	protected void handleGet(RequestContext context, Connection con) throws SQLException, RestException {
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory", context, con))
			throw new RestException("User '" + AuthorizationChecker.getUserName()
					+ "' is not allowed to get data deletion history because he's missing the access right "
					+ "welroren.secsignid.rest.v2.DataDeletionHistory.getHistory", 403);

		DataDeletionHistoryAccess dda = new DataDeletionHistoryAccess(context, getDataAccess());

		// The history is scoped to getEffectiveOrgId, and getIndexPage renders whatever this call
		// stored in data.
		data = dda.getHistory(getEffectiveOrgId(), con);
	}

	@Override
	public StringBuilder getIndexPage() {
		return buildOverviewList(data, "datadeletionhist", true);
	}

	@Override
	protected void handlePostOrPut(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

}
