/*
 * Serves REST requests on signer patterns: listing, showing, creating, updating, reordering and
 * deleting pattern rows, with the action chosen by HTTP method and path depth. Lookups go through
 * the pattern DAO with an example template that carries the tenant's orgId. Lists are filtered by
 * the tenant's WorkflowConf and each kept pattern is turned into a response map by toPatternMap.
 * Writes build a new pattern from request parameters in buildPatternFromRequest, which also
 * inserts a fresh workflow action with its options and, on update, repoints the row and removes
 * the old action. Handlers leave their result in the inherited data field, which getIndexPage
 * later renders into HTML.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * REST resource for the signer patterns of the current tenant. GET, POST and DELETE pick their
 * action by path depth, and every read or write of a pattern row is limited to getOrgId().
 */
public class SignaturePortalSignerPatternResource extends WorkflowAccessBase {

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_1345;
    }

    /**
     * Zero path parameters list patterns, one shows the pattern whose numeric ID is at position 0,
     * and four list the patterns for a portfolio and workflow step named in the path. Any other
     * depth is rejected. The result goes into data for the response and for getIndexPage.
     */
    @Override
    protected void handleGet(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {

        if (this.getPathParamCount() == 0) { // list of patterns
            data = listPatternsForRequest(requestContext, conn);
        } else if (this.getPathParamCount() == 1) { // details of one pattern
            data = getPatternDetails(this.getPathParamAsLong(0), requestContext, conn);
        } else if (this.getPathParamCount() == 4) { // patterns of a portfolio workflow step
            // Both IDs must resolve from the four-part path. If either is null the request is
            // rejected as a wrong parameter count, not as not-found.
            Long portfolioId = this.getPathId("Portfolio");
            Long stepId = this.getPathId("WorkflowStep");
            if (portfolioId == null || stepId == null) {
                throw this.wrongParameterCountException();
            }
            data = listPatternsByPortfolioStep(portfolioId, stepId, requestContext, conn);
        } else {
            throw this.wrongParameterCountException();
        }
    }

    /**
     * With no path parameter, a present "order" parameter switches from create to reorder, so a
     * request carrying both only reorders. Only create sets data; reorder and update leave it
     * untouched.
     */
    @Override
    protected void handlePostOrPut(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {

        if (this.getPathParamCount() == 0) { // create a pattern or change the order
            if (hasParameter("order"))  {
                updatePatternOrder(getLongList("order"),
                        requestContext, conn);
            } else {
                data = createPattern(requestContext, conn);
            }
        } else if (this.getPathParamCount() == 1) { // update one pattern
            updatePattern(this.getPathParamAsLong(0), requestContext, conn);
        } else {
            throw this.wrongParameterCountException();
        }
        
    }

    /**
     * The single path parameter is read as an array of longs, so one request can delete several
     * patterns.
     */
    @Override
    protected void handleDelete(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {

        if (this.getPathParamCount() == 1) {
            deletePatterns(this.getPathParamLongs(0),
                    requestContext, conn);
        } else {
            throw this.wrongParameterCountException();
        }
    }

    /**
     * An absent "context" parameter lists all tenant patterns. A present but empty one lists only
     * patterns without a context, as handled in listPatternsByContextName.
     */
    private Map<String, Object> listPatternsForRequest(RequestContext requestContext,
            Connection conn) throws SQLException, ServiceException, RestException {
        if (hasParameter("context")) {
            return listPatternsByContextName(
                        this.getParameter("context"), requestContext, conn);
        }
        return listAllPatterns(requestContext, conn);
    }

    /**
     * Returns the tenant's patterns sorted by context and then by index, keyed by pattern ID. The
     * LinkedHashMap keeps that database order in the result. A pattern is kept only if every
     * action type among its workflow action options is allowed by the tenant's WorkflowConf.
     */
    private Map<String, Object> listAllPatterns(RequestContext requestContext,
            Connection conn) throws SQLException, ServiceException {
        Log.debug("Get list of signature portal signer pattern.");

        WrkflSgnrPatternDao dao =
                new WrkflSgnrPatternDao(requestContext, getDaoSettings());

        WrkflSgnrPattern template = new WrkflSgnrPattern();
        template.setOrderBy("workflowContextId, wrkflContextIndex ASC");
        template.setOrgId(getOrgId());
        List<WrkflSgnrPattern> patterns = dao.findByExample(template, conn);

        Map<String, Object> result = new LinkedHashMap<>();

        // The config and language are loaded only when at least one pattern exists, so a tenant
        // without patterns gets an empty map after a single query.
        if (!patterns.isEmpty()) {
            final WorkflowConf config = 
                    getWorkflowConf(
                        getOrgId(), requestContext, conn);
            final String language = getLanguage();
            for (WrkflSgnrPattern pattern : patterns) {
                // check if workflow config allows the usage of the pattern
                List<WflActionOption> options = new WflActionOptionDao(requestContext, null)
                    .getOptionsByWorkflowActionId(pattern.getWorkflowActionId(), conn);
                // Example: options with action types 1 and 3, where the config allows 1 but not 3,
                // make allMatch false, so the pattern is dropped and "1, 3" is logged. A pattern
                // whose action has no options yields an empty stream, and allMatch then returns
                // true, so it is kept.
                boolean isConfigOfPatternAllowed = options.stream().map(WflActionOption::getActionTypeId)
                        .allMatch(type -> config.isActionTypeAllowed(type.intValue()));
                if (isConfigOfPatternAllowed) {
                    result.put(pattern.getId().toString(), 
                            toPatternMap(pattern, language, requestContext, conn));
                } else {
                    // The log line lists all action types of the pattern, not only the ones the
                    // config rejects.
                    String disAllowedActionTypes = options.stream().map(WflActionOption::getActionTypeId)
                        .map(Object::toString).collect(Collectors.joining(", "));
                    Log.debug("Filter out workflow signer pattern as it uses " +
                            "a workflow action type (" + disAllowedActionTypes + ") " +
                            "which is not allowed by the workflow config.");
                }
            }
        }

        return result;
    }

    private Map<String, Object> listPatternsByContextName(String contextName, 
            RequestContext requestContext, Connection conn)
            throws RestException, SQLException, ServiceException {
        // An empty name means patterns with no context at all. It is passed on as a null context
        // ID rather than being looked up.
        if (StringUtils.isNullOrEmpty(contextName)) {
            Log.debug("Get list of signature portal signer pattern which are not connected to a context.");
            return listPatternsByContextId(null, requestContext, conn);
        }
        Log.debug("Get list of signature portal signer pattern for context "+contextName);
        WorkflowContext context = findContext(contextName, requestContext, conn);
        // An unknown context name is answered with 404 and the name as detail, instead of an empty
        // list.
        if (context == null) {
            throw new RestException("Could not find a context with name '" + contextName + "'.", 404, 
                    contextName);
        }
        return listPatternsByContextId(context.getId(), requestContext, conn);
    }

    /**
     * A null contextId selects only rows whose WorkflowContextId is null, through setNullCriteria;
     * it does not select every row. A non-null ID restricts the rows to that context. Each pattern
     * is checked through a single action type, using isActionTypeAllowedInContext with the loaded
     * context, or with null when contextId is null.
     */
    private Map<String, Object> listPatternsByContextId(Long contextId,
            RequestContext requestContext, Connection conn) throws SQLException, ServiceException {
        Log.debug("Get list of signature portal signer pattern");

        Map<String, Object> result = new LinkedHashMap<>();

        WrkflSgnrPatternDao dao =
                new WrkflSgnrPatternDao(requestContext, getDaoSettings());

        WrkflSgnrPattern template = new WrkflSgnrPattern();
        template.setOrderBy("wrkflContextIndex ASC");
        template.setOrgId(getOrgId());
        if (contextId == null) {
            template.setNullCriteria(new String[] {"WorkflowContextId"});
        } else {
            template.setWorkflowContextId(contextId);
        }
        List<WrkflSgnrPattern> patterns = dao.findByExample(template, conn);

        if (!patterns.isEmpty()) {
            final WorkflowConf config = 
                    getWorkflowConf(
                        getOrgId(), requestContext, conn);
            final String language = getLanguage();
            WorkflowContext context = null;
            if (contextId != null) {
                // The context is looked up with the tenant ID, so the config check receives the
                // tenant's own context object.
                context = new WorkflowContextDao(requestContext, getDaoSettings()).findById(contextId, getOrgId(), conn);
            }
            for (WrkflSgnrPattern pattern : patterns) {
                // Only the one action type returned by getActionTypeId is checked here, whereas
                // listAllPatterns checks every option of the action.
                Long wflActionTypeId = new WflActionOptionDao(RequestContext.getSystemContext(), null)
                    .getActionTypeId(pattern.getWorkflowActionId(), conn);
                if (config.isActionTypeAllowedInContext(context, wflActionTypeId.intValue())) {
                    result.put(pattern.getId().toString(), 
                            toPatternMap(pattern, language, requestContext, conn));
                } else {
                    Log.debug("Filter out workflow signer pattern as it uses " + 
                            "a workflow action type (" + wflActionTypeId + ") " + 
                            "which is not allowed by used context and the workflow config.");
                }
            }
        }

        return result;
    }

    /**
     * Portfolio and step access are checked before anything is listed. The patterns returned are
     * those of the portfolio's workflow context, so a portfolio whose context ID is null gets the
     * context-less patterns.
     */
    private Map<String, Object> listPatternsByPortfolioStep(Long portfolioId,
            Long stepId, RequestContext requestContext, Connection conn)
            throws RestException, SQLException, ServiceException {
        WorkflPortfolio portfolio = getPortfolio(
                portfolioId, requestContext, conn);
        checkPortfolioDataAccess(portfolio, stepId,
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
                true, true, requestContext, conn);
        return listPatternsByContextId(portfolio.getWorkflowContextId(),
                requestContext, conn);
    }

    private Map<String, Object> getPatternDetails(Long patternId, RequestContext requestContext,
            Connection conn) throws RestException, SQLException, ServiceException {
        // Access is checked before the lookup, so a caller without rights gets no hint whether the
        // ID exists.
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails",
                requestContext, conn);

        Log.debug("Get details of signature portal signer pattern with ID '"+patternId+"'");

        WrkflSgnrPatternDao dao = new WrkflSgnrPatternDao(requestContext, getDaoSettings());

        WrkflSgnrPattern pattern;
        // Both a lookup exception and a missing row become not-found. A pattern ID that belongs to
        // another tenant matches no row and looks the same as a missing one.
        try {
            pattern = findTenantPattern(dao, patternId, conn);
        } catch (Exception e) {
            throw notFound("WrkflSgnrPattern", patternId, e);
        }
        if (pattern == null) {
            throw notFound("WrkflSgnrPattern", patternId);
        }
        return toPatternMap(pattern, getLanguage(), requestContext, conn);
    }

    /**
     * buildPatternFromRequest validates the parameters and already inserts the workflow action
     * before the pattern row itself is inserted. The response is toPatternMap of the inserted
     * object.
     */
    private Map<String, Object> createPattern(RequestContext requestContext, Connection conn)
            throws RestException, ServiceException, SQLException {
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern",
                requestContext, conn);

        Log.debug("Create new signature portal signer pattern");
        WrkflSgnrPattern pattern = buildPatternFromRequest(false, null, requestContext, conn);

        WrkflSgnrPatternDao dao =
                new WrkflSgnrPatternDao(requestContext, getDaoSettings());
        try {
            dao.insert(pattern, conn);
        } catch (DatabaseException e) {
            throw serverErrorWithCauseException("Cannot insert workflow signer pattern", e);
        }
        return toPatternMap(pattern, getLanguage(), requestContext, conn);
    }

    /**
     * The existing row is loaded for the tenant first, so a missing or foreign ID yields 404
     * before any write. buildPatternFromRequest then replaces the workflow action. The final
     * update matches on both id and orgId and clears the columns named through setColumnsToNull.
     */
    private void updatePattern(Long patternId, RequestContext requestContext, Connection conn)
            throws RestException, ServiceException, SQLException {
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
                requestContext, conn);

        Log.debug("Update signature portal signer pattern with ID '"+patternId+"'");

        WrkflSgnrPatternDao dao = new WrkflSgnrPatternDao(requestContext, getDaoSettings());
        WrkflSgnrPattern oldPattern;
        try {
            oldPattern = findTenantPattern(dao, patternId, conn);
        } catch (Exception e) {
            throw notFound("WrkflSgnrPattern", patternId, e);
        }
        if (oldPattern == null) {
            throw notFound("WrkflSgnrPattern", patternId);
        }

        WrkflSgnrPattern whereClause = new WrkflSgnrPattern();
        whereClause.setId(patternId);
        whereClause.setOrgId(getOrgId());

        WrkflSgnrPattern newPattern = buildPatternFromRequest(true, oldPattern, requestContext, conn);

        try {
            dao.update(newPattern, whereClause, conn);
        } catch (DatabaseException e) {
            throw serverErrorWithCauseException("Cannot update workflow signer pattern", e);
        }
    }

    /**
     * Writes wrkflContextIndex 0, 1, 2 and so on in list order. Example: order=[12,7,30] gives 12
     * index 0, 7 index 1 and 30 index 2. Each where clause also carries orgId, so an ID from
     * another tenant matches no row. A null or empty list writes nothing.
     */
    private void updatePatternOrder(List<Long> patternIds, RequestContext requestContext, Connection conn)
            throws RestException, ServiceException, SQLException {
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
                requestContext, conn);

        Log.debug("Update signature portal signer pattern order.");

        if (CollectionHelpers.isNotEmpty(patternIds)) {
            WrkflSgnrPatternDao dao = new WrkflSgnrPatternDao(requestContext, getDaoSettings());

            // run through list and overwrite order column for workflow patterns in the database
            int order = 0;
            for (Long id : patternIds) {
                WrkflSgnrPattern whereClause = new WrkflSgnrPattern();
                whereClause.setId(id);
                whereClause.setOrgId(getOrgId());
    
                // The patch object carries only the new index; id and orgId sit in the where
                // clause.
                WrkflSgnrPattern newPattern = new WrkflSgnrPattern();
                // Post-increment, so the first ID in the list gets index 0.
                newPattern.setWrkflContextIndex(Integer.valueOf(order++));
                try {
                    dao.update(newPattern, whereClause, conn);
                } catch (DatabaseException e) {
                    throw serverErrorWithCauseException("Cannot update workflow signer pattern order", e);
                }
            }
        }
    }

    /**
     * Works in two passes. All IDs are checked for the tenant first, so one unknown ID aborts with
     * 404 before any row is deleted. Only after every ID has passed are the rows deleted one by
     * one.
     */
    private void deletePatterns(Long[] patternIds, RequestContext requestContext, Connection conn)
            throws RestException, ServiceException, SQLException {
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern",
                requestContext, conn);

        Log.debug("Delete signature portal signer pattern with ID '"+Arrays.toString(patternIds)+"'");
        WrkflSgnrPatternDao dao = new WrkflSgnrPatternDao(requestContext, getDaoSettings());

        for (Long patternId : patternIds) {
            if (findTenantPattern(dao, patternId, conn) == null) {
                throw notFound("WrkflSgnrPattern", patternId);
            }
        }

        for (Long patternId : patternIds) {
            dao.deleteSignerPattern(patternId, conn);
        }
    }

    /**
     * Matches on both id and orgId and returns the first hit. It returns null rather than throwing
     * when nothing matches, and callers turn null into 404.
     */
    private WrkflSgnrPattern findTenantPattern(WrkflSgnrPatternDao dao, Long patternId,
            Connection conn) throws SQLException, ServiceException {
        WrkflSgnrPattern template = new WrkflSgnrPattern();
        template.setId(patternId);
        template.setOrgId(getOrgId());
        List<WrkflSgnrPattern> patterns = dao.findByExample(template, conn);
        return patterns.isEmpty() ? null : patterns.get(0);
    }

    /**
     * Builds a new pattern object rather than patching oldPattern, defaulting to active with index
     * 0. It requires signerpatternname, wflsignertype unless placeholder is true, at least one
     * action option and wrkflstepaccessid, and answers 400 when one is missing. In update mode it
     * also collects the columns that must be cleared and swaps the pattern's workflow action.
     */
    private WrkflSgnrPattern buildPatternFromRequest( boolean updateMode,
        WrkflSgnrPattern oldPattern, RequestContext requestContext, Connection conn)
        throws RestException, SQLException, ServiceException {

        WrkflSgnrPattern pattern = new WrkflSgnrPattern();
        pattern.setOrgId(getOrgId());
        pattern.setActive(true);
        pattern.setWrkflContextIndex(0);

        pattern.setShortName(this.getParameter("signerpatternname"));
        if (StringUtils.isNullOrEmpty(pattern.getShortName())) { // signerpatternname is mandatory field
            throw new RestException("No name for signer pattern given.", 400);
        }
        
        // Filled only in update mode and applied at the end through setColumnsToNull.
        List<String> dbColumns = new ArrayList<>(); // Columns which need to be set to null

        // update workflow context id in pattern
        String contextId = this.getParameter("workflowcontext");
        if (!StringUtils.isNullOrEmpty(contextId)) {
            // A non-numeric value makes Long.valueOf throw. If no context is found, the ID stays
            // unset; on update that puts workflowContextId on the null list, which detaches the
            // pattern from its context.
            WorkflowContext context = getContextById(Long.valueOf(contextId), requestContext, conn); 
            if (context != null) {
              pattern.setWorkflowContextId(context.getId());
            }
        }
        // On update, an absent or empty workflowcontext parameter also clears the stored context.
        if (updateMode && pattern.getWorkflowContextId() == null) {
               dbColumns.add("workflowContextId");
        }

        // update workflow context index in pattern
        String contextIndex = this.getParameter("wrkflcontextindex");
        if (!StringUtils.isNullOrEmpty(contextIndex)) {
            // When the parameter is absent, the default 0 set above stays in the object.
            pattern.setWrkflContextIndex(Integer.valueOf(contextIndex));
        }

        String wflSignerTypeId = this.getParameter("wflsignertype");
        if (!StringUtils.isNullOrEmpty(wflSignerTypeId)) {
            // A signer type is required unless placeholder is true. In that case the type is
            // forced to 4 below, whatever value was sent.
            pattern.setWflSignerType(Integer.valueOf(wflSignerTypeId));
        } else if (!(this.hasParameter("placeholder") && Boolean.parseBoolean(this.getParameter("placeholder")))) {
            throw new RestException("The workflow signer type id is null.", 400);
        }

        // update external placeholder flag in pattern
        if (this.hasParameter("placeholderextern")) {
            pattern.setPlaceHolderExtern(Boolean.valueOf(this.getParameter("placeholderextern")));
        }

        // set signer type 4 if a placeholder is requested
        if (this.hasParameter("placeholder") &&
            Boolean.parseBoolean(this.getParameter("placeholder"))) {
            // Overrides any wflsignertype given in the same request.
            pattern.setWflSignerType(4);
        }
        
        // reset the external placeholder flag unless the signer type is 4
        if (pattern.getWflSignerType().intValue() != 4) {
            pattern.setPlaceHolderExtern(Boolean.FALSE);
        }

        // Create an workflow action and action options with the signer type, sig approval type
        WorkflowActionDao workflowActionDao = new WorkflowActionDao(RequestContext.getSystemContext(), null);

        // parse the workflow action options
        List<CipherParams<Long, Long>> actionOptions = parseActionOptions();

        // Create the workflow action with its actions options in the database
        Long workflowActionId;
        try {
            // The new action and its options are inserted before the remaining checks run. A
            // DatabaseException is logged and rethrown as SQLException carrying its message.
            workflowActionId = workflowActionDao.insertWithOptions(actionOptions, conn);
        } catch (DatabaseException e) {
            Log.error(e);
            throw new SQLException("Can't create WorkflowAction: " + e.getMessage());
        }

        // delete old one on update mode
        if (updateMode) {
            // First point the pattern to the new workflow action,
            // then delete the old one in a second step
            WrkflSgnrPattern whereClause = new WrkflSgnrPattern();
            whereClause.setId(oldPattern.getId());
            whereClause.setOrgId(getOrgId());
            
            WrkflSgnrPattern actionUpdate = new WrkflSgnrPattern();
            actionUpdate.setWorkflowActionId(workflowActionId);
            WrkflSgnrPatternDao wrkflHandlerDao = new WrkflSgnrPatternDao(requestContext, getDaoSettings());
            try {
                wrkflHandlerDao.update(actionUpdate, whereClause, conn);
            } catch (DatabaseException e) {
                throw serverErrorWithCauseException("Cannot update workflow signer pattern to null the fk to workflowaction", e);
            }
            workflowActionDao.deleteWithOptions(oldPattern.getWorkflowActionId(), conn);
        }

        // Set the action id in the pattern
        pattern.setWorkflowActionId(workflowActionId);
 
        // This applies to signer type 3, or to type 4 with the external flag set. Example:
        // wflsignertype=3 with wflactiontypeid=3 is answered with status 493.
        if (pattern.getWflSignerType().intValue() == 3 
            || (pattern.getWflSignerType().intValue() == 4 && Boolean.TRUE.equals(pattern.getPlaceHolderExtern()))) {
            // an external signer must not use workflow action type 3
            for (CipherParams<Long, Long> opt : actionOptions) {
                if (opt.getFirst().intValue() == 3) {
                    throw new RestException("An external signer cannot sign locally at this server with a server certificate.", 
                        493);
                }
            }
        }

        // update workflow step access id in pattern
        String wrkflStepAccessId = this.getParameter("wrkflstepaccessid");
        // The step access type is required for both create and update.
        if (StringUtils.isNullOrEmpty(wrkflStepAccessId)) {
            throw new RestException("The workflow step access type id is null.", 400);
        }
        pattern.setWrkflStepAccessId(Long.valueOf(wrkflStepAccessId));
        // Signer type 1 demands step access 1 and otherwise gets a translated 400. The test reads
        // the raw wflsignertype parameter, so a placeholder request without that parameter skips
        // it.
        if (wflSignerTypeId != null && Integer.parseInt(wflSignerTypeId) == 1 && Integer.parseInt(wrkflStepAccessId) != 1) {
            throw new RestException(this.translate("71000360"), 400);
        }

        // set mustsetnote in pattern
        pattern.setMustSetNote(Boolean.valueOf(this.getParameter("mustsetnote")));

        pattern.setNote(this.getParameter("note"));
        // Only on update is an empty or absent note put on the null list, which clears the stored
        // note.
        if (updateMode) {
            // an empty note is written as null
            if (StringUtils.isNullOrEmpty(pattern.getNote())) {
                dbColumns.add("note");
            }
        }

        // The list is passed only when non-empty, so a create never carries columns to clear.
        if (updateMode && !dbColumns.isEmpty()) {
            pattern.setColumnsToNull(dbColumns.toArray(new String[0]));
        }

        return pattern;
    }

    /**
     * Reads either one unnumbered wflactiontypeid/wrkflsigapprovalid pair or numbered pairs from 0
     * upward. Each entry is an action type and approval ID pair. The unnumbered pair wins when
     * both of its values are present. The numbered loop stops at the first index where either
     * value is missing. Example: pairs 0 and 1 present, 2 missing gives two options, and a gap
     * after 0 ignores the later pairs. Non-numeric values make Long.valueOf throw.
     */
    private List<CipherParams<Long, Long>> parseActionOptions() throws RestException {
        List<CipherParams<Long, Long>> actionOptions = new LinkedList<CipherParams<Long, Long>>();
        if (this.getParameter("wflactiontypeid") != null && this.getParameter("wrkflsigapprovalid") != null) {
            actionOptions.add(CipherParams.of(Long.valueOf(this.getParameter("wflactiontypeid")), 
                    Long.valueOf(this.getParameter("wrkflsigapprovalid"))));
        } else {
            for (int i = 0; this.getParameter("wflactiontypeid" + i) != null 
                    && this.getParameter("wrkflsigapprovalid" + i) != null; i++) {
                actionOptions.add(CipherParams.of(Long.valueOf(this.getParameter("wflactiontypeid" + i)), 
                        Long.valueOf(this.getParameter("wrkflsigapprovalid" + i))));
            }
        }
        if (actionOptions.isEmpty()) {
            throw new RestException("The workflow action type id or the sig approval type id is null.", 400);
        } else if (actionOptions.size() > 1) {
            // The first action type seen twice aborts with 400, naming the type through
            // ActionTypeRules.getName.
            Set<Long> existingActionTypes = new HashSet<>();
            for (CipherParams<Long, Long> actionOption : actionOptions) {
                if (existingActionTypes.contains(actionOption.getFirst())) {
                    throw new RestException("The workflow action type " + 
                        ActionTypeRules.getName(actionOption.getFirst().intValue())
                            + " is used in more than one option.", 400);
                }
                existingActionTypes.add(actionOption.getFirst());
            }
        }
        return actionOptions;
    }

    /**
     * Starts from toMap(pattern) and adds name aliases. It adds comma-joined IDs and localized
     * names of the action options in DAO order, the signer type and step access names, and the
     * context name and ID.
     */
    private Map<String, Object> toPatternMap(WrkflSgnrPattern pattern,
            String language, RequestContext requestContext, Connection conn) throws SQLException, ServiceException {

        Map<String, Object> result = toMap(pattern);

        result.put("name", pattern.getShortName());
        result.put("signerpatternname", pattern.getShortName());

        // map workflow action id in pattern
        List<WflActionOption> options = new WflActionOptionDao(RequestContext.getSystemContext(), null)
            .getOptionsByWorkflowActionId(pattern.getWorkflowActionId(), conn);
        Long currentTenantId = getOrgId();
        
        // Example: options (1,2) and (3,5) give wflactiontypeid "1, 3" and wrkflsigapprovalid "2,
        // 5". The name strings are joined in the same order.
        String wflActionTypeName = options.stream().map(WflActionOption::getActionTypeId)
            .map(wflActionTypeId -> ActionTypeNames.getActionTypeName(wflActionTypeId.intValue(), language, currentTenantId))
            .collect(Collectors.joining(", "));
        String wrkflSigApprovalName = options.stream().map(WflActionOption::getSigApprovalId)
            .map(wrkflSigApprovalId -> ActionTypeNames.getSigApprovalTypeName(wrkflSigApprovalId.intValue(), language, currentTenantId))
            .collect(Collectors.joining(", "));
        result.put("wflactiontypename", wflActionTypeName);
        result.put("wrkflsigapprovalname", wrkflSigApprovalName);

        String wflActionTypeId = options.stream().map(WflActionOption::getActionTypeId)
            .map(Object::toString).collect(Collectors.joining(", "));
        String wrkflSigApprovalId = options.stream().map(WflActionOption::getSigApprovalId)
            .map(Object::toString).collect(Collectors.joining(", "));
        result.put("wflactiontypeid", wflActionTypeId);
        result.put("wrkflsigapprovalid", wrkflSigApprovalId);

        // map workflow signer type and step access in pattern
        result.put("wflsignertypename", ActionTypeNames.getSignerTypeName(
            pattern.getWflSignerType(), language, currentTenantId));
        result.put("wrkflstepaccessname", ActionTypeNames.getTypeName(
            pattern.getWrkflStepAccessId(), language, currentTenantId));

        // get context name
        WorkflowContext context = null;
        if (pattern.getWorkflowContextId() != null) {
            context = new WorkflowContextDao(requestContext, getDaoSettings()).findById(pattern.getWorkflowContextId(), currentTenantId, conn);
        }

        // If the pattern has no context, or none is found for the tenant, both keys are still
        // present with null values.
        if (context != null) {
            result.put("contextname", context.getContextName());
            result.put("contextid", context.getId());
        } else {
            result.put("contextname", null);
            result.put("contextid", null);
        }

        return result;
    }

    @Override
    public String getTitle(RequestContext requestContext, Connection conn) {
        return super.getTitle(requestContext, conn);
    }

    /**
     * Always starts with the create and update dialog. With one path parameter it appends the
     * details pattern and fills its placeholders from data. Otherwise it renders data as an
     * overview list. It relies on data having been set by the request handler that ran before.
     */
    @Override
    public StringBuilder getIndexPage() {
        StringBuilder html = new StringBuilder(
                loadPattern("pattern/pattern_workflow_signer_pattern_create_update_dialog.html"));

        if (this.getPathParamCount() == 1) {

            html.append(loadPattern("pattern/pattern_workflow_signer_pattern_details.html"));

            StringUtils.replacePlaceholders(html, toTemplateParams(data), false);
            
        } else {
            // Render the workflow signer pattern list
            html.append(buildOverviewList(data, 
                    "workflow_signer_pattern", true));
        }

        return html;
    }
}
