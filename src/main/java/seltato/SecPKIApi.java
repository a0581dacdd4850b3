/*
 * Wraps the internal SecPKI client. Every call stamps the current organisation's short name onto
 * the request and sends it without failing on error. The answer then goes to getResponseStatic
 * together with an empty response of the expected type, and is cast to that type. The organisation
 * is state shared by all calls, so setOrganization redirects every later request. Two calls send
 * nothing and refuse with code -1.
 */
package seltato;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.ReqTransferUserCertExpWrn;
import welroren.user.bo.ReqTransferUserGroupAgent;
import welroren.user.bo.ResTransferUserCertExpWrn;
import welroren.user.bo.ResTransferUserGroupAgent;

/**
 * The admin application's calls of the SecPKI API, for its organisation (the one named at start,
 * then the current org of the admin dialogs): each request goes to the server with the
 * organisation's short name; an error comes back in the response's status, a
 * server that cannot be reached or that answers with another type as SecPKIApiException.
 */
public class SecPKIApi
{
	/**
	 * Does the sending; fixed for the object's life, while the organisation can change.
	 */
	private final SecPKIApiIntern client;

	/**
	 * The organisation whose short name every request carries; setOrganization replaces it.
	 */
	private Org organization;

	public SecPKIApi(SecPKIApiIntern client, Org organization)
	{
		this.client = client;
		this.organization = organization;
	}

	/**
	 * Sends any request for the current organisation, passes failOnError to the client as given,
	 * and returns the answer untyped.
	 */
	public SecPKIResponse sendRequest(SecPKIRequest request, boolean failOnError) throws SecPKIApiException
	{
		// Overwrites any short name the caller set, so organization must be non-null before the
		// first request.
		request.setOrgShortName(organization.getShortName());
		return client.sendRequest(request, failOnError);
	}

	/**
	 * Every typed method goes through here with failOnError false, so an error status reaches the
	 * caller inside the response.
	 */
	private SecPKIResponse call(SecPKIRequest request, SecPKIResponse expected) throws SecPKIApiException
	{
		// The expected instance gives getResponseStatic the answer type that each typed method's
		// cast relies on.
		return SecPKIApiIntern.getResponseStatic(sendRequest(request, false), expected);
	}

	/** The organisation that the application works for. */
	public Org getOrganization()
	{
		return organization;
	}

	/**
	 * Changes the short name carried by every later request, typed or not.
	 */
	public void setOrganization(Org organization)
	{
		this.organization = organization;
	}

	public UserGroupCreateResponse createUsergroup(UserGroupCreateRequest request) throws SecPKIApiException
	{
		return (UserGroupCreateResponse) call(request, new UserGroupCreateResponse());
	}

	/** Trusted CA access requests are no SecPKI API requests: they are refused here. */
	public AccessResponse insertTrustedCAAccess(TrustedCaAccessRequest request) throws SecPKIApiException
	{
		// Throws with code -1 before anything is sent; the request is left untouched.
		throw new SecPKIApiException(-1, "Trusted CA access changes cannot be sent over the SecPKI API.");
	}

	public CrlDownloadResponse startCRLDownloads(CrlDownloadRequest request) throws SecPKIApiException
	{
		return (CrlDownloadResponse) call(request, new CrlDownloadResponse());
	}

	public PersonDataTypesResponse readAllPersonalDataTypes(PersonDataTypesRequest request) throws SecPKIApiException
	{
		return (PersonDataTypesResponse) call(request, new PersonDataTypesResponse());
	}

	public UsedPersonDataTypeIdResponse readUsedPersonDataTypeId() throws SecPKIApiException
	{
		// Builds its own empty request, as this call takes no parameters.
		return (UsedPersonDataTypeIdResponse) call(new UsedPersonDataTypeIdRequest(), new UsedPersonDataTypeIdResponse());
	}

	public AdaptPersonDataTypesResponse adaptPersonalDataTypes(AdaptPersonDataTypesRequest request) throws SecPKIApiException
	{
		return (AdaptPersonDataTypesResponse) call(request, new AdaptPersonDataTypesResponse());
	}

	public OrgPersonDataFieldsResponse readOrgPersonalDataFields(OrgPersonDataFieldsRequest request) throws SecPKIApiException
	{
		return (OrgPersonDataFieldsResponse) call(request, new OrgPersonDataFieldsResponse());
	}

	public AdaptOrgPersonDataFieldsResponse adaptOrgPersonalDataFields(AdaptOrgPersonDataFieldsRequest request) throws SecPKIApiException
	{
		return (AdaptOrgPersonDataFieldsResponse) call(request, new AdaptOrgPersonDataFieldsResponse());
	}

	public PersonDataChoiceResponse getPersonDataChoice(PersonDataChoiceRequest request) throws SecPKIApiException
	{
		return (PersonDataChoiceResponse) call(request, new PersonDataChoiceResponse());
	}

	public SetPersonDataChoiceResponse setPersonDataChoice(SetPersonDataChoiceRequest request) throws SecPKIApiException
	{
		return (SetPersonDataChoiceResponse) call(request, new SetPersonDataChoiceResponse());
	}

	public AccountCreateResponse insertUser(InsertUserRequest request) throws SecPKIApiException
	{
		// Unlike the others, the expected response is built through the constructor with status 0
		// and a null message.
		return (AccountCreateResponse) call(request, new AccountCreateResponse(0, null));
	}

	public UpdateUserRolesResponse updateUserRoles(UpdateUserRolesRequest request) throws SecPKIApiException
	{
		return (UpdateUserRolesResponse) call(request, new UpdateUserRolesResponse());
	}

	public OrgSigHashCountResponse getOrgSigHashCount(OrgSigHashCountRequest request) throws SecPKIApiException
	{
		return (OrgSigHashCountResponse) call(request, new OrgSigHashCountResponse());
	}

	/** Signature verification requests are no SecPKI API requests: they are refused here. */
	public ResVerifySignature verifySignature(ReqVerifySignature request) throws SecPKIApiException
	{
		// Like insertTrustedCAAccess, refuses with code -1 before any request leaves.
		throw new SecPKIApiException(-1, "Signature verification cannot be sent over the SecPKI API.");
	}

	public ResTransferUserGroupAgent transferUserGroupAgent(ReqTransferUserGroupAgent request) throws SecPKIApiException
	{
		// The user module's request and response types get the same stamping and check as the
		// SecPKI ones.
		return (ResTransferUserGroupAgent) call(request, new ResTransferUserGroupAgent());
	}

	public ResTransferUserCertExpWrn transferUserCertExpWrn(ReqTransferUserCertExpWrn request) throws SecPKIApiException
	{
		return (ResTransferUserCertExpWrn) call(request, new ResTransferUserCertExpWrn());
	}
}
