/*
 * Builds PDF protocols for a workflow portfolio by turning its stored history into an ordered list
 * of ValidationReportEntry rows and passing that list to PdfGenerator. The static entry points may
 * return a stored revision document instead. Otherwise they create a builder, run
 * buildCompleteProtocol or generateForSigner, then call reset. buildProtocol loads the portfolio
 * history once, in ascending date order, and groups it by step ID. It then appends the notes,
 * header, completed-steps, steps, email and download sections in that order, and every add method
 * writes into the shared messages list. User, profile, pattern, document-history and step lookups
 * are cached in fields keyed only by ID, so they assume the single portfolio, org and connection
 * given to the constructor.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.PflDwnldHistory;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfSgnrChange;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrflPfStepChange;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Provides the implementation to generate workflow portfolio protocols.
 */
public class WorkflowProtocolBuilder {

    /**
     * Org of the workflow config. The constructor checks that it matches the org of the portfolio
     * and of the protocol config, and every localization and label lookup passes it.
     */
    private Long orgId;

    private WorkflPortfolio portfolio;
    private WorkflowConf workflowConf;
    private WorkflProtConf protConf;
    private RequestContext context;
    private Connection connection;
    private String locale;
    private String dateFormat;
    /**
     * Protocol rows in output order. Every add method appends here, and createPdf renders the
     * whole list, so rows stay until clearMessages or reset empties it.
     */
    private List<ValidationReportEntry> messages;
    /**
     * Resolved user entities keyed by userIdId, filled by formatUser: a Pin, the entity found by
     * SecSignIdDao, or the UserId with its person attached.
     */
    private Map<Long, Entity> signerCache;
    /**
     * IdProfile per userIdId, loaded only when formatUser resolved a SecSignID entity.
     */
    private Map<Long, IdProfile> profileCache;
    private Map<Long, WrkflSgnrPattern> signerPatternCache;
    private Map<Long, WorkflDocPattern> docPatternCache;
    /**
     * Document histories keyed by WorkflowHistory ID. shouldIncludeGroup and the step sections
     * load the same entries, so the second call is served from here instead of the database.
     */
    private Map<Long, List<WorkflDocHistory>> docHistoryCache;

    /**
     * Set only by generateForSigner. It stays null for the complete protocol, and the step
     * sections then use -1 as the signer's step ID.
     */
    private WflPfStepSigner signer;
    /**
     * All history rows of the portfolio sorted by creation date, or null (never an empty list)
     * when there are none.
     */
    private List<WorkflowHistory> histories;
    /**
     * History rows grouped by step ID, kept in the order each step ID first appears in the
     * date-sorted history. Rows without a step ID are left out.
     */
    private Map<Long, List<WorkflowHistory>> historiesByStep;
    /**
     * Document IDs the current signer may see. It is null for the complete protocol, where
     * addDocumentEntries then shows every document.
     */
    private Set<Long> allowedDocIds;
    /**
     * Portfolio steps, loaded lazily by loadSteps and not cleared by reset.
     */
    private List<WorkflPfStep> steps;

    /**
     * Produces a signature verification report PDF for one pattern part, or returns null when
     * there is nothing to verify or verification throws. A null content falls back to the part's
     * original content, but only if that is a PDF containing the signature keyword. A PDF content
     * without the keyword is skipped entirely. The report bytes are read from the
     * "verificationreport" entry of the map returned by PortfolioExporter.verifySignature, and the
     * file name gets "-report.pdf" appended.
     */
    public static HttpResponse signatureReport(byte[] content,
                                               PatternPart part,
                                               WorkflowConf workflowConf,
                                               WorkflProtConf workflowProtConf,
                                               Connection connection) {

        byte[] sigDict = content;
        String pdfName = part.getName();

        // No explicit content: the original content is used only when it is a PDF that contains
        // SignatureMarker.SIG_KEYWORD. The name then switches to the original name so the report
        // is named after the file that was checked.
        if (sigDict == null) {
            if (StringUtils.isPdf(part.getOriginalContent())
                    && ArrayUtil.indexOf(SignatureMarker.SIG_KEYWORD, part.getOriginalContent()) >= 0) {
                sigDict = part.getOriginalContent();
                pdfName = part.getOriginalName();
                Log.info("Found signature dictionary keyword /Sig in pdf document '"
                        + part.getOriginalName() + "'.");
            }
        } else if (StringUtils.isPdf(sigDict)
                && ArrayUtil.indexOf(SignatureMarker.SIG_KEYWORD, sigDict) < 0) {
            // content may have no signature dictionary
            sigDict = null;
            Log.info("Did not find signature dictionary keyword /Sig in pdf document '"
                    + part.getName() + "'. Skip the signature verification.");
        }

        // At this point sigDict is either a PDF known to contain the keyword, or a non-PDF byte
        // array passed in as content.
        if (sigDict != null) {
            HttpResponse sigPdf = new HttpResponse(sigDict, pdfName);
            HttpResponse contPdf = null;
            // When the signature data is not a PDF, the part's original content and name are
            // passed as the second response, so the signature is verified against that content.
            if (!StringUtils.isPdf(sigDict)) {
                 contPdf = new HttpResponse(part.getOriginalContent(), part.getOriginalName());
            }

            try {
                Map<String, Object> pdfReport = PortfolioExporter
                        .verifySignature(null, contPdf, sigPdf,
                                (byte[][]) null, true, workflowConf,
                                workflowConf.getOrgId(),
                                workflowConf.getOrgId(),
                                LanguageHandler.getCode(workflowProtConf.getLanguageId().intValue()),
                                connection);

                // Only the report bytes are used from the verification result map. A map without
                // that key would give a response with null content.
                return new HttpResponse((byte[]) pdfReport.get("verificationreport"),
                        pdfName + "-report.pdf");

            } catch (Exception e) {
                // Any failure is logged and swallowed, so callers get null both for "nothing to
                // verify" and for "verification failed".
                Log.exception(e);
            }
        }

        // Reached when no signature data was found or verification threw.
        return null;
    }


    /**
     * Builds the protocol for a single step signer. Both arguments must be non-null, or
     * Objects.requireNonNull throws a NullPointerException with the given message. The stored
     * external signer protocol is used only when caching is allowed and the signer's type is a
     * placeholder type. Every other signer always gets a freshly built PDF.
     */
    public static HttpResponse generateSignerProtocol(
    		WorkflPortfolio portfolio,
    		WflPfStepSigner signer,
    		WorkflowConf workflowConf,
    		WorkflProtConf workflProtConf,
    		boolean allowCache,
    		RequestContext context,
    		Connection connection) throws SQLException, RestException, ServiceException {

    	Objects.requireNonNull(portfolio,
    			"Cannot generate workflow protocol for signer. Portfolio is null.");
    	Objects.requireNonNull(signer,
    			"Cannot generate workflow protocol for signer. Workflow portfolio signer is null.");
        Log.info("Generate workflow protocol for workflow portfolio with ID '"
                    + portfolio + "' for signer "+ signer.describe(true));


        SignerType signerType = new SignerType(signer.getSignerTypeId());
        // The revision lookup is skipped for non-placeholder signers, even when allowCache is
        // true.
        if (allowCache && signerType.isPlaceholderType()) {
	        WorkflowRevisionDocDao revisionDao = new WorkflowRevisionDocDao(context, null);
	        HttpResponse workflowRevisionDoc = revisionDao.getExternalSignerProtocol(portfolio, signer, connection);
	        // return workflow revision document if available
	        if (workflowRevisionDoc != null) {
	        	return workflowRevisionDoc;
	        }
        }

        // The constructor throws IllegalArgumentException if the config or protocol config belongs
        // to a different org than the portfolio.
        WorkflowProtocolBuilder builder = new WorkflowProtocolBuilder(
                portfolio,
                workflowConf,
                workflProtConf,
                context,
                connection);
        HttpResponse response = builder.generateForSigner(signer);
        // Clears messages and caches after the PDF has been built. The response is already
        // complete at this point.
        builder.reset();
        return response;

    }

    /**
     * Builds the full protocol of a portfolio. When allowCache is true and a stored complete
     * protocol exists, that document is returned without any history being read.
     */
    public static HttpResponse generateCompleteProtocol(
            WorkflPortfolio portfolio,
            WorkflowConf workflowConf,
            WorkflProtConf workflProtConf,
            boolean allowCache,
            RequestContext context,
            Connection connection) throws SQLException, RestException, ServiceException {

        Objects.requireNonNull(portfolio,
                "Cannot generate workflow protocol. Portfolio is null.");
        Log.info("Generate complete workflow protocol for workflow portfolio '" + portfolio.getName()
                + "' and with ID '" + portfolio.getId() + "'");

        if (allowCache) {
            WorkflowRevisionDocDao revisionDao = new WorkflowRevisionDocDao(context, null);
            HttpResponse workflowRevisionDoc = revisionDao.getCompleteProtocol(portfolio, connection);
            // return workflow revision document if available
            if (workflowRevisionDoc != null) {
                return workflowRevisionDoc;
            }
        }

        WorkflowProtocolBuilder builder = new WorkflowProtocolBuilder(
                portfolio,
                workflowConf,
                workflProtConf,
                context,
                connection);
        // The complete protocol runs buildProtocol with the history view only: no document
        // filtering and no steps view.
        HttpResponse response = builder.buildCompleteProtocol();
        builder.reset();
        return response;

    }

    /**
     * Ties the builder to one portfolio, config, protocol config, request context and connection.
     * The dateFormat and the section caches are set up here, because every add method depends on
     * them.
     */
    public WorkflowProtocolBuilder(
            WorkflPortfolio portfolio,
            WorkflowConf workflowConf,
            WorkflProtConf protConf,
            RequestContext context,
            Connection connection) {

    	// The org check runs before any field is set, so a mismatched config leaves no half-built
    	// builder.
    	if (! portfolio.getOrgId().equals(workflowConf.getOrgId())) {
    		throw new IllegalArgumentException("The workflow config belongs to a different org than the wortkflow portfolio.");
    	}
    	if (! portfolio.getOrgId().equals(protConf.getOrgId())) {
    		throw new IllegalArgumentException("The workflow protocol config belongs to a different org than the wortkflow portfolio.");
    	}
        this.portfolio = portfolio;
        this.workflowConf = workflowConf;
        this.protConf = protConf;
        this.orgId = workflowConf.getOrgId();
        Objects.requireNonNull(this.orgId,
                "Cannot create protocol util. The org id is null.");
        // The protocol language, not the request locale, selects every localized label and the
        // status names.
        this.locale = LanguageHandler.getCode(protConf.getLanguageId());
        this.context = context;
        this.connection = connection;
        // The date pattern comes from localization first. The fixed patterns apply only when
        // localize returns null, and they are chosen by the request context's language rather than
        // the protocol language.
        this.dateFormat = localize("50012221");
        if (dateFormat == null) {
            // Example: with no localized pattern and a request language of "de", a date prints as
            // 24.12.2023 18:05:00. Any other language prints it as 2023/12/24 18:05:00.
            if ("de".equalsIgnoreCase(context.getLocale().getLanguage())) {
                dateFormat = "dd.MM.yyyy HH:mm:ss";
            } else {
                dateFormat = "yyyy/MM/dd HH:mm:ss";
            }
        }

        // Fresh collections per builder. They are filled lazily by the add and load methods during
        // a build.
        this.messages = new ArrayList<>();
        this.signerCache = new HashMap<>();
        this.profileCache = new HashMap<>();
        this.signerPatternCache = new HashMap<>();
        // Insertion-ordered, unlike the other caches, although lookups here are only by key.
        this.docHistoryCache = new LinkedHashMap<>();
        this.docPatternCache = new HashMap<>();

    }

    /**
     * Removes only the rows, keeping every cache, so a second document can be built for the same
     * portfolio without reloading users or patterns.
     */
    public void clearMessages() {
    	messages.clear();
    }

    /**
     * Empties the rows and the five ID caches. histories, historiesByStep, allowedDocIds, signer
     * and steps keep their values.
     */
    public void reset() {
        messages.clear();
        signerCache.clear();
        profileCache.clear();
        signerPatternCache.clear();
    	docHistoryCache.clear();
        docPatternCache.clear();
    }

    /**
     * Headline row for the portfolio notes: the localized label, " : " and the note text, spanning
     * the full row with the light grey row background.
     */
    private final void addNote(final String note) {
        final String label = localize("81000009");
        ValidationReportEntry entry = new ValidationReportEntry(label + " : " + note, null);
        entry.setHeadline(true);
        entry.setRowBackground("F3F3F3");
        messages.add(entry);
    }

    /**
     * Row naming the signer of this protocol. formatSigner is called without a static signer ID,
     * so the text comes only from the signer's own name and email fields, and it is empty when
     * signer is null.
     */
    private final void addSignerLine(WorkflStepSigner signer)
            throws SQLException, RestException, ServiceException {

        final String label = localize("81000123");
        String signerStr = formatSigner(signer, null);

        ValidationReportEntry entry = new ValidationReportEntry(label + " " + signerStr, null);
        messages.add(entry);

    }

    /**
     * Adds the portfolio status row. With no history entry it uses the portfolio's current status.
     * A status that has not ended is mapped through PortfolioChecks.toEndedStatus first, so the
     * row always shows an ended status.
     */
    private final void addStatusEntry(WorkflowHistory history, boolean excludeSuccessStates) {

        int pfStatusId;
        if (history != null) {
            pfStatusId = history.getPortfolioStatusId();
        } else {
            pfStatusId = portfolio.getStatusId();
        }
        // The mapping happens before both the label lookup and the error check, so the label, the
        // number in brackets and the background all refer to the mapped status.
        if (! PortfolioChecks.isEnded(pfStatusId)) {
            pfStatusId = PortfolioChecks.toEndedStatus(pfStatusId);
        }

        final String label = localize("70000405");
        String statusLabel = ActionTypeNames.getStatusLabel(pfStatusId, locale, portfolio.getOrgId());

        ValidationReportEntry entry;
        // Example: a localized label "Done" for status 20 gives the value "Done (20)". Without a
        // label, the value falls back to the plain status name from PortfolioChecks.
        if (statusLabel != null) {
            entry = new ValidationReportEntry(label, statusLabel + " (" + pfStatusId + ")");
        } else {
            entry = new ValidationReportEntry(label, PortfolioChecks.getStatusName(pfStatusId));
        }
        // Error statuses get the same background as remarks lines. All other statuses get the
        // neutral grey label background.
        if (PortfolioChecks.isError(pfStatusId)) {
            entry.setLabelBackground("FFAAAA");
        } else {
            entry.setLabelBackground("F3F3F3");
        }
        entry.setColSpan(1);

        // addStepDetails passes true, so per-step detail shows only failures. The summary and
        // remarks rows pass false and always show the status.
        if (excludeSuccessStates) {
            // only add error states
            if (PortfolioChecks.isError(pfStatusId)) {
                messages.add(entry);
            }
        } else {

            messages.add(entry);
        }
    }

