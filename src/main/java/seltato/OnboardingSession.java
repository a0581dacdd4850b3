package seltato;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Random;

import welroren.http.TCPHostPort;

/**
 * session object which is used to store mobile create information
 */
public class OnboardingSession extends AbstractServerSession {
  private static final SecureRandom CODE_RANDOM = new SecureRandom();

	private String code;
	private String pairingToken;
  private String deviceToken;
  private String callbackUrl;

  public OnboardingSession(String sessionId, String loginIdentifier, InetAddress remoteAddress,
      String browserId, Long orgId) {
    super(sessionId, loginIdentifier, remoteAddress, browserId, orgId);
    
    this.timeoutSeconds = RequestContext.getInstance().getSettings().getDefaultTimeout();

    code = generateRandomCode();
  }

  @Override
  protected void onLogin(Connection conn) {
    // nothing to do on login
  }

  @Override
  protected String getSessionNameForCookie() {
    return null;
  }

  @Override
  public int getSessionType() {
    return 12;
  }

	public void setPairingToken(String pairingToken) {
		this.pairingToken = pairingToken;
	}

	public String getPairingToken() {
		return this.pairingToken;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	
	/** The URL that is told the pairing token and the device ID once the app has created the SecSign ID; null for none. */
	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public String getCode() {
		return this.code;
	}

  /**
   * Returns the SecSign create URL containing the SecSign ID, the ID server URL and the code.
   * 
   * @return Create URL
   * @throws RestException
   */
  public String getOnboardingUrl() throws RestException {
    TCPHostPort mobile = null;
    try {
      // create the mobile host and port from current org props
      mobile = RequestContext.getInstance().getSettings().getMobileHostPort(this.getOrgId());
    } catch (MalformedURLException ex) {
      Log.error(ex);
      throw new RestException(
          "Can't create QR code since the SecSign ID Server mobile host and port are not set in the properties file: "
              + ex.getMessage());
    }

    final String scheme = RequestContext.getInstance().getSettings().getOnboardingScheme();
    final StringBuilder link = new StringBuilder();
    link.append(scheme).append("://create").append("?").append("secsignid=")
        .append(this.getLoginIdentifier()).append("&idserverurl=")
        .append(mobile).append("&password=").append(this.getCode());
    return link.toString();
  }

  /**
   * Get the qr code
   * 
   * @return the qr in base64
   * @throws RestException
   */
  public String getOnboardingQrCode() throws RestException {
    String link = this.getOnboardingUrl();

    // the link contains the code, so it is not logged
    Log.info("Generating OnBoarding Create QR code for " + this.getLoginIdentifier());
    final BufferedImage bi = QrCodeGenerator.generate(link);
    if (bi == null) {
      Log.error("Could not generate onboarding QR code");
      throw new RestException("Failed to create QR code");
    }
    String qrCode;
    try {
      final byte[] png = ImageEncoder.encode(bi);
      qrCode = new String(Base64Util.encode(png, false), StandardCharsets.UTF_8);
    } catch (final Exception ex) {
      Log.error(ex, "Could not convert QR code to base64.");
      throw new RestException("Failed to create QR code");
    }
    return qrCode;
  }
  
  /**
   * Create a random code 8 chars long.
   * 
   * @return the generated Code
   */
  private static String generateRandomCode() {
    final char[] code = new char[8];
    Random rand = CODE_RANDOM;
    for (int i = 0; i < 8; i++) {
      final int ch = rand.nextInt(32);

      if (ch < 9) {
        code[i] = (char) (49 + ch);
      } else if (ch < 17) {
        code[i] = (char) (97 + ch - 9);
      } else if (ch < 19) {
        code[i] = (char) (106 + ch - 17);
      } else if (ch < 21) {
        code[i] = (char) (109 + ch - 19);
      } else {
        code[i] = (char) (112 + ch - 21);
      }
    }
    return new String(code);
  }
}
