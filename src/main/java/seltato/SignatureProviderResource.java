/*
 * Answers only GET with no path parameters, returning the signature providers visible to the
 * caller's organisation; POST, PUT and DELETE are always rejected. After a permission check, the
 * listing puts remote providers (only when the request settings enable them) and local soft sign
 * units into one map. Keys are prefixed "remote-" or "local-", so entries from the two sources
 * cannot overwrite each other.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

public class SignatureProviderResource extends WorkflowSessionHandler {
    /**
     * The whole array goes to a single permission check in listSignatureProviders, and a failed
     * check ends the listing with 403.
     */
    private static String[] permissionNames = {
            "welroren.secsignid.rest.v1.SignatureConfiguration.getSignatureConfigurationDetails",
            "welroren.secsignid.rest.v1.SealConfig.createSealConfig",
            "welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
            "welroren.secsignid.rest.v1.SignConfig.createSignConfig",
            "welroren.secsignid.rest.v1.SignConfig.updateSignConfig"};

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_1;
    }

    @Override
    protected void handleGet(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException {
        // Only a request without path parameters is served; any other count throws before the
        // permission check.
        switch (getPathParamCount()) {
            case 0:
                // Boolean.parseBoolean yields false for a missing parameter or any text other than
                // "true" in any case, so an absent flag means no filtering.
                boolean sealonly = Boolean.parseBoolean(getParameter("sealonly"));
                boolean activeonly = Boolean.parseBoolean(getParameter("activeonly"));
                data = listSignatureProviders(sealonly, activeonly, requestContext, con);
                break;

            default:
                throw wrongParameterCountException();
        }
    }

    @Override
    protected void handlePostOrPut(RequestContext requestContext, Connection con) throws RestException {
        throw methodNotAllowedException();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection con) throws RestException {
        throw methodNotAllowedException();
    }

    /**
     * List SignatureProviders (remote signature providers if enabled AND SoftSignUnits of this organisation)
     *
     * @param isSealSigUnit is sealing signature provider filter
     * @param isActiveSigUnit is active signature provider filter
     * @param requestContext request context
     * @param con current database connection
     *
     * @return map of SignatureProviders
     */
    private final Map<String, Object> listSignatureProviders(boolean isSealSigUnit, boolean isActiveSigUnit, RequestContext requestContext, Connection con)
        throws SQLException, ServiceException, RestException {
        if (!AuthorizationChecker.hasPermission(permissionNames, requestContext, con))
            throw new RestException("User '" + AuthorizationChecker.getUserName()
                    + "' is not allowed to get list of accessible soft sign units or remove siognature provider.",
                    403);

        Map<String, Object> result = new HashMap<String, Object>();
        // When this is false the result holds only "local-" entries.
        if(requestContext.getSettings().isEnabled()) {
            RemoteSigProvDao remoteSigProvDao = new RemoteSigProvDao(requestContext, getDaoSettings());
            // Only the active flag reaches the remote query; the seal flag is applied to local
            // units alone.
            for (RemoteSigProv remotProvider: remoteSigProvDao.getRemoteSigProvs(17, isActiveSigUnit, getOrgId(), con)) {
                result.put("remote-"+remotProvider.getProviderId(), toMap((Entity) remotProvider));
            }
        }
        {
            SigningUnitFactory factory = new SigningUnitFactory(requestContext, getDaoSettings());
            // Only requested flags are set to TRUE; a false flag leaves the field unset rather
            // than setting FALSE.
            SoftSignUnit example = new SoftSignUnit();
            example.setOrgId(getOrgId());
            if(isSealSigUnit) {
                example.setSealOnly(Boolean.TRUE);
            }
            if(isActiveSigUnit) {
                example.setActive(Boolean.TRUE);
            }
            for (SoftSignUnit localSigProvider : factory.findByExample(example, con)) {
                // Units are keyed by name, so a later unit with the same name replaces an earlier
                // one in the map.
                result.put("local-"+localSigProvider.getName(), toMap(localSigProvider, true));
            }
        }
        return result;
    }

    @Override
    public StringBuilder getIndexPage() {
        return null;
    }
}
