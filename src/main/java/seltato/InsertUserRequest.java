/*
 * A SecPKI API request that creates a user account. The setters fill the request's fields before
 * it is sent. serve reads the registration data, creates the SecSign ID in the org through the
 * request context's service, then looks that account up again by name to attach each user
 * certificate to it. Faults found before the account is created return code 400, a failure while
 * storing a certificate returns code 1, and success returns code 0. All three answers are
 * AccountCreateResponse objects, because getErrorResponse builds that type too.
 */
package seltato;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * Asks to create a user account from its registration data, certificate request and certificates.
 */
public class InsertUserRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100233L;

	private boolean createUserId;
	private byte[] orgLogoImage;
	private byte[] accountLogo;
	private byte[] rawRegData;
	private byte[] certReqPEM;
	private UserCertificate[] userCertificates;

	public void setCreateUserId(boolean createUserId)
	{
		this.createUserId = createUserId;
	}

	public void setOrgLogoImage(byte[] orgLogoImage)
	{
		this.orgLogoImage = orgLogoImage;
	}

	public void setAccountLogo(byte[] accountLogo)
	{
		this.accountLogo = accountLogo;
	}

	public void setRawRegData(byte[] rawRegData)
	{
		this.rawRegData = rawRegData;
	}

	public void setCertReqPEM(byte[] certReqPEM)
	{
		this.certReqPEM = certReqPEM;
	}

	public void setUserCertificates(UserCertificate[] userCertificates)
	{
		this.userCertificates = userCertificates;
	}

	@Override
	public String getRequestName()
	{
		return "InsertUserRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new AccountCreateResponse(errorCode, errorMessage);
	}

	/**
	 * Creates an active SecSign ID account in the organisation from the registration data, lines
	 * "key=value" (UTF-8) with the user name ("username") and the profile's e-mail address, first
	 * and last name ("email", "firstname", "lastname"), and stores the user certificates as the
	 * account's.
	 */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SeltaToException
	{
		Properties regData = new Properties();
		try
		{
			// Null registration data is read as empty text, so it fails the user name check below
			// with code 400 instead of throwing. Properties.load reads the "key=value" lines and
			// keeps the last value of a repeated key.
			regData.load(new StringReader(new String(rawRegData == null ? new byte[0] : rawRegData, StandardCharsets.UTF_8)));
		}
		catch (IOException e)
		{
			return getErrorResponse(400, "Cannot read the registration data: " + e.getMessage());
		}
		String userName = regData.getProperty("username");
		// A missing "username" line and "username=" with no value both end here, and nothing has
		// been created yet.
		if (userName == null || userName.isEmpty())
			return getErrorResponse(400, "The registration data give no user name.");
		IdProfile profile = new IdProfile();
		profile.setEmailAddress(regData.getProperty("email"));
		profile.setFirstName(regData.getProperty("firstname"));
		profile.setLastName(regData.getProperty("lastname"));
		// The account has to exist before the next step, which finds it by user name and org to
		// get its user ID.
		RequestContext.getInstance().getService().createSecSignId(userName, orgId, profile, false, null, false, "SecPKI API", true, null, con);
		try
		{
			DataPermissionChecker checker = new DataPermissionChecker(RequestContext.getInstance(), null);
			// The service lookup gives the SecSign ID's user ID, and the checker turns that into
			// the UserId that the certificates are saved against.
			UserId user = checker.findUserId(RequestContext.getInstance().getService().findSecSignId(userName, orgId, true, con).getUserIdId(), con);
			// A null certificate array is treated as empty, so an account with no certificates
			// still ends with code 0.
			for (UserCertificate certificate : userCertificates == null ? new UserCertificate[0] : userCertificates)
			{
				UserCertificateUpdate update = new UserCertificateUpdate();
				update.setCertificate(certificate.getCertificate());
				// The certificate's type ID becomes the key type of the update.
				update.setKeyTypeId(certificate.getCertificateTypeId().intValue());
				checker.saveUserCertificate(user, update, false, con);
			}
		}
		catch (SQLException | ServiceException | FieldValidationException e)
		{
			// The first certificate that fails stops the loop, and its exception message is put
			// into the code 1 answer.
			return getErrorResponse(1, "Cannot store the user certificates: " + e.getMessage());
		}
		return new AccountCreateResponse(0, null);
	}
}
