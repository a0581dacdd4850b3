package seltato;

/**
 * Asks to change the access of organisations to trusted CAs: the IDs of the CAs that get access
 * and of those that lose it, and the organisations concerned.
 */
public class TrustedCaAccessRequest
{
	private Integer[] trustedCaIds;
	private Integer[] revokedCaIds;
	private Integer[] orgIds;

	/** The IDs of the trusted CAs that the organisations get access to. */
	public void setTrustedCaIds(Integer[] trustedCaIds) { this.trustedCaIds = trustedCaIds; }
	public Integer[] getTrustedCaIds() { return trustedCaIds; }
	/** The IDs of the trusted CAs that the organisations lose access to; null for none. */
	public void setRevokedCaIds(Integer[] revokedCaIds) { this.revokedCaIds = revokedCaIds; }
	public Integer[] getRevokedCaIds() { return revokedCaIds; }
	public void setOrgIds(Integer[] orgIds) { this.orgIds = orgIds; }
}