    /**
     * Row naming the actor of a history entry. A stored user ID is resolved through formatUser. An
     * entry without a user ID shows its description text instead.
     */
    private final void addCommentEntry(WorkflowHistory history)
            throws SQLException, RestException, ServiceException {

        String label = localize("81000079");

        String signerStr;
        // History entries without a user ID carry their actor text in the description. formatUser
        // would return its own placeholder text for a null ID.
        if (history.getUserIdId() == null) {
            signerStr = history.getDescription();
        } else {
            signerStr = formatUser(history.getUserIdId());
        }


        ValidationReportEntry entry;
        // Both branches build the same row, so the showUserDetails setting does not change the
        // output of this method.
        if (BooleanUtils.isTrue(protConf.getShowUserDetails())) {
            entry = new ValidationReportEntry(label, signerStr);
        } else {
            entry = new ValidationReportEntry(label, signerStr);
        }
        entry.setLabelBackground("F3F3F3");
        messages.add(entry);
    }

    /**
     * Same actor row as addCommentEntry but with a different label tag. The step sections use it
     * for action-type statuses such as rejects, checks and signer changes.
     */
    private final void addActionEntry(WorkflowHistory history)
            throws SQLException, RestException, ServiceException {

        String label = localize("82040506");

        String signerStr;
        if (history.getUserIdId() == null) {
            signerStr = history.getDescription();
        } else {
            signerStr = formatUser(history.getUserIdId());
        }


        ValidationReportEntry entry;
        if (BooleanUtils.isTrue(protConf.getShowUserDetails())) {
            entry = new ValidationReportEntry(label, signerStr);
        } else {
            entry = new ValidationReportEntry(label, signerStr);
        }
        entry.setLabelBackground("F3F3F3");
        messages.add(entry);
    }

    /**
     * Adds the detail rows for a signer change. First a status label row, then for status 26 the
     * signer before and after the change, and for status 27 only the signer after it. Any other
     * status leaves just the label row plus a log warning.
     */
    private final void addSignerChangeMessages(WorkflowHistory history) throws SQLException, RestException, ServiceException {

        int status = history.getPortfolioStatusId();

        // The status label row is always added, even when neither change ID is set or the status
        // is not 26 or 27.
        ValidationReportEntry entry = new ValidationReportEntry("", ActionTypeNames.getStatusLabel(status, locale, orgId));
        entry.setValueBackground("F3F3F3");
        messages.add(entry);

        // One change DAO serves both lookups. Each change ID is queried separately, and an ID of
        // null skips its row.
        WflPfSgnrChangeDao changeDao = new WflPfSgnrChangeDao(context, null);
        if (status == 26) {
            // delegated
            if (history.getSignerChangeBeforeId() != null) {
                WflPfSgnrChange change = changeDao.findById(history.getSignerChangeBeforeId(),  connection);
                entry = new ValidationReportEntry(localize("81001138"), formatSignerChange(change));
                entry.setLabelBackground("F3F3F3");
                messages.add(entry);
            }
            if (history.getSignerChangeAfterId() != null) {
                WflPfSgnrChange change = changeDao.findById(history.getSignerChangeAfterId(),  connection);
                entry = new ValidationReportEntry(localize("81001139"), formatSignerChange(change));
                entry.setLabelBackground("F3F3F3");
                messages.add(entry);
            }
        } else if (status == 27) {
            // placeholder
            if (history.getSignerChangeAfterId() != null) {
                WflPfSgnrChange change = changeDao.findById(history.getSignerChangeAfterId(),  connection);
                entry = new ValidationReportEntry(localize("81001140"), formatSignerChange(change));
                entry.setLabelBackground("F3F3F3");
                messages.add(entry);
            }
        } else {
            // Only logged, so the protocol is still produced when this method is called for
            // another status.
            Log.warn("Called addWorkflowStepSignerDelegatedAndPlacholderMessages with wrong portfolio status '"
                    + PortfolioChecks.getStatusName(status) + "'.");
        }
    }

    /**
     * Adds the detail rows for a step update: a status label row, then rows that depend on the
     * status. Status 22 shows the signer and signer type recorded before the change. Status 28
     * compares the before and after step changes. Status 29 shows the signer and signer type
     * recorded after it. Missing change records add no row.
     */
    private final void addStepUpdateMessages(WorkflowHistory history) throws SQLException, RestException, ServiceException {

        int status = history.getPortfolioStatusId();

        ValidationReportEntry entry = new ValidationReportEntry("", ActionTypeNames.getStatusLabel(status, locale, orgId));
        entry.setValueBackground("F3F3F3");
        messages.add(entry);

        WflPfSgnrChangeDao changeDao = new WflPfSgnrChangeDao(context, null);
        WrflPfStepChangeDao stepChangeDao = new WrflPfStepChangeDao(context, null);
        WrflPfStepChange stepChangeBefore = null;
        WrflPfStepChange stepChangeAfter = null;

        switch(status) {
        // The step-change lookup here reads the before ID, although the local variable is named
        // changeAfter.
        case 22 :
            if (history.getSignerChangeBeforeId() != null) {
                WflPfSgnrChange signerChange = changeDao.findById(history.getSignerChangeBeforeId(), connection);
                if (signerChange != null) {
                    entry = new ValidationReportEntry(localize("81001149"), formatSignerChange(signerChange));
                    entry.setLabelBackground("F3F3F3");
                    messages.add(entry);
                }
            }
            if (history.getStepChangeBeforeId() != null) {
                WrflPfStepChange changeAfter = stepChangeDao.findById(history.getStepChangeBeforeId(), connection);
                if (changeAfter != null) {
                    entry = new ValidationReportEntry(localize("81001150"),
                            formatStatusLabel(changeAfter.getDocSignerType(), BooleanUtils.isTrue(history.getDocumentsSigned())));
                    entry.setLabelBackground("F3F3F3");
                    messages.add(entry);
                }
            }
            break;
        // Status 28 needs both records. If either ID is null or either lookup finds nothing, only
        // a warning is logged and no comparison row is added.
        case 28 :
            if (history.getStepChangeBeforeId() != null) {
                stepChangeBefore = stepChangeDao.findById(history.getStepChangeBeforeId(),  connection);
            }
            if (history.getStepChangeAfterId() != null) {
                stepChangeAfter = stepChangeDao.findById(history.getStepChangeAfterId(),  connection);
            }
            if (stepChangeBefore == null || stepChangeAfter == null) {
                Log.warn("Called addWorkflowStepUpdateMessages with either the before or after step change object being null and portfolio status '"
                        + PortfolioChecks.getStatusName(status) + "'.");
            } else {
                // A changed step type takes precedence: a single row is added, without a value,
                // and the signer type comparison is skipped. The signer type rows appear only when
                // the step type is null before the change or unchanged.
                if ((stepChangeBefore.getStepTypeId() != null)
                        && (!stepChangeBefore.getStepTypeId().equals(stepChangeAfter.getStepTypeId()))) {
                    entry = new ValidationReportEntry(localize("81001143"), "");
                    entry.setLabelBackground("F3F3F3");;
                    messages.add(entry);
                } else if (BooleanUtils.bothNotNull(stepChangeBefore.getDocSignerType(), stepChangeAfter.getDocSignerType())
                        && (!stepChangeBefore.getDocSignerType().equals(stepChangeAfter.getDocSignerType()))) {
                    entry = new ValidationReportEntry(localize("81001144"),
                            formatStatusLabel(stepChangeBefore.getDocSignerType(), BooleanUtils.isTrue(history.getDocumentsSigned())));
                    entry.setLabelBackground("F3F3F3");;
                    messages.add(entry);
                    entry = new ValidationReportEntry(localize("81001148"),
                            formatStatusLabel(stepChangeAfter.getDocSignerType(), BooleanUtils.isTrue(history.getDocumentsSigned())));
                    entry.setLabelBackground("F3F3F3");;
                    messages.add(entry);
                }
            }

            break;
        // Status 29 mirrors status 22 but reads the after IDs, and each row is added only when its
        // lookup returns a record.
        case 29 :
            if (history.getSignerChangeAfterId() != null) {
                WflPfSgnrChange signerChange = changeDao.findById(history.getSignerChangeAfterId(), connection);
                if (signerChange != null) {
                    entry = new ValidationReportEntry(localize("81001151"), formatSignerChange(signerChange));
                    entry.setLabelBackground("F3F3F3");;
                    messages.add(entry);
                }
            }
            if (history.getStepChangeAfterId() != null) {
                WrflPfStepChange changeAfter = stepChangeDao.findById(history.getStepChangeAfterId(), connection);
                if (changeAfter != null) {
                    entry = new ValidationReportEntry(localize("81001152"),
                            formatStatusLabel(changeAfter.getDocSignerType(), BooleanUtils.isTrue(history.getDocumentsSigned())));
                    entry.setLabelBackground("F3F3F3");;
                    messages.add(entry);
                }
            }
            break;
        default :
            Log.warn("Called addWorkflowStepUpdateMessages with wrong portfolio status '"+ PortfolioChecks.getStatusName(status) +"'.");
            break;
        }
    }

    /**
     * Add a line with informations about signature parameters and quality,
     * either for original document or for result signature.
     * @param original true for the step signature, false for the document signature
     */
    private final void addSignatureInfo(final boolean original, WorkflowHistory history) {

        // Builds one row describing a signature method. The original flag selects whether every
        // value comes from the step-signature fields or the document-signature fields of the same
        // history entry. The method ID then picks the text layout, and the row label is chosen by
        // the same flag.
        StringBuilder lineBuf = new StringBuilder();

        int sigMethodSigId;
        String phoneNumber;
        String emailAddress;
        String qualifiedCert;
        String orcaType;
        String orcaSubjectName;
        String orcaIssuer;
        String orcaExtSerialId;
        String orcaRemainingTime;
        // Exactly one of the two field sets is read, so step and document values are never mixed
        // in one row.
        if (original) {
            sigMethodSigId = history.getStepSigMethodId();
            phoneNumber = history.getStepSigUser();
            emailAddress = history.getStepSigEmail();
            qualifiedCert = history.getStepSigMobile();
            orcaType = history.getStepOrcaType();
            orcaSubjectName = history.getStepOrcaSubject();
            orcaIssuer = history.getStepOrcaIssuer();
            orcaExtSerialId = history.getStepOrcaSerial();
            orcaRemainingTime = history.getStepOrcaRemainingTime();

        } else {
            sigMethodSigId = history.getDocSigMethodId();
            phoneNumber = history.getDocSigUser();
            emailAddress = history.getDocSigEmail();
            qualifiedCert = history.getDocSigMobile();
            orcaType = history.getDocOrcaType();
            orcaSubjectName = history.getDocOrcaSubject();
            orcaIssuer = history.getDocOrcaIssuer();
            orcaExtSerialId = history.getDocOrcaSerial();
            orcaRemainingTime = history.getDocOrcaRemainingTime();
        }

        // Each known method ID maps to fixed localized text, some with extra details. An unknown
        // ID prints "unknown" followed by the number, so new method IDs still appear in the
        // protocol.
        switch (sigMethodSigId) {
            case 1:
                lineBuf.append(localize("81001181"));
                break;

            case 2:
                lineBuf.append(localize("81000083")).append(": ");
                if (StringUtils.isBlank(phoneNumber)) {
                    lineBuf.append(localize("81000093"));
                } else {
                    lineBuf.append(phoneNumber);
                }
                if (BooleanUtils.isTrue(protConf.getShowEmail())) {
                    if (StringUtils.isBlank(phoneNumber)) {
                        lineBuf.append(" (");
                    } else {
                        lineBuf.append(" ").append(localize("81000085")).append(" ");
                    }
                    // With a configured visible count, the email is masked by StringUtils.mask,
                    // and its last argument is capped at 6. Example: visible 4 passes 4, visible
                    // 10 passes 6.
                    if (protConf.getEmailVisibleChars() != null) {
                        int visible = protConf.getEmailVisibleChars();
                        emailAddress = StringUtils.mask(emailAddress,
                                visible, true, '*',
                                Math.min(visible, 6));
                    }
                    lineBuf.append(emailAddress);
                    if (StringUtils.isBlank(phoneNumber)) {
                        lineBuf.append(")");
                    }
                }
                break;
            // Same layout as method 2, but the extra value is the number parsed from the step or
            // doc mobile field, shown only when showPhoneNumber is on.
            case 3:
                lineBuf.append(localize("81000084")).append(": ");
                if (StringUtils.isBlank(phoneNumber)) {
                    lineBuf.append(localize("81000093"));
                } else {
                    lineBuf.append(phoneNumber);
                }
                if (BooleanUtils.isTrue(protConf.getShowPhoneNumber())) {
                    if (StringUtils.isBlank(phoneNumber)) {
                        lineBuf.append(" (");
                    } else {
                        lineBuf.append(" ").append(localize("81000085")).append(" ");
                    }
                    // If the mobile field does not parse, an empty string is shown in place of the
                    // number, and it is still masked when a visible count is set.
                    PhoneNumber number = PhoneNumberParser.parse(qualifiedCert);
                    String mobileNumberStr = number == null ? "" : number.getNumber();
                    if (protConf.getPhoneVisibleChars() != null) {
                        int visible = protConf.getPhoneVisibleChars();
                        mobileNumberStr = StringUtils.mask(mobileNumberStr, visible, false, '*',
                                Math.min(visible, 6));
                    }
                    lineBuf.append(mobileNumberStr);
                    if (StringUtils.isBlank(phoneNumber)) {
                        lineBuf.append(")");
                    }
                }
                break;

            case 4:
                lineBuf.append(localize("81000098"));
                break;

            case 5:
                lineBuf.append(localize("81001183"));
                break;

            // Appends the available identity details in brackets, joined by ", ". Example: type
            // "T", subject "S", issuer "I" and no serial or time give " (T S, I)". The type and
            // subject appear only when both are present.
            case 6:
                lineBuf.append(localize("81001202"));
                StringBuilder recipientIdentity = new StringBuilder();
                if (orcaType != null && orcaSubjectName != null) {
                    recipientIdentity.append(orcaType).append(" ").append(orcaSubjectName);
                }
                if (orcaIssuer != null) {
                    if (recipientIdentity.length() > 0) {
                        recipientIdentity.append(", ");
                    }
                    recipientIdentity.append(orcaIssuer);
                }
                if (orcaExtSerialId != null) {
                    if (recipientIdentity.length() > 0) {
                        recipientIdentity.append(", ");
                    }
                    recipientIdentity.append(orcaExtSerialId);
                }
                if (orcaRemainingTime != null) {
                    if (recipientIdentity.length() > 0) {
                        recipientIdentity.append(", ");
                    }
                    recipientIdentity.append(orcaRemainingTime);
                }
                if (recipientIdentity.length() > 0) {
                    lineBuf.append(" (").append(recipientIdentity).append(")");
                }
                break;

            // There is no break here, but this is the last label, so control just leaves the
            // switch.
            default:
                lineBuf.append("unknown ").append(sigMethodSigId);
        }

        // The label uses the same flag as the field selection, so a step-signature row and a
        // document-signature row for one history entry can be told apart.
        String sigMethodLabel;
        if (original) {
            sigMethodLabel = localize("81000082");
        } else {
            sigMethodLabel = localize("81000024");
        }

        ValidationReportEntry entry = new ValidationReportEntry(sigMethodLabel, lineBuf.toString());
        entry.setLabelBackground("F3F3F3");
        messages.add(entry);
    }

