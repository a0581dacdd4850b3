package welroren.mobile.bo;

import seltato.Entity;

/**
 * A rule for the message that tells the app to update itself or its OS: it applies to apps of the
 * OS type (see {@link MobileDeviceType}) whose build is below the minimum build or whose OS version
 * is below the minimum OS version, in the language given (null for every language). Only mandatory
 * rules are sent while the app asks for a pending session.
 */
public class AppUpdateMsg extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "osTypeId", "minOsVersion", "minAppBuild", "languageId", "mandatory", "text" };

	private Long osTypeId;
	private Long minOsVersion;
	private Long minAppBuild;
	private Long languageId;
	private Boolean mandatory;
	private String text;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOsTypeId() { return osTypeId; }
	public void setOsTypeId(Long osTypeId) { this.osTypeId = osTypeId; }
	public Long getMinOsVersion() { return minOsVersion; }
	public void setMinOsVersion(Long minOsVersion) { this.minOsVersion = minOsVersion; }
	public Long getMinAppBuild() { return minAppBuild; }
	public void setMinAppBuild(Long minAppBuild) { this.minAppBuild = minAppBuild; }
	public Long getLanguageId() { return languageId; }
	public void setLanguageId(Long languageId) { this.languageId = languageId; }
	public Boolean getMandatory() { return mandatory; }
	public void setMandatory(Boolean mandatory) { this.mandatory = mandatory; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	@Override
	public String toString()
	{
		return "AppUpdateMsg[osType=" + osTypeId + ", minOsVersion=" + minOsVersion + ", minAppBuild=" + minAppBuild
				+ ", languageId=" + languageId + ", mandatory=" + mandatory + "]";
	}
}
