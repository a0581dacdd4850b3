package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;

/**
 * An authentication session that the ID server holds for a login: the service that asked for it,
 * the SecSign ID that is to confirm it in the app, the pass icons shown, its state (see
 * {@link SessionState}) and its expiry, and the server session it is bound to.
 */
public class SessionData {

	private final Long orgId;
	private final long id;
	private final int serverId;
	private final String serviceName;
	private final String serviceVersion;
	private final InetAddress browserAddress;
	private final String appName;
	private String secSignId;
	private final boolean sharedContent;
	private final boolean iconEnabled;
	private final String deviceId;
	private final String serviceAddress;
	private final byte[] iconData;
	private final boolean confirmImage;
	private final Date creationDate = new Date();
	private final Date expirationDate;
	private int state = 1;
	private String serverSessionId;
	private AuthOptions authOptions;
	private int authLevel;
	private List<String> allowedTypes;
	private Date authenticationDate;
	private InetAddress mobileDeviceAddress;
	private String userAgent;
	private String loginOtp;
	private List<String> infoTags;
	private List<Object> attachedData;
	private final int symbolIndex = RequestContext.getRandom().nextInt(WORDS.length);

	public SessionData(Long orgId, long id, int serverId, String serviceName, String serviceVersion, InetAddress browserAddress,
			String appName, String secSignId, boolean sharedContent, boolean iconEnabled, String deviceId, InetAddress serviceAddress,
			byte[] iconData, boolean confirmImage, int timeoutSeconds) {
		this.orgId = orgId;
		this.id = id;
		this.serverId = serverId;
		this.serviceName = serviceName;
		this.serviceVersion = serviceVersion;
		this.browserAddress = browserAddress;
		this.appName = appName;
		this.secSignId = secSignId;
		this.sharedContent = sharedContent;
		this.iconEnabled = iconEnabled;
		this.deviceId = deviceId;
		this.serviceAddress = serviceAddress == null ? null : serviceAddress.getHostAddress();
		this.iconData = iconData;
		this.confirmImage = confirmImage;
		this.expirationDate = new Date(creationDate.getTime() + timeoutSeconds * 1000L);
	}

	public Long getOrgId() { return orgId; }
	public long getId() { return id; }
	public long getAuthSessionId() { return id; }
	public long getSessionId() { return id; }
	public int getServerId() { return serverId; }
	public String getServiceName() { return serviceName; }
	public String getServiceVersion() { return serviceVersion; }
	public InetAddress getBrowserAddress() { return browserAddress; }
	public String getAppName() { return appName; }
	public String getSecSignId() { return secSignId; }
	public String getLoginName() { return secSignId; }
	public String getUserName() { return secSignId; }
	public void setSecSignId(String secSignId) { this.secSignId = secSignId; }
	public boolean isSharedContent() { return sharedContent; }
	public boolean isIconEnabled() { return iconEnabled; }
	public String getDeviceId() { return deviceId; }
	public String getServiceAddress() { return serviceAddress; }
	/** The icon that the session shows: its pass icon (see getPassIcons). */
	public byte[] getIconData() { return getPassIcons(); }
	/** The pass icon the browser shows and the app asks the user to pick: the one given, else the session's pass word. */
	public byte[] getPassIcons() {
		try {
			return iconData != null ? iconData : getWord(symbolIndex);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	/** The index of the session's pass word; the app shows the next three words beside it. */
	public int getSymbolIndex() { return symbolIndex; }
	/** Data a requester attached to the session (name, value, name, value); none attaches any yet, so null. */
	public List<Object> getAttachedData() { return attachedData; }

	/** The pass words, one of which the user picks in the app. */
	private static final String[] WORDS = { "Sun", "Moon", "Star", "Tree", "House", "Boat", "Fish", "Bird", "Key", "Bell",
			"Cup", "Heart", "Leaf", "Lamp", "Clock", "Apple" };

	public static int getWordCount() { return WORDS.length; }

	/** The pass word with the index as a PNG image. */
	public static byte[] getWord(int index) throws IOException {
		BufferedImage image = new BufferedImage(160, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString(WORDS[index], (160 - g.getFontMetrics().stringWidth(WORDS[index])) / 2, 42);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
	public boolean isConfirmImage() { return confirmImage; }
	public Date getCreationDate() { return creationDate; }
	public Date getExpirationDate() { return expirationDate; }
	public Date getExpiration() { return expirationDate; }
	public Date getExpiryDate() { return expirationDate; }
	public long getExpirationTime() { return expirationDate.getTime(); }

	public synchronized int getState() { return state; }
	public int getStatus() { return getState(); }
	public int getStatusCode() { return getState(); }
	public int getAuthSessionState() { return getState(); }

	/** Moves the session from the expected state to the new one; false if it is in another state. */
	public synchronized boolean changeState(int expected, int newState) {
		if (state != expected)
			return false;
		state = newState;
		if (newState == 3)
			authenticationDate = new Date();
		return true;
	}

	public String getServerSessionId() { return serverSessionId; }
	public void setServerSessionId(String serverSessionId) { this.serverSessionId = serverSessionId; }
	public AuthOptions getAuthOptions() { return authOptions; }
	/** The rows of transaction data that the app shows with the session, or null. */
	public List<String[]> getSessionDetails() { return authOptions == null ? null : authOptions.getData(); }
	public void setAuthOptions(AuthOptions authOptions) { this.authOptions = authOptions; }
	public int getAuthLevel() { return authLevel; }
	public void setAuthLevel(int authLevel) { this.authLevel = authLevel; }
	public int getAuthType() { return authLevel; }
	public List<String> getAllowedTypes() { return allowedTypes; }
	public void setAllowedTypes(List<String> allowedTypes) { this.allowedTypes = allowedTypes; }
	/** Whether the session shows the user transaction data to confirm. */
	public boolean hasTransactionData() { return authOptions != null && authOptions.getData() != null && !authOptions.getData().isEmpty(); }
	/** When the app confirmed the session, or null. */
	public Date getAuthenticationDate() { return authenticationDate; }
	/** The address from which the app answered, or null. */
	public InetAddress getMobileDeviceAddress() { return mobileDeviceAddress; }
	public void setMobileDeviceAddress(InetAddress mobileDeviceAddress) { this.mobileDeviceAddress = mobileDeviceAddress; }
	/** The user agent of the browser that asked for the session; nothing records it yet, so null. */
	public String getUserAgent() { return userAgent; }
	/** The one-time code of the login; no login step issues one yet, so null. */
	public String getLoginOtp() { return loginOtp; }
	/** Tags describing the session; no requester sends any yet, so null. */
	public List<String> getInfoTags() { return infoTags; }
}
