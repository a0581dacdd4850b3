/*
 * Handles the REST calls for signature workflow templates and the portfolios started from them. A
 * GET lists templates or returns one. A DELETE marks temporary templates as deleted. A POST or PUT
 * first resolves a portfolio ID, which may upload documents or create an empty portfolio, and then
 * fills that row. It fills it either from a template (createPortfolioFromTemplate, then
 * startFromTemplate) or from request parameters (createAdhocPortfolio, then prepareAdhocStart).
 * Both start paths validate documents and signers, commit a ManagedConnection partway, activate
 * the portfolio and finish in checkPlaceholdersAndInvite. Every step reads the same request
 * parameter map and session and writes through the one Connection passed down from the handler.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.EMailGroup;
import welroren.bo.SigAnnotation;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

/**
 * Resource whose handlers choose their action from the number of path segments and from request
 * parameters. Results go into the inherited data field, and checker findings go to the inherited
 * notices.
 */
public class WorkflowRestHandler extends AbstractSingleResource
{
    /**
     * Returns the shared set of request types unchanged; the superclass uses it to decide which
     * HTTP methods reach the handlers below.
     */
    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return allowedRequestTypes;
    }
    
    /**
     * With no path segment the template list is returned. With one segment that segment is read as
     * a numeric template ID, so "/workflow/42" returns the details of template 42. More than two
     * segments are rejected as a method that is not allowed.
     */
    @Override
    protected void handleGet(final RequestContext requestContext, final Connection connection) throws SQLException, ServiceException, RestException {
        if (this.getPathParamCount() == 0) {
            this.data = this.getWorkflowList(requestContext, connection);
        }
        else if (this.getPathParamCount() == 1) {
            this.data = this.getWorkflowDetails(this.getPathParamAsLong(0), requestContext, connection);
        }
        else {
            if (this.getPathParamCount() != 2) {
                throw this.methodNotAllowedException();
            }
            throw serverErrorException("Not implemented: getWorkflowTemplatesForUrlParameter");
        }
    }
    
    /**
     * The portfolio row must exist before either creation path runs, because both paths update it
     * by ID. For that reason the context, preset and template are resolved first and
     * resolvePortfolioId runs before createAdhocPortfolio or createPortfolioFromTemplate. A null
     * template from findWorkflow selects the ad hoc path.
     */
    @Override
    protected void handlePostOrPut(final RequestContext requestContext, final Connection connection) throws SQLException, ServiceException, RestException {
        final Long contextId = this.getContextId(requestContext, connection);
        final Long presetId = this.getPresetId(requestContext, connection);
        final Workflow workFlow = this.findWorkflow(requestContext, connection);
        final Long workflowTemplateId = (workFlow != null) ? workFlow.getId() : null;
        final Long workflowPortfolioId = this.resolvePortfolioId(workflowTemplateId, contextId, presetId, requestContext, connection);
        if (workFlow == null) {
            this.createAdhocPortfolio(workflowPortfolioId, contextId, presetId, requestContext, connection);
        }
        else {
            this.createPortfolioFromTemplate(workflowTemplateId, workflowPortfolioId, contextId, presetId, requestContext, connection);
        }
        // With a Start parameter, startPortfolio runs with the request's forms list. Without it,
        // the freshly loaded portfolio is run through PortfolioChecker against the organisation's
        // workflow config, and its findings are attached as notices while the response still
        // succeeds.
        try {
            if (this.hasRequestParams(new String[] { "Start" })) {
                this.startPortfolio(workflowPortfolioId, MapUtils.getMapList(this.getRequestParamMap(), "forms"), requestContext, connection);
            }
            else {
                final WorkflPortfolio workflPortfolio = this.loadPortfolio(workflowPortfolioId, requestContext, connection);
                final WorkflowConf conf = this.getWorkflowConf(this.getOrgId(), requestContext, connection);
                this.addNotices(new PortfolioChecker(conf, this.session).check(workflPortfolio));
            }
        }
        catch (ServiceException e) {
            if (e.getErrorCode() != 4037) {
                throw e;
            }
            Log.error("The worklow cannot be created/started since uploaded documents have disappeared: " + e.getMessage());
            Log.error(e);
            final String serviceError = this.translate("80000799");
            throw new ServiceException(serviceError);
        }
        // On success the response body is the full detail map of the portfolio, whichever path
        // created it.
        this.data = this.getPortfolioDetails(workflowPortfolioId, requestContext, connection);
    }
    
    /**
     * Reads the first path segment to pick a template. A missing segment, or the literal "Start"
     * in any case, gives null, which the caller treats as ad hoc. A numeric segment is loaded by
     * ID. Any other text is looked up by name within the organisation and the first match is used.
     * Examples: "42" gives template 42, "start" gives null, and "Contract" gives the first
     * template named Contract or null if none exists.
     */
    private final Workflow findWorkflow(final RequestContext requestContext, final Connection connection) throws SQLException, RestException {
        final String idNameOrShortname = this.getPathParam(0);
        if (idNameOrShortname == null) {
            return null;
        }
        if ("Start".equalsIgnoreCase(idNameOrShortname)) {
            return null;
        }
        // Numeric segments skip the name search entirely, so a template whose name is all digits
        // cannot be reached by name here.
        if (StringUtils.isNumeric(idNameOrShortname)) {
            final Workflow workflow = this.getWorkflow(Long.valueOf(idNameOrShortname), requestContext, connection);
            Log.info("Found workflow with shortname '" + workflow.getName() + "' and ID '" + workflow.getId() + "'.");
            return workflow;
        }
        final WorkflowDao workflowDao = new WorkflowDao(requestContext, this.getDaoSettings());
        // The name search passes Boolean.TRUE and the organisation ID along with the name. When
        // several templates match, list order decides which one wins.
        final List workFlows = workflowDao.findTemplatesByName(idNameOrShortname, Boolean.TRUE, this.getOrgId(), connection);
        if (!workFlows.isEmpty()) {
            final Workflow workflow = (Workflow)workFlows.get(0);
            Log.info("Found workflow with shortname '" + workflow.getName() + "' and ID '" + workflow.getId() + "'.");
            return workflow;
        }
        return null;
    }
    
    /**
     * Decides which portfolio row the request works on. An explicit "portfolioid" wins. If files
     * were uploaded they are stored first, and when no ID was given the "portfolioid" from the
     * upload result is used. If there is still no ID, a new portfolio is created and its ID
     * returned. Example: no portfolioid and two files, where the upload creates the portfolio, so
     * its ID is used. Another: no files and template 42, which gives a new portfolio named after
     * template 42.
     */
    private final Long resolvePortfolioId(final Long templateId, final Long contextId, final Long presetId, final RequestContext requestContext, final Connection connection) throws SQLException, RestException, ServiceException {
        Long providedId = this.getLong(new String[] { "portfolioid" });
        final List portfolioDocs = this.getRequestParams().getFiles();
        if (!CollectionHelpers.isEmpty((Collection)portfolioDocs)) {
            // An optional "docpatternid" and the request's "documentPatterns" list are passed to
            // the upload, so uploaded files can be tied to document patterns before any step
            // exists.
            final String docPattern = this.getParameter(new String[] { "docpatternid" });
            Long docPatternId = null;
            if (docPattern != null) {
                docPatternId = parseLong(docPattern);
            }
            final Map portfolioDocsUploadResult = this.uploadPortfolioDocuments(templateId, providedId, presetId, contextId, docPatternId, portfolioDocs, MapUtil.getListOrNull(this.getRequestParamMap(), "documentPatterns"), requestContext, connection);
            if (providedId == null) {
                providedId = (Long)portfolioDocsUploadResult.get("portfolioid");
            }
        }
        // The fallback portfolio takes the template's name, or a generated ad hoc name when there
        // is no template. The session user name and organisation are passed along with the preset
        // and context.
        if (providedId == null) {
            String adhocWorkflowName;
            if (templateId != null) {
                adhocWorkflowName = this.getWorkflow(templateId, requestContext, connection).getName();
            }
            else {
                adhocWorkflowName = this.createAdhocWorkflowName(null, requestContext, connection);
            }
            return this.createPortfolio(adhocWorkflowName, presetId, contextId, this.session.getUserName(), this.getOrgId(), requestContext, connection).getId();
        }
        return providedId;
    }
    
    /**
     * Builds an unsaved portfolio object from request parameters and the organisation's workflow
     * config. createAdhocPortfolio then writes it over the existing row by ID. Any lookup that
     * names a missing context, email group or preset fails with HTTP 400 before anything is
     * written. Seal and starter-mail overrides fail with 489 when the config does not permit them.
     */
    protected WorkflPortfolio buildAdhocPortfolio(final Long contextId, final Long presetId, final RequestContext requestContext, final Connection connection) throws RestException, ServiceException, SQLException {
        final WorkflPortfolio portfolio = new WorkflPortfolio();
        final WorkflowConf conf = this.getWorkflowConf(this.getOrgId(), requestContext, connection);
        // The name may come from any of three parameter aliases. When none is given it stays
        // empty, and createAdhocPortfolio generates a name later.
        portfolio.setName(this.getParameter("portfolioname", "workflowname", "shortname"));
        final String startedByName = this.getParameter("portfoliostartername", "startedbyname");
        if (StringUtils.hasText(startedByName)) {
            portfolio.setStarterName(startedByName);
        }
        // A context and an email group exclude each other here. When a context ID is given, the
        // email group parameters are not read at all, and the context's name is stored next to its
        // ID.
        if (contextId != null) {
            final WorkflowContext workflowContext = this.getContextById(contextId, requestContext, connection);
            if (workflowContext == null) {
                throw new RestException("Could not find a context with ID '" + contextId + "'.", 400);
            }
            portfolio.setContextId(contextId);
            portfolio.setContextName(workflowContext.getName());
        }
        else {
            final String useEmailGroup = this.getParameter("emailgroup", "emailgroupid");
            final String useEmailGroupName = this.getParameter(new String[] { "emailgroupname" });
            Long emailGroupId = null;
            // A numeric email group parameter takes precedence over "emailgroupname". The numeric
            // form is parsed and checked for existence in the organisation. The name form is
            // resolved to its ID. If both are absent, no email group is set.
            if (useEmailGroup != null) {
                emailGroupId = parseLong(useEmailGroup);
                if (new EMailGroupManager(requestContext, this.getDaoSettings()).getEmailGroup(emailGroupId, this.getOrgId(), connection) == null) {
                    throw new RestException("Could not find an email group with ID '" + emailGroupId + "'.", 400);
                }
            }
            else if (StringUtils.hasText(useEmailGroupName)) {
                final EMailGroup group = new EMailGroupManager(requestContext, this.getDaoSettings()).getEmailGroupByShortName(useEmailGroupName, this.getOrgId(), connection);
                if (group == null) {
                    throw new RestException("Could not find an email group with name '" + useEmailGroupName + "'.", 400);
                }
                emailGroupId = group.getId();
            }
            if (emailGroupId != null) {
                portfolio.setEmailGroupId(emailGroupId);
            }
        }
        // A preset contributes its ID, settings and name. These are copied into the portfolio so
        // the preset's state at start time travels with it.
        if (presetId != null) {
            final WorkflowPreset preset = this.getPresetById(presetId, requestContext, connection);
            if (preset == null) {
                throw new RestException("Could not find a preset with ID '" + presetId + "'.", 400);
            }
            portfolio.setPresetId(preset.getId());
            portfolio.setPresetSettings(preset.getSettings());
            portfolio.setPresetName(preset.getName());
        }
        // When the parameter is absent, the organisation config default applies. When it is
        // present, Boolean.valueOf treats only "true" in any case as true, so "yes" or "1" give an
        // unordered portfolio.
        final String portfolioSettingIsOrdered = this.getParameter("isordered", "signerareordered");
        if (portfolioSettingIsOrdered == null) {
            portfolio.setOrdered(conf.getSignersOrdered());
        }
        else {
            portfolio.setOrdered(Boolean.valueOf(portfolioSettingIsOrdered));
        }
        final String portfolioSettingPdfOnly = this.getParameter(new String[] { "pdfonly" });
        if (portfolioSettingPdfOnly == null) {
            portfolio.setPdfOnly(conf.getPdfOnly());
        }
        else {
            portfolio.setPdfOnly(Boolean.valueOf(portfolioSettingPdfOnly));
        }
        final String description = this.getParameter(new String[] { "description" });
        if (StringUtils.hasText(description)) {
            portfolio.setDescription(description);
        }
        final String note = this.getParameter(new String[] { "note" });
        if (StringUtils.hasText(note)) {
            portfolio.setNote(note);
        }
        // Boolean.valueOf(null) is false, so a missing "noteedit" or "departmentedit" leaves the
        // field not editable.
        portfolio.setNoteEditable(Boolean.valueOf(this.getParameter(new String[] { "noteedit" })));
        final String department = this.getParameter(new String[] { "department" });
        if (StringUtils.hasText(department)) {
            portfolio.setDepartment(department);
        }
        portfolio.setDepartmentEditable(Boolean.valueOf(this.getParameter(new String[] { "departmentedit" })));
        final WorkflowConf workflowConf = this.getWorkflowConf(this.getOrgId(), requestContext, connection);
        // When "useworkflowsetting__seal" is explicitly false, the request's sealing value is
        // dropped and the config stays in charge. Otherwise a present value needs permission. HTTP
        // Basic sessions check the API override flag, and other sessions check the starter
        // override flag. Example: an API call with sealdocsatend=true while the API flag is
        // disabled fails with 489.
        final Boolean overrideSealingConf = this.getBoolean(new String[] { "useworkflowsetting__seal" });
        Boolean sealAtEnd = this.getBoolean(new String[] { "sealdocsatend" });
        if (Boolean.FALSE.equals(overrideSealingConf)) {
            sealAtEnd = null;
        }
        if (this.hasParameter("sealdocsatend") && sealAtEnd != null) {
            if (this.session.hasHttpBasicAuth()) {
                if (!workflowConf.isEnabled("signature_portal_api_overrides_seal_config")) {
                    throw new RestException("Cannot set value 'sealdocsatend' in API session. This must be allowed in the workflow config.", 489);
                }
            }
            else if (!workflowConf.isEnabled("workflow_starter_overrides_seal_config")) {
                throw new RestException("Cannot set value 'sealdocsatend' by workflow starter. This must be allowed in the workflow config.", 489);
            }
            portfolio.setSealDocsAtEnd(sealAtEnd);
        }
        // Sealing the protocol follows the same rule as sealing documents. It is switched off by
        // the same "useworkflowsetting__seal" parameter and guarded by the same two seal override
        // flags.
        Boolean sealProtocolAtEnd = this.getBoolean(new String[] { "sealprotclatend" });
        if (Boolean.FALSE.equals(overrideSealingConf)) {
            sealProtocolAtEnd = null;
        }
        if (this.hasParameter("sealprotclatend") && sealProtocolAtEnd != null) {
            if (this.session.hasHttpBasicAuth()) {
                if (!workflowConf.isEnabled("signature_portal_api_overrides_seal_config")) {
                    throw new RestException("Cannot set value 'sealprotclatend' in API session. This must be allowed in the workflow config.", 489);
                }
            }
            else if (!workflowConf.isEnabled("workflow_starter_overrides_seal_config")) {
                throw new RestException("Cannot set value 'sealprotclatend' by workflow starter. This must be allowed in the workflow config.", 489);
            }
            portfolio.setSealProtocolAtEnd(sealProtocolAtEnd);
        }
        // Informing the starter at the end uses its own switch parameter and its own pair of
        // override flags. It is separate from sealing, so a session may be allowed one override
        // and refused the other.
        final Boolean overrideWflStarterMailConf = this.getBoolean(new String[] { "useworkflowsetting__wflstarter" });
        Boolean informWflStarterAtEnd = this.getBoolean(new String[] { "informwlfstrtatend" });
        if (Boolean.FALSE.equals(overrideWflStarterMailConf)) {
            informWflStarterAtEnd = null;
        }
        if (this.hasParameter("informwlfstrtatend") && informWflStarterAtEnd != null) {
            if (this.session.hasHttpBasicAuth()) {
                if (!workflowConf.isEnabled("signature_portal_api_overrides_wrflstarter_mail_config")) {
                    throw new RestException("Cannot set value 'informwlfstrtatend' in API session. This must be allowed in the workflow config.", 489);
                }
            }
            else if (!workflowConf.isEnabled("workflow_starter_overrides_wrflstarter_mail_config")) {
                throw new RestException("Cannot set value 'informwlfstrtatend' by workflow starter. This must be allowed in the workflow config.", 489);
            }
            portfolio.setInformStarterAtEnd(informWflStarterAtEnd);
        }
        // Boolean.parseBoolean returns false for a missing or unrecognised value, so signature
        // positions are chosen by the signer only when the parameter is "true".
        portfolio.setSigPosBySigner(Boolean.valueOf(Boolean.parseBoolean(this.getParameter(new String[] { "sigposbysigner" }))));
        // The document limits are skipped when empty. A value that is not an integer, such as
        // "abc", is reported as an invalid value of that parameter. prepareAdhocStart later
        // compares these limits with the uploaded document count.
        final String minNrDocsStr = this.getParameter(new String[] { "minnumofdocs" });
        if (!StringUtils.isEmpty(minNrDocsStr)) {
            try {
                portfolio.setMinNumOfDocs(Integer.valueOf(minNrDocsStr));
            }
            catch (Exception e) {
                throw this.invalidParameterValueException("minnumofdocs", e);
            }
        }
        final String maxNrDocsStr = this.getParameter(new String[] { "maxnumofdocs" });
        if (!StringUtils.isEmpty(maxNrDocsStr)) {
            try {
                portfolio.setMaxNumOfDocs(Integer.valueOf(maxNrDocsStr));
            }
            catch (Exception e) {
                throw this.invalidParameterValueException("maxnumofdocs", e);
            }
        }
        return portfolio;
    }
    
    /**
     * Both IDs must be set, because startFromTemplate updates an existing portfolio from an
     * existing template. The template's steps are loaded here and passed on together with the
     * request's "steps" and "forms" lists, so API step maps line up with template steps by
     * position.
     */
    private final void createPortfolioFromTemplate(final Long workflowId, final Long workflPortfolioId, final Long contextId, final Long presetId, final RequestContext requestContext, final Connection connection) throws ServiceException, SQLException, RestException {
        if (workflowId == null) {
            throw new NullPointerException("Cannot create workflow portfolio from template. Workflow template ID is null");
        }
        if (workflPortfolioId == null) {
            throw new NullPointerException("Cannot create workflow portfolio from template. Portfolio ID is null");
        }
        final Map<String, Object> requestMap = this.getRequestParamMap();
        final List<Map<String, Object>> forms = MapUtils.getMapList(requestMap, "forms");
        this.startFromTemplate(workflowId, workflPortfolioId, contextId, presetId, new WorkflowStepDao(requestContext, this.getDaoSettings()).findByWorkflowId(workflowId, connection), MapUtils.getMapList(requestMap, "steps"), forms, requestMap, requestContext, connection);
    }
    
    /**
     * Turns the pre-created row into an ad hoc portfolio. It overwrites the row with request
     * settings, adds managers, observers and closures, creates and configures steps, applies
     * filled forms, properties and metadata, and finally validates and activates through
     * prepareAdhocStart. The row must exist, so a null ID fails before any database work.
     */
    private final void createAdhocPortfolio(final Long workflPortfolioId, final Long contextId, final Long presetId, final RequestContext requestContext, final Connection connection) throws ServiceException, RestException, SQLException {
        if (workflPortfolioId == null) {
            throw new NullPointerException("Cannot create adhoc workflow portfolio. Portfolio ID is null");
        }
        final WorkflPortfolio adhocWorkflPortfolio = this.buildAdhocPortfolio(contextId, presetId, requestContext, connection);
        // isNotTrue covers both null and false. Every portfolio without a preset therefore needs
        // the createWorkflow data access right, while a preset-based one skips this check.
        if (BooleanUtils.isNotTrue(adhocWorkflPortfolio.hasPreset())) {
            this.checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow", requestContext, connection);
        }
        // The generated name is derived with the portfolio ID. The uniqueness check below sees
        // this generated name and not an empty one.
        if (StringUtils.isEmpty(adhocWorkflPortfolio.getName())) {
            final String adhocWorkflowName = this.createAdhocWorkflowName(workflPortfolioId, requestContext, connection);
            Log.info("Created workflow name for temporary workflow '" + adhocWorkflowName + "'.");
            adhocWorkflPortfolio.setName(adhocWorkflowName);
        }
        final PortfolioFinder workFlPortfolioFinder = new PortfolioFinder(requestContext, this.getDaoSettings());
        final WorkflowConf workflowConf = this.getWorkflowConf(this.getOrgId(), requestContext, connection);
        // With unique names enabled in the config, any existing portfolio of the organisation with
        // this name rejects the request with a translated 400. The message has "%name%" replaced
        // by the name.
        if (BooleanUtils.isTrue(workflowConf.getUniqueNames()) && workFlPortfolioFinder.countByName(adhocWorkflPortfolio.getName(), this.getOrgId(), connection) > 0L) {
            final Map<String, String> substitutes = new HashMap<String, String>();
            substitutes.put("%name%", adhocWorkflPortfolio.getName());
            throw new RestException(this.translate("80000878", substitutes), 400);
        }
        // The update uses a search pattern holding just the ID, so it must touch exactly one row.
        // Zero means the portfolio vanished, and more than one is reported as a server error.
        final WorkflPortfolio searchWorkFl = new WorkflPortfolio();
        searchWorkFl.setId(workflPortfolioId);
        long result;
        try {
            result = workFlPortfolioFinder.update(adhocWorkflPortfolio, searchWorkFl, connection);
        }
        catch (DatabaseException e) {
            throw serverErrorWithCauseException("Cannot update adhoc workflow portfolio", e);
        }
        if (result != 1L) {
            throw serverErrorException("Could not update the portfolio. Updated " + result + " instances in database with ID '" + workflPortfolioId + "'.");
        }
        final Map<String, Object> requestMap = this.getRequestParamMap();
        this.setManagers(workflPortfolioId, this.getUserIds(MapUtils.getMapList(this.getRequestParamMap(), "portfoliomanagers")), false, requestContext, connection);
        this.setObservers(workflPortfolioId, this.getUserIds(MapUtils.getMapList(this.getRequestParamMap(), "portfolioobservers")), false, requestContext, connection);
        this.setClosures(workflPortfolioId, MapUtils.getMapList(this.getRequestParamMap(), "closures"), false, requestContext, connection);
        final List<Map<String, Object>> wflPfSteps = MapUtils.getMapList(requestMap, "steps");
        final List<Map<String, Object>> forms = MapUtils.getMapList(requestMap, "forms");
        // Steps have to be created before applyAdhocStepSettings configures them. They are then
        // reloaded from the database so prepareAdhocStart sees the stored step IDs and not the
        // request maps.
        this.createAdhocSteps(workflPortfolioId, wflPfSteps, forms, requestMap, requestContext, connection);
        this.applyAdhocStepSettings(workflPortfolioId, wflPfSteps, forms, requestMap, false, true, requestContext, connection);
        final List<WorkflPfStep> portfolioSteps = new WflPfStepDao(requestContext, this.getDaoSettings()).findByPortfolioId(workflPortfolioId, connection);
        final Map<String, Object> filledForms = MapUtils.getMapByFirstKey(requestMap, new String[] { "filledForms" });
        // The portfolio is fetched again after the update, so filled forms are applied against the
        // stored settings rather than the unsaved object built above.
        this.applyFilledForms(this.fetchPortfolio(workflPortfolioId, false, requestContext, connection), true, false, false, false, filledForms, requestContext, connection);
        this.savePortfolioProperties(workflPortfolioId, requestContext, connection);
        this.saveMetadata(MapUtils.getMapList(this.getRequestParamMap(), "metadata"), workflPortfolioId, this.getOrgId(), requestContext, connection);
        // Auto seal positions from "autosealpos" are read only if this session may override the
        // seal config. Otherwise they are ignored without error and prepareAdhocStart receives
        // null.
        boolean sealOverrideAllowed;
        if (this.session.hasHttpBasicAuth()) {
            sealOverrideAllowed = workflowConf.isEnabled("signature_portal_api_overrides_seal_config");
        }
        else {
            sealOverrideAllowed = workflowConf.isEnabled("workflow_starter_overrides_seal_config");
        }
        Map<String, Object> autoSealPos = null;
        if (sealOverrideAllowed) {
            Log.info("Workflow portfolio starter is allowed to override the seal config. Check for auto seal signature positions.");
            autoSealPos = MapUtils.getMapByFirstKey(this.getRequestParamMap(), new String[] { "autosealpos" });
        }
        else {
            Log.info("Workflow portfolio starter is not allowed to override the seal config. Do not check auto seal signature positions.");
        }
        this.prepareAdhocStart(workflPortfolioId, portfolioSteps, wflPfSteps, autoSealPos, requestContext, connection);
    }
    
    /**
     * Deletion needs at least one path segment holding the template IDs. If that segment cannot be
     * parsed into IDs, the response is 400 naming the REST URL. A request without segments is
     * rejected as a method that is not allowed.
     */
    @Override
    protected void handleDelete(final RequestContext requestContext, final Connection connection) throws SQLException, ServiceException, RestException {
        if (this.getPathParamCount() > 0) {
            final Long[] seceralWorkflowIds = this.getPathParamLongs(0);
            if (seceralWorkflowIds == null) {
                throw new RestException("Could not get IDs from url parameter in REST url '" + this.getRestUrl() + "'.", 400);
            }
            this.deleteWorkflowsById(seceralWorkflowIds, requestContext, connection);
            return;
        }
        throw this.methodNotAllowedException();
    }
    
    /**
     * The deleteWorkflow data access check runs before any ID is looked at. Templates that are not
     * both temporary and deletable are skipped without error. Example: for IDs 5 and 9, where 9 is
     * a saved template, only 5 is marked deleted and the call still succeeds.
     */
    private final void deleteWorkflowsById(final Long[] workFlowIds, final RequestContext requestContext, final Connection connection) throws RestException, ServiceException, SQLException {
        this.checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow", requestContext, connection);
        if (workFlowIds != null) {
            final WorkflowDao workflowDao = new WorkflowDao(requestContext, this.getDaoSettings());
            final Long mandatorId = this.getOrgId();
            for (final Long workflowId : workFlowIds) {
                final Workflow workflow = this.getWorkflow(workflowId, requestContext, connection);
                if (workflow.isTemporary() && workflow.isDeletable()) {
                    workflowDao.markDeleted(workflowId, mandatorId, connection);
                }
            }
        }
    }
    
    /**
     * Details use the same converter as the list but pass false instead of true for its flag.
     */
    private final Map<String, Object> getWorkflowDetails(final Long workFlowId, final RequestContext requestContext, final Connection connection) throws SQLException, ServiceException, RestException {
        this.checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails", requestContext, connection);
        return this.workflowToMap(this.getWorkflow(workFlowId, requestContext, connection), false, requestContext, connection);
    }
    
    /**
     * A "portfoliostatus" parameter switches to the list of templates that have portfolios in that
     * status, under its own access right. Integer.parseInt throws on a non-numeric status. Without
     * the parameter, all non-deleted, non-temporary templates of the organisation are returned in
     * a HashMap keyed by the ID string, so the order of entries is not defined.
     */
    private final Map<String, Object> getWorkflowList(final RequestContext requestContext, final Connection connection) throws RestException, SQLException, ServiceException {
        if (this.hasAnyParameter(new String[] { "portfoliostatus" })) {
            this.checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", requestContext, connection);
            return this.getUnstartedWorkflowList(Integer.parseInt(this.getParameter(new String[] { "portfoliostatus" })), this.getOrgId(), requestContext, connection);
        }
        this.checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList", requestContext, connection);
        final Workflow workflByTemplate = new Workflow();
        workflByTemplate.setDeleted(Boolean.FALSE);
        workflByTemplate.setTemporary(Boolean.FALSE);
        workflByTemplate.setMandatorId(this.getOrgId());
        final List workFlows = new WorkflowDao(requestContext, this.getDaoSettings()).findByExample(workflByTemplate, connection);
        final Map<String, Object> workFlowList = new HashMap<String, Object>();
        for (final Workflow workflow : (List<Workflow>)workFlows) {
            workFlowList.put(workflow.getId().toString(), this.workflowToMap(workflow, true, requestContext, connection));
        }
        return workFlowList;
    }
    
    /**
     * Selects the organisation's non-deleted, non-temporary templates whose ID matches the
     * workflowId of portfolios with the given status. It does this with a nested query-by-example
     * pattern that the exception text names an IN pattern. Each entry is the usual template map
     * plus "workflpfstatusid" carrying the requested status.
     */
    private final Map<String, Object> getUnstartedWorkflowList(final int portfolioStatus, final Long mandatorId, final RequestContext requestContext, final Connection connection) throws RestException, SQLException, ServiceException {
        final Integer statusId = portfolioStatus;
        final WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setWorkflowId(Long.valueOf(1L));
        final WorkflPortfolio searchWorkFl = new WorkflPortfolio();
        searchWorkFl.setStatusId(statusId);
        searchWorkFl.setMandatorId(mandatorId);
        searchWorkFl.setJoinPattern(portfolio);
        searchWorkFl.setEntityName("WorkflPortfolio");
        final Workflow workflByTemplate = new Workflow();
        workflByTemplate.setDeleted(Boolean.FALSE);
        workflByTemplate.setTemporary(Boolean.FALSE);
        workflByTemplate.setMandatorId(mandatorId);
        try {
            workflByTemplate.setQueryPattern("workflowId", 12, searchWorkFl);
        }
        catch (DatabaseException e) {
            throw new RestException("Cannot set QBEPattern.IN in workflow pattern: " + e.getMessage(), e);
        }
        final List workFlows = new WorkflowDao(requestContext, this.getDaoSettings()).findByExample(workflByTemplate, connection);
        final Map<String, Object> workFlowList = new HashMap<String, Object>();
        for (final Workflow workflow : (List<Workflow>)workFlows) {
            final Map<String, Object> workFlowDetails = this.workflowToMap(workflow, true, requestContext, connection);
            workFlowDetails.put("workflpfstatusid", statusId);
            workFlowList.put(workflow.getId().toString(), workFlowDetails);
        }
        return workFlowList;
    }
    
    /**
     * Stores optional request values as named portfolio properties for the organisation. Partner
     * number, contract number and info are written only when they have text. Any of the five
     * redirect parameters turns redirect on. Example: only redirectUrl is given, so the Url, a
     * Timeout of "10" and Enabled "true" are written.
     */
    private final void savePortfolioProperties(final Long workFlPortfolioId, final RequestContext requestContext, final Connection connection) throws RestException, ServiceException, SQLException {
        final PortfolioPropertyDao pwfdao = new PortfolioPropertyDao(requestContext, this.getDaoSettings());
        final Long mandatorId = this.getOrgId();
        final String partnerNumber = this.getParameter("partnerNumber", "partnernumber");
        if (StringUtils.hasText(partnerNumber)) {
            pwfdao.setProperty(workFlPortfolioId, "partnerNumber", partnerNumber, mandatorId, connection);
        }
        final String contractNumber = this.getParameter("contractNumber", "contractnumber");
        if (StringUtils.hasText(contractNumber)) {
            pwfdao.setProperty(workFlPortfolioId, "contractNumber", contractNumber, mandatorId, connection);
        }
        final String infoData = this.getParameter(new String[] { "portfolioinfo" });
        if (StringUtils.hasText(infoData)) {
            pwfdao.setProperty(workFlPortfolioId, "infoData", infoData, mandatorId, connection);
        }
        boolean redirect = false;
        final String redirectUrl = this.getParameter("redirectUrl", "redirecturl");
        // Constructing ConfigLookup serves purely to validate the URL: a MalformedURLException
        // becomes a RestException before the property is written. A bad decline URL fails after a
        // valid redirect URL has already been stored on the same connection.
        if (redirectUrl != null) {
            redirect = true;
            try {
                new ConfigLookup(redirectUrl);
                pwfdao.setProperty(workFlPortfolioId, "redirectToApplicationAtWorkflowEnd.Url", redirectUrl, mandatorId, connection);
            }
            catch (MalformedURLException e) {
                Log.error(e, "The redirect url is malformed");
                throw new RestException("The redirect url is malformed: " + e.getMessage());
            }
        }
        final String declineUrl = this.getParameter("redirectDeclineUrl", "redirectdeclineurl");
        if (declineUrl != null) {
            redirect = true;
            try {
                new ConfigLookup(declineUrl);
                pwfdao.setProperty(workFlPortfolioId, "redirectToApplicationAtWorkflowEnd.DeclineUrl", declineUrl, mandatorId, connection);
            }
            catch (MalformedURLException e) {
                Log.error(e, "The redirect decline url is malformed");
                throw new RestException("The redirect decline url is malformed: " + e.getMessage());
            }
        }
        // Name and message are tested for null, not for text. An empty value therefore still
        // stores an empty property and still enables redirect.
        final String redirectName = this.getParameter("redirectName", "redirectname");
        if (redirectName != null) {
            redirect = true;
            pwfdao.setProperty(workFlPortfolioId, "redirectToApplicationAtWorkflowEnd.Name", redirectName, mandatorId, connection);
        }
        final String redirectMessage = this.getParameter("redirectMessage", "redirectmessage");
        if (redirectMessage != null) {
            redirect = true;
            pwfdao.setProperty(workFlPortfolioId, "redirectToApplicationAtWorkflowEnd.Message", redirectMessage, mandatorId, connection);
        }
        // An explicit timeout is stored as given. When some other redirect value was set but no
        // timeout was, 10 is stored so a redirect is never enabled without a timeout.
        final Long timeout = this.getLong("redirectTimeout", "redirecttimeout");
        if (timeout != null) {
            redirect = true;
            pwfdao.setProperty(workFlPortfolioId, "redirectToApplicationAtWorkflowEnd.Timeout", timeout.toString(), mandatorId, connection);
        }
        else if (redirect) {
            pwfdao.setProperty(workFlPortfolioId, "redirectToApplicationAtWorkflowEnd.Timeout", Long.valueOf(10L).toString(), mandatorId, connection);
        }
        if (redirect) {
            pwfdao.setProperty(workFlPortfolioId, "redirectToApplicationAtWorkflowEnd.Enabled", Boolean.TRUE.toString(), mandatorId, connection);
        }
    }
    
    /**
     * Pairs each API step map with the portfolio step at the same position and builds signature
     * annotations and document access for it. It fails with 409 if a document to be signed is set
     * invisible for that step, and then saves the step settings. More maps than steps fails with a
     * ServiceException. Example: three maps against two steps fail on the third.
     */
    private final void insertStepSignaturePositions(final Long workFlowId, final List<Map<String, Object>> wflPfApiStepMaps, final List<WorkflPfStep> wflPfSteps, final Map<Long, Long> workflDocumentIds, final List<Map<String, Object>> forms, final boolean binaryDataCheckRequired, final Map<String, Object> requestMap, final RequestContext requestContext, final Connection connection) throws RestException, ServiceException, SQLException {
        Log.debug("Insert portfolio step signature positions for portfolio width ID '" + workFlowId + "'.");
        if (!CollectionHelpers.isEmpty((Collection)wflPfApiStepMaps)) {
            // The name-to-ID map covers the documents stored for this portfolio at this point.
            // Request maps that refer to documents by file name are resolved through it.
            final Map docNameDocIdMapping = new WorkflDocumentDao(requestContext, this.getDaoSettings()).getDocumentNameMap(workFlowId, connection);
            final WorkflPortfolio wflPortfolio = this.loadPortfolio(workFlowId, requestContext, connection);
            int wflPfStepIndex = 0;
            for (final Map<String, Object> wflPfStepMap : wflPfApiStepMaps) {
                if (wflPfStepIndex > wflPfSteps.size() - 1) {
                    throw new ServiceException("Error while starting workflow. Reason: More steps were defined in the request than are configured in the workflow template.");
                }
                final boolean isManagedWorkFl = false;
                final WorkflPfStep wflPfStep = wflPfSteps.get(wflPfStepIndex);
                final List sigAnnotaions = this.createSignatureAnnotations(wflPfStep, workFlowId, wflPfStepMap, docNameDocIdMapping, workflDocumentIds, isManagedWorkFl, requestContext, connection);
                final Map accessMap = this.createDocAccess(wflPfStep, workFlowId, wflPfStepMap, docNameDocIdMapping, requestContext, connection);
                // The visibility check needs both annotations and an access map. An annotation
                // without a document ID, or a document with no access entry, passes. Only an
                // explicit visible=false blocks signing.
                if (!CollectionHelpers.isEmpty((Collection)sigAnnotaions) && !CollectionHelpers.isEmpty(accessMap)) {
                    for (final WflPfDocSigAnnot sigAnnotation : (List<WflPfDocSigAnnot>)sigAnnotaions) {
                        if (sigAnnotation.getDocumentId() != null) {
                            final WorkflPfDocAccess docAccess = (WorkflPfDocAccess)accessMap.get(sigAnnotation.getDocumentId());
                            if (docAccess != null && Boolean.FALSE.equals(docAccess.getVisible())) {
                                final WorkflDocument doc = this.getDocument(sigAnnotation.getDocumentId(), false, requestContext, connection);
                                throw new RestException("The document '" + doc.getDisplayName() + "' with ID '" + sigAnnotation.getDocumentId() + "' shall be signed but is set invisible. The user cannot sign the document.", 409);
                            }
                        }
                    }
                }
                // Settings are saved after the visibility check, so a step that would ask for an
                // invisible signature leaves no new settings behind.
                this.saveStepSettings(wflPfStep, wflPortfolio, wflPfStepMap, docNameDocIdMapping, forms, requestMap, binaryDataCheckRequired, false, true, false, requestContext, connection);
                ++wflPfStepIndex;
            }
        }
    }
    
    /**
     * Reads the "placeholder" list of each API step map and assigns each entry to the portfolio
     * step at the same position. The step list must be at least as long as the map list whenever a
     * later map carries placeholders. Steps without placeholders are only logged.
     */
    private final void setPlaceholders(final Long workFlowId, final List<Map<String, Object>> wflPfApiStepMaps, final List<WorkflPfStep> wflPfSteps, final RequestContext requestContext, final Connection connection) throws RestException, SQLException, ServiceException {
        if (!CollectionHelpers.isEmpty((Collection)wflPfApiStepMaps)) {
            int wflPfStepIndex = 0;
            for (final Map<String, Object> wflPfStepMap : wflPfApiStepMaps) {
                final List placeholderList = MapUtils.getMapList(wflPfStepMap, "placeholder");
                if (!CollectionHelpers.isEmpty((Collection)placeholderList)) {
                    for (final Map placeholderMap : (List<Map>)placeholderList) {
                        final WorkflPfStep wflPf = wflPfSteps.get(wflPfStepIndex);
                        final String type = (String)placeholderMap.get("signer_type");
                        final String fullName = (String)placeholderMap.get("name");
                        final String firstName = (String)placeholderMap.get("firstname");
                        final String lastName = (String)placeholderMap.get("lastname");
                        final String title = (String)placeholderMap.get("title");
                        final String userName = this.getPlaceholderUserName(placeholderMap);
                        String card = this.getPlaceholderCard(placeholderMap);
                        // An external placeholder without a card uses the full name as its card.
                        // For example, an entry with signer_type "External", name "A. Signer" and
                        // no card gets the card "A. Signer".
                        if (type.equalsIgnoreCase("external") && StringUtils.isEmpty(card)) {
                            card = fullName;
                        }
                        // Validation runs against the target step before the assignment object is
                        // built, so an invalid entry stops the loop before it is assigned.
                        this.validatePlaceholder(wflPf, placeholderMap, requestContext, connection);
                        final String placeholderId = (String)placeholderMap.get("placeholder_name");
                        final PlaceholderAssignment wflPfPh = new PlaceholderAssignment();
                        wflPfPh.setPlaceholderName(placeholderId);
                        wflPfPh.setName(fullName);
                        wflPfPh.setSignerType(type);
                        wflPfPh.setTitle(title);
                        wflPfPh.setFirstName(firstName);
                        wflPfPh.setLastName(lastName);
                        wflPfPh.setCard(card);
                        wflPfPh.setUserName(userName);
                        this.assignPlaceholder(wflPf, workFlowId, wflPfPh, requestContext, connection);
                    }
                }
                else {
                    Log.info("No placeholder to set in workflow step " + wflPfStepIndex);
                }
                ++wflPfStepIndex;
            }
        }
    }
    
    /**
     * Starts a portfolio from a template. It applies forms and properties, overwrites the
     * portfolio row with template settings, checks document limits, commits, re-indexes uploaded
     * documents and validates every template step's signers. It then copies closures, steps and
     * template documents, inserts signature positions, activates the portfolio, and finally
     * resolves placeholders and sends invitations.
     */
    private final void startFromTemplate(final Long templateId, final Long portfolioId, final Long contextId, final Long presetId, final List<WorkflowStep> wflSteps, final List<Map<String, Object>> wflPfApiStepMaps, final List<Map<String, Object>> forms, final Map<String, Object> requestMap, final RequestContext requestContext, final Connection connection) throws ServiceException, SQLException, RestException {
        if (portfolioId == null) {
            throw new RestException("Workflow with ID '" + templateId + "' shall be started but no portfolio is known. Portfolio ID is null.", 400);
        }
        final Workflow workflow = this.getWorkflow(templateId, requestContext, connection);
        final Long mandatorId = this.getOrgId();
        final WorkflowConf workflowConf = this.getWorkflowConf(mandatorId, requestContext, connection);
        List<WorkflowStep> workFlSteps = wflSteps;
        // Callers may pass no steps, in which case they are loaded from the template. A template
        // that still has no steps is a 500, because no portfolio step could be created.
        if (workFlSteps == null || workFlSteps.isEmpty()) {
            workFlSteps = new WorkflowStepDao(requestContext, this.getDaoSettings()).findByWorkflowId(templateId, connection);
        }
        if (CollectionHelpers.isEmpty((Collection)workFlSteps)) {
            throw new RestException("Workflow does not have any steps.", 500);
        }
        final WorkflPortfolio wflPortfolio = this.loadPortfolio(portfolioId, requestContext, connection);
        // The binary data check flag is true for filled forms here and is also passed on to
        // saveStepSettings through insertStepSignaturePositions.
        final boolean binaryDataCheckRequired = true;
        final Map<String, Object> filledForms = MapUtils.getMapByFirstKey(requestMap, new String[] { "filledForms" });
        this.applyFilledForms(wflPortfolio, false, false, false, binaryDataCheckRequired, filledForms, requestContext, connection);
        this.savePortfolioProperties(portfolioId, requestContext, connection);
        // hasParameter is used here, so an empty "customemailpattern" is still saved. Any database
        // or service failure while saving becomes a 500 with a generic message after logging.
        if (this.hasParameter("customemailpattern")) {
            final String customMailPattern = this.getParameter(new String[] { "customemailpattern" });
            try {
                new CustomEmailPatternDao(requestContext, this.getDaoSettings()).savePattern(customMailPattern, portfolioId, connection);
            }
            catch (DatabaseException | ServiceException | SQLException e) {
                Log.error(e);
                throw new RestException("Failed to add the provided custom email pattern into the database!", 500);
            }
        }
        // Template documents are filtered before counting, so dropped templates do not count
        // towards the document limits below.
        final List<WorkflDocTmplt> wflDocTmplts = this.getTemplateDocuments(workflow, requestContext, connection);
        // The update pattern collects only the values to write over the pre-created row. Ordering,
        // signature position mode and email group come from the template. Note and name come from
        // the request when they have text and otherwise from the template.
        final WorkflPortfolio wflPortfolioForUpdate = new WorkflPortfolio();
        wflPortfolioForUpdate.setWorkflowId(workflow.getId());
        wflPortfolioForUpdate.setOrdered(workflow.isOrdered());
        wflPortfolioForUpdate.setSigPosBySigner(workflow.getSigPosBySigner());
        // When the session may not override the starter mail config, the template's value is not
        // copied and the field is set to null instead. The same rule applies to the two seal
        // values below.
        boolean starterMailOverrideAllowed;
        if (this.session.hasHttpBasicAuth()) {
            starterMailOverrideAllowed = workflowConf.isEnabled("signature_portal_api_overrides_wrflstarter_mail_config");
        }
        else {
            starterMailOverrideAllowed = workflowConf.isEnabled("workflow_starter_overrides_wrflstarter_mail_config");
        }
        if (starterMailOverrideAllowed) {
            wflPortfolioForUpdate.setInformStarterAtEnd(workflow.getInformStarterAtEnd());
        }
        else {
            wflPortfolioForUpdate.setInformStarterAtEnd((Boolean)null);
        }
        boolean sealOverrideAllowed;
        if (this.session.hasHttpBasicAuth()) {
            sealOverrideAllowed = workflowConf.isEnabled("signature_portal_api_overrides_seal_config");
        }
        else {
            sealOverrideAllowed = workflowConf.isEnabled("workflow_starter_overrides_seal_config");
        }
        if (sealOverrideAllowed) {
            wflPortfolioForUpdate.setSealDocsAtEnd(workflow.getSealDocsAtEnd());
            wflPortfolioForUpdate.setSealProtocolAtEnd(workflow.getSealProtocolAtEnd());
        }
        else {
            wflPortfolioForUpdate.setSealDocsAtEnd((Boolean)null);
            wflPortfolioForUpdate.setSealProtocolAtEnd((Boolean)null);
        }
        wflPortfolioForUpdate.setEmailGroupId(workflow.getEmailGroupId());
        final String note = this.getParameter(new String[] { "note" });
        if (StringUtils.hasText(note)) {
            wflPortfolioForUpdate.setNote(note);
        }
        else {
            wflPortfolioForUpdate.setNote(workflow.getNote());
        }
        final String startedByName = this.getParameter("portfoliostartername", "startedbyname");
        if (StringUtils.hasText(startedByName)) {
            wflPortfolioForUpdate.setStarterName(startedByName);
        }
        final String workFlowName = this.getParameter("portfolioname", "workflowname");
        if (StringUtils.hasText(workFlowName)) {
            wflPortfolioForUpdate.setName(workFlowName);
        }
        else {
            wflPortfolioForUpdate.setName(workflow.getName());
        }
        // A context may come from the request or the template. If both are given they must be
        // equal. Example: request 3 with template 5 fails, while request null with template 5 uses
        // context 5. The stored context name is the context's title here, whereas the ad hoc path
        // stores its name.
        if (contextId != null || workflow.getContextId() != null) {
            if (contextId != null && workflow.getContextId() != null && !contextId.equals(workflow.getContextId())) {
                throw new RestException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
            }
            final WorkflowContext context = this.getContextById((contextId != null) ? contextId : workflow.getContextId(), requestContext, connection);
            if (context != null) {
                wflPortfolioForUpdate.setContextId(context.getId());
                wflPortfolioForUpdate.setContextName(context.getTitle());
            }
        }
        if (workflow.getContextId() != null) {
            if (contextId != null && workflow.getContextId() != null && !contextId.equals(workflow.getContextId())) {
                throw new RestException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
            }
            final WorkflowContext context = this.getContextById((contextId != null) ? contextId : workflow.getContextId(), requestContext, connection);
            if (context != null) {
                wflPortfolioForUpdate.setContextId(context.getId());
                wflPortfolioForUpdate.setContextName(context.getTitle());
            }
        }
        // Presets follow the same rule: a request preset and a template preset must agree. The
        // preset found contributes its ID, settings and name.
        if (presetId != null || workflow.getPresetId() != null) {
            if (presetId != null && workflow.getPresetId() != null && !presetId.equals(workflow.getPresetId())) {
                throw new RestException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
            }
            final WorkflowPreset preset = this.getPresetById((presetId != null) ? presetId : workflow.getPresetId(), requestContext, connection);
            if (preset != null) {
                wflPortfolioForUpdate.setPresetId(preset.getId());
                wflPortfolioForUpdate.setPresetSettings(preset.getSettings());
                wflPortfolioForUpdate.setPresetName(preset.getName());
            }
        }
        // As in the ad hoc path, the update is keyed by ID alone, and exactly one updated row is
        // required.
        final WorkflPortfolio wflPortfolioSearch = new WorkflPortfolio();
        wflPortfolioSearch.setId(wflPortfolio.getId());
        final PortfolioFinder wflPfFinder = new PortfolioFinder(requestContext, this.getDaoSettings());
        long result;
        try {
            result = wflPfFinder.update(wflPortfolioForUpdate, wflPortfolioSearch, connection);
        }
        catch (DatabaseException e) {
            throw serverErrorWithCauseException("Could not update the portfolio name for portfolio with ID '" + wflPortfolio.getId() + "'", e);
        }
        if (result != 1L) {
            throw serverErrorException("Could not update the portfolio name. Updated " + result + " instances in database with ID '" + wflPortfolio.getId() + "'.");
        }
        // The portfolio is re-read after the update, so the status change and all later copying
        // use the stored name, context and preset.
        final WorkflPortfolio wflPortfolioNew = this.fetchPortfolio(portfolioId, false, requestContext, connection);
        this.setPortfolioStatus(wflPortfolioNew, 1);
        final WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, this.getDaoSettings());
        final WorkflDocPatternDao docPatternDao = new WorkflDocPatternDao(requestContext, this.getDaoSettings());
        final WflDocSigAnnotDao docSigAnnotDao = new WflDocSigAnnotDao(requestContext, this.getDaoSettings());
        final WorkflowStepSignerDao stepSignerDao = new WorkflowStepSignerDao(requestContext, this.getDaoSettings());
        // The limits count template documents plus uploaded documents, and a limit of 0 or less
        // turns that check off. Example: two templates and one upload give 3, so a minimum of 4
        // fails and a maximum of 2 fails, both with 400.
        final List uploadedWorkFlowDocs = documentDao.getDocuments(wflPortfolioNew.getId(), false, connection);
        final int uploadedDocumentCount = (uploadedWorkFlowDocs != null) ? uploadedWorkFlowDocs.size() : 0;
        final int templateDocumentCount = wflDocTmplts.size();
        final int totalDocumentCount = templateDocumentCount + uploadedDocumentCount;
        if (workflow.getMinNumOfDocs() != null) {
            final long minDocs = workflow.getMinNumOfDocs().intValue();
            if (minDocs > 0L && minDocs > totalDocumentCount) {
                throw new RestException("Cannot start signature workflow. Not enough documents uploaded in the portfolio with ID '" + wflPortfolioNew.getId() + "'. Min " + minDocs + " documents required.", 400);
            }
        }
        if (workflow.getMaxNumOfDocs() != null) {
            final long maxNrDocs = workflow.getMaxNumOfDocs().intValue();
            if (maxNrDocs > 0L && maxNrDocs < totalDocumentCount) {
                throw new RestException("Cannot start signature workflow. To many documents in the portfolio with ID '" + wflPortfolioNew.getId() + "'. Max " + maxNrDocs + " documents allowed.", 400);
            }
        }
        // The PDF rule here looks only at uploaded file extensions. Template documents are checked
        // later by their leading bytes in copyTemplateDocuments.
        if (workflow.isPdfOnly() && uploadedWorkFlowDocs != null) {
            for (final WorkflDocument doc : (List<WorkflDocument>)uploadedWorkFlowDocs) {
                if (!FileNameUtil.hasExtension(doc.getFileName(), new String[] { ".pdf" })) {
                    throw new RestException("Cannot start signature workflow. Only pdf documents are allowed but portfolio document '" + doc.getFileName() + "' is not a pdf document.", 400);
                }
            }
        }
        // Committing a ManagedConnection makes the portfolio update and status permanent at this
        // point. A later failure in signer validation or copying does not undo them.
        if (connection instanceof ManagedConnection) {
            ((ManagedConnection)connection).commit();
        }
        Map<String, Object> autoSealPos = null;
        if (sealOverrideAllowed) {
            Log.info("Workflow starter is allowed to override the seal config. Check for auto seal signature positions.");
            autoSealPos = MapUtils.getMapByFirstKey(this.getRequestParamMap(), new String[] { "autosealpos" });
        }
        else {
            Log.info("Workflow starter is not allowed to override the seal config. Do not check auto seal signature positions.");
        }
        this.saveMetadata(MapUtils.getMapList(this.getRequestParamMap(), "metadata"), portfolioId, mandatorId, requestContext, connection);
        // The auto seal annotation type is loaded once, and only when positions were supplied and
        // the session was allowed to supply them.
        SigAnnotation sigAnnotAutoSeal = null;
        if (CollectionHelpers.isNotEmpty(autoSealPos)) {
            sigAnnotAutoSeal = new SignatureAnnotationService(requestContext, this.getDaoSettings()).getAnnotationOfType(4, this.getOrgId(), connection);
        }
        final List<Long> wflDocIds = new ArrayList<Long>();
        final Map<String, Long> docNameDocIdMapping = new HashMap<String, Long>();
        if (CollectionHelpers.isNotEmpty((Collection)uploadedWorkFlowDocs)) {
            // uploaded documents are placed after the template documents
            int ind = templateDocumentCount;
            for (final WorkflDocument doc : (List<WorkflDocument>)uploadedWorkFlowDocs) {
                final WorkflDocument searchWorkflDoc = new WorkflDocument();
                searchWorkflDoc.setId(doc.getId());
                final WorkflDocument updateWorkflDoc = new WorkflDocument();
                updateWorkflDoc.setIndex(Integer.valueOf(ind));
                if (autoSealPos != null && autoSealPos.containsKey(String.valueOf(doc.getId()))) {
                    final Map<String, Object> autoSealPosDoc = new HashMap<String, Object>();
                    final Map<String, Object> selectedAutoSealPos = MapUtils.getMapByFirstKey(autoSealPos, new String[] { String.valueOf(doc.getId()) });
                    autoSealPosDoc.put("top", selectedAutoSealPos.get("top"));
                    autoSealPosDoc.put("left", selectedAutoSealPos.get("left"));
                    autoSealPosDoc.put("width", selectedAutoSealPos.get("width"));
                    autoSealPosDoc.put("height", selectedAutoSealPos.get("height"));
                    autoSealPosDoc.put("page", selectedAutoSealPos.get("page"));
                    autoSealPosDoc.put("sigtype", "autoseal");
                    updateWorkflDoc.setAutoSealAnnotation(XmlSerializer.toXml(this.createAutoSealAnnotation(autoSealPosDoc, sigAnnotAutoSeal, requestContext, connection, doc), true));
                }
                // The in-memory document takes the same index as the stored one, so the
                // filterDocuments calls below see the new order. The ID list and file name map
                // built here feed the step copy and its "checkdocuments" lookup.
                doc.setIndex(Integer.valueOf(ind));
                wflDocIds.add(doc.getId());
                docNameDocIdMapping.put(doc.getFileName(), doc.getId());
                ++ind;
                try {
                    // Each document update must touch exactly one row. Database, SQL and service
                    // errors are logged and wrapped as server errors naming the document index
                    // update.
                    final long documentResult = documentDao.update(updateWorkflDoc, searchWorkflDoc, connection);
                    if (documentResult != 1L) {
                        throw serverErrorException("Updated " + documentResult + " documents index. Must be exactly 1!");
                    }
                }
                catch (DatabaseException | SQLException | ServiceException e) {
                    Log.error(e);
                    throw serverErrorWithCauseException("Cannot udpate index of workflow document", e);
                }
            }
        }
        // The two maps record the first template step in which each user ID, or each external
        // signer name, appears. The duplicate signer check compares later steps against it. The
        // pattern cache avoids loading a document pattern more than once.
        final Map<Object, WorkflowStep> partyMappingUser = new HashMap<Object, WorkflowStep>();
        final Map<Object, WorkflowStep> partyMappingExt = new HashMap<Object, WorkflowStep>();
        final Map<Object, WorkflDocPattern> docPatternMap = new HashMap<Object, WorkflDocPattern>();
        // Each template step needs at least one stored signer, or the response is 404. The first
        // signer's name is used only in error messages. A step passes the visibility check if
        // filterDocuments finds an uploaded document for it, or if any template document exists at
        // all.
        for (final WorkflowStep wflStep : workFlSteps) {
            final List stepSigners = stepSignerDao.findBySigner(wflStep, connection);
            if (stepSigners.isEmpty()) {
                throw new RestException("Found no signer in database for workflow step with ID '" + wflStep.getId() + "'.", 404);
            }
            final WorkflStepSigner stepSigner = (WorkflStepSigner)stepSigners.get(0);
            if (CollectionHelpers.isEmpty((Collection)PortfolioExporter.filterDocuments(uploadedWorkFlowDocs, wflPortfolioNew, wflStep.getId(), true, false, requestContext, connection)) && CollectionHelpers.isEmpty((Collection)wflDocTmplts)) {
                throw new RestException("Cannot start workflow. In workflow step with ID '" + wflStep.getId() + "' with signer '" + stepSigner.getSignerName() + "' no document is visible or signable.", 409);
            }
            // When a step has a signer of type 3 and there are uploaded documents, each document
            // whose pattern is not both externally visible and signable triggers a count of
            // signature annotations for this step. Any such annotation rejects the start with 409,
            // naming the document.
            if (((List<WorkflStepSigner>)stepSigners).stream().anyMatch(signer -> signer.getSignerType().intValue() == 3) && !CollectionHelpers.isEmpty((Collection)uploadedWorkFlowDocs)) {
                final WflDocSigAnnot searchDocSigAnnot = new WflDocSigAnnot();
                searchDocSigAnnot.setStepId(Long.valueOf(1L));
                for (final WorkflDocument doc : (List<WorkflDocument>)uploadedWorkFlowDocs) {
                    if (doc.getDocPatternId() != null) {
                        WorkflDocPattern docPattern = docPatternMap.get(doc.getDocPatternId());
                        if (docPattern == null) {
                            docPattern = docPatternDao.findById(doc.getDocPatternId(), connection);
                            docPatternMap.put(docPattern.getId(), docPattern);
                        }
                        if (!docPattern.isExternalVisible() || !docPattern.isExternalSignable()) {
                            final WflDocSigAnnot restrictionSearch = new WflDocSigAnnot();
                            restrictionSearch.setStepId(wflStep.getId());
                            restrictionSearch.setJoinPattern(searchDocSigAnnot);
                            if (docSigAnnotDao.countByExample(restrictionSearch, connection) > 0L) {
                                throw new RestException("Cannot start workflow. Document '" + doc.getFileName() + "' is restricted by document pattern. But a signature position was set for an external signer '" + stepSigner.getSignerName() + "'.", 409);
                            }
                        }
                    }
                }
            }
            // With duplicate signer checks enabled, a party already seen in an earlier step is
            // compared with that step. If both steps map to the same action IDs and share a
            // pending document, the response is 400. Example: user 7 acts on document 12 in steps
            // A and B with equal actions, which fails. If step B covers only document 13, it
            // passes.
            if (BooleanUtils.isTrue(workflowConf.getCheckDuplicateSigners())) {
                final List pendingStepDocumentsExt = PortfolioExporter.filterDocuments(uploadedWorkFlowDocs, wflPortfolioNew, wflStep.getId(), false, true, requestContext, connection);
                for (final WorkflStepSigner stepSignerCurrent : (List<WorkflStepSigner>)stepSigners) {
                    final SignerType currentSignerType = new SignerType(stepSignerCurrent.getSignerType().intValue());
                    WorkflowStep affectedSigningStep = null;
                    // Signers with a user ID are tracked by that ID whatever their type. Signers
                    // without one are tracked by name only when their type is external, and all
                    // others are not tracked.
                    if (stepSignerCurrent.getUserId() != null) {
                        if (partyMappingUser.get(stepSignerCurrent.getUserId()) != null) {
                            affectedSigningStep = partyMappingUser.get(stepSignerCurrent.getUserId());
                        }
                        else {
                            partyMappingUser.put(stepSignerCurrent.getUserId(), wflStep);
                        }
                    }
                    else if (currentSignerType.isExternal()) {
                        if (partyMappingExt.get(stepSignerCurrent.getSignerName()) != null) {
                            affectedSigningStep = partyMappingExt.get(stepSignerCurrent.getSignerName());
                        }
                        else {
                            partyMappingExt.put(stepSignerCurrent.getSignerName(), wflStep);
                        }
                    }
                    if (affectedSigningStep != null) {
                        final WflActionOptionDao actionOptionDao = new WflActionOptionDao(RequestContext.getSystemContext(), null);
                        final Long actionTypeIdAffectedStep = actionOptionDao.getActionTypeId(affectedSigningStep.getActionOptionId(), connection);
                        final Long actionTypeIdCurrentStep = actionOptionDao.getActionTypeId(wflStep.getActionOptionId(), connection);
                        if (Arrays.equals(ActionTypeRules.getActionIds(actionTypeIdAffectedStep.intValue()), ActionTypeRules.getActionIds(actionTypeIdCurrentStep.intValue())) && CollectionHelpers.isNotEmpty((Collection)((List<PatternPart>)PortfolioExporter.filterDocuments(uploadedWorkFlowDocs, wflPortfolioNew, affectedSigningStep.getId(), false, true, requestContext, connection)).stream().filter(doc -> ((List<PatternPart>)pendingStepDocumentsExt).stream().anyMatch(other -> other.getDocId().equals(doc.getDocId()))).collect(Collectors.toList()))) {
                            throw new RestException("The " + (currentSignerType.isExternal() ? "external signer" : "user") + " '" + stepSignerCurrent.getSignerName() + "' for action '" + ActionTypeRules.getName(actionTypeIdCurrentStep.intValue()) + "' was assigned as a signer for '" + ActionTypeRules.getName(actionTypeIdAffectedStep.intValue()) + "' in another step. This is not allowed according the workflow config.", 400);
                        }
                    }
                }
            }
        }
        // Template closures are copied one by one. The template's workflow ID is excluded from the
        // copy and replaced by the portfolio ID. A database error on any closure becomes a server
        // error, while closures inserted before it stay in place.
        final WorkflowPartyDao partyDao = new WorkflowPartyDao(requestContext, this.getDaoSettings());
        final WorkflPfClosureDao closureDao = new WorkflPfClosureDao(requestContext, this.getDaoSettings());
        for (final WorkflClosure oldClosure : partyDao.findClosures(templateId, connection)) {
            final WorkflPfClosure newClosure = new WorkflPfClosure();
            AbstractDao.copyProperties(oldClosure, newClosure, new String[] { "getWorkflowId" });
            newClosure.setPortfolioId(portfolioId);
            try {
                closureDao.insert(newClosure, connection);
            }
            catch (DatabaseException e) {
                throw serverErrorWithCauseException("Cannot copy workflow closure into portfolio closures", e);
            }
        }
        // The step copy returns template step ID mapped to the new portfolio step, in template
        // order. Template documents must be copied after it, because their access and annotation
        // rows are mapped through this map. The resulting template-to-document ID map is then used
        // for signature positions. Activation comes before placeholders are set and invitations
        // sent.
        final Map<Long, WorkflPfStep> stepIdMapping = this.copyStepsToPortfolio(wflPortfolioNew, workFlSteps, wflDocIds, docNameDocIdMapping, wflDocTmplts, wflPfApiStepMaps, forms, requestContext, connection);
        final ArrayList<WorkflPfStep> wflPfSteps = new ArrayList<WorkflPfStep>(stepIdMapping.values());
        this.insertStepSignaturePositions(portfolioId, wflPfApiStepMaps, wflPfSteps, this.copyTemplateDocuments(wflDocTmplts, stepIdMapping, wflPortfolioNew, filledForms, requestContext, connection), forms, binaryDataCheckRequired, requestMap, requestContext, connection);
        this.activatePortfolio(wflPortfolioNew, requestContext, connection);
        this.checkPlaceholdersAndInvite(portfolioId, wflPfApiStepMaps, wflPfSteps, requestContext, connection);
    }
    
    /**
     * Does for an ad hoc portfolio what startFromTemplate does for a template portfolio, with no
     * template involved. Document limits and the PDF rule come from the portfolio itself, only
     * uploaded documents are counted and indexed, and signers are read from the portfolio steps.
     * The ID and at least one step are required before anything is read.
     */
    private final void prepareAdhocStart(final Long workFlowId, final List<WorkflPfStep> wflPfSteps, final List<Map<String, Object>> wflPfApiStepMaps, final Map<String, Object> autoSealPos, final RequestContext requestContext, final Connection connection) throws ServiceException, SQLException, RestException {
        if (workFlowId == null) {
            throw new RestException("Cannot prepare portfolio to be started. Portfolio ID is null.", 400);
        }
        if (CollectionHelpers.isEmpty((Collection)wflPfSteps)) {
            throw new RestException("Workflow portfolio does not have any portfolio steps.", 500);
        }
        final Long mandatorId = this.getOrgId();
        final WorkflPortfolio wflPortfolio = this.loadPortfolio(workFlowId, requestContext, connection);
        final WorkflowConf workflowConfMandator = this.getWorkflowConf(mandatorId, requestContext, connection);
        // As in the template path, a present "customemailpattern", even an empty one, is saved
        // against the portfolio, and any failure becomes a 500.
        if (this.hasParameter("customemailpattern")) {
            final String customMailPattern = this.getParameter(new String[] { "customemailpattern" });
            try {
                new CustomEmailPatternDao(requestContext, this.getDaoSettings()).savePattern(customMailPattern, workFlowId, connection);
            }
            catch (DatabaseException | ServiceException | SQLException e) {
                Log.error(e);
                throw new RestException("Failed to add the provided custom email pattern into the database!", 500);
            }
        }
        this.setPortfolioStatus(wflPortfolio, 1);
        final WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, this.getDaoSettings());
        final List uploadedWorkFlowDocs = documentDao.getDocuments(wflPortfolio.getId(), false, connection);
        // sizeOf gives the count of uploaded documents, which is the full total here because ad
        // hoc portfolios have no template documents. Example: a minimum of 2 with one upload is
        // rejected with 400.
        final int totalDocumentCount = CollectionHelpers.sizeOf((Collection)uploadedWorkFlowDocs);
        if (wflPortfolio.getMinNumOfDocs() != null) {
            final long minDocs = wflPortfolio.getMinNumOfDocs().intValue();
            if (minDocs > 0L && minDocs > totalDocumentCount) {
                throw new RestException("Cannot start signature workflow. Not enough documents uploaded in the portfolio with ID '" + wflPortfolio.getId() + "'. Min " + minDocs + " documents required.", 400);
            }
        }
        if (wflPortfolio.getMaxNumOfDocs() != null) {
            final long maxNrDocs = wflPortfolio.getMaxNumOfDocs().intValue();
            if (maxNrDocs > 0L && maxNrDocs < totalDocumentCount) {
                throw new RestException("Cannot start signature workflow. To many documents in the portfolio with ID '" + wflPortfolio.getId() + "'. Max " + maxNrDocs + " documents allowed.", 400);
            }
        }
        if (wflPortfolio.isPdfOnly() && uploadedWorkFlowDocs != null) {
            for (final WorkflDocument doc : (List<WorkflDocument>)uploadedWorkFlowDocs) {
                if (!FileNameUtil.hasExtension(doc.getFileName(), new String[] { ".pdf" })) {
                    throw new RestException("Cannot start signature workflow. Only pdf documents are allowed but portfolio document '" + doc.getFileName() + "' is not a pdf document.", 400);
                }
            }
        }
        // The commit makes the status and earlier ad hoc setup permanent before documents are
        // re-indexed and signers validated.
        if (connection instanceof ManagedConnection) {
            ((ManagedConnection)connection).commit();
        }
        SigAnnotation sigAnnotAutoSeal = null;
        if (CollectionHelpers.isNotEmpty(autoSealPos)) {
            sigAnnotAutoSeal = new SignatureAnnotationService(requestContext, this.getDaoSettings()).getAnnotationOfType(4, this.getOrgId(), connection);
        }
        if (!CollectionHelpers.isEmpty((Collection)uploadedWorkFlowDocs)) {
            // Uploaded documents are numbered from 0 in the order returned by getDocuments,
            // because no template documents come before them. Auto seal positions are applied per
            // document ID exactly as in the template path.
            int ind = 0;
            final Map<String, Long> docNameDocIdMapping = new HashMap<String, Long>();
            final List<Long> wflDocIds = new ArrayList<Long>();
            for (final WorkflDocument doc : (List<WorkflDocument>)uploadedWorkFlowDocs) {
                final WorkflDocument searchWorkflDoc = new WorkflDocument();
                searchWorkflDoc.setId(doc.getId());
                final WorkflDocument updateWorkflDoc = new WorkflDocument();
                updateWorkflDoc.setIndex(Integer.valueOf(ind));
                if (autoSealPos != null && autoSealPos.containsKey(String.valueOf(doc.getId()))) {
                    final Map<String, Object> autoSealPosDoc = new HashMap<String, Object>();
                    final Map<String, Object> selectedAutoSealPos = MapUtils.getMapByFirstKey(autoSealPos, new String[] { String.valueOf(doc.getId()) });
                    autoSealPosDoc.put("top", selectedAutoSealPos.get("top"));
                    autoSealPosDoc.put("left", selectedAutoSealPos.get("left"));
                    autoSealPosDoc.put("width", selectedAutoSealPos.get("width"));
                    autoSealPosDoc.put("height", selectedAutoSealPos.get("height"));
                    autoSealPosDoc.put("page", selectedAutoSealPos.get("page"));
                    autoSealPosDoc.put("sigtype", "autoseal");
                    updateWorkflDoc.setAutoSealAnnotation(XmlSerializer.toXml(this.createAutoSealAnnotation(autoSealPosDoc, sigAnnotAutoSeal, requestContext, connection, doc), true));
                }
                doc.setIndex(Integer.valueOf(ind));
                wflDocIds.add(doc.getId());
                docNameDocIdMapping.put(doc.getFileName(), doc.getId());
                ++ind;
                try {
                    final long documentResult = documentDao.update(updateWorkflDoc, searchWorkflDoc, connection);
                    if (documentResult != 1L) {
                        throw serverErrorException("Updated " + documentResult + " documents index. Must be exactly 1!");
                    }
                }
                catch (DatabaseException | SQLException | ServiceException e) {
                    Log.error(e);
                    throw serverErrorWithCauseException("Cannot udpate index of workflow document", e);
                }
            }
        }
        // Signer validation mirrors the template path, but reads signers per portfolio step
        // through the portfolio step signer DAO and checks annotations with the portfolio
        // annotation DAO.
        final Map<Object, WorkflPfStep> partyMappingUser = new HashMap<Object, WorkflPfStep>();
        final Map<Object, WorkflPfStep> partyMappingExt = new HashMap<Object, WorkflPfStep>();
        final PortfolioStepSignerDao stepSignerDao = new PortfolioStepSignerDao(requestContext, this.getDaoSettings());
        final WorkflDocPatternDao docPatternDao = new WorkflDocPatternDao(requestContext, this.getDaoSettings());
        final WflPfDocSigAnnotDao wflPfDocSigAnnotDao = new WflPfDocSigAnnotDao(requestContext, this.getDaoSettings());
        final Map<Object, WorkflDocPattern> docPatternMap = new HashMap<Object, WorkflDocPattern>();
        for (final WorkflPfStep wflPfStep : wflPfSteps) {
            final List wflPfStepSigners = stepSignerDao.findByStep(wflPfStep.getId(), workFlowId, connection);
            if (wflPfStepSigners.isEmpty()) {
                throw new RestException("Found no portfolio tep signer in database for workflow portfolio step with ID '" + wflPfStep.getId() + "'.", 404);
            }
            final WflPfStepSigner stepSigner = (WflPfStepSigner)wflPfStepSigners.get(0);
            // With no template documents to fall back on, every portfolio step must have at least
            // one visible or signable uploaded document, or the start fails with 409.
            if (CollectionHelpers.isEmpty((Collection)PortfolioExporter.filterDocuments(uploadedWorkFlowDocs, wflPortfolio, wflPfStep.getId(), true, false, requestContext, connection))) {
                throw new RestException("Cannot start workflow portfolio. In workflow portfolio step with ID '" + wflPfStep.getId() + "' with signer '" + stepSigner.getSignerName() + "' no document is visible or signable.", 409);
            }
            if (((List<WflPfStepSigner>)wflPfStepSigners).stream().anyMatch(signer -> signer.getSignerType().intValue() == 3) && !CollectionHelpers.isEmpty((Collection)uploadedWorkFlowDocs)) {
                final WflPfDocSigAnnot searchDocSigAnnot = new WflPfDocSigAnnot();
                searchDocSigAnnot.setPortfolioStepId(Long.valueOf(1L));
                for (final WorkflDocument doc : (List<WorkflDocument>)uploadedWorkFlowDocs) {
                    if (doc.getDocPatternId() != null) {
                        WorkflDocPattern docPattern = docPatternMap.get(doc.getDocPatternId());
                        if (docPattern == null) {
                            docPattern = docPatternDao.findById(doc.getDocPatternId(), connection);
                            docPatternMap.put(docPattern.getId(), docPattern);
                        }
                        if (!docPattern.isExternalVisible() || !docPattern.isExternalSignable()) {
                            final WflPfDocSigAnnot restrictionSearch = new WflPfDocSigAnnot();
                            restrictionSearch.setPortfolioStepId(wflPfStep.getId());
                            restrictionSearch.setJoinPattern(searchDocSigAnnot);
                            if (wflPfDocSigAnnotDao.countByExample(restrictionSearch, connection) > 0L) {
                                throw new RestException("Cannot start workflow. Document '" + doc.getFileName() + "' is restricted by document pattern. But a signature position was set for an external signer '" + stepSigner.getSignerName() + "'.", 409);
                            }
                        }
                    }
                }
            }
            // Duplicate signer detection works as in the template path. The same party in two
            // portfolio steps with equal action IDs and an overlapping pending document is
            // rejected with 400.
            if (BooleanUtils.isTrue(workflowConfMandator.getCheckDuplicateSigners())) {
                final List pendingStepDocumentsExt = PortfolioExporter.filterDocuments(uploadedWorkFlowDocs, wflPortfolio, wflPfStep.getId(), false, true, requestContext, connection);
                for (final WflPfStepSigner stepSignerCurrent : (List<WflPfStepSigner>)wflPfStepSigners) {
                    final SignerType currentSignerType = new SignerType(stepSignerCurrent.getSignerType().intValue());
                    WorkflPfStep affectedSigningStep = null;
                    if (stepSignerCurrent.getUserId() != null) {
                        if (partyMappingUser.get(stepSignerCurrent.getUserId()) != null) {
                            affectedSigningStep = partyMappingUser.get(stepSignerCurrent.getUserId());
                        }
                        else {
                            partyMappingUser.put(stepSignerCurrent.getUserId(), wflPfStep);
                        }
                    }
                    else if (currentSignerType.isExternal()) {
                        if (partyMappingExt.get(stepSignerCurrent.getSignerName()) != null) {
                            affectedSigningStep = partyMappingExt.get(stepSignerCurrent.getSignerName());
                        }
                        else {
                            partyMappingExt.put(stepSignerCurrent.getSignerName(), wflPfStep);
                        }
                    }
                    if (affectedSigningStep != null) {
                        final WflActionOptionDao actionOptionDao = new WflActionOptionDao(RequestContext.getSystemContext(), null);
                        final Long actionTypeIdAffectedStep = actionOptionDao.getActionTypeId(affectedSigningStep.getActionOptionId(), connection);
                        final Long actionTypeIdCurrentStep = actionOptionDao.getActionTypeId(wflPfStep.getActionOptionId(), connection);
                        if (Arrays.equals(ActionTypeRules.getActionIds(actionTypeIdAffectedStep.intValue()), ActionTypeRules.getActionIds(actionTypeIdCurrentStep.intValue())) && CollectionHelpers.isNotEmpty((Collection)((List<PatternPart>)PortfolioExporter.filterDocuments(uploadedWorkFlowDocs, wflPortfolio, affectedSigningStep.getId(), false, true, requestContext, connection)).stream().filter(doc -> ((List<PatternPart>)pendingStepDocumentsExt).stream().anyMatch(other -> other.getDocId().equals(doc.getDocId()))).collect(Collectors.toList()))) {
                            throw new RestException("The " + (currentSignerType.isExternal() ? "external signer" : "user") + " '" + stepSignerCurrent.getSignerName() + "' for action '" + ActionTypeRules.getName(actionTypeIdCurrentStep.intValue()) + "' was assigned as a signer for '" + ActionTypeRules.getName(actionTypeIdAffectedStep.intValue()) + "' in another step. This is not allowed according the workflow config.", 400);
                        }
                    }
                }
            }
        }
        this.activatePortfolio(wflPortfolio, requestContext, connection);
        this.checkPlaceholdersAndInvite(workFlowId, wflPfApiStepMaps, wflPfSteps, requestContext, connection);
    }
    
    /**
     * Applies the request's placeholder assignments, then enforces the placeholder rule of the
     * config and sends invitations. Placeholders must be set first, so that the
     * required-placeholder check sees the new assignments.
     */
    private final void checkPlaceholdersAndInvite(final Long workFlowId, final List<Map<String, Object>> wflPfApiStepMaps, final List<WorkflPfStep> wflPfSteps, final RequestContext requestContext, final Connection connection) throws RestException, SQLException, ServiceException {
        this.setPlaceholders(workFlowId, wflPfApiStepMaps, wflPfSteps, requestContext, connection);
        final PortfolioStepSignerDao stepSignerDao = new PortfolioStepSignerDao(requestContext, this.getDaoSettings());
        final WorkflowConf workflowConf = this.getWorkflowConf(this.getOrgId(), requestContext, connection);
        // When placeholders are required, every placeholder signer of the portfolio must be
        // referenced by some signer of another type than 4. Example: placeholders 21 and 22 with
        // one signer pointing to 21 leaves 22, so the start fails with 412. Leftovers sit in a
        // HashMap, so which missing name is reported is not defined.
        if (workflowConf.isPlaceholderRequired()) {
            final List pfStepSigners = stepSignerDao.findPlaceholders(workFlowId, connection);
            if (!pfStepSigners.isEmpty()) {
                final Map<Object, WflPfStepSigner> placeholderSignerMapping = new HashMap<Object, WflPfStepSigner>();
                for (final WflPfStepSigner pfStepSigner : (List<WflPfStepSigner>)pfStepSigners) {
                    placeholderSignerMapping.put(pfStepSigner.getId(), pfStepSigner);
                }
                for (final WflPfStepSigner pfStepSignerAllTmp : stepSignerDao.findByPortfolio(workFlowId, connection)) {
                    if (pfStepSignerAllTmp.getSignerType().intValue() != 4 && pfStepSignerAllTmp.getPlaceholderId() != null) {
                        placeholderSignerMapping.remove(pfStepSignerAllTmp.getPlaceholderId());
                    }
                }
                if (!placeholderSignerMapping.isEmpty()) {
                    final String missingSigner = ((WorkflStepSigner)placeholderSignerMapping.values().iterator().next()).getSignerName();
                    throw new RestException("Cannot start workflow as there are placeholder which are not set to a signer: " + missingSigner, 412);
                }
            }
        }
        // Invitations go out only in parallel or single mode, and only to signers for which
        // needsInvitation is true. If both modes are enabled, parallel invitation is used for
        // every signer.
        final boolean parallelInvitation = workflowConf.isParallelInvitation();
        if (parallelInvitation || workflowConf.isSingleInvitation()) {
            final List pfStepSigners = stepSignerDao.findByPortfolio(workFlowId, connection);
            if (CollectionHelpers.isNotEmpty((Collection)pfStepSigners)) {
                for (final WflPfStepSigner pfStepSigner : (List<WflPfStepSigner>)(List)((List<WflPfStepSigner>)pfStepSigners).stream().filter(BooleanUtil.asPredicate(WorkflStepSigner::needsInvitation)).collect(Collectors.toList())) {
                    if (workflowConf.isParallelInvitation()) {
                        this.inviteParallel(pfStepSigner, workFlowId, requestContext, connection);
                        continue;
                    }
                    this.inviteSingle(pfStepSigner, workFlowId, requestContext, connection);
                }
            }
        }
    }
    
    /**
     * Selects the template documents that become portfolio documents and attaches each one's
     * access record. Documents with neither stored content nor a storage path are dropped. So are
     * documents neither used nor signed. A used or signed document whose access is neither visible
     * nor signable is also dropped, unless signature positions are chosen by the signer.
     */
    private final List<WorkflDocTmplt> getTemplateDocuments(final Workflow workflow, final RequestContext requestContext, final Connection connection) throws SQLException, RestException {
        final List wflDocTmplts = new WorkflowDocTmpltService(requestContext, this.getDaoSettings()).findByWorkflowId(workflow.getId(), true, connection);
        final List<WorkflDocTmplt> wflDocTmpltsFiltered = new ArrayList<WorkflDocTmplt>();
        for (final WorkflDocTmplt wflDocTmplt : (List<WorkflDocTmplt>)wflDocTmplts) {
            if (wflDocTmplt.getContent() == null && wflDocTmplt.getStoragePath() == null) {
                Log.info("Found workflow template document with ID '" + wflDocTmplt.getId() + "' which does not have a document. Will not add it into the workflow.");
            }
            else if (wflDocTmplt.isUsed() || wflDocTmplt.isSigned()) {
                final WorkflDocAccess docAccess = this.getDocTemplateAccess(wflDocTmplt.getId(), requestContext, connection);
                // A document without an access record is kept with no access attached.
                // copyTemplateDocuments then grants it access on every portfolio step.
                if (docAccess != null) {
                    if (BooleanUtils.isNotTrue(workflow.getSigPosBySigner()) && !docAccess.isVisible() && !docAccess.isSignable()) {
                        Log.info("Found workflow template document with ID '" + wflDocTmplt.getId() + "' which shall not be used or signed in workflow. Will not add it into the workflow.");
                        continue;
                    }
                    wflDocTmplt.setAccess(docAccess);
                }
                wflDocTmpltsFiltered.add(wflDocTmplt);
            }
            else {
                Log.info("Found workflow template document with ID '" + wflDocTmplt.getId() + "' which shall not be used or signed in workflow. Will not add it into the workflow.");
            }
        }
        return wflDocTmpltsFiltered;
    }
    
    /**
     * Copies each template step into the portfolio together with its signers, template-document
     * signature annotations and form links. API step maps override notes, action option, approver
     * type, procuration, upload requests and document checks. A non-empty API list must have a map
     * for every template step at the same index. The return value maps template step IDs to the
     * new steps in template order.
     */
    private final Map<Long, WorkflPfStep> copyStepsToPortfolio(final WorkflPortfolio wflPortfolio, final List<WorkflowStep> workFlSteps, final List<Long> wflDocIds, final Map<String, Long> docNameDocIdMapping, final List<WorkflDocTmplt> wflDocTmplts, final List<Map<String, Object>> wflPfApiStepMaps, final List<Map<String, Object>> forms, final RequestContext requestContext, final Connection connection) throws ServiceException, RestException {
        final Map<Long, WorkflPfStep> result;
        try {
            final WorkflowStepSignerDao stepSignerDao = new WorkflowStepSignerDao(requestContext, this.getDaoSettings());
            final PortfolioStepSignerDao pfStepSignerDao = new PortfolioStepSignerDao(requestContext, this.getDaoSettings());
            final WflDocSigAnnotDao wflDocSigAnnot = new WflDocSigAnnotDao(requestContext, this.getDaoSettings());
            final WflPfDocSigAnnotDao wflPfDocSigAnnot = new WflPfDocSigAnnotDao(requestContext, this.getDaoSettings());
            final FormWorkflowStepDao wflFormWflstepDao = new FormWorkflowStepDao(requestContext, this.getDaoSettings());
            final FormWorkflPfStepDao wflPfFormInstDao = new FormWorkflPfStepDao(requestContext, this.getDaoSettings());
            final FormInstanceDao wflFormInstDao = new FormInstanceDao(requestContext, this.getDaoSettings());
            final FormService formService = new FormService(requestContext, this.getDaoSettings());
            final FormParticipantSettingService formParticipantSettingService = new FormParticipantSettingService(requestContext, this.getDaoSettings());
            final Map<Long, Long> formMapping = new HashMap<Long, Long>();
            final WflPfStepDao stepDao = new WflPfStepDao(requestContext, this.getDaoSettings());
            result = new LinkedHashMap<Long, WorkflPfStep>();
            for (final WorkflowStep oldWflStep : workFlSteps) {
                final int wflStepIndex = workFlSteps.indexOf(oldWflStep);
                Map<String, Object> wflPfApiStepMap = null;
                if (!CollectionHelpers.isEmpty((Collection)wflPfApiStepMaps)) {
                    wflPfApiStepMap = wflPfApiStepMaps.get(wflStepIndex);
                }
                final WorkflPfStep step = new WorkflPfStep();
                AbstractDao.copyProperties(oldWflStep, step, new String[] { "isWorkflowStep", "getWorkflPfSigApprov" });
                // A present API map replaces the step note. A missing or blank note clears the
                // copied template note. Welcome and upload notes change only when the map gives
                // them text, so otherwise the template text stays.
                if (wflPfApiStepMap != null) {
                    if (wflPfApiStepMap.get("note") != null) {
                        final String note = (String)wflPfApiStepMap.get("note");
                        if (StringUtils.hasText(note)) {
                            step.setNote(note);
                        }
                        else {
                            step.setNote((String)null);
                        }
                    }
                    else {
                        step.setNote((String)null);
                    }
                    if (wflPfApiStepMap.get("welcomenote") != null) {
                        final String welcomeNote = (String)wflPfApiStepMap.get("welcomenote");
                        if (StringUtils.hasText(welcomeNote)) {
                            step.setWelcomeNote(welcomeNote);
                        }
                    }
                    if (wflPfApiStepMap.get("uploadnote") != null) {
                        final String uploadNote = (String)wflPfApiStepMap.get("uploadnote");
                        if (StringUtils.hasText(uploadNote)) {
                            step.setUploadNote(uploadNote);
                        }
                    }
                }
                step.setPortfolioId(wflPortfolio.getId());
                final WorkflowActionDao actionDao = new WorkflowActionDao(RequestContext.getSystemContext(), null);
                Long actionOption = null;
                // A "signers" key lets the API map choose the action option and approver type. The
                // action option is still resolved against the template step's option by the action
                // DAO. Without that key the template's approver type is kept.
                if (wflPfApiStepMap != null && wflPfApiStepMap.containsKey("signers")) {
                    actionOption = this.getActionOptionId(wflPfApiStepMap);
                }
                step.setActionOptionId(actionDao.resolveActionOption(oldWflStep.getActionOptionId(), actionOption, connection));
                Long signOrAprover = oldWflStep.getApproverTypeId();
                if (wflPfApiStepMap != null && wflPfApiStepMap.containsKey("signers")) {
                    signOrAprover = this.getApproverTypeId(wflPfApiStepMap);
                }
                step.setApproverTypeId(signOrAprover);
                // The step is inserted before its children, because signers, annotations and form
                // links take the new step's generated ID.
                stepDao.insert((Entity)step, connection);
                result.put(oldWflStep.getId(), step);
                final WorkflStepSigner stepSignerSearch = new WorkflStepSigner();
                stepSignerSearch.setStepId(oldWflStep.getId());
                final List stepSigners = stepSignerDao.findByExample(stepSignerSearch, connection);
                if (!stepSigners.isEmpty()) {
                    final List<WflPfStepSigner> wflPfStepSigners = new ArrayList<WflPfStepSigner>();
                    // Copied signers start active and point to the new step and portfolio.
                    // External signers get a fresh session key each. A non-blank "procuration" in
                    // the API map is looked up by name in the organisation and set on every signer
                    // of the step.
                    for (final WorkflStepSigner oldWflStepSigner : (List<WorkflStepSigner>)stepSigners) {
                        final WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
                        AbstractDao.copyProperties(oldWflStepSigner, wflPfStepSigner, new String[] { "getWorkflowStepSignerName", "isWorkflow", "getUniqueIdentifier" });
                        wflPfStepSigner.setPortfolioStepId(step.getId());
                        wflPfStepSigner.setPortfolioId(wflPortfolio.getId());
                        wflPfStepSigner.setActive(Boolean.TRUE);
                        if (SignerType.isExternalStep(oldWflStepSigner)) {
                            wflPfStepSigner.setSessionKey(ExternSession.create());
                        }
                        if (wflPfApiStepMap != null && wflPfApiStepMap.get("procuration") != null) {
                            final String procurationPatternName = (String)wflPfApiStepMap.get("procuration");
                            if (StringUtils.hasText(procurationPatternName)) {
                                wflPfStepSigner.setProcurationPatternId(new ProcurePatternDao(requestContext, this.getDaoSettings()).findByName(procurationPatternName, this.getOrgId(), connection).getId());
                            }
                        }
                        wflPfStepSigners.add(wflPfStepSigner);
                        Log.info("Portfolio " + wflPortfolio.getName() + "(" + wflPortfolio.getId() + ") has signer " + wflPfStepSigner);
                    }
                    pfStepSignerDao.insertAll(wflPfStepSigners, connection);
                }
                // Only annotations tied to a template document are copied here. The document is
                // chosen by the position of the template document in the filtered template list,
                // read against the document ID list. Example: template 80 at position 1 with IDs
                // 501 and 502 gives document 502. A missing position leaves the document unset.
                final WflDocSigAnnot searchSigAnnot = new WflDocSigAnnot();
                searchSigAnnot.setStepId(oldWflStep.getId());
                searchSigAnnot.setNotNullFields(new String[] { "WorkflDocTmpltId" });
                final List wflDocSigAnnots = wflDocSigAnnot.findByExample(searchSigAnnot, connection);
                if (!wflDocSigAnnots.isEmpty()) {
                    final List<WflPfDocSigAnnot> pfWflDocSigAnnots = new ArrayList<WflPfDocSigAnnot>();
                    for (final WflDocSigAnnot oldWflDocSigAnnot : (List<WflDocSigAnnot>)wflDocSigAnnots) {
                        final WflPfDocSigAnnot pfWflDocSigAnnot = new WflPfDocSigAnnot();
                        AbstractDao.copyProperties(oldWflDocSigAnnot, pfWflDocSigAnnot, new String[] { "isWorkflowDocSigAnnot", "getWorkflStepId" });
                        pfWflDocSigAnnot.setPortfolioStepId(step.getId());
                        pfWflDocSigAnnot.setPortfolioId(wflPortfolio.getId());
                        final Long templateId = oldWflDocSigAnnot.getTemplateDocId();
                        if (templateId != null && wflDocTmplts != null) {
                            int index = 0;
                            for (final WorkflDocTmplt wflDocTmplt : wflDocTmplts) {
                                if (wflDocTmplt.getId().equals(templateId)) {
                                    if (wflDocIds.size() > index) {
                                        pfWflDocSigAnnot.setDocumentId(wflDocIds.get(index));
                                    }
                                    break;
                                }
                                ++index;
                            }
                        }
                        pfWflDocSigAnnots.add(pfWflDocSigAnnot);
                    }
                    wflPfDocSigAnnot.insertAll(pfWflDocSigAnnots, connection);
                }
                // Form links are copied with one form instance per form across the whole
                // portfolio, shared through formMapping. An instance already attached to one of
                // the listed documents with the same form is reused, and otherwise a new one is
                // inserted.
                final FormWorkflowStep formWflStepSearch = new FormWorkflowStep();
                formWflStepSearch.setWorkflowStepId(oldWflStep.getId());
                final List formWflSteps = wflFormWflstepDao.findByExample(formWflStepSearch, connection);
                if (!formWflSteps.isEmpty()) {
                    final List<FormWorkflPfStep> formPfWflSteps = new ArrayList<FormWorkflPfStep>();
                    for (final FormWorkflowStep formWflStep : (List<FormWorkflowStep>)formWflSteps) {
                        final FormWorkflPfStep formPfWflStep = new FormWorkflPfStep();
                        AbstractDao.copyProperties(formWflStep, formPfWflStep, new String[] { "getWorkflowStepId" });
                        final Long formId = formWflStep.getFormId();
                        if (!formMapping.containsKey(formId)) {
                            FormInstance formInstance = null;
                            for (final Long wflDocId : wflDocIds) {
                                final WorkflDocument workflDoc = this.getDocument(wflDocId, false, requestContext, connection);
                                if (workflDoc == null || workflDoc.getFormInstanceId() == null) {
                                    continue;
                                }
                                final FormInstance candidate = wflFormInstDao.findById(workflDoc.getFormInstanceId(), connection);
                                if (candidate != null && candidate.getFormId().equals(formId)) {
                                    formInstance = candidate;
                                    break;
                                }
                            }
                            if (formInstance == null) {
                                Log.info("Creating new form instance for formId " + formId);
                                formInstance = new FormInstance();
                                formInstance.setFormId(formId);
                                wflFormInstDao.insert((Entity)formInstance, connection);
                            }
                            formMapping.put(formId, formInstance.getId());
                        }
                        formPfWflStep.setFormInstanceId(formMapping.get(formId));
                        formPfWflStep.setPortfolioStepId(step.getId());
                        formPfWflSteps.add(formPfWflStep);
                    }
                    wflPfFormInstDao.insertAll(formPfWflSteps, connection);
                    // Each request "forms" entry with both a document ID and a form ID links that
                    // document to the form's mapped instance. Form documents are then re-rendered
                    // into PDF bytes with the service locale. A rendering or PDF failure becomes a
                    // ServiceException naming the instance.
                    if (CollectionHelpers.isNotEmpty((Collection)forms)) {
                        final WorkflDocumentDao docDao = new WorkflDocumentDao(requestContext, this.getDaoSettings());
                        for (final Map<String, Object> apiFormDoc : forms) {
                            final Object workFlowDocId = apiFormDoc.get("workflowdocumentid");
                            final Object wflFormId = apiFormDoc.get("formid");
                            if (workFlowDocId != null && wflFormId != null) {
                                final Long wflDocId = Long.valueOf(workFlowDocId.toString());
                                final Long formInstanceId = formMapping.get(Long.valueOf(wflFormId.toString()));
                                docDao.setFormInstance(wflDocId, formInstanceId, connection);
                                if (WorkflowConstants.isFormDocument(docDao.findById(wflDocId, connection))) {
                                    final FormRendering source = wflFormInstDao.render(wflFormInstDao.findById(formInstanceId, connection), this, this.serviceContext.getLocale(), formService, formParticipantSettingService, connection);
                                    try {
                                        docDao.updateDocumentData(wflDocId, FormInstanceDao.toPdf(source).toByteArray(), connection);
                                    }
                                    catch (ServiceException | ParseException | PdfException | IOException e) {
                                        Log.error(e);
                                        throw new ServiceException("Error creating PDF from form instance " + formInstanceId + " Reason: " + e.getLocalizedMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                }
                // Upload requests are allowed only when every template signer of the step is
                // external. A step with no signers counts as all external. Each entry gets the
                // next index from 0. Because both values go through String.valueOf, a missing
                // "required" becomes false and a missing name is stored as "null".
                if (wflPfApiStepMap != null && wflPfApiStepMap.get("uploaddocuments") != null) {
                    boolean withoutDrawSig = true;
                    if (!stepSigners.isEmpty()) {
                        withoutDrawSig = ((List<WorkflStepSigner>)stepSigners).stream().allMatch(signer -> signer.isExternal());
                    }
                    final List uploadMap = MapUtils.getMapList(wflPfApiStepMap, "uploaddocuments");
                    if (CollectionHelpers.isNotEmpty((Collection)uploadMap)) {
                        if (!withoutDrawSig) {
                            throw new RestException("Upload requests are currently only available for external workflow participants", 400);
                        }
                        int index = 0;
                        for (final Map uploadEntry : (List<Map>)uploadMap) {
                            final UploadService uDao = new UploadService(requestContext, this.getDaoSettings());
                            final WorkflPfUpldDoc wflPfUpDoc = new WorkflPfUpldDoc();
                            final String fileName = String.valueOf(uploadEntry.get("name"));
                            final Boolean isRequired = Boolean.valueOf(String.valueOf(uploadEntry.get("required")));
                            wflPfUpDoc.setPortfolioId(step.getPortfolioId());
                            wflPfUpDoc.setStepId(step.getId());
                            wflPfUpDoc.setName(fileName);
                            wflPfUpDoc.setIndex(Long.valueOf(index++));
                            wflPfUpDoc.setRequired(isRequired);
                            uDao.insert(wflPfUpDoc, connection);
                        }
                    }
                }
                // Document checks refer to uploaded documents by file name through the map built
                // while re-indexing. An unknown name fails the request, and checks inserted
                // earlier for this step stay in place.
                if (wflPfApiStepMap != null && wflPfApiStepMap.get("checkdocuments") != null) {
                    final List checkMap = MapUtils.getMapList(wflPfApiStepMap, "checkdocuments");
                    if (CollectionHelpers.isNotEmpty((Collection)checkMap)) {
                        for (final Map checkEntry : (List<Map>)checkMap) {
                            final WorkflPfDocCheckDao wDao = new WorkflPfDocCheckDao(requestContext, this.getDaoSettings());
                            final WorkflPfDocCheck wflPfDocCheck = new WorkflPfDocCheck();
                            final String docName = String.valueOf(checkEntry.get("docname"));
                            final Long wflDocId = docNameDocIdMapping.get(docName);
                            if (wflDocId == null) {
                                throw new RestException("Document with name '" + docName + "' could not be found while processing the list 'checkdocuments'");
                            }
                            wflPfDocCheck.setPortfolioId(step.getPortfolioId());
                            wflPfDocCheck.setStepId(step.getId());
                            wflPfDocCheck.setDocumentId(wflDocId);
                            wDao.insert(wflPfDocCheck, connection);
                        }
                    }
                }
            }
            // Managers and observers are copied once, after all steps exist. SQL and database
            // errors anywhere in the copy become a 500 RestException carrying the cause, and rows
            // already inserted on the connection are not removed here.
            this.copyPortfolioUsers(wflPortfolio, requestContext, connection);
        }
        catch (SQLException | DatabaseException e) {
            throw new RestException("Error while copying workflow steps to portfolio steps: " + e.getMessage(), 500, e);
        }
        return result;
    }
    
    /**
     * Builds manager and observer objects from the request's "portfoliomanagers" and
     * "portfolioobservers" lists, tied to the portfolio's template ID. PortfolioCopier then copies
     * managers and observers from the template to the portfolio together with these request
     * entries.
     */
    private final void copyPortfolioUsers(final WorkflPortfolio wflPortfolio, final RequestContext requestContext, final Connection connection) throws RestException, ServiceException, SQLException {
        final Map<String, Object> requestMap = this.getRequestParamMap();
        final List portfolioManagers = this.createManagers(this.getUserIds(MapUtils.getMapList(requestMap, "portfoliomanagers")), () -> {
            final WorkflowManager manager = new WorkflowManager();
            manager.setWorkflowId(wflPortfolio.getWorkflowId());
            return manager;
        }, requestContext, connection);
        final List portfolioObserverMaps = this.getObserverMaps(MapUtils.getMapList(requestMap, "portfolioobservers"));
        final List<WorkflowObserver> portfolioObserverList = new ArrayList<WorkflowObserver>();
        for (final Map portfolioObserverMap : (List<Map>)portfolioObserverMaps) {
            final WorkflowObserver observer = this.createObserver((String)portfolioObserverMap.get("name"), (String)portfolioObserverMap.get("user_type"), requestContext, connection);
            observer.setWorkflowId(wflPortfolio.getWorkflowId());
            portfolioObserverList.add(observer);
        }
        PortfolioCopier.copyManagers(wflPortfolio.getWorkflowId(), wflPortfolio.getId(), portfolioManagers, connection);
        PortfolioCopier.copyObservers(wflPortfolio.getWorkflowId(), wflPortfolio.getId(), portfolioObserverList, requestContext, connection);
    }
    
    /**
     * Turns each filtered template document into a portfolio document. It checks the PDF rule,
     * copies the binary to a temp file or into the database, links forms, and grants access and
     * copies signature annotations per mapped portfolio step. It returns the template document ID
     * mapped to the new document ID, which is empty when there are no template documents.
     */
    private final Map<Long, Long> copyTemplateDocuments(final List<WorkflDocTmplt> wflDocTmplts, final Map<Long, WorkflPfStep> wflStepToPfStepMapping, final WorkflPortfolio wflPortfolio, final Map<String, Object> filledForms, final RequestContext requestContext, final Connection connection) throws RestException, SQLException, ServiceException {
        final Map<Long, Long> templateMapping = new HashMap<Long, Long>();
        if (!CollectionHelpers.isEmpty((Collection)wflDocTmplts)) {
            final WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, this.getDaoSettings());
            final WorkflPfDocAccessDao docAccessDao = new WorkflPfDocAccessDao(requestContext, this.getDaoSettings());
            final WflDocSigAnnotDao wflDocSigAnnot = new WflDocSigAnnotDao(requestContext, this.getDaoSettings());
            final WflPfDocSigAnnotDao wflPfDocSigAnnotDao = new WflPfDocSigAnnotDao(requestContext, this.getDaoSettings());
            final FormInstanceDao wflFormInstDao = new FormInstanceDao(requestContext, this.getDaoSettings());
            final Workflow workFlow = this.getWorkflow(wflPortfolio.getWorkflowId(), requestContext, connection);
            int index = 0;
            for (final WorkflDocTmplt wflDocTmplt : wflDocTmplts) {
                // For PDF-only templates, the first 10 bytes of each template document are checked
                // for the PDF signature, so a mislabelled file is caught whatever its name. An
                // unreadable document is a ServiceException, and a non-PDF one is a 400.
                if (workFlow.isPdfOnly()) {
                    byte[] bStream;
                    try {
                        bStream = WorkflDocumentDao.readFirstBytes(wflDocTmplt, 10);
                    }
                    catch (Exception e) {
                        Log.error(e);
                        throw new ServiceException("Could not read the workflow template document with ID " + wflDocTmplt.getDocumentId() + " to recognize its file type: " + e.getMessage());
                    }
                    if (!StringUtils.isPdf(bStream)) {
                        throw new RestException("Cannot start signature workflow. Only PDF documents are allowed but template document '" + wflDocTmplt.getFileName() + "' is not a PDF document.", 400);
                    }
                }
                // With an upload stream factory configured, the binary goes to a new temp file,
                // copied from the storage path or written from the stored content, and the
                // database content stays null. Without one, the bytes are read into memory and
                // stored as content, with no file path.
                final UploadStreamFactory uploadStreamFactory = ConfigRegistry.getUploadStreamFactory();
                byte[] docBinary;
                File docFile;
                if (null != uploadStreamFactory) {
                    docBinary = null;
                    try {
                        docFile = uploadStreamFactory.createTempFile();
                        final String documentFilePath = wflDocTmplt.getStoragePath();
                        if (null != documentFilePath) {
                            Log.info("Copying the template document " + wflDocTmplt.getDocumentId() + " from the storage file " + documentFilePath + " to the storage file " + docFile.getAbsolutePath() + " to use it in the new workflow.");
                            Files.copy(new File(documentFilePath).toPath(), docFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        else {
                            Log.info("Writing the the template document " + wflDocTmplt.getDocumentId() + " to the storage file " + docFile.getAbsolutePath() + " to use it in the new workflow.");
                            BinaryFileWriter.write(docFile, wflDocTmplt.getContent());
                        }
                    }
                    catch (Exception e) {
                        Log.error(e);
                        throw new ServiceException("Could not write the template document " + wflDocTmplt.getDocumentId() + " to a storage file to use it in the new workflow: " + e.getMessage());
                    }
                }
                else {
                    docFile = null;
                    try {
                        final String documentFilePath = wflDocTmplt.getStoragePath();
                        if (null != documentFilePath) {
                            Log.info("Copying the workflow document " + wflDocTmplt.getDocumentId() + " from the storage file " + documentFilePath + " to the database use it in the new workflow.");
                            docBinary = FileReader.readBytes(documentFilePath);
                        }
                        else {
                            Log.info("Copying the template document " + wflDocTmplt.getDocumentId() + " from the database to the database use it in the new workflow.");
                            docBinary = wflDocTmplt.getContent();
                        }
                    }
                    catch (Exception e) {
                        Log.error(e);
                        throw new ServiceException("Could not read the template document " + wflDocTmplt.getDocumentId() + " from a storage file to use it in the new workflow: " + e.getMessage());
                    }
                }
                // Content and original content, and storage file and original storage file, start
                // out identical. Indexes count from 0 in template list order, matching the uploads
                // that startFromTemplate placed after them.
                final WorkflDocument wflDocument = new WorkflDocument();
                wflDocument.setCreatorId(this.getAccessingUserId());
                wflDocument.setPortfolioId(wflPortfolio.getId());
                wflDocument.setContent(docBinary);
                wflDocument.setStorageFile((docFile == null) ? null : docFile.getAbsolutePath());
                wflDocument.setOriginalContent(docBinary);
                wflDocument.setOriginalStorageFile((docFile == null) ? null : docFile.getAbsolutePath());
                wflDocument.setFileName(wflDocTmplt.getFileName());
                wflDocument.setOriginalFileName(wflDocTmplt.getFileName());
                wflDocument.setMimeType(wflDocTmplt.getMimeType());
                wflDocument.setDocPatternId(wflDocTmplt.getDocPatternId());
                wflDocument.setDocType(WorkflowConstants.TYPE_DOCUMENT);
                wflDocument.setIndex(Integer.valueOf(index));
                ++index;
                wflDocument.setSignable(wflDocTmplt.isSigned());
                try {
                    if (wflDocTmplt.getFormId() != null) {
                        if (wflDocTmplt.getFormId() == null) {
                            wflDocument.setFormInstanceId(wflFormInstDao.copyInstance(wflDocTmplt.getFormId(), connection).getId());
                        }
                        else {
                            final FormWorkflPfStepDao formStepDao = new FormWorkflPfStepDao(requestContext, this.getDaoSettings());
                            final FormWorkflPfStep formStepSearch = new FormWorkflPfStep();
                            formStepSearch.setFormId(wflDocTmplt.getFormId());
                            formStepSearch.setQueryPattern("workflPfStepId", 12, (List)wflStepToPfStepMapping.values().stream().map(Entity::getId).collect(Collectors.toList()));
                            final List formSteps = formStepDao.findByExample(formStepSearch, connection);
                            if (!formSteps.isEmpty()) {
                                final Optional formInstanceId = ((List<FormWorkflPfStep>)formSteps).stream().map(FormWorkflPfStep::getFormInstanceId).findAny();
                                if (formInstanceId.isPresent()) {
                                    final FormInstance formInstance = wflFormInstDao.findById((Long)formInstanceId.get(), connection);
                                    wflDocument.setFormInstanceId(wflFormInstDao.render(wflFormInstDao.createFromDefinition(wflDocTmplt.getFormDefinition(), filledForms, formInstance, connection), null, null, null, null, connection).getInstanceId());
                                }
                            }
                            else {
                                wflDocument.setFormInstanceId(wflFormInstDao.render(wflFormInstDao.createFromDefinition(wflDocTmplt.getFormDefinition(), filledForms, connection), null, null, null, null, connection).getInstanceId());
                            }
                        }
                        wflDocument.setDocType(WorkflowConstants.TYPE_FORM);
                    }
                    documentDao.insert(wflDocument, connection);
                }
                catch (DatabaseException | SQLException | ServiceException e) {
                    Log.error(e);
                    throw serverErrorWithCauseException("Cannot insert workflow template document", e);
                }
                templateMapping.put(wflDocTmplt.getId(), wflDocument.getId());
                // An explicit access record belongs to one template step. It becomes a single
                // access row on the mapped portfolio step, and a template step without a mapping
                // is a 500.
                if (wflDocTmplt.getAccess() != null) {
                    final WorkflDocAccess wflDocAccess = wflDocTmplt.getAccess();
                    final WorkflPfStep wflPfStep = wflStepToPfStepMapping.get(wflDocAccess.getStepId());
                    if (wflPfStep == null) {
                        throw new RestException("Did not find a mapped portfolio step to workflow step with ID '" + wflDocAccess.getStepId() + "'", 500);
                    }
                    final WorkflPfDocAccess wflPfDocAccess = new WorkflPfDocAccess();
                    wflPfDocAccess.setPortfolioStepId(wflPfStep.getId());
                    wflPfDocAccess.setPortfolioId(wflPortfolio.getId());
                    wflPfDocAccess.setDocumentId(wflDocument.getId());
                    wflPfDocAccess.setSignable(wflDocAccess.isSignable());
                    wflPfDocAccess.setVisible(wflDocAccess.isVisible());
                    try {
                        docAccessDao.insert(wflPfDocAccess, connection);
                    }
                    catch (DatabaseException | ServiceException | SQLException e) {
                        Log.error(e);
                        throw serverErrorWithCauseException("Cannot update workflow portfolio doc access for document with ID " + wflDocument.getId() + " from template document with ID " + wflDocTmplt.getId(), e);
                    }
                }
                else {
                    // Without an access record, every portfolio step gets an access row. Signable
                    // follows isSigned, and visible is true when used or signable. Example: used
                    // but not signed gives visible true and signable false on each step.
                    for (final WorkflPfStep wflPfStep : wflStepToPfStepMapping.values()) {
                        final WorkflPfDocAccess wflPfDocAccess = new WorkflPfDocAccess();
                        wflPfDocAccess.setPortfolioStepId(wflPfStep.getId());
                        wflPfDocAccess.setPortfolioId(wflPortfolio.getId());
                        wflPfDocAccess.setDocumentId(wflDocument.getId());
                        final boolean signable = BooleanUtils.isTrue(wflDocTmplt.isSigned());
                        final boolean visible = BooleanUtils.isTrue(wflDocTmplt.isUsed()) || signable;
                        wflPfDocAccess.setSignable(Boolean.valueOf(signable));
                        wflPfDocAccess.setVisible(Boolean.valueOf(visible));
                        try {
                            docAccessDao.insert(wflPfDocAccess, connection);
                        }
                        catch (DatabaseException | ServiceException | SQLException e) {
                            Log.error(e);
                            throw serverErrorWithCauseException("Cannot update workflow portfolio doc access for document with ID " + wflDocument.getId() + " from template document with ID " + wflDocTmplt.getId(), e);
                        }
                    }
                }
                // All signature annotations of the template document are copied to its new
                // document on the mapped portfolio step. Position, signer index, required flag,
                // comment and XML are kept. A template step without a mapped portfolio step is a
                // 500.
                final WflDocSigAnnot wflDocSigAnnotSearch = new WflDocSigAnnot();
                wflDocSigAnnotSearch.setTemplateDocId(wflDocTmplt.getId());
                for (final WflDocSigAnnot wflDocSigAnnotEntry : wflDocSigAnnot.findByExample(wflDocSigAnnotSearch, connection)) {
                    final WorkflPfStep wflPfStep = wflStepToPfStepMapping.get(wflDocSigAnnotEntry.getStepId());
                    if (wflPfStep == null) {
                        throw new RestException("Did not find a mapped portfolio step to workflow step with ID '" + wflDocSigAnnotEntry.getStepId() + "'", 500);
                    }
                    final WflPfDocSigAnnot wflPfDocSigAnnot = new WflPfDocSigAnnot();
                    wflPfDocSigAnnot.setDocumentId(wflDocument.getId());
                    wflPfDocSigAnnot.setSigAnnotation(wflDocSigAnnotEntry.getSigAnnotation());
                    wflPfDocSigAnnot.setSignerIndex(wflDocSigAnnotEntry.getSignerIndex());
                    wflPfDocSigAnnot.setRequired(wflDocSigAnnotEntry.getRequired());
                    wflPfDocSigAnnot.setComment(wflDocSigAnnotEntry.getComment());
                    wflPfDocSigAnnot.setAnnotationXml(wflDocSigAnnotEntry.getAnnotationXml());
                    wflPfDocSigAnnot.setPortfolioStepId(wflPfStep.getId());
                    wflPfDocSigAnnot.setPortfolioId(wflPortfolio.getId());
                    try {
                        wflPfDocSigAnnotDao.insert(wflPfDocSigAnnot, connection);
                    }
                    catch (DatabaseException e) {
                        throw serverErrorWithCauseException("Cannot update workflow portfolio doc sig annot for document with ID " + wflDocument.getId() + " from template document with ID " + wflDocTmplt.getId(), e);
                    }
                }
            }
        }
        return templateMapping;
    }
    
    /**
     * This resource provides no index page and returns null.
     */
    @Override
    public StringBuilder getIndexPage() {
        return null;
    }
}
