/*
 * Builds the signer's page for one workflow step of a signature portfolio. Static helpers compose
 * the portal URLs that lead to it. prepareModel fills the template model from the step's
 * alternative action options, the signer and the session's rights. templateHtml then picks
 * templates from fields that prepareModel sets, so prepareModel must run first. When a specific
 * alternative action is chosen, prepareModel deletes the other options and returns early, leaving
 * the model only partly filled.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.ExtLdapDir;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class SignatureEditorPage extends SignatureEditorBase {

    /**
     * Set from the session for this step; when true and no alternatives are shown, templateHtml
     * renders the OTP templates.
     */
    private boolean otpRequired;
    protected boolean eidRequired;
    protected boolean validatorAction;
    protected boolean validatorEnabled;
    /**
     * Approval id of the first option, stored only when some option has an approval id other than
     * 1; otherwise it stays null.
     */
    private Long sigApprovalType;
    /**
     * True only when the step has more than one alternative action option; in templateHtml it
     * takes precedence over every other template choice.
     */
    private boolean alternativeActionsShown;


    /**
     * External signers get the public URL from SignaturePublicPage; others get the internal UI
     * path, e.g. portfolioId "42" and secret "abc" give
     * "/rest/signatureportal/v1/ui/SignatureEditor/42?s=abc", and a null secret drops the query.
     */
    public static String editorUrl(String portfolioId, String secret, boolean isExternal) {
        if (isExternal) {
            return SignaturePublicPage.buildPublicUrl(portfolioId, secret);
        } else {
            String url = "/rest/signatureportal/v1/ui/SignatureEditor/" + portfolioId;
            if (secret != null) {
                url += "?s=" + secret;
            }
            return url;
        }
    }

    /** The external signer's page of the session secret: step by step (".../ExternSecret/<secret>") or at once. */
    public static String createSessionUrl(String secret, String tokenName, boolean stepByStep) {
        return stepByStep ? SignaturePublicPage.buildExternSecretUrl(secret, "Info") : SignaturePublicPage.buildPublicUrl(secret, tokenName);
    }

    public static String portfolioEditorUrl(WorkflPortfolio portfolio, Long stepId, String secret) {
        return buildPortfolioUrl(portfolio, stepId, -1, secret);
    }

    /**
     * E.g. portfolio id 7, step 3 and secret "x" give
     * "/rest/signatureportal/v1/ui/SignatureEditor/Portfolio/7/WorkflowStep/3?s=x"; a null step or
     * secret leaves out that part.
     */
    private static String buildPortfolioUrl(WorkflPortfolio portfolio, Long stepId, int mode, String secret) {
        StringBuilder buf = new StringBuilder("/rest/signatureportal/v1/ui/SignatureEditor");
        buf.append("/Portfolio/").append(portfolio.getPortfolioId());
        if (stepId != null) {
            buf.append("/WorkflowStep/").append(stepId);
        }
        if (secret != null) {
            buf.append("?").append("s=").append(secret);
        }
        return buf.toString();
    }


    @Override
    protected void prepareModel(RequestContext rc, Connection con) throws SQLException, ServiceException, RestException {
        // Runs first because workflowStep, signaturePortfolio, session and model come from the
        // base class.
        super.prepareModel(rc, con);

        // Without both a step and a portfolio, only the form and signature-position flags at the
        // end are set.
        if ((workflowStep != null) && (signaturePortfolio != null)) {
            final WflActionOptionDao wflActionOptionDao = new WflActionOptionDao(RequestContext.getInstance(), null);
            List<WflActionOption> alternativeActions = wflActionOptionDao.getOptionsByWorkflowActionId(workflowStep.getActionOptionId(), con);

            // With more than one option, a chosen action type deletes all other options of the
            // step and returns at once, skipping even the form flags; with one option it only logs
            // and carries on.
            if (getLongParam("selectalternativeaction") != null) {
                // Specific alternative action is selected
                Long actionId = getLongParam("selectalternativeaction");
                if (alternativeActions.size() > 1) {
                    // delete everything else:
                    wflActionOptionDao.deleteOptionsExceptActionType(workflowStep.getActionOptionId(), actionId, con);
                    return;
                } else {
                    Log.warn("Selected Alternative Action Type ID " + actionId + " but there is only one option");
                }
            }

            otpRequired = session.requiresOtpForStep(signaturePortfolio, workflowStep, rc, con);
            // True if any option's action type is restricted according to ActionTypeRules.
            eidRequired = alternativeActions.stream().map(op -> op.getActionTypeId()).anyMatch(actionType -> ActionTypeRules.isRestricted(actionType.intValue()));
            // True if any option has action type 1; templateHtml uses it only together with
            // validatorEnabled.
            validatorAction = (alternativeActions.stream().map(op -> op.getActionTypeId()).anyMatch(actionType -> 1 == actionType));
            model.put("portfolioid", signaturePortfolio.getPortfolioId());
            model.put("workflowstepid", workflowStep.getStepId());
            // Taken from the first option, so the step must have at least one option.
            model.put("wrklfactiontype", alternativeActions.get(0).getActionTypeId());
            // Both keys start as null so they exist even when the later branches skip them.
            model.put("accesstype", null);
            model.put("sigappovaltype", null);
            model.put("signercanchangesigpos", signaturePortfolio.getSigPosBySigner());
            // For external-hash sessions every option must be allowed for externals under the
            // workflow configuration; a ServiceException counts as not allowed, so one failing
            // check makes the whole flag false.
            if (session instanceof ExternHashHolder) {
                final WorkflowConf workflowConf = loadWorkflowConf(null, rc, con);
                model.put("explicitrightsforaction", alternativeActions.stream().map(op -> op.getActionTypeId()).allMatch(a -> {
                                    try {
                                        return ActionTypeRules.isAllowedForExternal(a.intValue(), workflowConf);
                                    } catch (ServiceException e) {
                                        Log.error(e, "Can't check if action is allowed for external");
                                        return false;
                                    }
                                }
                        )
                );
            } else {
                // For other sessions, an action type without an auth key passes; otherwise the
                // session must hold that permission.
                model.put("explicitrightsforaction", alternativeActions.stream().map(op -> op.getActionTypeId()).allMatch(a -> {
                            String authKey = ActionTypeRules.getTypeKey(a.intValue());
                            if (authKey != null) {
                                return session.hasPermission(authKey, rc, con);
                            }
                            return true;
                        }
                        )
                );
            }
            final Long originUserId = getCurrentUserId(false, rc, con);
            WflPfStepSigner pSigner;
            // Any failure resolving the signer becomes a 403 RestException that names the current
            // user.
            try {
                pSigner = getSigner(signaturePortfolio, workflowStep, false, rc, con);
            } catch (Exception e) {
                final String userName = getUserDisplayName(originUserId, rc, con);
                throw new RestException("User '" + userName + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
            }
            putSignerFields(pSigner, model);


            if (workflowStep.getAccessType() != null) {
                model.put("accesstype", workflowStep.getAccessType());
            }
            // Default name: the org's first active LDAP directory, or null.
            String directoryOrServiceName = resolveLdapDirName(getOrgId(), con);
            // Publishes the first option's approval id whenever any option differs from 1; e.g.
            // options with ids 1 and 5 store 1, even though 5 triggered the branch.
            if (alternativeActions.stream().map(op -> op.getSigApprovalId()).anyMatch(approvalType -> 1 != approvalType) ) {
                model.put("sigappovaltype", alternativeActions.get(0).getSigApprovalId() );
                sigApprovalType = alternativeActions.get(0).getSigApprovalId();
                // If any option uses approval id 5 and the session has an LDAP directory, its name
                // replaces the org default.
                if ((alternativeActions.stream().map(op -> op.getSigApprovalId()).anyMatch(approvalType -> 5 == approvalType)) &&
                        session.getLdapDir() != null) {
                    directoryOrServiceName = session.getLdapDir().getName();
                }
            }

            model.put("extldapdirorservicename", directoryOrServiceName);

            // With several options, eID approval counts as done; only a single option asks the
            // session.
            boolean eidForSigApprovalDone = true;
            if (alternativeActions.size() == 1) {
                eidForSigApprovalDone = !(session.requiresEidApproval(signaturePortfolio, workflowStep, rc, con));
            }
            model.put("eidforsigapprovaldone", eidForSigApprovalDone);

            // Render the Alternative Actions Options
            final List<Map<String, Object>> alternIO = new ArrayList<Map<String, Object>>(alternativeActions.size());
            // Each option becomes a map of its type id and a translated "action type: name,
            // approval type: name" text, serialized to JSON for the chooser.
            for (WflActionOption wo : alternativeActions) {
                final Map<String, Object> mWo = new HashMap<String, Object>();
                mWo.put("ActionTypeId", wo.getActionTypeId());
                mWo.put("Description",
                    translate("80000120") + ": " + ActionTypeNames.getActionTypeName(wo.getActionTypeId().intValue(), getLanguage(), getOrgId()) +
                            ", " + translate("82010019") + ": " + ActionTypeNames.getSigApprovalTypeName(wo.getSigApprovalId().intValue(), getLanguage(),
                            getOrgId()));
                alternIO.add(mWo);
            }
            model.put("alternativeactionstochoosefrom", JsonUtil.toJson(alternIO, false));

            if (alternativeActions.size() > 1) {
                alternativeActionsShown = true;
            }
        }

        model.put("formeditorenabled", rc.getSettings().isFormEditorEnabled());
        model.put("formplusenabled", rc.getSettings().isFormPlusEnabled());

        // The template flag needs both the getTemplate and the getTemplateList permissions.
        model.put("sigpos_get_result_enabled", session.hasPermission(
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", rc, con));
        model.put("sigpos_get_template_enabled", session.hasPermission(
                        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", rc, con)
                && session.hasPermission(
                        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", rc, con) );
    }



    /** The signer's name, e-mail address and mobile number in the page model. */
    protected static void putSignerFields(WflPfStepSigner signer, Map<String, Object> model) {
        model.put("signersalutation", signer.getSalutation());
        model.put("signerfirstname", signer.getFirstName());
        model.put("signerlastname", signer.getLastName());
        model.put("signeremail", signer.getEmail());
        model.put("signermobilenumber", signer.getMobileNumber());
    }

    /** The name of the org's first active LDAP directory, or null. */
    protected String resolveLdapDirName(Long orgId, Connection con) throws SQLException {
        List<ExtLdapDir> dirs = new ExtLdapDirDao(RequestContext.getInstance(), null).findActive(orgId, con);
        return dirs.isEmpty() ? null : dirs.get(0).getName();
    }

    @Override
    public StringBuilder templateHtml() {
        // The order of checks sets precedence: shown alternatives, then OTP, then the validator,
        // then the plain signature page. For the plain page, approval 2 or 3 adds the OTP pattern
        // and 6 adds the eID pattern. Any other non-null value logs an error and adds no pattern,
        // and null adds nothing.
        final List<String> templates = new ArrayList<String>(5);
        if (alternativeActionsShown) {
            Log.info("Rendering Alternative Action Options HTML Template");
            templates.add("signatureportal/signatureportal_signature_alternative_action_options_includes.html");
            templates.add("signatureportal/signatureportal_signature_alternative_action_options.html");
        } else if (otpRequired) {
            templates.add("signatureportal/signatureportal_signature_otp.html");
            templates.add("signatureportal/signatureportal_signature_otp_pattern.html");
        } else if (validatorAction && validatorEnabled) {
            templates.add("signatureportal/signatureportal_signaturevalidator.html");
        } else {
            templates.add("signatureportal/signatureportal_signature.html");
            if (sigApprovalType != null) {
                if ((sigApprovalType.intValue() == 2) || (sigApprovalType.intValue() == 3)) {
                    templates.add("signatureportal/signatureportal_signature_otp_pattern.html");
                } else if (sigApprovalType.intValue() == 6) {
                    templates.add("signatureportal/signatureportal_signature_eid_pattern.html");
                } else {
                    Log.error("Can't add pattern for sig approval in SignatureEditor because the " +
                            "workflSigApprovalTypeId is " + sigApprovalType);
                }
            }
        }
        // buildPage receives the templates in list order.
        return buildPage(templates.toArray(new String[]{} ));
    }

}
