package welroren.mobile.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

/**
 * One recorded use of a SecSign ID. It holds the use type, the service and plugin involved, the
 * client IP addresses, the user agent and the device index.
 */
public class SecSignIDUse extends Entity {
	
	private static final long serialVersionUID = 20190517001L;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws FieldValidationException {
		if (getSecSignIdId() == null) {
			throw new FieldValidationException(this, "SecSignIdId", BoErrorType.REQUIRED);
		}
		if (getSecSignIdUseTypeId() == null) {
			throw new FieldValidationException(this, "SecSignIDUseTypeId", BoErrorType.REQUIRED);
		}
		String serviceIpAddr = getServiceIpAddr();
		if (serviceIpAddr != null && serviceIpAddr.length() > 100) {
			throw new FieldValidationException(this, "ServiceIpAddr", BoErrorType.TOO_LONG);
		}
		String serviceType = getServiceType();
		if (serviceType != null && serviceType.length() > 255) {
			throw new FieldValidationException(this, "ServiceType", BoErrorType.TOO_LONG);
		}
		String mobileIpAddr = getMobileIpAddr();
		if (mobileIpAddr != null && mobileIpAddr.length() > 100) {
			throw new FieldValidationException(this, "MobileIpAddr", BoErrorType.TOO_LONG);
		}
		String browserIpAddr = getBrowserIpAddr();
		if (browserIpAddr != null && browserIpAddr.length() > 100) {
			throw new FieldValidationException(this, "BrowserIpAddr", BoErrorType.TOO_LONG);
		}
		String browserUserAgent = getBrowserUserAgent();
		if (browserUserAgent != null && browserUserAgent.length() > 255) {
			throw new FieldValidationException(this, "BrowserUserAgent", BoErrorType.TOO_LONG);
		}
	}
	
	/**
	 * @return the secSignIdId
	 */
	public Long getSecSignIdId() {
		return secSignIdId;
	}
	/**
	 * @param secSignIdId the secSignIdId to set
	 */
	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}
	/**
	 * @return the secSignIdUseTypeId
	 */
	public Long getSecSignIdUseTypeId() {
		return secSignIdUseTypeId;
	}
	/**
	 * @param secSignIdUseTypeId the secSignIdUseTypeId to set
	 */
	public void setSecSignIdUseTypeId(Long secSignIdUseTypeId) {
		this.secSignIdUseTypeId = secSignIdUseTypeId;
	}
	/**
	 * @return the serviceIpAddr
	 */
	public String getServiceIpAddr() {
		return serviceIpAddr;
	}
	/**
	 * @param serviceIpAddr the serviceIpAddr to set
	 */
	public void setServiceIpAddr(String serviceIpAddr) {
		this.serviceIpAddr = serviceIpAddr;
	}
	
	/**
	 * @return serviceStatedAddr
	 */
	public String getServiceStatedAddr() {
		return serviceStatedAddr;
	}
	
	/**
	 * @param serviceStatedAddr the serviceStatedAddr to set
	 */
	public void setServiceStatedAddr(String serviceStatedAddr) {
		this.serviceStatedAddr = serviceStatedAddr;
	}
	
	/**
	 * @return the serviceType
	 */
	public String getServiceType() {
		return serviceType;
	}
	/**
	 * @param serviceType the serviceType to set
	 */
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
	/**
	 * @return the pluginName
	 */
	public String getPluginName() {
		return pluginName;
	}
	
	/**
	 * @param pluginName the pluginName to set
	 */
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
	
	/**
	 * @return the mobileIpAddr
	 */
	public String getMobileIpAddr() {
		return mobileIpAddr;
	}
	/**
	 * @param mobileIpAddr the mobileIpAddr to set
	 */
	public void setMobileIpAddr(String mobileIpAddr) {
		this.mobileIpAddr = mobileIpAddr;
	}
	
	/**
	 * @return the browserIpAddr
	 */
	public String getBrowserIpAddr() {
		return browserIpAddr;
	}
	/**
	 * @param browserIpAddr the browserIpAddr to set
	 */
	public void setBrowserIpAddr(String browserIpAddr) {
		this.browserIpAddr = browserIpAddr;
	}
	/**
	 * @return the browserUserAgent
	 */
	public String getBrowserUserAgent() {
		return browserUserAgent;
	}
	/**
	 * @param browserUserAgent the browserUserAgent to set
	 */
	public void setBrowserUserAgent(String browserUserAgent) {
		this.browserUserAgent = browserUserAgent;
	}
	
	/**
	 * @return the deviceIndex
	 */
	public Long getDeviceIndex() {
		return deviceIndex;
	}
	/**
	 * @param deviceIndex the deviceIndex to set
	 */
	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	
	/**
	 * @param pinUserIdId the pinUserIdId to set
	 */
	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}
	
	/**
	 * @param asn1MessageTypeId the asn1MessageTypeId to set
	 */
	public void setAsn1MessageTypeId(Long asn1MessageTypeId) {
		this.asn1MessageTypeId = asn1MessageTypeId;
	}
	
	private Long secSignIdId;
	private Long secSignIdUseTypeId;
	private String serviceIpAddr;
	private String serviceStatedAddr;
	private String serviceType;
	private String pluginName;
	private String mobileIpAddr;
	private String browserIpAddr;
	private Long deviceIndex;
	private Long pinUserIdId;
	private String browserUserAgent;
	private Long asn1MessageTypeId;
	
	private static final String[] attributeNames = {
		"SecSignIdId",
		"DateCreated",
		"SecSignIDUseTypeId",
		"ServiceIpAddr",
		"serviceStatedAddr",
		"serviceType",
        "pluginName",
		"MobileIpAddr",
		"BrowserIpAddr",
		"BrowserUserAgent",
		"AuthSessionId",
		"PinUserIdId",
		"DeviceIndex",
		"ASN1MessageTypeId"
	};
}