    /**
     * Add a line with the portfolio start or creation section as necessary.
     */
    private final void addPortfolioStartEntry(WorkflowHistory history) throws SQLException, RestException,
    ServiceException {
        // A missing history entry adds nothing. Any entry whose status is neither 1 nor 2 aborts
        // the whole protocol with a 500 RestException.
        if (history == null) {
            return;
        }

        int portfolioStatusId = history.getPortfolioStatusId();
        if (portfolioStatusId != 1 && portfolioStatusId != 2) {
            throw new RestException("Cannot set workflow portfolio table in workflow protocol as "
                    + "the given workflow history entry does not contain the portfolio status "
                    + "'created' or 'started'.", 500);
        }

        // The status check only guards the call. The header itself reads the portfolio, not the
        // history entry.
        addPortfolioHeader();
    }

    /**
     * Writes the portfolio header table in a fixed order: author, optional external reference,
     * TAN, custom fields, modification data, then start and end dates with the step count and
     * status. Both buildProtocol and generateInvalidatingReport call it.
     */
    private final void addPortfolioHeader() throws SQLException, RestException,
    ServiceException {

        // The author sub, if set, is shown in brackets after the formatted author, for example
        // "Jane Doe / jdoe (sub-1)".
        String userStr = formatUser(portfolio.getAuthorUserIdId());
        String authorSub = portfolio.getAuthorSub();
        if (StringUtils.isNotBlank(authorSub)) {
            userStr += " (" + authorSub + ")";
        }
        ValidationReportEntry entry = new ValidationReportEntry(localize("81000066"), userStr);
        entry.setLabelBackground("F3F3F3");
        entry.setColSpan(1);
        messages.add(entry);

        // The reference row combines the portfolio ID with the external reference, as "42
        // (REF-7)", and appears only when a reference exists.
        if (portfolio.getExternalReference() != null) {
            ValidationReportEntry tanEntry = new ValidationReportEntry(localize("81000035"),
                    portfolio.getId() + " (" + portfolio.getExternalReference() + ")");
            tanEntry.setLabelBackground("F3F3F3");
            tanEntry.setFontSize(10.0f);

            messages.add(tanEntry);
        }

        ValidationReportEntry tanEntry = new ValidationReportEntry(localize("81000033"), portfolio.getTan());
        tanEntry.setLabelBackground("F3F3F3");
        tanEntry.setFontSize(10.0f);

        messages.add(tanEntry);

        // Custom fields, then the modifier and modification date, then the signature dates with
        // withSteps true. This makes the header the only place where the done-steps count and the
        // overall status row are added.
        addCustomFields();

        addPortfolioDates();

        addSignatureDates(false, true);
    }

