/*
 * Reads and updates an organization's configuration. With one path parameter the org ID comes from
 * the path and the caller must pass checkFirstOrgUser; with none, the caller's own org is used.
 * More parameters are rejected, and DELETE is never allowed. Writes are parsed by
 * OrgConfigService.fromMap and saved, and then the org theme's config is cleared.
 */
package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgConfig;

public class OrgConfigResource extends RestRequestHandler2 {

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_134;
    }


    @Override
    protected void handleGet(RequestContext req_context, Connection con) throws SQLException, ServiceException, RestException {
        if (this.getPathParamCount() == 1) {
            this.checkFirstOrgUser(req_context, con);
            Long org_id = getPathParamAsLong(0);
            data = getOrgConfig(org_id, req_context, con);
        } else if (this.getPathParamCount() == 0) {
            Long org_id = getOrgId();
            data = getOrgConfig(org_id, req_context, con);
        } else {
            throw this.wrongParameterCountException();
        }
    }


    @Override
    protected void handlePostOrPut(RequestContext req_context, Connection con) throws SQLException, ServiceException, RestException {
        if (this.getPathParamCount() == 1) {
            this.checkFirstOrgUser(req_context, con);
            Long org_id = getPathParamAsLong(0);
            Map<String, Object> map = getRequestParamMap();
            updateOrgConfig(org_id, map, req_context, con);
        } else if (this.getPathParamCount() == 0) {
            Long org_id = getOrgId();
            Map<String, Object> map = getRequestParamMap();
            updateOrgConfig(org_id, map, req_context, con);
        } else {
            throw this.wrongParameterCountException();
        }
    }


    @Override
    protected void handleDelete(RequestContext req_context, Connection con) throws SQLException, ServiceException, RestException {
        throw this.methodNotAllowedException();
    }


    /* handle data requests
    ---------------------------------------------------------------------------------------------*/
    private final Map<String, Object> getOrgConfig(final Long OrgId, final RequestContext req_context, final Connection con) {
        return toMap(req_context.getOrgTheme(OrgId).getConfig(con));
    }

    private final void updateOrgConfig(final Long org_id, final Map<String, Object> userData, final RequestContext req_context, final Connection con) throws RestException, ServiceException, SQLException {
        // An org ID that differs from the caller's own requires first-org rights.
        if (!BooleanUtils.isEqual(org_id, this.getOrgId())) {
            this.checkFirstOrgUser(req_context, con);
        }
        // Only a baseurl key that is present but empty fails here; a request without that key
        // passes on to fromMap.
        if (userData.containsKey("baseurl") && StringUtils.isEmpty(MapUtils.getString(userData, "baseurl"))) {
            throw new RestException("The base url cannot be empty or null.", 400);
        }
        OrgConfig orgConfig;
        try {
            orgConfig = OrgConfigService.fromMap(userData);
        } catch (ConfigException ex) {
            // A parse failure becomes an invalid-parameter error naming the parameter that the
            // ConfigException reports.
            throw this.invalidParameterValueException(ex.getParamName(), ex);
        }
        final OrgConfigService orgConfigService = new OrgConfigService(req_context, getDataAccess());
        // The org ID is set after parsing, so it replaces any org ID that fromMap may have read
        // from the request.
        orgConfig.setOrgId(org_id);
        try {
            orgConfigService.saveOrgConfig(orgConfig, con);
        } catch (MalformedURLException | DatabaseException e) {
            // Both a bad URL and a database failure become a server error that keeps the cause.
            throw this.serverErrorWithCauseException("Cannot update org config", e);
        }
        // This runs only after a successful save, since the failure branch throws first.
        req_context.getOrgTheme(org_id).clearConfig(con);
    }

    /* render HTML
    ---------------------------------------------------------------------------------------------*/
    @Override
    public StringBuilder getIndexPage() {
        // This resource has no HTML page, so null is returned.
        return null;
    }

}
