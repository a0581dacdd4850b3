package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * The calls of the desktop login to the SecPKI server (JSON over HTTP, binary values in Base64):
 * the online check of the login certificate, the user's stored attribute certificate, storing an
 * attribute certificate and creating the account of a user that the server does not know.
 */
public class SecPkiLoginClient
{
	private final String baseUrl;

	public SecPkiLoginClient(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	private JsonObject post(String path, JsonObject request) throws ServiceException
	{
		String url = baseUrl + path;
		try
		{
			HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() != 200)
				throw new ServiceException(response.statusCode(), "SecPKI request '" + url + "' failed with HTTP status " + response.statusCode());
			return JsonParser.parse(response.body());
		}
		catch (IOException | JsonParseException e)
		{
			throw new ServiceException("SecPKI request '" + url + "' failed: " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new ServiceException("SecPKI request '" + url + "' was interrupted.", e);
		}
	}

	private static JsonObject certificate(String name, byte[] encoded)
	{
		JsonObject json = new JsonObject();
		json.put(name, Base64.getEncoder().encodeToString(encoded));
		return json;
	}

	private static int status(JsonObject json)
	{
		return Integer.parseInt(json.getString("statuscode"));
	}

	/** Checks the login certificate's status online; the result names the user's PKI id if the server knows the user. */
	public ResVerifyCertificate verifyCertificate(CertificateParser loginCertificate) throws ServiceException
	{
		JsonObject json = post("/rest/v1/LoginCertificate/verify", certificate("certificate", loginCertificate.getEncoded()));
		CertificateCheckResult result = null;
		if (json.has("checktype"))
		{
			result = new CertificateCheckResult();
			result.setCertStatChkTypeId(Long.valueOf(json.getString("checktype")));
			result.setCertStatusCheckMsg(json.getString("checkmsg"));
			result.setPKIUserId(json.has("pkiuserid") ? Long.valueOf(json.getString("pkiuserid")) : null);
		}
		return new ResVerifyCertificate(status(json), json.getString("statusmsg"), result);
	}

	/** @return the attribute certificate stored for the holder of the login certificate, or null */
	public AttributeCertificate loadAttributeCertificate(CertificateParser loginCertificate) throws ServiceException
	{
		JsonObject json = post("/rest/v1/AttributeCertificate/load", certificate("certificate", loginCertificate.getEncoded()));
		if (!json.has("attributecertificate"))
			return null;
		try
		{
			return new AttributeCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(json.getString("attributecertificate"))));
		}
		catch (IOException | java.text.ParseException e)
		{
			throw new ServiceException("SecPKI gave no attribute certificate: " + e.getMessage(), e);
		}
	}

	public void storeAttributeCertificate(AttributeCertificate attributeCertificate) throws ServiceException
	{
		JsonObject json = post("/rest/v1/AttributeCertificate", certificate("attributecertificate", attributeCertificate.getEncoded()));
		if (status(json) != 0)
			throw new ServiceException(status(json), json.getString("statusmsg"));
	}

	/** Creates the account of the user with its certificates by type id and the person's names. */
	public AccountCreateResponse createAccount(UserId userId) throws ServiceException
	{
		JsonObject request = new JsonObject();
		request.put("useridtypeid", String.valueOf(userId.getUserIdTypeId()));
		JsonObject certificates = new JsonObject();
		for (UserCertificate certificate : userId.getUserCertificates())
			certificates.put(String.valueOf(certificate.getCertificateTypeId()), Base64.getEncoder().encodeToString(certificate.getCertificate()));
		request.put("certificates", certificates);
		Person person = userId.getPerson();
		if (person != null)
		{
			request.put("firstname", person.getFirstName());
			request.put("lastname", person.getLastName());
			request.put("email", person.getEmail());
		}
		JsonObject json = post("/rest/v1/UserAccount", request);
		return new AccountCreateResponse(status(json), json.getString("statusmsg"));
	}
}