    /**
     * Adds the section with completed steps. It walks historiesByStep in first-activity order,
     * skips groups that shouldIncludeGroup rejects, and writes a block of rows per relevant
     * history entry. Entries whose status has no case and is not an error add nothing.
     */
    private final void addCompletedStepsSection(
            boolean historyApiCall,
            boolean documentsView,
            boolean stepsView) throws SQLException, RestException, ServiceException {

        ValidationReportEntry entry = new ValidationReportEntry(localize("81000077"), null);
        entry.setBold(true);
        entry.setFontSize(12.0f);
        entry.setLabelBackground("939393");
        entry.setTextColor("FFFFFF");
        messages.add(entry);

        // Repeats the start date under the section heading, with the submitter but without step
        // counts or status.
        addSignatureDates(true, false);

        addSeparator();

        // The signer's workflow step ID is compared with each group's step ID to tell the signer's
        // own steps from other steps. -1 never matches a real step ID.
        int signerPersonId = -1;
        if (signer != null) {
    	    signerPersonId = signer.getWorkflowStepId().intValue();
    	}

        // historiesByStep is set whenever this runs, because buildProtocol returns before the
        // sections when there is no history.
        Set<Map.Entry<Long, List<WorkflowHistory>>> entries = this.historiesByStep.entrySet();
        for (Map.Entry<Long, List<WorkflowHistory>> stepGroup : entries) {

            Long stepId = stepGroup.getKey();
            List<WorkflowHistory> stepHistoryList = stepGroup.getValue();

            if (CollectionHelpers.isEmpty(stepHistoryList)) {
                continue;
            }

            // In the signer protocol this drops groups without visible documents, and, for the
            // steps view, other signers' groups that contain status 21.
            if (! shouldIncludeGroup(signerPersonId, stepId, stepHistoryList, documentsView, stepsView)) {
                continue;
            }

            for (WorkflowHistory historyEntry : stepHistoryList) {

                final int pfStatus = historyEntry.getPortfolioStatusId();

                // The continue statements inside this switch go on to the next history entry of
                // the loop. They do not fall through to the following case.
                switch (pfStatus) {
                case 1:
                case 2:
                case 24:
                    continue;

                // Statuses 4 and 19 differ only in the actor row. Both add the time, the status
                // and any remarks.
                case 4:
                case 19:
                    if (pfStatus == 19) {
                        addActionEntry(historyEntry);
                    } else {
                        addCommentEntry(historyEntry);
                    }
                    addTimestamp(historyEntry);
                    addRemarks(historyEntry);
                    addSeparator();
                    break;

                // Statuses 10 and 43 share one layout. The line after the time differs, and the
                // signature-method rows are shown only for the history API call and only when the
                // protocol config enables them and the method ID qualifies.
                case 10:
                case 43:
                    addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);
                    if (pfStatus == 10) {
                        addCancelledLine();
                    } else {
                        addRecalledLine();
                    }
                    addDocPatternLines(historyEntry);
                    // Step and document signature rows are gated separately. Example:
                    // showStepSignature on with a step method that SigMethodUtil accepts, and
                    // showDocumentSignature off, gives only the step signature row.
                    if (historyApiCall) {
                        boolean includeConfSigForStep = BooleanUtils.isTrue(protConf.getShowStepSignature())
                                && SigMethodUtil.isStepSignature(historyEntry.getStepSigMethodId());
                        boolean includeAdvSigForDoc = BooleanUtils.isTrue(protConf.getShowDocumentSignature())
                                && SigMethodUtil.isDocumentSignature(historyEntry.getDocSigMethodId());
                        if (includeConfSigForStep) {
                            addSignatureInfo(true, historyEntry);
                        }
                        if (includeAdvSigForDoc) {
                            addSignatureInfo(false, historyEntry);
                        }
                    }
                    addSeparator();
                    break;

                // The braces give undoEntry its own scope, so the same name can be declared again
                // in the steps section.
                case 11: {
                    addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addDocPatternLines(historyEntry);
                    ValidationReportEntry undoEntry = new ValidationReportEntry("", localize("70000575"));
                    undoEntry.setValueBackground("F3F3F3");
                    messages.add(undoEntry);
                    addSeparator();
                    break;
                }

                case 15:
                case 16:
                    addActionEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addRejectLine(historyEntry);
                    addSeparator();
                    break;

                // The signer-type row appears only when showSignerType is on. It is added after
                // any signature rows.
                case 20:
                case 21:
                case 23:
                     addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addDocPatternLines(historyEntry);
                    if (historyApiCall) {
                        boolean includeConfSigForStep = BooleanUtils.isTrue(protConf.getShowStepSignature())
                                && SigMethodUtil.isStepSignature(historyEntry.getStepSigMethodId());
                        boolean includeAdvSigForDoc = BooleanUtils.isTrue(protConf.getShowDocumentSignature())
                                && SigMethodUtil.isDocumentSignature(historyEntry.getDocSigMethodId());
                        if (includeConfSigForStep) {
                            addSignatureInfo(true, historyEntry);
                        }
                        if (includeAdvSigForDoc) {
                            addSignatureInfo(false, historyEntry);
                        }
                    }
                    if (BooleanUtils.isTrue(protConf.getShowSignerType())) {
                        addSignerTypeLine(historyEntry);
                    }

                    addSeparator();
                    break;

                // Unknown statuses are shown only if they count as errors, with remarks in the
                // error background.
                default:
                    if (PortfolioChecks.isError(pfStatus)) {
                        addCommentEntry(historyEntry);
                        addTimestamp(historyEntry);
                        addRemarks(historyEntry);
                        addSeparator();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds the numbered steps section. Each qualifying step group gets a "step N" heading and then
     * one block per history entry, chosen by status. Groups that hold only a single status 1, 2, 7
     * or 24 entry are skipped without using up a number.
     */
    private final void addStepsSection(
    		boolean historyApiCall,
    		boolean documentsView,
    		boolean stepsView) throws SQLException, RestException, ServiceException {

        ValidationReportEntry entry = new ValidationReportEntry(localize("81000078"), null);
        entry.setBold(true);
        entry.setFontSize(12.0f);
        entry.setLabelBackground("939393");
        entry.setTextColor("FFFFFF");
        messages.add(entry);

        addSignatureDates(true, false);

        addSeparator();

        // Counts the step headings written so far, so the heading shows the count plus one.
        int workflowStepNr = 0;
        int signerPersonId = -1;
        if (signer != null) {
    	    signerPersonId = signer.getWorkflowStepId().intValue();
    	}

        // Group order is the order in which steps first appear in the date-sorted history, so step
        // numbers follow actual activity, not step definition.
        for (Map.Entry<Long, List<WorkflowHistory>> stepGroup : historiesByStep.entrySet()) {

            Long stepId = stepGroup.getKey();
            List<WorkflowHistory> stepHistoryList = stepGroup.getValue();

            // Collectors.groupingBy creates a group only for a key that has at least one row, so
            // this guard does not trigger for groups built in buildProtocol.
            if (CollectionHelpers.isEmpty(stepHistoryList)) {
                if (historyApiCall) {
                    workflowStepNr++;
                }
                continue;
            } else if (stepHistoryList.size() == 1) {
                // Example: a group holding just one status 2 entry is skipped and the next group
                // is still headed "1". A group whose single entry has status 20 gets a heading.
                int pfStatus = stepHistoryList.get(0).getPortfolioStatusId();
                if (pfStatus == 2 || pfStatus == 1
                        || pfStatus == 7 || pfStatus == 24) {
                    continue;
                }
            }

            // Filtering happens after the single-entry test, so groups rejected here also leave
            // the step counter unchanged.
            if (! shouldIncludeGroup(signerPersonId, stepId, stepHistoryList, documentsView, stepsView)) {
                continue;
            }

            // The heading is written before any entry is checked, so a group whose entries all hit
            // skipped statuses still shows a step heading with no rows under it.
            ValidationReportEntry stepEntry = new ValidationReportEntry(localize("81000091") + " " + (workflowStepNr + 1), null);
            stepEntry.setBold(true);
            stepEntry.setFontSize(12.0f);
            stepEntry.setColSpan(1);
            stepEntry.setRowBackground("F3F3F3");

            messages.add(stepEntry);
            workflowStepNr++;

            for (WorkflowHistory historyEntry : stepHistoryList) {

                final int pfStatus = historyEntry.getPortfolioStatusId();

                // As in the completed section, continue here moves to the next history entry and
                // skips any separator that a case would add.
                switch (pfStatus) {
                case 1:
                case 2:
                case 3:
                case 7:
                case 24:
                case 37:
                case 38:
                case 39:
                    continue;

                case 4:
                case 19:
                    if (pfStatus == 19) {
                        addActionEntry(historyEntry);
                    } else {
                        addCommentEntry(historyEntry);
                    }
                    addTimestamp(historyEntry);
                    addRemarks(historyEntry);
                    addSeparator();
                    break;

                case 15:
                case 16:
                    addActionEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addRejectLine(historyEntry);
                    addSeparator();
                    break;

                // Status 43 shows the recalled line. Statuses 10 and 44 show the cancelled line.
                // All three then add the pattern rows and the step details.
                case 10:
                case 43:
                case 44:
                    addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);
                    if (pfStatus == 43) {
                        addRecalledLine();
                    } else {
                        addCancelledLine();
                    }
                    addDocPatternLines(historyEntry);
                    addStepDetails(historyEntry, historyApiCall);
                    addSeparator();
                    break;

                // Shared block for signing-type statuses. Status 11 adds an extra line, and the
                // block ends with the document table unless the signer view hides every document.
                case 11:
                case 20:
                case 21:
                case 23:
                    addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addDocPatternLines(historyEntry);
                    addStepDetails(historyEntry, historyApiCall);

                    if (pfStatus == 11) {
                    	ValidationReportEntry undoEntry = new ValidationReportEntry("", localize("70000575"));
                        undoEntry.setLabelBackground("F3F3F3");
                        messages.add(undoEntry);
                    }
                    // Comes from docHistoryCache when shouldIncludeGroup has already loaded the
                    // same entry.
                    List<WorkflDocHistory> docHistories = loadDocHistories(historyEntry);
                    // show docs per status line
                    if (documentsView) {
                        // Documents from another signer's step are filtered with hideResult set.
                        // The filter only decides whether the table is shown, while
                        // addDocumentEntries receives the unfiltered list and applies
                        // allowedDocIds itself.
                        boolean otherSigner = signerPersonId != stepId;
                    	List<WorkflDocHistory> visibleDocHistories = filterDocHistories(docHistories,
                                historyEntry.getDocSignerType().intValue(), otherSigner);
                        // When nothing is visible, continue skips both separators and the document
                        // table for this entry. Its actor, time and detail rows remain.
                        if (visibleDocHistories.isEmpty()) {
                            continue;
                        }
                    }
                    addSeparator();

                    addDocumentEntries(docHistories, historyEntry, historyApiCall);

                    addSeparator();

                    break;

                case 12:
                case 13:
                case 14:
                    addActionEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addSeparator();
                    break;

                // Status 31 lists the uploaded documents of the step under a status label row.
                case 31:

                    addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);
                    ValidationReportEntry sdEntry = new ValidationReportEntry("",
                            ActionTypeNames.getStatusLabel(pfStatus, locale, orgId));
                    sdEntry.setValueBackground("F3F3F3");
                    messages.add(sdEntry);
                    addUploadDocuments(historyEntry);
                    addSeparator();
                    break;

                // Status 32 lists the document checks of the step under a status label row.
                case 32:
                	addCommentEntry(historyEntry);
                	addTimestamp(historyEntry);
                	ValidationReportEntry scEntry = new ValidationReportEntry("",
                			ActionTypeNames.getStatusLabel(pfStatus, locale, orgId));
                	scEntry.setValueBackground("F3F3F3");
                	messages.add(scEntry);
                	addCheckedDocuments(historyEntry);
                	addSeparator();
                	break;
                // Statuses 26 and 27 delegate to addSignerChangeMessages, which writes the before
                // and after signer rows.
                case 26:
                case 27:

                    addActionEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addSignerChangeMessages(historyEntry);

                    addSeparator();
                    break;

                // Statuses 22, 28 and 29 delegate to addStepUpdateMessages, which compares the
                // step change records.
                case 22:
                case 28:
                case 29:

                    addActionEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addStepUpdateMessages(historyEntry);

                    addSeparator();
                    break;

                // Status 34 lists form creation and field additions from the form history.
                case 34:

                    addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);

                    addFormEntries(historyEntry);
                    addSeparator();
                    break;

                // Statuses 35 and 36 show the check value, details and message. Status 36 changes
                // only the first label.
                case 35:
                case 36:

                    addActionEntry(historyEntry);
                    addTimestamp(historyEntry);
                    addCheckEntries(historyEntry);
                    addSeparator();
                    break;

                // Status 40 shows the data description of the entry.
                case 40:
                	addActionEntry(historyEntry);
                	addTimestamp(historyEntry);
                	addDescriptionEntry(historyEntry);
                	addSeparator();
                	break;
                // Status 42 uses its own bold heading instead of an actor row, then the time and
                // the same visibility-checked document table as the signing statuses.
                case 42:

                	ValidationReportEntry docRemEntry = new ValidationReportEntry(localize("81001200"), null);
                	docRemEntry.setBold(true);
                	docRemEntry.setFontSize(12.0f);
                	docRemEntry.setColSpan(1);
                	docRemEntry.setRowBackground("F3F3F3");

                	messages.add(docRemEntry);

                	addTimestamp(historyEntry);

                    // Switch cases share one scope, so this reuses the docHistories variable
                    // declared under the earlier case labels and assigns it before use.
                    docHistories = loadDocHistories(historyEntry);

                    // show docs per status line
                    if (documentsView) {
                        boolean otherSigner = signerPersonId != stepId;
                    	List<WorkflDocHistory> visibleDocHistories = filterDocHistories(docHistories,
                                historyEntry.getDocSignerType().intValue(), otherSigner);
                        if (visibleDocHistories.isEmpty()) {
                            continue;
                        }
                    }
                    addSeparator();

                    addDocumentEntries(docHistories, historyEntry, historyApiCall);
                    addSeparator();
                    break;
                // Any other status shows the actor and time. Errors add the status and remarks,
                // and non-errors add a plain status label row.
                default:
                	addCommentEntry(historyEntry);
                    addTimestamp(historyEntry);

                    if (PortfolioChecks.isError(pfStatus)) {
                        addRemarks(historyEntry);
                    } else {
                        ValidationReportEntry defaultEntry = new ValidationReportEntry("", ActionTypeNames.getStatusLabel(pfStatus, locale, orgId));
                        defaultEntry.setValueBackground("F3F3F3");
                        messages.add(defaultEntry);
                    }

                    addSeparator();
                }

            }
        }
    }

    /**
     * Check if a group of steps (entries with same workflow step ID) should be included in the rendered document.
     *
     * @param signerPersonId  workflow step ID of the current signer, -1 if no signer is set
     * @param stepId  workflow step ID
     * @param historyList  list of workflow history elements for the given step ID
     * @param documentsView  flag, if the document view should be rendered
     * @param stepsView  flag, if the step view should be rendered
     *
     * @return true if the steps should be rendered, otherwise false
     *
     * @throws SQLException if a database error occurs
     */
    private final boolean shouldIncludeGroup(
            int signerPersonId,
            Long stepId,
            List<WorkflowHistory> historyList,
            boolean documentsView,
            boolean stepsView) throws SQLException {

        // In the documents view the group's document histories come from its first history entry
        // that has any. That entry's docSignerType decides how filterDocHistories treats them, and
        // a group with no histories or no visible ones is dropped.
        if (documentsView) {
        	int foundOrgStatus = -1;
        	List<WorkflDocHistory> firstDocHistories = Collections.emptyList();
        	// Loads through the cache. Entries without document histories are stepped over until
        	// one has them.
        	for (WorkflowHistory entry : historyList) {
        		firstDocHistories = loadDocHistories(entry);
        		if (!firstDocHistories.isEmpty()) {
        			foundOrgStatus = entry.getDocSignerType();
        			break;
        		}
        	}
            if (firstDocHistories.isEmpty()) {
                return false;
            }
            // The int signer ID is compared with the unboxed Long step ID. With no signer (-1),
            // every group counts as another signer's.
            boolean otherSigner = signerPersonId != stepId;
        	List<WorkflDocHistory> visibleDocHistories = filterDocHistories(
        	        firstDocHistories,
        	        foundOrgStatus,
        	        otherSigner);
            if (visibleDocHistories.isEmpty()) {
                return false;
            }
        }
        // In the steps view, any status 21 entry in another signer's group hides the whole group.
        // The signer's own groups always pass this check.
        if (stepsView) {
        	if (signerPersonId != stepId) {
        		for (WorkflowHistory entry : historyList) {
        			if (entry.getPortfolioStatusId() == 21) {
        				return false;
        			}
        		}
        	}
        }
        return true;
    }

    /**
     * Adds the download history section: a heading, then either a "no downloads" row or, per step,
     * numbered blocks of downloads grouped by download time.
     */
    private final void addPdfDownloadSection() throws SQLException {
        ValidationReportEntry entry = new ValidationReportEntry(localize("93000029"), null);
        entry.setBold(true);
        entry.setFontSize(12.0f);
        entry.setLabelBackground("939393");
        entry.setTextColor("FFFFFF");
        messages.add(entry);

        // A portfolio without any download history gets only the heading and the empty-state row.
        List<PflDwnldHistory> downloadHistoryList = loadDownloadHistory(portfolio.getId());
        if (downloadHistoryList.isEmpty()) {
            messages.add(new ValidationReportEntry(localize("93000032"), null));
            return;
        }

        // groupingBy without a map factory gives no ordering guarantee, so the step numbers here
        // follow the grouping map's iteration order, not the step IDs or the dates. A null step ID
        // or download date makes groupingBy throw a NullPointerException.
        Map<Object, List<PflDwnldHistory>> stepGroups = downloadHistoryList.stream()
                .collect(Collectors.groupingBy(PflDwnldHistory::getWorkflowStepId));
        int workflowStepCounter = 0;

        for (List<PflDwnldHistory> stepGroup : stepGroups.values()) {

            workflowStepCounter = workflowStepCounter + 1;

            ValidationReportEntry stepEntry = new ValidationReportEntry(localize("81000091") + " " + workflowStepCounter, null);
            stepEntry.setBold(true);
            stepEntry.setFontSize(12.0f);
            stepEntry.setColSpan(1);
            stepEntry.setRowBackground("F3F3F3");
            messages.add(stepEntry);

            Map<Object, List<PflDwnldHistory>> historyEntries = stepGroup.stream()
                    .collect(Collectors.groupingBy(PflDwnldHistory::getDownloadDate));

            // Copying into a TreeMap sorts the groups by download date ascending. Each group
            // stands for one download event, with all of its files.
            for (List<PflDwnldHistory> downloadGroup : new TreeMap<>(historyEntries).values()) {
                addDownloadEntry(downloadGroup.get(0));
                addDownloadDetails(downloadGroup);
                addSeparator();
            }

        }
        // An extra separator after the last step closes the section.
        addSeparator();
    }

    /**
     * Describes who downloaded, using the first present of user ID, signer ID and API key. Each
     * kind gets a fixed localized description row, and the date row is always added.
     */
    private final void addDownloadEntry(PflDwnldHistory downloadEntry) {
        String userId = downloadEntry.getUserId();
        String signerId = downloadEntry.getSignerId();
        String apiKey = downloadEntry.getApiKey();
        // Only one branch applies. When all three IDs are null, just the date row is written.
        if (userId != null) {
            messages.add(new ValidationReportEntry(localize("50010093"), userId));
            messages.add(new ValidationReportEntry(localize("93000002"), localize("93000033")));
        } else if (signerId != null) {
            messages.add(new ValidationReportEntry(localize("50010092"), signerId));
            messages.add(new ValidationReportEntry(localize("93000002"), localize("93000034")));
        } else if (apiKey != null) {
            messages.add(new ValidationReportEntry(localize("50010093"), apiKey));
            messages.add(new ValidationReportEntry(localize("50010052"), localize("93000035")));
        }
        // A new SimpleDateFormat per call. The pattern comes from the dateFormat fixed in the
        // constructor.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        messages.add(new ValidationReportEntry(localize("70000574"), formatter.format(downloadEntry.getDownloadDate())));
    }

    /**
     * Lists every file of one download event, with its file name and the localized label of its
     * ZipEntryType.
     */
    private final void addDownloadDetails(List<PflDwnldHistory> historyEntries) {
        ValidationReportEntry entry = new ValidationReportEntry(localize("93000036"), null);
        entry.setBold(true);
        entry.setFontSize(12.0f);
        entry.setColSpan(1);
        entry.setRowBackground("F3F3F3");
        messages.add(entry);
        for (PflDwnldHistory historyEntry : historyEntries) {
            messages.add(new ValidationReportEntry(localize("93000006"), historyEntry.getFileName()));
            // The entry type ID is mapped with ZipEntryType.fromId, and the label comes in the
            // protocol language and org.
            ZipEntryType entryType = ZipEntryType.fromId(historyEntry.getEntryTypeId());
            messages.add(new ValidationReportEntry(localize("93000007"),
                    ZipEntryType.getLabel(entryType, locale, orgId)));
        }
    }

    /**
     * Adds the email history section. It is grouped like the download section: per step by the
     * order of the grouping map, and within a step by send date through a TreeMap.
     */
    private final void addEmailSection() throws SQLException {
        ValidationReportEntry entry = new ValidationReportEntry(localize("93000000"), null);
        entry.setBold(true);
        entry.setFontSize(12.0f);
        entry.setLabelBackground("939393");
        entry.setTextColor("FFFFFF");
        messages.add(entry);

        List<WflEmailHistory> emailHistories = loadEmailHistory(portfolio.getId());
        if (emailHistories.isEmpty()) {
            messages.add(new ValidationReportEntry(localize("93000001"), null));
            return;
        }

        // As with downloads, the step numbering follows the grouping map's iteration order, and a
        // null step ID or send date makes groupingBy throw.
        Map<Object, List<WflEmailHistory>> stepGroups = emailHistories.stream()
                .collect(Collectors.groupingBy(WflEmailHistory::getWorkflowStepId));
        int workflowStepCounter = 0;

        for (List<WflEmailHistory> emailStepGroup : stepGroups.values()) {

            workflowStepCounter = workflowStepCounter + 1;

            ValidationReportEntry stepEntry = new ValidationReportEntry(localize("81000091") + " " + workflowStepCounter, null);
            stepEntry.setBold(true);
            stepEntry.setFontSize(12.0f);
            stepEntry.setColSpan(1);
            stepEntry.setRowBackground("F3F3F3");
            messages.add(stepEntry);

            Map<Object, List<WflEmailHistory>> historyEntries = emailStepGroup.stream()
                    .collect(Collectors.groupingBy(WflEmailHistory::getDateSent));

            // Each date group is treated as one sent email. The recipient, time and trigger come
            // from its first row.
            for (List<WflEmailHistory> historyEntryGroup : new TreeMap<>(historyEntries).values()) {
                WflEmailHistory historyEntry = historyEntryGroup.get(0);
                addEmailEntry(historyEntry);
                // The attachment table is written only when the first row of the group names an
                // attachment. Attachments on later rows are then not listed.
                if (historyEntry.getAttachmentName() != null) {
                    addEmailDetails(historyEntryGroup);
                }
                addSeparator();
            }
        }
        addSeparator();
    }

    /**
     * One email summary: recipient, send time, localized trigger name from the notification type,
     * and the delivery status only when one was stored.
     */
    private final void addEmailEntry(WflEmailHistory emailEntry) {
        messages.add(new ValidationReportEntry(localize("93000002"), emailEntry.getRecipient()));
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        ValidationReportEntry entry = new ValidationReportEntry(localize("70000574"), formatter.format(emailEntry.getDateSent()));
        messages.add(entry);
        // The stored notification type is resolved by tag name before localization.
        String trigger = WorkflowNotification.getLocalizedMessage(
                WorkflowNotification.fromTagName(emailEntry.getNotificationTypeId()), locale, orgId);
        messages.add(new ValidationReportEntry(localize("93000003"), trigger));
        String status = emailEntry.getStatus();
        if (status != null) {
            messages.add(new ValidationReportEntry(localize("93000004"), status));
        }
    }

    /**
     * Attachment table of one email: a heading, then a name row and a type row per attachment,
     * closed by its own separator.
     */
    private final void addEmailDetails(List<WflEmailHistory> historyEntries) {
        ValidationReportEntry entry = new ValidationReportEntry(localize("93000005"), null);
        entry.setBold(true);
        entry.setFontSize(12.0f);
        entry.setColSpan(1);
        entry.setRowBackground("F3F3F3");
        messages.add(entry);

        for (WflEmailHistory historyEntry : historyEntries) {
            messages.add(new ValidationReportEntry(localize("93000006"), historyEntry.getAttachmentName()));
            ZipEntryType entryType = ZipEntryType.fromId(historyEntry.getEntryTypeId());
            messages.add(new ValidationReportEntry(localize("93000007"),
                    ZipEntryType.getLabel(entryType, locale, orgId)));
        }
        addSeparator();
    }

    /**
     * Loads every email history row of the portfolio through a filter object that has only the
     * portfolio ID set.
     */
    private final List<WflEmailHistory> loadEmailHistory(Long wfPortfolioId) throws SQLException {
        WflEmailHistory filter = new WflEmailHistory();
        filter.setPortfolioId(wfPortfolioId);
        WflEmailHistoryDao emailHistoryDao = new WflEmailHistoryDao(context, null);
        return emailHistoryDao.findByFilter(filter, connection);
    }

    /**
     * Loads every download history row of the portfolio in the same way as loadEmailHistory.
     */
    private final List<PflDwnldHistory> loadDownloadHistory(Long wfPortfolioId) throws SQLException {
        PflDwnldHistory filter = new PflDwnldHistory();
        filter.setPortfolioId(wfPortfolioId);
        PflDwnldHistoryDao dwnldHistoryDao = new PflDwnldHistoryDao(context, null);
        return dwnldHistoryDao.findByFilter(filter, connection);
    }

    /**
     * Adds nothing unless historyApiCall is set. Otherwise it adds, in order, the allowed
     * signature-method rows, the identity line, the contact line, the review status and the status
     * row, which shows errors only.
     */
    private void addStepDetails(WorkflowHistory historyEntry, boolean historyApiCall) {
        if (historyApiCall) {
        	boolean includeConfSigForStep = BooleanUtils.isTrue(protConf.getShowStepSignature())
                    && SigMethodUtil.isStepSignature(historyEntry.getStepSigMethodId());
        	boolean includeAdvSigForDoc = BooleanUtils.isTrue(protConf.getShowDocumentSignature())
                    && SigMethodUtil.isDocumentSignature(historyEntry.getDocSigMethodId());
            if (includeConfSigForStep) {
                addSignatureInfo(true, historyEntry);
            }
            if (includeAdvSigForDoc) {
                addSignatureInfo(false, historyEntry);
            }
            addSignerIdentityLines(historyEntry);
            addContactLines(historyEntry);
            addReviewStatus(historyEntry);
            addStatusEntry(historyEntry, true);
        }
    }

    /**
     * Shows up to three custom field values when showCustomFields is on. The keys are checked in a
     * fixed order, and only keys present in the returned map produce a row.
     */
    private void addCustomFields() throws SQLException, ServiceException {
        if (BooleanUtils.isTrue(protConf.getShowCustomFields())) {
            PortfolioPropertyDao customFieldDao = new PortfolioPropertyDao(context, null);
            Map<String, ?> fieldMap = customFieldDao.findFieldValues(
                    portfolio.getId(),
                    protConf.getOrgId(),
                    connection);
            if (!fieldMap.isEmpty()) {
                // fieldKeys and translationTags are parallel arrays, so the labels must stay in
                // the same order as the keys. A null value prints as an empty string through
                // Objects.toString.
                String[] fieldKeys = new String[] { "partnerNumber", "contractNumber", "infoData" };
                String[] translationTags = new String[] { localize("81000033"), localize("70001034"), localize("70001035") };
                for (int i = 0; i < fieldKeys.length; i++) {
                    if (fieldMap.containsKey(fieldKeys[i])) {
                        ValidationReportEntry fieldEntry = new ValidationReportEntry(translationTags[i],
                                Objects.toString(fieldMap.get(fieldKeys[i]), ""));
                        fieldEntry.setLabelBackground("F3F3F3");
                        fieldEntry.setFontSize(10f);
                        messages.add(fieldEntry);
                    }
                }

            }
        }
    }

    /**
     * Shows the last modifier and the modification date. The author sub is appended only when the
     * modifier is the author, since the sub belongs to the author.
     */
    private final void addPortfolioDates() throws SQLException, RestException, ServiceException {
        String userId = formatUser(portfolio.getModifierUserIdId());
        String authorSub = portfolio.getAuthorSub();
        if (StringUtils.isNotBlank(authorSub)
                && Objects.equals(portfolio.getModifierUserIdId(), portfolio.getAuthorUserIdId())) {
            userId += " (" + authorSub + ")";
        }
        ValidationReportEntry tanEntry = new ValidationReportEntry(localize("70000577"), userId);
        tanEntry.setLabelBackground("F3F3F3");
        messages.add(tanEntry);

        final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        tanEntry = new ValidationReportEntry(localize("70000578"), sdf.format(portfolio.getDateModified()));
        tanEntry.setLabelBackground("F3F3F3");
        messages.add(tanEntry);
    }

    /**
     * Writes the start date and optionally the submitter, step progress, end date and status. With
     * history loaded, the date comes from the first status 2 entry. Without it, everything comes
     * from the portfolio's own start and end dates and status.
     */
    private final void addSignatureDates(boolean hasAuthorId, boolean withSteps)
            throws SQLException, RestException, ServiceException {

        if (histories != null) {
            // A history without any status 2 entry gets a single date row with a fixed localized
            // value in place of a date. All further rows are skipped.
            WorkflowHistory submitHistory = findHistory(histories, 2);
            if (submitHistory == null) {
                ValidationReportEntry tanEntry = new ValidationReportEntry(localize("70000403"),
                        localize("70000576"));
                tanEntry.setLabelBackground("F3F3F3");
                messages.add(tanEntry);
            } else {
                // The submitter is the user of the status 2 entry, with the portfolio's author sub
                // appended, even when the submitter is not the author.
                if (hasAuthorId) {
                    String userId = formatUser(submitHistory.getUserIdId());
                    String authorSub = portfolio.getAuthorSub();
                    if (StringUtils.isNotBlank(authorSub)) {
                        userId += " (" + authorSub + ")";
                    }
                    ValidationReportEntry tanEntry = new ValidationReportEntry(localize("70000572"), userId);
                    tanEntry.setLabelBackground("F3F3F3");
                    messages.add(tanEntry);
                }
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                ValidationReportEntry tanEntry = new ValidationReportEntry(localize("70000403"),
                        sdf.format(submitHistory.getDateCreated()));
                tanEntry.setLabelBackground("F3F3F3");
                messages.add(tanEntry);
                // Only the portfolio header asks for steps, so the counts and status appear once
                // per protocol.
                if (withSteps) {
                    // histories is sorted by creation date ascending, so the last element is the
                    // newest entry.
                    WorkflowHistory lastHistory = histories.get(histories.size() - 1);
                    List<WorkflPfStep> stepList = loadSteps();
                    // Example: 5 loaded steps of which 3 are marked completed give the value
                    // "3/5".
                    int doneSteps = countDoneSteps();
                    ValidationReportEntry countEntry = new ValidationReportEntry(localize("70000940"), doneSteps + "/" + stepList.size());
                    messages.add(countEntry);
                    // The end date is the creation time of the newest history entry, and it is
                    // shown only when that entry's status counts as ended.
                    if (PortfolioChecks.isEnded(lastHistory.getPortfolioStatusId())) {
                        SimpleDateFormat sdfEnd = new SimpleDateFormat(dateFormat);
                        tanEntry = new ValidationReportEntry(localize("70000404"),
                                sdfEnd.format(lastHistory.getDateCreated()));
                        tanEntry.setLabelBackground("F3F3F3");
                        messages.add(tanEntry);
                    } else {
                        tanEntry = new ValidationReportEntry(localize("70000458"), null);
                        messages.add(tanEntry);
                    }
                    // prefer the first undone entry for the status line
                    for (WorkflowHistory history : histories) {
                        if (history.getPortfolioStatusId() == 11) {
                            lastHistory = history;
                            break;
                        }
                    }
                    // Without a status 11 entry, the status row uses the newest history entry.
                    // addStatusEntry then maps a status that has not ended to its ended form.
                    addStatusEntry(lastHistory, false);
                }
            }
        } else {
            // The no-history path mirrors the loaded path but reads the author, start date, end
            // date and status from the portfolio. addStatusEntry(null) then uses the portfolio's
            // current status.
            if (hasAuthorId) {
                String userId = formatUser(portfolio.getAuthorUserIdId());
                String authorSub = portfolio.getAuthorSub();
                if (StringUtils.isNotBlank(authorSub)) {
                    userId += " (" + authorSub + ")";
                }
                ValidationReportEntry tanEntry = new ValidationReportEntry(localize("70000572"), userId);
                tanEntry.setLabelBackground("F3F3F3");
                messages.add(tanEntry);
            }
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            ValidationReportEntry tanEntry = new ValidationReportEntry(localize("70000403"),
                    sdf.format(portfolio.getDateStarted()));
            tanEntry.setLabelBackground("F3F3F3");
            messages.add(tanEntry);
            if (withSteps) {
                List<WorkflPfStep> stepList = loadSteps();
                int doneSteps = countDoneSteps();
                ValidationReportEntry countEntry = new ValidationReportEntry(localize("70000940"), doneSteps + "/" + stepList.size());
                messages.add(countEntry);
                if (PortfolioChecks.isEnded(portfolio.getStatusId())) {
                    SimpleDateFormat sdfEnd = new SimpleDateFormat(dateFormat);
                    tanEntry = new ValidationReportEntry(localize("70000404"),
                            sdfEnd.format(portfolio.getDateEnded()));
                    tanEntry.setLabelBackground("F3F3F3");
                    messages.add(tanEntry);
                } else {
                    tanEntry = new ValidationReportEntry(localize("70000458"), null);
                    messages.add(tanEntry);
                }
                addStatusEntry(null, false);
            }
        }
    }

    /**
     * Returns the first entry in list order with the given status, or null. With the ascending
     * date sort this is the earliest such entry.
     */
    private static WorkflowHistory findHistory(List<WorkflowHistory> historyList, int searchStatus) {
        return historyList.stream()
                .filter(e -> e.getPortfolioStatusId() == searchStatus)
                .findFirst()
                .orElse(null);
    }

    /**
     * Adds the status row (successes included), then the remarks. The first non-blank line gets
     * the remarks label and blank lines are dropped. Example: "a\n\nb" gives a labelled row "a"
     * and an unlabelled row "b".
     */
    private final void addRemarks(WorkflowHistory historyEntry) {
        addStatusEntry(historyEntry, false);
        if (historyEntry.getRemarks() != null) {
            String[] lines = historyEntry.getRemarks().split("\n");
            if (lines != null && lines.length > 0) {
                boolean first = true;
                for (String line : lines) {

                    if (!StringUtils.isBlank(line)) {
                        ValidationReportEntry entry;
                        if (first) {
                            entry = new ValidationReportEntry(localize("70000573"), line);
                            entry.setLabelBackground("FFAAAA");
                            first = false;
                        } else {
                            entry = new ValidationReportEntry("", line);
                            entry.setValueBackground("FFAAAA");
                        }
                        messages.add(entry);
                    }
                }

            }
        }
    }

    /**
     * Document histories of one history entry, queried once per entry ID and then served from
     * docHistoryCache, including an empty result.
     */
    private final List<WorkflDocHistory> loadDocHistories(WorkflowHistory stepHistory)
            throws SQLException {

        List<WorkflDocHistory> docHistoryList = docHistoryCache.get(stepHistory.getId());
        if (docHistoryList == null) {
            WorkflDocHistory filterDocHistory = new WorkflDocHistory();
            filterDocHistory.setWorkflowHistoryId(stepHistory.getId());
            WorkflDocHistoryDao historyDao = new WorkflDocHistoryDao(context, null);
            docHistoryList = historyDao.findByFilter(filterDocHistory, connection);
            docHistoryCache.put(stepHistory.getId(), docHistoryList);
        }
        return docHistoryList;
    }

    /**
     * Returns a new list of the document histories the current signer may see. A document not in
     * allowedDocIds is always removed, so a null allowedDocIds gives an empty list. With
     * hideResult set, originalStatus 1 removes every entry and 19 keeps them. Any other status
     * removes the initialed entries.
     */
    private final List<WorkflDocHistory> filterDocHistories(
            List<WorkflDocHistory> docHistoryList,
            int originalStatus,
            boolean hideResult) {

        if (CollectionHelpers.isEmpty(docHistoryList)) {
            return Collections.emptyList();
        }

        // Works on a copy, so the cached list in docHistoryCache stays complete for
        // addDocumentEntries.
        List<WorkflDocHistory> docHistoryCopy = new ArrayList<>(docHistoryList);

        for (Iterator<WorkflDocHistory> iterator = docHistoryCopy.iterator(); iterator.hasNext();) {
            WorkflDocHistory docHistory = iterator.next();

            if (allowedDocIds != null && allowedDocIds.contains(docHistory.getDocumentId())) {

                // Example: hideResult true and originalStatus 20 with two allowed documents, one
                // initialed, leaves only the other one.
                if (hideResult) {
                    if (originalStatus == 1) {
                        iterator.remove();
                    } else if (originalStatus == 19) {
                        // keep the entry
                    } else if (BooleanUtils.isExplicitTrue(docHistory.getInitialed())) {
                        iterator.remove();
                    }
                }

            } else {
                iterator.remove();
            }

        }
        return docHistoryCopy;
    }

    /**
     * Row for the document signer type of a history entry: a localized text chosen by
     * DocSignerTypes.isSigning, then the signer type name in brackets.
     */
    private final void addSignerTypeLine(WorkflowHistory historyEntry) {

        int docSignerType = historyEntry.getDocSignerType();
        StringBuilder buf = new StringBuilder();

        final String label = localize("81000081");

        if (DocSignerTypes.isSigning(docSignerType)) {
            buf.append(localize("81000039"));
        } else {
            buf.append(localize("81000040"));
        }

        String docSignerStr = ActionTypeNames.getDocSignerName(docSignerType, locale, orgId);
        buf.append(" (").append(docSignerStr).append(")");

        ValidationReportEntry entry = new ValidationReportEntry(label, buf.toString());
        entry.setLabelBackground("F3F3F3");
        messages.add(entry);

    }

    /**
     * Reject line for statuses 15 and 16. Status 16 uses the error background. Any other status
     * returns before a row is created.
     */
    private final void addRejectLine(WorkflowHistory historyEntry) {

        StringBuilder buf = new StringBuilder();
        String color = "F3F3F3";
        switch (historyEntry.getPortfolioStatusId()) {
            case 15:
                buf.append(localize("81000118"));
                break;
            case 16:
                buf.append(localize("81000117"));
                color = "FFAAAA";
                break;
            default:
                return;

        }
        ValidationReportEntry entry = new ValidationReportEntry("", buf.toString());
        entry.setValueBackground(color);
        messages.add(entry);
    }

    /**
     * Value-only row with the localized text for status 10 and 44 entries.
     */
    private final void addCancelledLine() {
        ValidationReportEntry entry = new ValidationReportEntry("", localize("81001154"));
        entry.setValueBackground("F3F3F3");
        messages.add(entry);
    }

    /**
     * Value-only row with the localized text for status 43 entries.
     */
    private final void addRecalledLine() {
        ValidationReportEntry entry = new ValidationReportEntry("", localize("81100004"));
        entry.setValueBackground("F3F3F3");
        messages.add(entry);
    }

    /**
     * Lists the form history rows linked to one history entry. Only form-created and field-added
     * kinds produce rows, and unknown type IDs (empty Optional) are skipped.
     */
    private final void addFormEntries(WorkflowHistory historyEntry) throws SQLException, ServiceException {

        FormHistoryDao historyDao = new FormHistoryDao(context, null);
        List<FormHistory> historyEntries = historyDao.findByHistoryIds(
                Collections.singletonList(historyEntry.getId()),
                connection);
        for (FormHistory entry : historyEntries) {

            Optional<FormHistoryType.Kind> formHistoryType = FormHistoryType.Kind.fromId(entry.getTypeId());
            if (formHistoryType.isPresent()) {
                switch (formHistoryType.get()) {
                case FORM_CREATED:
                    ValidationReportEntry createdEntry = new ValidationReportEntry(localize("81002001"), String.valueOf(entry.getFormId()));
                    createdEntry.setLabelBackground("F3F3F3");
                    messages.add(createdEntry);
                    break;
                case FORM_FIELD_ADDED:
                    ValidationReportEntry addedEntry = new ValidationReportEntry(localize("81002002"), String.valueOf(entry.getFieldName()));
                    addedEntry.setLabelBackground("F3F3F3");
                    messages.add(addedEntry);
                    break;
                default:
                    // ignore
                    break;
                }
            }
        }
    }

    /**
     * Adds the signer type row when showSignerType is on, and the name of the signer pattern when
     * the entry has one that could be loaded.
     */
    private final void addDocPatternLines(WorkflowHistory historyEntry) {

        int docSignerType = historyEntry.getDocSignerType();
        if (BooleanUtils.isTrue(protConf.getShowSignerType())) {
            String docSigner = formatStatusLabel(docSignerType, BooleanUtils.isTrue(historyEntry.getDocumentsSigned()));
            ValidationReportEntry docSignerEntry = new ValidationReportEntry(localize("81000080"), docSigner);
            docSignerEntry.setLabelBackground("F3F3F3");
            messages.add(docSignerEntry);
        }

        Long signerPatternId = historyEntry.getSignerPatternId();
        if (signerPatternId != null) {
            WrkflSgnrPattern signerPattern = loadSignerPattern(signerPatternId);
            if (signerPattern != null) {
                ValidationReportEntry sgnrPatternEntry = new ValidationReportEntry(localize("81000116"), signerPattern.getName());
                sgnrPatternEntry.setLabelBackground("F3F3F3");
                messages.add(sgnrPatternEntry);
            }
        }
    }

    /**
     * Row with the creation time of a history entry, formatted with the builder's date pattern.
     */
    private final void addTimestamp(WorkflowHistory historyEntry) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        ValidationReportEntry entry = new ValidationReportEntry(localize("70000574"), formatter.format(historyEntry.getDateCreated()));
        entry.setLabelBackground("F3F3F3");
        messages.add(entry);
    }

