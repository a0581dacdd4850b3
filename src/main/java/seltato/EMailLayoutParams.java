/*
 * Holds the layout settings as a mutable bean: every field starts null, and each getter returns
 * exactly what its setter last stored, with no defaults, checks or conversions. Nothing here
 * applies the values, so the setters can be called in any order, and any field never set reads
 * back as null.
 */
package seltato;

/** The layout of the mails of an e-mail template group: logo, colours, message label and footer. */
public class EMailLayoutParams
{
	/**
	 * The setter stores the array reference it is given, not a copy, so later writes to that array
	 * show up here.
	 */
	private byte[] logo;
	private String logoAlign;
	/**
	 * A Boolean rather than a boolean, so it has three states: null when never set, true and
	 * false; unboxing a null into a boolean throws NullPointerException.
	 */
	private Boolean defaultLayout;
	private String backgroundColor;
	/**
	 * The colour fields are free strings; nothing here checks their format.
	 */
	private String textColor;
	private String highlightColor;
	private String messageLabel;
	/**
	 * There are five footer lines, each null until it is set.
	 */
	private String footerLine1;
	private String footerLine2;
	private String footerLine3;
	private String footerLine4;
	private String footerLine5;
	/**
	 * Only the first footer link has a target field; the second has a URL and a label only.
	 */
	private String footerLink1Url;
	private String footerLink1Label;
	private String footerLink1Target;
	private String footerLink2Url;
	private String footerLink2Label;

	/**
	 * Returns the stored array itself, so a caller that edits it changes this layout.
	 */
	public byte[] getLogo() { return logo; }
	public void setLogo(byte[] logo) { this.logo = logo; }
	public String getLogoAlign() { return logoAlign; }
	public void setLogoAlign(String logoAlign) { this.logoAlign = logoAlign; }
	public Boolean getDefaultLayout() { return defaultLayout; }
	public void setDefaultLayout(Boolean defaultLayout) { this.defaultLayout = defaultLayout; }
	public String getBackgroundColor() { return backgroundColor; }
	public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
	public String getTextColor() { return textColor; }
	public void setTextColor(String textColor) { this.textColor = textColor; }
	public String getHighlightColor() { return highlightColor; }
	public void setHighlightColor(String highlightColor) { this.highlightColor = highlightColor; }
	public String getMessageLabel() { return messageLabel; }
	public void setMessageLabel(String messageLabel) { this.messageLabel = messageLabel; }
	public String getFooterLine1() { return footerLine1; }
	public void setFooterLine1(String footerLine1) { this.footerLine1 = footerLine1; }
	public String getFooterLine2() { return footerLine2; }
	public void setFooterLine2(String footerLine2) { this.footerLine2 = footerLine2; }
	public String getFooterLine3() { return footerLine3; }
	public void setFooterLine3(String footerLine3) { this.footerLine3 = footerLine3; }
	public String getFooterLine4() { return footerLine4; }
	public void setFooterLine4(String footerLine4) { this.footerLine4 = footerLine4; }
	public String getFooterLine5() { return footerLine5; }
	public void setFooterLine5(String footerLine5) { this.footerLine5 = footerLine5; }
	public String getFooterLink1Url() { return footerLink1Url; }
	public void setFooterLink1Url(String footerLink1Url) { this.footerLink1Url = footerLink1Url; }
	public String getFooterLink1Label() { return footerLink1Label; }
	public void setFooterLink1Label(String footerLink1Label) { this.footerLink1Label = footerLink1Label; }
	public String getFooterLink1Target() { return footerLink1Target; }
	public void setFooterLink1Target(String footerLink1Target) { this.footerLink1Target = footerLink1Target; }
	public String getFooterLink2Url() { return footerLink2Url; }
	public void setFooterLink2Url(String footerLink2Url) { this.footerLink2Url = footerLink2Url; }
	public String getFooterLink2Label() { return footerLink2Label; }
	public void setFooterLink2Label(String footerLink2Label) { this.footerLink2Label = footerLink2Label; }
}
