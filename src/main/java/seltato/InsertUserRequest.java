package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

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
	private UserCertificate2[] userCertificates;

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

	public void setUserCertificates(UserCertificate2[] userCertificates)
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
}