    /**
     * When showReview is on, adds the review row. Its value is either the review date followed by
     * a localized joiner and the auth method text, or a fixed localized text when there is no
     * review date.
     */
    private final void addReviewStatus(WorkflowHistory history) {
        if (BooleanUtils.isTrue(protConf.getShowReview())) {
            final String label = localize("81000016");
            StringBuilder buf = new StringBuilder();
            Date reviewDate = history.getReviewDate();

            if (reviewDate != null) {
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                buf.append(formatter.format(reviewDate)).append(" ").append(localize("81000018")).append(" ");
                int reviewAuthmethod = history.getReviewAuthMethod();
                // Six known auth method codes map to fixed tags. Any other code is printed as its
                // raw number.
                switch (reviewAuthmethod) {
                    case 31:
                        buf.append(localize("81000030"));
                        break;
                    case 39:
                        buf.append(localize("81000029"));
                        break;
                    case 28:
                        buf.append(localize("81000019"));
                        break;
                    case 46:
                        buf.append(localize("81000022"));
                        break;
                    case 3:
                        buf.append(localize("81000020"));
                        break;
                    case 35:
                        buf.append(localize("81000021"));
                        break;
                    default:
                        buf.append(reviewAuthmethod);
                }
            } else {
                buf.append(localize("81000017"));
            }

            ValidationReportEntry entry = new ValidationReportEntry(label, buf.toString());
            entry.setFontSize(10f);
            messages.add(entry);
        }
    }

