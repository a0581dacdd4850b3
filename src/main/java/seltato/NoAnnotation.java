/*
 * Holds the settings of one signature annotation as plain mutable properties. Each private field
 * has one getter and one setter that read or write it directly, with no checks, copies or derived
 * values. Unset fields keep the Java defaults, so strings, arrays and sigPosTemplateId are null,
 * numbers are 0 and flags are false. The two colour constants are hex strings while the colour
 * fields are float arrays, and this class converts neither into the other.
 */
package seltato;

/** The visible data of a PDF signature annotation, which AnnotationDataCodec writes to and reads from JSON. */
public class NoAnnotation
{
	/** The colour of an annotation's text and frame unless one is set. */
	public static final String DEFAULT_COLOR = "#000000";
	/** The colour of an annotation's background unless one is set. */
	public static final String ALTERNATE_COLOR = "#FFFFFF";

	/**
	 * Text fields may be null, since no setter rejects null or empty strings.
	 */
	private String formField;
	private String outline;
	private boolean display;
	private String reason;
	private String contactInfo;
	private String location;
	private boolean showDate;
	/**
	 * The int fields accept any value including negatives; this class applies no range to
	 * position, size, padding, font size or page number.
	 */
	private int position;
	private int width;
	private int height;
	private int padding;
	/**
	 * The array passed to setCoordinates is kept as it is, and getCoordinates returns that same
	 * array, so changing it from outside changes this annotation; its length is not checked.
	 */
	private int[] coordinates;
	private boolean showContactInfo;
	private int fontSize;
	/**
	 * Both colour arrays are shared with callers in the same way as coordinates and have no fixed
	 * length here.
	 */
	private float[] fontColor;
	private float[] bgColor;
	private boolean usesPercent;
	private int pageNo;
	/**
	 * A boxed Long, so unlike the int fields it can be null, which is its value until it is set.
	 */
	private Long sigPosTemplateId;
	private String sigPosKeyword;
	private int sigPosAlignment;
	private boolean showTime;
	private boolean endorsement;
	private boolean initials;
	private boolean virtual;
	private int contactInfoType;

	/**
	 * Boolean properties use is-prefixed getters and all others get-prefixed ones, each paired
	 * with a setter for the same property.
	 */
	public String getFormField() { return formField; }
	public void setFormField(String formField) { this.formField = formField; }
	public String getOutline() { return outline; }
	public void setOutline(String outline) { this.outline = outline; }
	public boolean isDisplay() { return display; }
	public void setDisplay(boolean display) { this.display = display; }
	public String getReason() { return reason; }
	public void setReason(String reason) { this.reason = reason; }
	public String getContactInfo() { return contactInfo; }
	public void setContactInfo(String contactInfo) { this.contactInfo = contactInfo; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }
	public boolean isShowDate() { return showDate; }
	public void setShowDate(boolean showDate) { this.showDate = showDate; }
	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public int getPadding() { return padding; }
	public void setPadding(int padding) { this.padding = padding; }
	public int[] getCoordinates() { return coordinates; }
	public void setCoordinates(int[] coordinates) { this.coordinates = coordinates; }
	public boolean isShowContactInfo() { return showContactInfo; }
	public void setShowContactInfo(boolean showContactInfo) { this.showContactInfo = showContactInfo; }
	public int getFontSize() { return fontSize; }
	public void setFontSize(int fontSize) { this.fontSize = fontSize; }
	public float[] getFontColor() { return fontColor; }
	public void setFontColor(float[] fontColor) { this.fontColor = fontColor; }
	public float[] getBgColor() { return bgColor; }
	public void setBgColor(float[] bgColor) { this.bgColor = bgColor; }
	public boolean isUsesPercent() { return usesPercent; }
	public void setUsesPercent(boolean usesPercent) { this.usesPercent = usesPercent; }
	public int getPageNo() { return pageNo; }
	public void setPageNo(int pageNo) { this.pageNo = pageNo; }
	public Long getSigPosTemplateId() { return sigPosTemplateId; }
	public void setSigPosTemplateId(Long sigPosTemplateId) { this.sigPosTemplateId = sigPosTemplateId; }
	public String getSigPosKeyword() { return sigPosKeyword; }
	public void setSigPosKeyword(String sigPosKeyword) { this.sigPosKeyword = sigPosKeyword; }
	public int getSigPosAlignment() { return sigPosAlignment; }
	public void setSigPosAlignment(int sigPosAlignment) { this.sigPosAlignment = sigPosAlignment; }
	public boolean isShowTime() { return showTime; }
	public void setShowTime(boolean showTime) { this.showTime = showTime; }
	public boolean isEndorsement() { return endorsement; }
	public void setEndorsement(boolean endorsement) { this.endorsement = endorsement; }
	public boolean isInitials() { return initials; }
	public void setInitials(boolean initials) { this.initials = initials; }
	public boolean isVirtual() { return virtual; }
	public void setVirtual(boolean virtual) { this.virtual = virtual; }
	public int getContactInfoType() { return contactInfoType; }
	public void setContactInfoType(int contactInfoType) { this.contactInfoType = contactInfoType; }
}
