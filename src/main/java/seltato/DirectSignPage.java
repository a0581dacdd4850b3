/*
 * Prepares the page for signing with one workflow preset. The only path parameter is the preset
 * id. The preset must allow direct signing and name an action type, and the workflow configuration
 * must allow that action. The action type then decides whether an eID is required, which approval
 * type applies and which permission the user needs. The logged-in user's profile fills the signer
 * fields, and the parent model is prepared before these keys are added.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Signature editor page that signs documents with the single action
 * given by a workflow preset.
 */
public class DirectSignPage extends SignatureEditorPage {

	@Override
	protected void prepareModel(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException {
		super.prepareModel(requestContext, con);
		
		// Currently only supports one parameter, the wrklfPresetId
		if (getPathParamCount() != 1) {
			throw wrongParameterCountException();
		}
		
		Long presetId = getPathParamAsLong(0);
		// workflow preset is mandatory.
		WorkflowPreset preset = new WorkflowPresetDao(requestContext, getDaoSettings())
				.findPreset(presetId, getOrgId(), con);
		// BooleanUtils.isTrue treats a null flag as false, so a preset that never set the flag
		// counts as enabled.
		if (BooleanUtils.isTrue(preset.getDirectSignDisabled())) {
			throw new RestException("The workflow preset does not have direct signature enabled.");
		}
		if (preset.getActionTypeId() == null) {
			throw new RestException("The workflow preset does not have a specific action.");
		}
		
		WorkflowConf conf = loadWorkflowConf(model, requestContext, con);
		int wrklfActionType = preset.getActionTypeId().intValue();
		
		// workflow configuration must allow direct signing
		if (!conf.isActionAllowed(wrklfActionType)) {
			throw new RestException("Cannot sign documents. The action '" 
					+ ActionTypeRules.getName(wrklfActionType) + 
					"' is not allowed by workflow config.", 493);
		}

		eidRequired = ActionTypeRules.isRestricted(wrklfActionType);
		validatorAction = (1 == wrklfActionType);
		
		model.put("singlesignpage", validatorEnabled);
		model.put("wrklfactiontype", wrklfActionType);
		
		String permission = ActionTypeRules.getTypeKey(wrklfActionType);
		// Action types with no permission key need no explicit right, so they report true.
		if (null!=permission) {
			boolean hasSigningRights = session.hasPermission(permission, requestContext, con);
			model.put("explicitrightsforaction", hasSigningRights);
		} else {
			model.put("explicitrightsforaction", Boolean.TRUE);
		}
		
		// The approval type defaults to 1. For an approval action with approval enabled, the first
		// enabled of types 2, 3 and 5 wins; for example, with 3 and 5 both enabled the value is 3.
		Long sigappovaltype = 1L;
		if (ActionTypeRules.isApprovalAction(wrklfActionType) && conf.isApprovalEnabled()) {
			if(conf.isApprovalType2Enabled()) {
				sigappovaltype = 2L;
			} else if(conf.isApprovalType3Enabled()) {
				sigappovaltype = 3L;
			} else if (conf.isApprovalType5Enabled()) {
				sigappovaltype = 5L;
			}
		}
		model.put("sigappovaltype", sigappovaltype);
		model.put("accesstype", null);

		putSignerFields(getWorkflowStepSigner(requestContext, con), model);
		
		String ldapdirname = resolveLdapDirName(getOrgId(), con);
		// The Long is unboxed for this comparison. Only approval type 5 with an LDAP directory on
		// the session replaces the organisation's directory name.
		if (sigappovaltype == 5 && session.getLdapDirId() != null) {
			ldapdirname = session.getLdapDir().getName();
		}
		model.put("extldapdirorservicename", ldapdirname);
		
		model.put("presetId", preset.getPresetId());
	}

	/** The signer of a direct signature: the logged-in user, with the names and address of the ID profile. */
	private WflPfStepSigner getWorkflowStepSigner(RequestContext requestContext, Connection con) throws ServiceException, RestException {
		return WorkflowSessionHandler.signerOf(getIdProfile(session.getUserName(), false, requestContext, con));
	}

}