    private final void addContactLines(WorkflowHistory histEntry) {
        StringBuilder buf1 = new StringBuilder();
        StringBuilder buf2 = new StringBuilder();

        if (BooleanUtils.isTrue(protConf.getShowClientIp())) {
            buf1.append(localize("81000003"));
            buf2.append(histEntry.getClientIp());
        }
        if (BooleanUtils.isTrue(protConf.getShowClientInfo())) {
            if (buf1.length() > 0) {
                buf1.append(" / ");
                buf2.append(" / ");
            }
            buf1.append(localize("81000004"));
            buf2.append(histEntry.getClientInfo());
        }

        if (buf1.length() > 0) {
            ValidationReportEntry entry = new ValidationReportEntry(buf1.toString(), buf2.toString());
            entry.setFontSize(10.0f);
            messages.add(entry);
        }
    }

    /**
     * Identity row made the same way as the contact line, from the signer email and phone of the
     * entry, each masked like in addSignatureInfo, with a localized suffix on the label. A null
     * value adds its label but leaves its value part empty.
     */
    private final void addSignerIdentityLines(WorkflowHistory histEntry) {
        String pwSgnrId = null;
        StringBuilder buf1 = new StringBuilder();
        StringBuilder buf2 = new StringBuilder();

        if (BooleanUtils.isTrue(protConf.getShowEmail())) {
            String phoneNumber = histEntry.getSignerEmail();
            if (protConf.getEmailVisibleChars() != null) {
                int visibel = protConf.getEmailVisibleChars();
                phoneNumber = StringUtils.mask(
                        phoneNumber,
                        visibel, true, '*',
                        Math.min(visibel, 6));
            }
            buf1.append(localize("81000013"));
            if (phoneNumber != null) {
                buf2.append(phoneNumber);
            }
        }

        if (BooleanUtils.isTrue(protConf.getShowPhoneNumber())) {
            if (buf1.length() > 0) {
                buf1.append(" / ");
                buf2.append(" / ");
            }
            pwSgnrId = histEntry.getSignerPhone();
            if (protConf.getPhoneVisibleChars() != null) {
                int visibel = protConf.getPhoneVisibleChars();
                pwSgnrId = StringUtils.mask(pwSgnrId, visibel, false, '*', Math.min(visibel, 6));
            }
            buf1.append(localize("81000014"));
            if (pwSgnrId != null) {
                buf2.append(pwSgnrId);
            }
        }

        if (buf1.length() > 0) {
            buf1.append(" ").append(localize("81000015"));
            ValidationReportEntry entry = new ValidationReportEntry(buf1.toString(), buf2.toString());
            entry.setFontSize(10.0f);
            messages.add(entry);
        }
    }

    /**
     * Lists every document of every upload group of the step. A missing document name is replaced
     * by a localized default. A database error only logs a warning, so the protocol is still
     * produced.
     */
    private final void addUploadDocuments(WorkflowHistory historyEntry) throws ServiceException {
        UploadService docService = new UploadService(context, null);
        try {
            List<UploadGroup> uploadGroups = docService.findUploadGroups(
                    historyEntry.getPortfolioId(),
                    historyEntry.getStepId(),
                    connection);
            if (CollectionHelpers.isNotEmpty(uploadGroups)) {
                for (UploadGroup uploadedDoc: uploadGroups) {
                    for (UploadDocument doc : uploadedDoc.getDocuments()) {
                        String docName = doc.getName();
                        if (docName == null) {
                            docName = localize("82040013");
                        }
                        ValidationReportEntry entry = new ValidationReportEntry(
                                localize("82040012") + " \"" + uploadedDoc.getName() + "\"", docName);
                        entry.setFontSize(10f);
                        messages.add(entry);
                    }
                }
            } else {
                Log.warn("No upload documents found for portfolio "
                        + historyEntry.getPortfolioId()
                        + " and step "
                        + historyEntry.getStepId()
                        + ".");
            }

        } catch (SQLException e) {
            Log.warn("Error while fetching upload documents for portfolio "
                    + historyEntry.getPortfolioId()
                    + " and step "
                    + historyEntry.getStepId()
                    + ". Reason: "
                    + e.getLocalizedMessage());
        }
    }

    /**
     * Lists one row per check of each check group of the step, with fixed English text instead of
     * localized labels. SQLException and DatabaseException are logged and the section stays empty.
     */
    private final void addCheckedDocuments(WorkflowHistory historyEntry){
    	WorkflPfDocCheckDao docCheckDao = new WorkflPfDocCheckDao(context, null);
        try {
			List<UploadGroupChecks> uploadGroups = docCheckDao.findCheckGroups(
			        historyEntry.getPortfolioId(),
			        historyEntry.getStepId(),
			        connection);


			if (CollectionHelpers.isNotEmpty(uploadGroups)) {
			    for (UploadGroupChecks uploadedDoc: uploadGroups) {
			        for (UploadDocChecks docCheck : uploadedDoc.getChecks()) {
			            Date checkedDate = docCheck.getCheckedDate();
			            ValidationReportEntry entry = new ValidationReportEntry(
			                    "Document with id "+" \"" + uploadedDoc.getDocumentId() + "\"", "was checked at " + checkedDate);
			            entry.setFontSize(10f);
			            messages.add(entry);
			        }
			    }
			} else {
			    Log.warn("No upload documents found for portfolio "
			            + historyEntry.getPortfolioId()
			            + " and step "
			            + historyEntry.getStepId()
			            + ".");
			}

		} catch (SQLException | DatabaseException e) {
			Log.warn("Error while fetching upload documents for portfolio "
                    + historyEntry.getPortfolioId()
                    + " and step "
                    + historyEntry.getStepId()
                    + ". Reason: "
                    + e.getLocalizedMessage());
		}
    }

