/*
 * Builds the admin dialogs and runs the service calls behind them. createDialog maps a dialog id
 * to a factory method, and each factory gives its dialog this controller plus module, page, title
 * and home/next/previous ids. Most service methods show a nonzero status code or an exception
 * through the application's showError (logging the exception) and then return null, false or
 * nothing. State kept between calls is shared by every dialog built here: the current org, the
 * names from loadOrgNames, the group from createUserGroup, a cached SecPKIAdmin tied to the org,
 * and the person data type picked by selectPersonDataType, which savePersonDataChoices needs
 * first.
 */
package seltato;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.ReqTransferUserCertExpWrn;
import welroren.user.bo.ReqTransferUserGroupAgent;
import welroren.user.bo.ResTransferUserCertExpWrn;
import welroren.user.bo.ResTransferUserGroupAgent;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Every dialog made here gets this instance through setController, so the fields below are shared
 * state between the dialogs of one admin session.
 */
public class AdminDialogController extends DialogBase {
	/**
	 * Current organization; getSecPKIAdmin compares its id with the cached admin's org id to
	 * decide whether to reload.
	 */
	private Org org;

	/**
	 * Filled only by a loadOrgNames call that returns status 0; an error leaves the previous names
	 * in place.
	 */
	private String[] selectedNames;

	/**
	 * Set by createUserGroup to the group returned by the server, not the group passed in.
	 */
	private UserGroup userGroup;
	/**
	 * Lazily loaded by getSecPKIAdmin and sent unchanged by updateSecPKIAdmin, so edits are made
	 * on the object getSecPKIAdmin returns before calling the update.
	 */
	private SecPKIAdmin secPKIAdmin;
	/**
	 * Null means no type is selected; selectPersonDataType clears it on each call, and
	 * savePersonDataChoices does nothing while it is null.
	 */
	private Long personDataTypeId;
	private String personDataTypeDescription;
	/**
	 * Replaced only when selectPersonDataType reads choices with status 0; a failed or unmatched
	 * selection leaves the previous array here.
	 */
	private PersonDataChoice[] personDataChoices;



	/**
	 * Empty: the fields are filled later by the setters and service calls.
	 */
	@Override
	public void initialize() {

	}

	public Org getOrg() {
		return org;
	}

	/**
	 * Keeps this controller and the application on the same org, so code reading either sees the
	 * same value.
	 */
	public void setOrg(Org org) {
		this.org = org;
		getApplication().setOrg(org);
	}

	public void setSelectedNames(String[] names) {
		this.selectedNames = names;
	}

