/*
 * Loads an organisation's signature annotation configuration, choosing for each signature type
 * between default rows and rows tied to a workflow context. When the database has none, it builds
 * a complete built-in configuration. getSignatureAnnotation tries the requested type, then type 0,
 * then createDefaultSigAnnotation. Its lookups go through filterAnnotations, which queries enabled
 * rows by pattern and keys them by sign type ID. getDimensions reads width and height with the
 * same 220 by 70 fallback that the built-in configuration sets.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowContext;

public class SignatureAnnotationService extends AbstractDao<SigAnnotation> {


    /**
     * A null width or height falls back on its own; for example, width 300 with a null height
     * gives 300 by 70. A null annotation throws NullPointerException.
     */
    public static Dimensions getDimensions(SigAnnotation sigAnnotation) {

        Objects.requireNonNull(sigAnnotation, "Cannot get dimension set in signature annotation config. SigAnnotConfig is null.");

        int width = sigAnnotation.getWidth() == null ? 220 : sigAnnotation.getWidth();
        int height = sigAnnotation.getHeight() == null ? 70 : sigAnnotation.getHeight();

        return new Dimensions(width, height);
    }


    public static SigAnnotation getSignatureAnnotation(
            int signTypeId,
            WorkflowContext workflowContext,
            Long orgId,
            RequestContext requestContext,
            Connection con) throws ServiceException, SQLException {
        // A null orgId fails fast with NullPointerException, unlike the ServiceException that the
        // instance lookups throw.
        Objects.requireNonNull(orgId, "Cannot get the signature annotation itemn. OrgId is null.");

        SignatureAnnotationService signatureAnnotationService = new SignatureAnnotationService(requestContext, null);

        // falls back to the annotation of type 0 and then to the built-in defaults
        SigAnnotation sigAnnotConfig = signatureAnnotationService.loadAnnotationOfType(signTypeId, workflowContext, orgId, con);
        if (sigAnnotConfig == null) {
            // The type 0 fallback is looked up without the workflow context, unlike the first
            // lookup.
            sigAnnotConfig = signatureAnnotationService.getAnnotationOfType(0, orgId, con);
            if (sigAnnotConfig == null) {
                sigAnnotConfig = createDefaultSigAnnotation(orgId, requestContext, con);
            }
        }

        if (sigAnnotConfig == null) {
            throw new ServiceException("Could not get signature annotation");
        }

        return sigAnnotConfig;
    }


    /**
     * Fills an unsaved annotation for the organisation with fixed default settings, enabled and
     * sized 220 by 70. The signer icon comes from the configured logo file if it can be read,
     * otherwise from the organisation theme's service logo. Either failure is only logged, so the
     * icon may end up null.
     */
    public static SigAnnotation createDefaultSigAnnotation(Long orgId, RequestContext requestContext, Connection con) {

        SigAnnotation sigAnnotConfig = new SigAnnotation();
        sigAnnotConfig.setOrgId(orgId);
        sigAnnotConfig.setEnabled(true);
        sigAnnotConfig.a(false);
        sigAnnotConfig.s(true);
        sigAnnotConfig.b(false);
        sigAnnotConfig.p(false);
        sigAnnotConfig.j(1);
        sigAnnotConfig.k(0);
        sigAnnotConfig.c(false);
        sigAnnotConfig.q(true);
        sigAnnotConfig.e(true);
        sigAnnotConfig.b(1);
        sigAnnotConfig.d(true);
        sigAnnotConfig.f(true);
        sigAnnotConfig.g(true);
        sigAnnotConfig.h(true);
        sigAnnotConfig.i(true);
        sigAnnotConfig.j(true);
        sigAnnotConfig.r(false);
        sigAnnotConfig.t(false);
        sigAnnotConfig.d(ColorUtils.parseColor(NoAnnotation.DEFAULT_COLOR));
        sigAnnotConfig.k(false);
        sigAnnotConfig.m(1);
        sigAnnotConfig.q(ColorUtils.parseColor(ColorUtils.parseColorComponents(NoAnnotation.DEFAULT_COLOR)));
        sigAnnotConfig.a((byte[]) null);
        sigAnnotConfig.l(1);

        byte[] bytesClientSignatureLogo = null;
        ConfigProperties configProperties = requestContext.getConfigProperties();
        String location = configProperties.getSignatureLogoFile(-1);
        if (location != null) {
            try {
                bytesClientSignatureLogo = FileReader.readFile(location);
            } catch (Exception ex) {
                Log.error(ex, "Cannot read read pdf signature signers logo from file '" + location +
                        "' to be used as signers icon in a pdf signature.");
            }
        }
        // Also reached when the file read threw, since the catch leaves the bytes null.
        if (bytesClientSignatureLogo == null) {
            OrgTheme orgTheme = RequestContext.getOrgThemeRegistry().getOrgTheme(orgId);
            try {
                bytesClientSignatureLogo = orgTheme.getServiceLogoBytes(con);
            } catch (Exception ex) {
                Log.error(ex,
                        "Cannot load servers service nor app logo to be used as signers icon" +
                                " in a pdf signature.");
            }
        }
        sigAnnotConfig.setSignerIcon(bytesClientSignatureLogo);
        sigAnnotConfig.l(false);
        sigAnnotConfig.n(2);
        sigAnnotConfig.o(1);
        sigAnnotConfig.u(true);
        sigAnnotConfig.o(true);
        sigAnnotConfig.n(true);
        sigAnnotConfig.v(false);
        sigAnnotConfig.w(false);
        sigAnnotConfig.m(true);
        sigAnnotConfig.y(true);
        sigAnnotConfig.z(true);
        sigAnnotConfig.aa(true);
        sigAnnotConfig.ab(true);
        sigAnnotConfig.p(10);
        sigAnnotConfig.q(Integer.valueOf(12));
        sigAnnotConfig.x(false);
        sigAnnotConfig.r(ColorUtils.parseColor(NoAnnotation.ALTERNATE_COLOR));
        // These match the fallbacks in getDimensions.
        sigAnnotConfig.setWidth(220);
        sigAnnotConfig.setHeight(70);
        sigAnnotConfig.e(0);
        sigAnnotConfig.f(0);
        sigAnnotConfig.g(0);
        sigAnnotConfig.h(0);
        sigAnnotConfig.i(0);

        return sigAnnotConfig;
    }


    public SignatureAnnotationService(RequestContext requestContext, DaoSettings dbSettings) {
        super(requestContext, dbSettings);
    }

    @Override
    protected SigAnnotation create() {
        return new SigAnnotation();
    }


    /**
     * Same as loadAnnotationOfType with no workflow context; returns null when no enabled row of
     * that type exists for the organisation.
     */
    public SigAnnotation getAnnotationOfType(int signTypeId, Long orgId, Connection con)
            throws ServiceException, SQLException {

        return loadAnnotationOfType(signTypeId, null, orgId, con);
    }


    /**
     * The pattern restricts the query to enabled rows of the organisation and type. The resulting
     * map is read at the requested type ID, giving null when no row matched.
     */
    public SigAnnotation loadAnnotationOfType(int signTypeId, WorkflowContext workflowContext, Long orgId, Connection con)
            throws ServiceException, SQLException {

        if (orgId == null) {
            throw new ServiceException("Cannot get signature annotation for type " + signTypeId + ". OrgId is null.");
        }

        SigAnnotation sigAnnotPattern = new SigAnnotation();
        sigAnnotPattern.setEnabled(true);
        sigAnnotPattern.setOrgId(orgId);
        sigAnnotPattern.setSignTypeId(signTypeId);
        return filterAnnotations(sigAnnotPattern, workflowContext, con).get(signTypeId);
    }


    private final Map<Integer, SigAnnotation> filterAnnotations(
            SigAnnotation pattern, WorkflowContext workflowContext, Connection con)
            throws SQLException, ServiceException {

        if (pattern == null) {
            throw new ServiceException("Cannot get signature annotation default map. " +
                    "SigAnnotation pattern is null.");
        }

        if (pattern.getOrgId() == null) {
            throw new ServiceException("Cannot get signature annotation default map. " +
                    "OrgId in SigAnnotation pattern is null.");
        }

        Map<Integer, SigAnnotation> map = new HashMap<>();
        List<SigAnnotation> list = findByPattern(pattern, con);

        // annotations without a context filter are defaults; matching ones replace them
        for (SigAnnotation sigAnnot : list) {

            if (sigAnnot.getContextFilter() == null) {
                // putIfAbsent keeps the first context-free row per type and never displaces a
                // context match, whatever the list order. For example, rows [A type 3 no filter, B
                // type 3 filter 7] with context 7 give {3: B} in either order.
                map.putIfAbsent(sigAnnot.getSignTypeId(), sigAnnot);
            } else {
                // A row with a filter is used only when BooleanUtils.isEqual reports its filter
                // equal to the current context ID. It then overwrites any default for its type,
                // and a later match for the same type replaces an earlier one.
                if (BooleanUtils.isEqual(sigAnnot.getContextFilter(), getContextFilter(workflowContext))) {
                    map.put(sigAnnot.getSignTypeId(), sigAnnot);
                }
            }
        }

        return map;
    }

    /** The context ID that an annotation's filter must name to apply; null without a context. */
    private static Long getContextFilter(WorkflowContext workflowContext) {
        return workflowContext == null ? null : workflowContext.getContextId();
    }



    /**
     * Unlike loadAnnotationOfType, this sets no sign type, so the query is not narrowed by type
     * and the map holds one entry per type found, under the same default and context rules.
     */
    public Map<Integer, SigAnnotation> getDefaultAnnotationMap(Long orgId, WorkflowContext workflowContext, Connection con)
            throws ServiceException, SQLException {

        if (orgId == null) {
            throw new ServiceException("Cannot get signature annotation default map. " +
                            "OrgId is null.");
        }

        SigAnnotation sigAnnotPattern = new SigAnnotation();
        sigAnnotPattern.setOrgId(orgId);
        sigAnnotPattern.setEnabled(true);

       return filterAnnotations(sigAnnotPattern, workflowContext, con);
    }



    /**
     * Only the workflow context ID is set on the delete pattern; the return value is the count
     * reported by deleteByPattern.
     */
    public long deleteAnnotationsOfContext(Long workflowContextId, Connection con)
            throws ServiceException, SQLException {

        if (workflowContextId == null) {
            throw new ServiceException("Cannot delete signature annotations for context. WorkflowContextId is null.");
        }

        SigAnnotation sigAnnotPattern = new SigAnnotation();
        sigAnnotPattern.setWorkflowContextId(workflowContextId);

        return deleteByPattern(sigAnnotPattern, con);
    }
}