    /**
     * Writes the document table of one history entry: a heading, then for each document the name,
     * pattern, IDs, hashes, signature level and format, and, unless the status skips them, the
     * document status and signed/initialed flags.
     */
    private final void addDocumentEntries(
            List<WorkflDocHistory> docHistoryList,
            WorkflowHistory stepHistory,
            boolean historyApiCall) {
        ValidationReportEntry entry = new ValidationReportEntry(localize("81000010"), null);
        entry.setBold(true);
        entry.setLabelBackground("939393");
        entry.setTextColor("FFFFFF");
        entry.setFontSize(12.0f);
        messages.add(entry);

        // Sorted by document name. Stream.sorted is stable on this ordered stream, so histories
        // with equal names keep their loaded order.
        List<WorkflDocHistory> sortedHistories = docHistoryList.stream()
                .sorted((first, second) -> {
                    if (first != null && second != null) {
                        return first.getDocumentName().compareTo(second.getDocumentName());
                    }
                    return 0;
                })
                .collect(Collectors.toList());

        int stepStatus = stepHistory.getPortfolioStatusId();
        Set<Long> docIds = new HashSet<>();
        // Walks the sorted list backwards, so documents appear in reverse name order. For a
        // repeated document ID, only the entry that is last in the sorted list is shown. Example:
        // [A, B(id 7), B(id 7)] shows the second B, then A.
        ListIterator<WorkflDocHistory> iterator = sortedHistories.listIterator(sortedHistories.size());
        while (iterator.hasPrevious()) {
        	WorkflDocHistory history = iterator.previous();
            if (docIds.contains(history.getDocumentId())) {
                continue;
            }

            // Unlike filterDocHistories, a null allowedDocIds here means no restriction, so the
            // complete protocol lists every document.
            if (allowedDocIds == null || allowedDocIds.contains(history.getDocumentId())) {
                docIds.add(history.getDocumentId());

                ValidationReportEntry docEntry = new ValidationReportEntry(localize("81000000"), history.getDocumentName());
                docEntry.setLabelBackground("F3F3F3");
                messages.add(docEntry);

                // The pattern is loaded through docPatternCache. A lookup that fails or finds
                // nothing just omits this row.
                Long patternId = history.getDocPatternId();
                if (patternId != null) {
                	WorkflDocPattern docPattern = loadDocPattern(patternId);
                	if (docPattern != null) {
                		ValidationReportEntry patternEntry = new ValidationReportEntry(localize("81001147"), docPattern.getName());
                		patternEntry.setLabelBackground("F3F3F3");;
                		messages.add(patternEntry);
                	}
                }

                // The external ID is optional and the document ID always follows. Example:
                // external ID "X1" and document ID 5 give the label "<ext> / <id>" and the value
                // "X1 / 5".
                StringBuilder labelBuf = new StringBuilder();
                StringBuilder contentBuf = new StringBuilder();
                if (!StringUtils.isBlank(history.getExternalId())) {
                    labelBuf.append(localize("81000034"));
                    contentBuf.append(history.getExternalId());
                }
                if (labelBuf.length() > 0) {
                	labelBuf.append(" / ");
                	contentBuf.append(" / ");
                }
                labelBuf.append(localize("81000032"));
                contentBuf.append(history.getDocumentId());
                entry = new ValidationReportEntry(labelBuf.toString(), contentBuf.toString());
                entry.setFontSize(9f);
                entry.setTextColor("BBBBBB");
                messages.add(entry);

                ValidationReportEntry histEntry =
                		new ValidationReportEntry(localize("81000005"), StringUtils.defaultIfBlank(history.getDocumentHash(), "-"));
                histEntry.setFontSize(9f);
                histEntry.setTextColor("BBBBBB");
                messages.add(histEntry);

                ValidationReportEntry signatureHashEntry = new ValidationReportEntry(localize("81000031"),
                        StringUtils.defaultIfBlank(history.getSignatureHash(), "-"));
                signatureHashEntry.setFontSize(9f);
                signatureHashEntry.setTextColor("BBBBBB");
                messages.add(signatureHashEntry);

                ValidationReportEntry signatureLevelEntry = new ValidationReportEntry(localize("81001182"),
                        StringUtils.defaultIfBlank(history.getSignatureLevel(), "-"));
                signatureLevelEntry.setFontSize(9f);
                signatureLevelEntry.setTextColor("BBBBBB");
                messages.add(signatureLevelEntry);

                ValidationReportEntry signatureFormatEntry = new ValidationReportEntry(localize("81001153"),
                        StringUtils.defaultIfBlank(history.getSignatureFormat(), "-"));
                signatureFormatEntry.setFontSize(9f);
                signatureFormatEntry.setTextColor("BBBBBB");
                messages.add(signatureFormatEntry);

                // For statuses where PortfolioChecks.isWithoutDocumentStatus is true, the status
                // and flag rows are skipped for every document. continue moves on to the next
                // document.
                if (PortfolioChecks.isWithoutDocumentStatus(stepStatus)) {
                    // skip all state / status specific lines
                    continue;
                }
                ValidationReportEntry docStatusEntry =
                        new ValidationReportEntry(localize("81000002"), history.getDocumentStatus());
                docStatusEntry.setLabelBackground("F3F3F3");;
                messages.add(docStatusEntry);
                // The signed/initialed row is shown only in the complete protocol. Status 23
                // changes the second half of its label.
                if (historyApiCall) {
                    StringBuilder hashBuf = new StringBuilder();
                    hashBuf.append(localize("81000036"));
                    hashBuf.append(" / ");
                    if (stepStatus == 23) {
                    	hashBuf.append(localize("81001137"));
                    } else {
                    	hashBuf.append(localize("81000037"));
                    }
                    StringBuilder sigTypeBuf = new StringBuilder();

                    // Starts from the flags stored on the document history. isTrue treats null as
                    // false.
                    boolean addSignature = BooleanUtils.isTrue(history.getSigned());
                    boolean addInitial = BooleanUtils.isTrue(history.getInitialed());

                    // When the step's documents were signed, or its signature level is 3, a
                    // pattern that does not allow initials or signatures turns the matching flag
                    // off, whatever the history says.
                    if (history.getDocPatternId() != null) {
                        WorkflDocPattern docPattern = loadDocPattern(history.getDocPatternId());
                        if (docPattern != null
                                && (BooleanUtils.isTrue(stepHistory.getDocumentsSigned()) || stepHistory.getSignatureLevel() == 3)) {
                            if (!BooleanUtils.isTrue(docPattern.getAllowInitial())) {
                                addInitial = false;
                            }
                            if (!BooleanUtils.isTrue(docPattern.getAllowSignature())) {
                                addSignature = false;
                            }
                        }
                    }

                    String yesLabel = localize("81000039");
                    String noLabel = localize("81000040");
                    // Status 11 uses a different "yes" text for initials. Status 21 always reports
                    // no initials. Example: signed true and initialed true under status 21 print
                    // "yes / no".
                    if (stepStatus == 11) {
                    	sigTypeBuf.append(addSignature ? yesLabel : noLabel);
                    	sigTypeBuf.append(" / ");
                    	sigTypeBuf.append(addInitial ? localize("81001129") : noLabel);
                    } else if (stepStatus == 21) {
                    	sigTypeBuf.append(addSignature ? yesLabel : noLabel);
                    	sigTypeBuf.append(" / ");
                    	sigTypeBuf.append(noLabel);
                    } else {
                        sigTypeBuf.append(addSignature ? yesLabel : noLabel);
                        sigTypeBuf.append(" / ");
                        sigTypeBuf.append(addInitial ? yesLabel : noLabel);
                    }

                    ValidationReportEntry addEntry =
                            new ValidationReportEntry(hashBuf.toString(), sigTypeBuf.toString());
                    messages.add(addEntry);
                }
            }
        }
    }

    /**
     * Three rows for a check entry: value, details and message. Only the first label depends on
     * the status, with 36 using the alternate tag.
     */
    private final void addCheckEntries(WorkflowHistory historyEntry) {
        String labelTag = localize("82040500");
        if (historyEntry.getPortfolioStatusId() == 36) {
            labelTag = localize("82040501");
        }
        ValidationReportEntry entry = new ValidationReportEntry(labelTag, historyEntry.getCheckValue());
        entry.setFontSize(10f);
        messages.add(entry);

        entry = new ValidationReportEntry(localize("82040507"), historyEntry.getCheckDetails());
        entry.setFontSize(10f);
        entry.setValueBackground("F3F3F3");
        messages.add(entry);

        entry = new ValidationReportEntry(localize("82040508"), historyEntry.getCheckMessage());
        entry.setFontSize(10f);
        messages.add(entry);

    }

    /**
     * Add a data added entry to the protocol
     *
     * @param historyEntry  used to extract the description
     */
    private final void addDescriptionEntry(WorkflowHistory historyEntry) {

        // The description may be null, and it is passed to the row as is.
        String label = localize("82040505");
        ValidationReportEntry entry = new ValidationReportEntry(label, historyEntry.getDataDescription());
        entry.setFontSize(10f);
        messages.add(entry);
    }

    /**
     * Spacer row. The constructor argument is passed through unchanged.
     */
    private final void addSeparator() {
        messages.add(new ValidationReportEntry(14));
    }

    /**
     * Looks up a label for the protocol language and org. A missing tag is logged with its
     * language, and StringUtils.emptyIfNull then supplies the returned value instead of the null
     * lookup result.
     */
    private final String localize(String tag) {
        String label = ActionTypeNames.getText(tag, locale, orgId);
        if (label == null) {
            Log.warn("Did not find a localized string for tag '" + tag + "' for language '" + locale + "'.");
            return StringUtils.emptyIfNull(label);
        } else {
            return label;
        }
    }