	public String[] getSelectedNames() {
		return selectedNames;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	/**
	 * A null id returns null without logging, while an unknown id is logged and also gives null.
	 * String switch cases match exactly and are case-sensitive, so "mandantneu" is not found but
	 * "MandantNeu" goes to createMandantNew.
	 */
	@Override
	public Dialog createDialog(String id) {
		if (null == id)
			return null;
		switch (id) {
		case "AdminMainMenu": // NON-NLS
			return createAdminMainMenu();
		case "MandantSurvey": // NON-NLS
			return createMandantSurvey(id);
		case "MandantMenu": // NON-NLS
			return createMandantMenu(id);
		case "MandantNeu": // NON-NLS
			return createMandantNew(id);
		case "MandantEdit": // NON-NLS
			return createMandantEdit(id);
		case "MandantSecPKIAdmin": // NON-NLS
			return createMandantSecPKIAdmin(id);
		case "MandantTrustcenterAccess": // NON-NLS
			return createMandantTrustcenterAccess(id);
		case "UserGroupSurvey": // NON-NLS
			return createUserGroupSurvey(id);
		case "UserGroupEdit": // NON-NLS
			return createUserGroupEdit(id);
		case "UserGroupMembers": // NON-NLS
			return createUserGroupMembers(id);
		case "PersonData": // NON-NLS
			return createPersonData(id);
		case "MandantStatistics": // NON-NLS
			return createMandantStatistics(id);
		case "PersonDataChoice": // NON-NLS
			return createPersonDataChoice(id);
		case "AssignUserGroups": // NON-NLS
			return createAssignUserGroups(id);
		case "UserCertCheckExpWarn": // NON-NLS
			return createUserCertCheckExpWarn(id);
		case "ImportUser":
			return createImportUser(id);

		default:
			Log.error("Dialog-ID '" + id + "' not defined in " + this);
			return null;
		}
	}

	/*******************************************************************************
	 * Dialog
	 ******************************************************************************/
	protected AdminMainMenuDialog createAdminMainMenu() {
		// Unlike the other factories, the main menu is opened through the application with this
		// controller, and no page, title or navigation ids are set here.
		return getApplication().openDialog(this);
	}

	/**
	 * Each factory follows the same order: attach this controller, call initDialog, set module,
	 * page and title, then the navigation ids. The survey is the only dialog with a next id
	 * (MandantMenu) and the only one with no previous id.
	 */
	public Dialog createMandantSurvey(String idDialog) {
		MandantSurveyDialog result = new MandantSurveyDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("MandantSurvey"); // NON-NLS
		result.setTitle("Mandantenübersicht"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId("MandantMenu"); // NON-NLS
		result.setPreviousDialogId((String) null);
		return result;
	}

	/**
	 * Reuses the page name "MandantSurvey"; most other dialogs name this menu as their previous
	 * id, so it is the hub they return to.
	 */
	public Dialog createMandantMenu(String idDialog) {
		MandantMenuDialog result = new MandantMenuDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("MandantSurvey"); // NON-NLS
		result.setTitle("Menu"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantSurvey"); // NON-NLS
		return result;
	}

	/**
	 * Shares page and title with createMandantEdit; the two differ only in dialog class and in
	 * going back to the survey instead of the menu.
	 */
	public Dialog createMandantNew(String idDialog) {
		MandantNewDialog result = new MandantNewDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("MandantEdit"); // NON-NLS
		result.setTitle("Mandanten pflegen"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantSurvey"); // NON-NLS
		return result;
	}

	public Dialog createMandantEdit(String idDialog) {
		MandantEditDialog result = new MandantEditDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("MandantEdit"); // NON-NLS
		result.setTitle("Mandanten pflegen"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	/**
	 * Like the trustcenter, statistics, import and user-group survey dialogs, this one returns to
	 * MandantMenu and has no next id.
	 */
	public Dialog createMandantSecPKIAdmin(String idDialog) {
		MandantSecPKIAdminDialog result = new MandantSecPKIAdminDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("MandantSecPKIAdmin"); // NON-NLS
		result.setTitle("SecPKI Einstellungen"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	public Dialog createMandantTrustcenterAccess(String idDialog) {
		MandantTrustcenterAccessDialog result = new MandantTrustcenterAccessDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("MandantTrustcenterAccess"); // NON-NLS
		result.setTitle("Trustcenter Zuordnungen"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	public Dialog createUserGroupSurvey(String idDialog) {
		UserGroupSurveyDialog result = new UserGroupSurveyDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("UserGroupSurvey"); // NON-NLS
		result.setTitle("Benutzergruppe Übersicht"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	/**
	 * Uses page "PersonDataEdit" and is itself the previous id of PersonDataChoice, giving the
	 * chain MandantMenu, PersonData, PersonDataChoice.
	 */
	public Dialog createPersonData(String idDialog) {
		PersonDataDialog result = new PersonDataDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("PersonDataEdit"); // NON-NLS
		result.setTitle("Erhobene Nutzerdaten"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	public Dialog createMandantStatistics(String idDialog) {
		MandantStatisticsDialog result = new MandantStatisticsDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("MandantStatistics"); // NON-NLS
		result.setTitle("Signatur-Statistik"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	/**
	 * The back step goes to PersonData instead of the menu; the page name "PersonDataEditChoice"
	 * differs from the dialog id.
	 */
	public Dialog createPersonDataChoice(String idDialog) {
		PersonDataChoiceDialog result = new PersonDataChoiceDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("PersonDataEditChoice"); // NON-NLS
		result.setTitle("Erhobene Nutzerdaten"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("PersonData"); // NON-NLS
		return result;
	}

	public Dialog createImportUser(String idDialog) {
		ImportUserDialog result = new ImportUserDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("ImportUser"); // NON-NLS
		result.setTitle("User-Import"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	/**
	 * Shares the title "Nutzer-Zuordnung" with createAssignUserGroups, but has its own dialog
	 * class and page.
	 */
	public Dialog createUserCertCheckExpWarn(String idDialog) {
		UserCertCheckExpWarnDialog result = new UserCertCheckExpWarnDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("UserCertCheckExpWarn"); // NON-NLS
		result.setTitle("Nutzer-Zuordnung"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	
	public Dialog createAssignUserGroups(String idDialog) {
		AssignUserGroupsDialog result = new AssignUserGroupsDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("AssignUserGroups"); // NON-NLS
		result.setTitle("Nutzer-Zuordnung"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("MandantMenu"); // NON-NLS
		return result;
	}

	/*******************************************************************************
	 * UserGroup
	 ******************************************************************************/
	public Dialog createUserGroupEdit(String idDialog) {
		UserGroupEditDialog result = new UserGroupEditDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("UserGroupEdit"); // NON-NLS
		result.setTitle("Benutzergruppe erfassen"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("UserGroupSurvey"); // NON-NLS
		return result;
	}

	public Dialog createUserGroupMembers(String idDialog) {
		UserGroupMembersDialog result = new UserGroupMembersDialog();
		result.setController(this);
		result.initDialog();
		result.setModuleName("mandant"); // NON-NLS
		result.setPageName("UserGroupMembers"); // NON-NLS
		result.setTitle("Mitglieder der Benutzergruppe anzeigen"); // NON-NLS

		result.setHomeDialogId("AdminMainMenu"); // NON-NLS
		result.setNextDialogId((String) null);
		result.setPreviousDialogId("UserGroupSurvey"); // NON-NLS
		return result;
	}

	/*******************************************************************************
	 * Service calls
	 ******************************************************************************/
	public OrgStatusResponse requestOrgStatus(Org org) {
		OrgStatusResponse result = null;
		try {
			OrgStatusRequest orgStatusRequest = new OrgStatusRequest();
			orgStatusRequest.setOrg(org);
			result = (OrgStatusResponse) SecPKIApiIntern.getResponseStatic(getApiClient().sendRequest(orgStatusRequest, true), new OrgStatusResponse());
			if ((null != result) && (0 != result.getStatusCode()))
				getApplication().showError(result.getStatusCode(), result.getStatusMsg(),
						true);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}

	/**
	 * Same reply handling as requestOrgStatus, plus on status 0 the returned names are stored
	 * through setSelectedNames for later dialogs.
	 */
	public OrgNamesResponse loadOrgNames(Org org) {
		OrgNamesResponse result = null;
		try {
			OrgNamesRequest orgNamesRequest = new OrgNamesRequest();
			orgNamesRequest.setOrg(org);
			result = (OrgNamesResponse) SecPKIApiIntern.getResponseStatic(getApiClient().sendRequest(orgNamesRequest, true), new OrgNamesResponse());
			if (null != result) {
				if (0 != result.getStatusCode()) {
					getApplication().showError(result.getStatusCode(), result.getStatusMsg(),
							true);
				} else {
					setSelectedNames(result.getOrgNames());
				}
			}
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}

	/**
	 * Goes through the SecPKI API object instead of the API client. True only for status 0, in
	 * which case the server's group replaces userGroup. A nonzero status returns false without
	 * showing a message, while an exception is shown and logged.
	 */
	public boolean createUserGroup(UserGroup userGroup) {
		boolean result = false;
		try {
			UserGroupCreateRequest userGroupCreateRequest = new UserGroupCreateRequest();
			userGroupCreateRequest.setUserGroup(userGroup);
			UserGroupCreateResponse userGroupCreateResponse = getApplication().getSecPKIApi().createUsergroup(userGroupCreateRequest);
			result = (0 == userGroupCreateResponse.getStatusCode());
			if (result)
				setUserGroup(userGroupCreateResponse.getUserGroup());
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}

	/**
	 * The request carries no org, so the server decides which admin settings to return.
	 */
	public SecPKIAdminResponse fetchSecPKIAdmin() {
		SecPKIAdminResponse result = null;
		try {
			SecPKIAdminRequest secPKIAdminRequest = new SecPKIAdminRequest();
			result = (SecPKIAdminResponse) SecPKIApiIntern.getResponseStatic(getApiClient().sendRequest(secPKIAdminRequest, true), new SecPKIAdminResponse());
			if ((null != result) && (0 != result.getStatusCode()))
				getApplication().showError(result.getStatusCode(), result.getStatusMsg(),
						true);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}

	/**
	 * Cached read tied to the current org. Example: the cache holds org 5 and the org is now 7, so
	 * the cache is cleared and the recursive call takes the first-use branch and fetches again.
	 * The comparison uses intValue so boxed ids are compared by value, not by reference.
	 */
	public SecPKIAdmin getSecPKIAdmin() {
		if (null == secPKIAdmin) {
			SecPKIAdminResponse secPKIAdminResponse = fetchSecPKIAdmin();
			if (null != secPKIAdminResponse)
				secPKIAdmin = secPKIAdminResponse.getSecPKIAdmin();
			if (null == secPKIAdmin) {
				secPKIAdmin = new SecPKIAdmin(); // Fake -> defaults
				// Giving the default object the current org id makes the next call with the same
				// org hit the cache instead of fetching again.
				secPKIAdmin.setOrgId(org.getId());
			}
		} else {
			if (secPKIAdmin.getOrgId().intValue() != org.getId().intValue()) {
				secPKIAdmin = null; // read anew for the current org, as on first use
				return getSecPKIAdmin();
			}
		}
		return secPKIAdmin;
	}

	/**
	 * Sends the cached field, not an argument; call getSecPKIAdmin first so the field holds the
	 * current org's settings.
	 */
	public SecPKIAdminUpdateResponse updateSecPKIAdmin() {
		SecPKIAdminUpdateResponse result = null;
		try {
			SecPKIAdminUpdateRequest secPKIAdminUpdateRequest = new SecPKIAdminUpdateRequest();
			secPKIAdminUpdateRequest.setSecPKIAdmin(secPKIAdmin);
			result = (SecPKIAdminUpdateResponse) SecPKIApiIntern.getResponseStatic(getApiClient().sendRequest(secPKIAdminUpdateRequest, true), new SecPKIAdminUpdateResponse());
			if ((null != result) && (0 != result.getStatusCode()))
				getApplication().showError(result.getStatusCode(), result.getStatusMsg(),
						true);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}

	/**
	 * Reads through the API client and, like requestOrgStatus, returns the response even when its
	 * status is nonzero.
	 */
	public TrustedCaListResponse readTrustedCaList() {
		TrustedCaListResponse result = null;
		try {
			TrustedCaListRequest trustedCaListRequest = new TrustedCaListRequest();
			result = (TrustedCaListResponse) SecPKIApiIntern.getResponseStatic(getApiClient().sendRequest(trustedCaListRequest, true), new TrustedCaListResponse());
			if ((null != result) && (0 != result.getStatusCode()))
				getApplication().showError(result.getStatusCode(), result.getStatusMsg(),
						true);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}

	/**
	 * Both id arrays are passed to the request as given; nonzero status is shown and the response
	 * still returned.
	 */
	public AccessResponse insertTrustedCaAccess(Integer[] trustedCaIds, Integer[] orgIds) {
		AccessResponse result = null;
		try {
			TrustedCaAccessRequest trustedCaAccessRequest = new TrustedCaAccessRequest();
			trustedCaAccessRequest.setTrustedCaIds(trustedCaIds);
			trustedCaAccessRequest.setOrgIds(orgIds);
			result = getApplication().getSecPKIApi().insertTrustedCAAccess(trustedCaAccessRequest);
			if ((null != result) && (0 != result.getStatusCode()))
				getApplication().showError(result.getStatusCode(), result.getStatusMsg(),
						true);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}

	/**
	 * Only SecPKIApiException is caught here, so other exceptions reach the caller. Any failure is
	 * shown with code -1: with no response, the default or exception message is shown; with a
	 * response of status 3 and message "x", showError(-1, "x") is called.
	 */
	public void startCrlDownloads(CrlDownloadRequest crlDownloadRequest) {
		CrlDownloadResponse crlDownloadResponse = null;
		String statusMsg = "Missing response object"; //NON-NLS
		try {
			crlDownloadResponse = getApplication().getSecPKIApi().startCRLDownloads(crlDownloadRequest);
		} catch (SecPKIApiException e) {
			statusMsg = e.getMessage();
		}
		if ((null == crlDownloadResponse) || (0 != crlDownloadResponse.getStatusCode())) {
			if (null != crlDownloadResponse)
				statusMsg = crlDownloadResponse.getStatusMsg();
			getApplication().showError(-1, statusMsg, true); //NON-NLS
		}
	}

	/**
	 * Null covers three cases: no response (nothing shown), nonzero status (shown), and exception
	 * (shown and logged), so callers cannot tell an empty result from a failure.
	 */
	public PersonDataType[] getPersonDataTypes() {
		try {
			PersonDataTypesRequest personDataTypesRequest = new PersonDataTypesRequest();
			PersonDataTypesResponse personDataTypesResponse = getApplication().getSecPKIApi().readAllPersonalDataTypes(personDataTypesRequest);
			if (null == personDataTypesResponse)
				return null;
			if (0 != personDataTypesResponse.getStatusCode()) {
				getApplication().showError(personDataTypesResponse.getStatusCode(), personDataTypesResponse.getStatusMsg(), true);
				return null;
			}
			return personDataTypesResponse.getPersonDataTypes();
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Same null-on-failure pattern as getPersonDataTypes, with no request object passed to the
	 * API.
	 */
	public Integer[] getUsedPersonDataTypeIds() {
		try {
			UsedPersonDataTypeIdResponse usedPersonDataTypeIdResponse = getApplication().getSecPKIApi().readUsedPersonDataTypeId();
			if (null == usedPersonDataTypeIdResponse)
				return null;
			if (0 != usedPersonDataTypeIdResponse.getStatusCode()) {
				getApplication().showError(usedPersonDataTypeIdResponse.getStatusCode(), usedPersonDataTypeIdResponse.getStatusMsg(), true);
				return null;
			}
			return usedPersonDataTypeIdResponse.getUsedPersonDataTypeIds();
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Sends the whole array in one request; errors are shown and nothing is returned.
	 */
	public void adaptPersonDataTypes(PersonDataType[] personDataTypes) {
		try {
			AdaptPersonDataTypesRequest adaptPersonDataTypesRequest = new AdaptPersonDataTypesRequest();
			adaptPersonDataTypesRequest.setPersonDataTypes(personDataTypes);
			AdaptPersonDataTypesResponse adaptPersonDataTypesResponse = getApplication().getSecPKIApi().adaptPersonalDataTypes(adaptPersonDataTypesRequest);
			if (null == adaptPersonDataTypesResponse)
				return;
			if (0 != adaptPersonDataTypesResponse.getStatusCode()) {
				getApplication().showError(adaptPersonDataTypesResponse.getStatusCode(), adaptPersonDataTypesResponse.getStatusMsg(), true);
				return;
			}
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
	}

	/**
	 * Same null-on-failure pattern as getPersonDataTypes.
	 */
	public OrgPersonData[] getOrgPersonDataFields() {
		try {
			OrgPersonDataFieldsRequest orgPersonDataFieldsRequest = new OrgPersonDataFieldsRequest();
			OrgPersonDataFieldsResponse orgPersonDataFieldsResponse = getApplication().getSecPKIApi().readOrgPersonalDataFields(orgPersonDataFieldsRequest);
			if (null == orgPersonDataFieldsResponse)
				return null;
			if (0 != orgPersonDataFieldsResponse.getStatusCode()) {
				getApplication().showError(orgPersonDataFieldsResponse.getStatusCode(), orgPersonDataFieldsResponse.getStatusMsg(), true);
				return null;
			}
			return orgPersonDataFieldsResponse.getOrgPersonDataFields();
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
			return null;
		}
	}

	/*******************************************************************************
	 * OrgPersonData
	 ******************************************************************************/
	public OrgInfoResponse readOrgInfo() {
		// Asks with info level 1. A nonzero status gives null without a message, and no exception
		// handling is done here.
		OrgInfoRequest orgInfoRequest = new OrgInfoRequest();
		orgInfoRequest.setInfoLevel(Integer.valueOf(1));
		OrgInfoResponse orgInfoResponse = getApplication().requestOrgInfo(orgInfoRequest);
    	if (0 != orgInfoResponse.getStatusCode())
    		return null;
		return orgInfoResponse;
	}

	/**
	 * All five flags passed to readUserId are true; a null response gives null silently, and an
	 * exception is shown and logged.
	 */
	public UserId getUserId(int userIdLocal) {
		try {
			UserIdResponse userIdResponse = getApplication().readUserId(userIdLocal, true, true, true, true, true);
			if (null == userIdResponse)
				return null;
			return userIdResponse.getUserId();
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Stamps every field with the API client's org id before sending, overwriting any org id the
	 * caller set and changing the caller's array elements. A null array gives count 0 and the
	 * request is sent with null.
	 */
	public void adaptOrgPersonDataFields(OrgPersonData[] orgPersonDataFields) {
		try {
			AdaptOrgPersonDataFieldsRequest adaptOrgPersonDataFieldsRequest = new AdaptOrgPersonDataFieldsRequest();
			Long orgId = getApiClient().getOrganization().getOrgId();
			int count = (null == orgPersonDataFields) ? 0 : orgPersonDataFields.length;
			for (int i = 0 ; i < count ; ++i) {
				orgPersonDataFields[i].setOrgId(orgId);
			}
			adaptOrgPersonDataFieldsRequest.setOrgPersonDataFields(orgPersonDataFields);
			AdaptOrgPersonDataFieldsResponse adaptOrgPersonDataFieldsResponse = getApplication().getSecPKIApi().adaptOrgPersonalDataFields(adaptOrgPersonDataFieldsRequest);
			if (null == adaptOrgPersonDataFieldsResponse)
				return;
			if (0 != adaptOrgPersonDataFieldsResponse.getStatusCode()) {
				getApplication().showError(adaptOrgPersonDataFieldsResponse.getStatusCode(), adaptOrgPersonDataFieldsResponse.getStatusMsg(), true);
				return;
			}
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
	}

	/*******************************************************************************
	 * PersonDataType/PersonDataChoice
	 ******************************************************************************/
	public boolean selectPersonDataType(String description) {
		PersonDataType[] personDataTypes = getPersonDataTypes();
		int count = (null == personDataTypes) ? 0 : personDataTypes.length;
		personDataTypeId = null;
		personDataTypeDescription = null;
		// The null check on personDataTypeId ends the loop at the first match, so a later
		// duplicate description is never used.
		for (int i = 0 ; i < count && null == personDataTypeId ; ++i) {
			PersonDataType personDataType = personDataTypes[i];
			if (personDataType.getDescription().equalsIgnoreCase(description)) {
				personDataTypeId = personDataType.getId();
				personDataTypeDescription = description;
			}
		}
		if (null != personDataTypeId) {
			try {
				PersonDataChoiceRequest personDataChoiceRequest = new PersonDataChoiceRequest();
				personDataChoiceRequest.setPersonDataTypeId(personDataTypeId.intValue());
				PersonDataChoiceResponse personDataChoiceResponse = getApplication().getSecPKIApi().getPersonDataChoice(personDataChoiceRequest);
				if (null == personDataChoiceResponse)
					return false;
				if (0 != personDataChoiceResponse.getStatusCode()) {
					getApplication().showError(personDataChoiceResponse.getStatusCode(), personDataChoiceResponse.getStatusMsg(), true);
					return false;
				}
				// Stored for getPersonDataChoices only after the status check, so an error leaves
				// the old choices.
				personDataChoices = personDataChoiceResponse.getPersonDataChoices();
			} catch (Exception e) {
				getApplication().showError(-1, e.getMessage(), true);
				Log.logException(e);
				return false;
			}
			return true;
		}
		return false;
	}

	public String getPersonDataTypeDescription() {
		return personDataTypeDescription;
	}

	public PersonDataChoice[] getPersonDataChoices() {
		return personDataChoices;
	}

	/**
	 * Saves the given array under the type from the last successful match; the personDataChoices
	 * field is not updated here, so getPersonDataChoices returns the last read, not what was
	 * saved.
	 */
	public void savePersonDataChoices(PersonDataChoice[] personDataChoices) {
		if (null != personDataTypeId) {
			try {
				SetPersonDataChoiceRequest setPersonDataChoiceRequest = new SetPersonDataChoiceRequest();
				setPersonDataChoiceRequest.setPersonDataTypeId(personDataTypeId.intValue());
				setPersonDataChoiceRequest.setPersonDataChoices(personDataChoices);
				SetPersonDataChoiceResponse setPersonDataChoiceResponse = getApplication().getSecPKIApi().setPersonDataChoice(setPersonDataChoiceRequest);
				if (null == setPersonDataChoiceResponse)
					return;
				if (0 != setPersonDataChoiceResponse.getStatusCode()) {
					getApplication().showError(setPersonDataChoiceResponse.getStatusCode(), setPersonDataChoiceResponse.getStatusMsg(), true);
					return;
				}
			} catch (Exception e) {
				getApplication().showError(-1, e.getMessage(), true);
				Log.logException(e);
			}
		}
	}

	
	/**
	 * Always asks the server to create a user id. Unlike most calls here, the response is returned
	 * without a status check or message. A SecPKIApiException becomes a ServiceException carrying
	 * its status, and other exceptions pass through.
	 */
	public AccountCreateResponse insertUser(byte[] orgLogoImage, byte[] accountLogo, byte[] rawRegData, byte[] certReqPEM, UserCertificate[] usercerts) throws ServiceException {
		try {
			InsertUserRequest userCreateRequest = new InsertUserRequest();
			userCreateRequest.setCreateUserId(true);
			userCreateRequest.setOrgLogoImage(orgLogoImage);
			userCreateRequest.setAccountLogo(accountLogo);						
			userCreateRequest.setRawRegData(rawRegData);
			userCreateRequest.setCertReqPEM(certReqPEM);
			userCreateRequest.setUserCertificates(usercerts);

			return getApplication().getSecPKIApi().insertUser(userCreateRequest);
		}
		catch (SecPKIApiException e) {
			// The service call failed: rethrow with the API status.
			throw new ServiceException("Could not create userId in SecPKI. Status: " + e.getStatus() + ", " + e);
		}
	}
	
	/**
	 * Nonzero status is shown and the response still returned; an exception gives null after
	 * showing and logging it.
	 */
	public UpdateUserRolesResponse updateUserRoles(int userId, String[] roles) {
		UpdateUserRolesResponse result = null;
		try {
			UpdateUserRolesRequest updateUserRolesRequest = new UpdateUserRolesRequest();
			updateUserRolesRequest.setUserId(userId);
			updateUserRolesRequest.setRoles(roles);
			result = getApplication().getSecPKIApi().updateUserRoles(updateUserRolesRequest);
			if ((null != result) && (0 != result.getStatusCode()))
				getApplication().showError(result.getStatusCode(), result.getStatusMsg(),
						true);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}
	
	/**
	 * The caller builds the request; the reply handling is the same as in updateUserRoles.
	 */
	public OrgSigHashCountResponse getOrgSigHashCount(OrgSigHashCountRequest orgSigHashCountRequest) {
		OrgSigHashCountResponse result = null;
		try {
			result = getApplication().getSecPKIApi().getOrgSigHashCount(orgSigHashCountRequest);
			if ((null != result) && (0 != result.getStatusCode()))
				getApplication().showError(result.getStatusCode(), result.getStatusMsg(),true);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return result;
	}
	
	/**
	 * No status check here, so the caller must read the result from the response; an exception is
	 * shown, logged, and gives null.
	 */
	public ResVerifySignature verifySignature(ReqVerifySignature orgSigVerifyRequest) {
		ResVerifySignature response = null;
		try {
			response = getApplication().getSecPKIApi().verifySignature(orgSigVerifyRequest);
		} catch (Exception e) {
			getApplication().showError(-1, e.getMessage(), true);
			Log.logException(e);
		}
		return response;
	}

	/**
	 * Plain pass-through: no message is shown and SecPKIApiException reaches the caller.
	 */
	public ResTransferUserGroupAgent transferUserGroupAgent(ReqTransferUserGroupAgent request) throws SecPKIApiException {
		return getApplication().getSecPKIApi().transferUserGroupAgent(request);
	}

	/**
	 * Same pass-through as transferUserGroupAgent, so the caller handles both the status and any
	 * SecPKIApiException.
	 */
	public ResTransferUserCertExpWrn transferUserCertExpWrn(ReqTransferUserCertExpWrn request) throws SecPKIApiException {
		return getApplication().getSecPKIApi().transferUserCertExpWrn(request);
	}
}