    /**
     * Resolves a user ID to display text and caches the entity it found. A null ID gives a fixed
     * marker text, and an unknown ID aborts with a 500 RestException. The text depends on the
     * entity type: a name and email built from the ID profile plus the user name, the Pin account
     * name, or the entity's toString.
     */
    private final String formatUser(Long userIdId)
            throws SQLException, RestException, ServiceException {

        if (userIdId == null) {
            return "(userIdId is null)";
        }

        // signerCache also stores the PIN, entity or person loaded below, so later calls for the
        // same ID do no database access.
        Entity entity = signerCache.get(userIdId);
        if (entity == null) {
            DataPermissionChecker dataPermissionChecker = new DataPermissionChecker(context, null);
            UserId userId_ = dataPermissionChecker.findById(userIdId, connection);
            if (userId_ == null) {
                throw new RestException("No userId found for ID '" + userIdId + "'.", 500);
            }

            // Type 4 users are shown by their PIN account, which is loaded when not already
            // attached. Type 17 users use the entity found by SecSignIdDao when it exists, and
            // otherwise fall back to the user ID itself.
            if (userId_.getUserIdTypeId() == 4) {
                if (userId_.getPin() == null) {
                	PinAccountService pinService = new PinAccountService(context, null);
                	Pin pin = pinService.findPin(userId_.getId(), userId_.getOrgId(), connection);
                    userId_.setPin(pin);
                }
                entity = userId_.getPin();
            } else if (userId_.getUserIdTypeId() == 17) {
            	SecSignIdDao seltaToIdDao = new SecSignIdDao(context, null);
            	Entity seltaToId = seltaToIdDao.findByUserIdId(userIdId, connection);
            	if (seltaToId != null) {
            		entity = seltaToId;
            	} else {
            		entity = userId_;
            	}
            } else {
                PersonDao personDao = new PersonDao(context, null);
                userId_.setPerson(personDao.findPerson(userId_.getPersonId(), connection));
                entity = userId_;
            }
            // Cached only after a successful lookup. The not-found case throws before this point,
            // so it is queried again on the next call.
            signerCache.put(userIdId, entity);
        }

        StringBuilder buf = new StringBuilder();
        if (entity instanceof SecSignID) {

            // The ID profile is cached per user ID too, so a user named in many rows is loaded
            // once.
            IdProfile idProfile = this.profileCache.get(userIdId);
            if (idProfile == null) {
                IdProfileDao idProfileDao = new IdProfileDao(context, null);
                idProfile = idProfileDao.findByUserIdId(userIdId,  connection);
                profileCache.put(userIdId, idProfile);
            }
            // Example: title "Dr", first "Ann", last "Lee", email "a@x" and user name "alee" give
            // "Dr Ann Lee (a@x) / alee". With only a user name the text is just "alee".
            if (StringUtils.isNotBlank(idProfile.getTitle())) {
                buf.append(idProfile.getTitle());
            }
            if (StringUtils.isNotBlank(idProfile.getFirstName())) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }
                buf.append(idProfile.getFirstName());
            }
            if (StringUtils.isNotBlank(idProfile.getLastName())) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }
                buf.append(idProfile.getLastName());
            }
            if (StringUtils.isNotBlank(idProfile.getEmailAddress())) {
                boolean bracket = false;
                if (buf.length() > 0) {
                    buf.append(" (");
                    bracket = true;
                }
                buf.append(idProfile.getEmailAddress());
                if (bracket) {
                    buf.append(")");
                }
            }
            if (buf.length() > 0) {
                buf.append(" / ");
            }
            buf.append(((SecSignID) entity).getUserName());
        } else if (entity instanceof Pin) {
            buf.append(((Pin) entity).getAccountName());
        } else {
            buf.append(entity.toString());
        }
        return buf.toString();
    }

    /**
     * Combines the localized doc-signer label, which depends on whether the documents were signed,
     * with the signer type name in brackets, for example "<label> (<name>)".
     */
    private final String formatStatusLabel(int status, boolean docsSigned) {
        String statusLabel = ActionTypeNames.getDocSignerLabel(status, docsSigned, locale, orgId);
        statusLabel += " (" + ActionTypeNames.getDocSignerName(status, locale, orgId) + ")";
    	return statusLabel;
    }

    /**
     * Describes the signer of a change record. A user ID wins, then group, then role, which share
     * one prefix tag, then placeholder types with their own prefix. Any other record prints its
     * signer name only.
     */
    private final String formatSignerChange(WflPfSgnrChange sgnrChange)
            throws SQLException, RestException, ServiceException {
        StringBuilder buf = new StringBuilder();

        SignerType signerType = new SignerType(sgnrChange.getSignerTypeId());
        if (sgnrChange.getUserIdId() != null) {
            buf.append(formatUser(sgnrChange.getUserIdId()));
        } else if (sgnrChange.getGroupId() != null) {
            buf.append(localize("81001141")).append(" ").append(sgnrChange.getSignerName());
        } else if (sgnrChange.getRoleId() != null) {
            buf.append(localize("81001141")).append(" ").append(sgnrChange.getSignerName());
        } else if (signerType.isPlaceholderType()) {
            buf.append(localize("81001142")).append(" ").append(sgnrChange.getSignerName());
        } else {
            buf.append(sgnrChange.getSignerName());
        }
        return buf.toString();
    }

    /**
     * Loads a signer pattern through signerPatternCache. Any exception is logged and yields null.
     * A null result is stored but still reads as a miss, so it is queried again next time.
     */
    private final WrkflSgnrPattern loadSignerPattern(Long wrkflSgnrPtrnId) {

        if (wrkflSgnrPtrnId == null) {
            return null;
        }

        WrkflSgnrPattern signerPattern = signerPatternCache.get(wrkflSgnrPtrnId);
        if (signerPattern == null) {
            WrkflSgnrPatternDao patternDao = new WrkflSgnrPatternDao(context, null);
            try {
            	signerPattern = patternDao.findById(wrkflSgnrPtrnId, connection);
            	signerPatternCache.put(wrkflSgnrPtrnId, signerPattern);
            } catch (Exception e) {
                Log.errorWithCause(e, "Cannot get workflow signer pattern with ID '" + wrkflSgnrPtrnId + "': " + e.getMessage());
            }
        }
        return signerPattern;
    }

    /**
     * Same caching as loadSignerPattern, but only SQLException and ServiceException are caught.
     * Other exceptions propagate to the caller.
     */
    private final WorkflDocPattern loadDocPattern(Long wrkflDocPtrnId) {

        if (wrkflDocPtrnId == null) {
            return null;
        }

        WorkflDocPattern docPattern = docPatternCache.get(wrkflDocPtrnId);
        if (docPattern == null) {
            try {
            	WorkflDocPatternDao patternDao = new WorkflDocPatternDao(context, null);
            	docPattern = patternDao.findById(wrkflDocPtrnId, connection);
            	docPatternCache.put(wrkflDocPtrnId, docPattern);
            } catch (SQLException | ServiceException e) {
                Log.errorWithCause(e, "Cannot get workflow document pattern with ID '" + wrkflDocPtrnId + "': " + e.getMessage());
            }
        }
        return docPattern;
    }

    /**
     * Loads the portfolio steps on first use and keeps them in the steps field for the life of the
     * builder, because reset does not clear it.
     */
    private final List<WorkflPfStep> loadSteps() throws ServiceException, SQLException {

        if (steps == null) {
        	WflPfStepDao stepDao = new WflPfStepDao(context, null);
            steps = stepDao.findByPortfolioId(portfolio.getId(), connection);
        }
        return steps;
    }

    /**
     * Counts the loaded steps whose completed flag is true. Null counts as not completed.
     */
    private final int countDoneSteps() throws ServiceException, SQLException {
        int count = 0;
        List<WorkflPfStep> stepList = loadSteps();
        for (WorkflPfStep step : stepList) {
            if (BooleanUtils.isTrue(step.getCompleted())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Text for a signer. A non-blank user text for staticSignerId wins. Otherwise the step
     * signer's title, names and email are joined, followed by " / " and the signer name. A null
     * stepSigner with no static ID gives an empty string.
     */
    private final String formatSigner(
    	    WorkflStepSigner stepSigner, Long staticSignerId)
                throws SQLException, RestException, ServiceException {
        StringBuilder buf = new StringBuilder();

        if (staticSignerId != null) {
            String userSign = formatUser(staticSignerId);
            if (StringUtils.isNotBlank(userSign)) {
                buf.append(userSign);
            }
        }
        // Example: first "Ann", last "Lee", email "a@x" and signer name "S1" give "Ann Lee (a@x) /
        // S1". With an email only it gives "a@x / S1".
        if (buf.length() < 1 && stepSigner != null) {
            if (StringUtils.isNotBlank(stepSigner.getTitle())) {
                buf.append(stepSigner.getTitle());
            }
            if (StringUtils.isNotBlank(stepSigner.getFirstName())) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }
                buf.append(stepSigner.getFirstName());
            }
            if (StringUtils.isNotBlank(stepSigner.getLastName())) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }
                buf.append(stepSigner.getLastName());
            }
            if (StringUtils.isNotBlank(stepSigner.getEmailAddress())) {
                if (buf.length() > 0) {
                    buf.append(" (").append(stepSigner.getEmailAddress()).append(")");
                } else {
                    buf.append(stepSigner.getEmailAddress());
                }
            }
            if (buf.length() > 0) {
                buf.append(" / ");
            }
             buf.append(stepSigner.getSignerName());
        }
        return buf.toString();
    }

    /**
     * History view for the complete protocol: history API details on, no document filtering and no
     * steps view.
     */
    public HttpResponse buildCompleteProtocol()
            throws RestException, ServiceException, SQLException {
        return buildProtocol(true, false, false);
    }

    /**
     * Signer protocol. The signable document IDs and the signer must be set before buildProtocol,
     * because the sections read them from fields. External signers also get the steps view.
     */
    public HttpResponse generateForSigner(WflPfStepSigner wfStepSigner)
            throws RestException, ServiceException, SQLException {

    	// Limits the document rows and the group filtering to what this signer may sign.
    	this.allowedDocIds = PortfolioExporter.getSignableDocumentIds(portfolio, wfStepSigner, context, connection);
    	this.signer = wfStepSigner;

    	boolean isExternalSigner = SignerType.isExternalStep(wfStepSigner);

        return buildProtocol(false, true, isExternalSigner);
    }

    /**
     * Loads the history, sets histories and historiesByStep, and then writes the sections in a
     * fixed order, returning a PDF at every exit. The three flags decide which sections and detail
     * rows appear, and createPdf also uses them to pick the file name.
     */
    public HttpResponse buildProtocol(
    	    final boolean historyApiCall,
    	    final boolean documentsView,
    	    final boolean stepsView)
    			throws RestException, ServiceException, SQLException {

        String notesHistoryId;

        PortfolioStatusRepository statusRepo =
                new PortfolioStatusRepository(context, null);

        WorkflNotesHistoryDao notesDao = new WorkflNotesHistoryDao(context, null);

        WorkflowHistory filterHistory = new WorkflowHistory();
        filterHistory.setPortfolioId(portfolio.getId());
        // always sort ascending
        filterHistory.setOrderBy("dateCreated ASC");

        // The ascending order is what findHistory, step numbering and "last entry is newest" all
        // rely on.
        List<WorkflowHistory> historyList = statusRepo.findByFilter(
                filterHistory, connection);
        // An empty history is stored as null. addSignatureDates relies on that to fall back to the
        // portfolio's own dates.
        this.histories = historyList.isEmpty() ? null : historyList;

        // return empty protocol
        if (CollectionHelpers.isEmpty(this.histories)) {
        	return createPdf(historyApiCall, documentsView, stepsView);
        }

    	// Rows without a step ID are dropped here, so they show up in no step section. The
    	// LinkedHashMap factory keeps the steps in first-appearance order.
    	this.historiesByStep = this.histories.stream()
    	    .filter(h -> h.getStepId() != null)
    	    .collect(Collectors.groupingBy(WorkflowHistory::getStepId,
    				    LinkedHashMap::new,
                        Collectors.toList()));

        WorkflowHistory wfCreateHistory = findHistory(histories, 1);
        WorkflowHistory wfStartHistory = findHistory(histories, 2);

        WorkflNotesHistory notesHistory = null;
        // The notes come from the status 2 entry, else the status 1 entry, else the first history
        // entry. A failure only logs an error, so the protocol still starts with an empty note.
        try {

            if (wfStartHistory != null) {
                notesHistory = notesDao.findById(wfStartHistory.getId(), connection);
            } else if (wfCreateHistory != null) {
                notesHistory = notesDao.findById(wfCreateHistory.getId(), connection);
            } else {
                // pick first history entry to get the custom notes
                notesHistory = notesDao.findById(histories.get(0).getId(), connection);
            }

        } catch (Exception e) {
        	// The log message names the status 2 entry ID, or "null" when there was none, even if
        	// another entry was queried.
        	String commentID = "Cannot get workflow notes history for workflow history entry with ID '";
        	if (wfStartHistory != null) {
        		commentID += wfStartHistory.getId().toString();
        	} else {
        		commentID += "null";
        	}
            Log.error(commentID + "': " + e.getMessage());
        }

        // A note row is always written, with empty text when no notes record was found.
        if (notesHistory != null) {
            notesHistoryId = notesHistory.getNotes();
            addNote(notesHistoryId);

        } else  {
        	Log.warn("Found no workflow notes history in database for workflow history entries.");
            addNote("");
        }

        // Only the signer protocol names its signer. In the complete protocol signer is null and
        // no signer row is added.
        if (stepsView || documentsView) {
        	addSignerLine(signer);
        }

        // always draw separator line
        addSeparator();
        // Without a status 2 entry, no step sections are written. A status 1 entry still produces
        // the header, unless the steps view is used without the history API flag.
        if (wfStartHistory == null) {
            if (wfCreateHistory == null) {
                return createPdf(historyApiCall, documentsView, stepsView);
            } else {
            	if (!stepsView || historyApiCall) {
            		addPortfolioStartEntry(wfCreateHistory);
                    addSeparator();
            	}
	            return createPdf(historyApiCall, documentsView, stepsView);

            }
        }

        // External signer protocols (steps view, no history API flag) skip the portfolio header.
        if (historyApiCall || !stepsView) {
            addPortfolioStartEntry(wfStartHistory);
            addSeparator();
        }

        // The completed-steps section comes before the numbered steps section, and both use the
        // same flags and group filtering.
        addCompletedStepsSection(historyApiCall, documentsView, stepsView);

        addSeparator();

        addStepsSection(historyApiCall, documentsView, stepsView);

        // Email and download history appear in the complete and signer protocols only when the
        // protocol config enables them.
        if ((historyApiCall || documentsView)) {
        	if (Boolean.TRUE.equals(protConf.getShowEmailHistory())) {
        		addEmailSection();
        	}
        }
        if ((historyApiCall || documentsView)) {
        	if (Boolean.TRUE.equals(protConf.getShowDownloadHistory())) {
        		addPdfDownloadSection();
        	}
        }
        return createPdf(historyApiCall, documentsView, stepsView);

    }

    /**
     * Renders messages into a PDF and picks the file name. IOException, ParseException and
     * PdfException become a 500 RestException. completeView and reviewerView receive
     * historyApiCall and documentsView from buildProtocol.
     */
    private final HttpResponse createPdf(boolean completeView,
    		boolean reviewerView,
    		boolean stepsView) throws RestException, ServiceException {

        Log.debug("Create workflow protocol with " + messages.size()
                + " messages for workflow portfolio with ID '" + portfolio.getId() + ".");

        try {

            // The protocol properties are stored as JSON metadata next to the TAN, under keys that
            // include the portfolio ID.
            Map<String, Object> pdfParams = portfolio.getProtocolProperties();

            Map<String, String> metaData = new HashMap<>();
            metaData.put("SecSignSP-" + portfolio.getId(), JsonUtil.toJson(pdfParams, false));
            metaData.put("SecSignSP-TAN-" + portfolio.getId(), portfolio.getTan());

            PdfContent content = new PdfContent(messages, locale, false, true);
            SignedDocument pdfResult = PdfGenerator.generate(content,
                    metaData, 2, false,  true);

    	    String protocolName;
    	    // Example: portfolio 42 without the name setting gives
    	    // "signatureportal-portfolio-42-signer-protocol.pdf" for a signer protocol and
    	    // "...-complt-protocol.pdf" for the complete one.
    	    if (BooleanUtils.isTrue(workflowConf.getUsePortfolioNameAsFileName())) {
    	        protocolName = PortfolioExporter.escapeFileName(portfolio.getName() + "-protocol.pdf");
    	    } else {
        	    String protocolNameType = "";
        	    // The signer label takes precedence over the complete label. "pub" is used only
        	    // when all three flags are false.
        	    if (stepsView || reviewerView) {
        	    	protocolNameType = "signer";
        	    } else if (completeView) {
        	    	protocolNameType = "complt";
        	    }  else {
                	protocolNameType = "pub";
        	    }
        	    protocolName = "signatureportal-portfolio-" + portfolio.getId() + "-"
        	                + protocolNameType
                            + "-protocol.pdf";
    	    }

            HttpResponse response = new HttpResponse(pdfResult.getBytes(), protocolName);
            return response;

        } catch (IOException | ParseException | PdfException e) {
        	throw new RestException("Cannot create portfolio protocol for portfolio with ID ' "
                    + portfolio.getId() + "'" , 500 , e);
        }
    }

    /**
     * Builds a report that flags a document as invalidated. It shows the portfolio name, document,
     * signer, extra label/value pairs, user sub and document version, then the portfolio header.
     * Rows are appended to messages, so rows left from an earlier build come first unless
     * clearMessages or reset was called.
     */
    public HttpResponse generateInvalidatingReport(
            WorkflowStep step,
            WorkflDocument document,
            WorkflStepSigner signer,
            Long staticSignerId,
            String userSub,
            List<Map<String, Object>> params)
                    throws ServiceException, RestException, SQLException {

        // Headline spanning the row, with the same background as error labels.
        ValidationReportEntry entry = new ValidationReportEntry(portfolio.getName() + " " + localize("81001174"), null);
        entry.setHeadline(true);
        entry.setRowBackground("FFAAAA");
        messages.add(entry);

        addSeparator();

        entry = new ValidationReportEntry(localize("81001175"), document.getName());
        entry.setLabelBackground("FFAAAA");
        messages.add(entry);

        entry = new ValidationReportEntry(localize("81001176"), formatSigner(signer, staticSignerId));
        messages.add(entry);

        // Each map adds one row from its "label" and "value" entries through MapUtils.getString. A
        // null or empty list adds none.
        if (CollectionHelpers.isNotEmpty(params)) {
            for (Map<String, Object> parameters : params) {
                entry = new ValidationReportEntry(
                        MapUtils.getString(parameters, new String[] { "label" }),
                        MapUtils.getString(parameters, new String[] { "value" }));
                messages.add(entry);

            }

        }
        entry = new ValidationReportEntry(localize("81001179"), userSub);
        entry.setLabelBackground("FFAAAA");
        messages.add(entry);

        entry = new ValidationReportEntry(localize("81001180"),
                String.valueOf(document.getVersion()));
        messages.add(entry);

        addSeparator();

        // portfolio table
        addPortfolioHeader();

        // Unlike createPdf, no metadata is attached to this PDF.
        addSeparator();
        try {
            Map<String, String> metaData = new HashMap<>();
            PdfContent content = new PdfContent(messages, locale, false, true);
            SignedDocument pdfResult = PdfGenerator.generate(content, metaData, 2,
                    false, true);

            String protocolName;
            // With the name setting, the suffix is appended without a separator, for example
            // "Contract" gives "Contractinvalidating-report.pdf" before escaping.
            if (BooleanUtils.isTrue(workflowConf.getUsePortfolioNameAsFileName())) {
                protocolName = PortfolioExporter.escapeFileName(portfolio.getName() + "invalidating-report.pdf");
            } else {
                protocolName = "signatureportal-portfolio-" + portfolio.getId() +
                        "-invalidating-report.pdf";
            }

            HttpResponse response = new HttpResponse(pdfResult.getBytes(), protocolName);
            return response;

        } catch (IOException | ParseException | PdfException e) {
            throw new RestException(
                    "Cannot create invalidating report for portfolio with ID ' "
                            + portfolio.getId() + "'", 500, e);
        }
    }

}
