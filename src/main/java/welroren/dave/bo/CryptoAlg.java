/*
 * Describes one cryptographic algorithm by OID and bit length, with three cut-off dates:
 * toBeUsedUntil, toBeUsedUntilTrSrv and evidenceValueUntil. The three dates can be set, while the
 * OID and bit length are only read.
 */
package welroren.dave.bo;

import java.util.Date;
import seltato.Entity;

public class CryptoAlg extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Integer bitLength;
	private Date evidenceValueUntil;
	private String oid;
	private Date toBeUsedUntil;
	private Date toBeUsedUntilTrSrv;

	private static final String[] attributeNames = { "bitLength", "evidenceValueUntil", "oid", "toBeUsedUntil", "toBeUsedUntilTrSrv" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Returns null if unset, so unboxing to int needs a check first.
	 */
	public Integer getBitLength()
	{
		return bitLength;
	}

	public Date getEvidenceValueUntil()
	{
		return evidenceValueUntil;
	}

	public void setEvidenceValueUntil(Date evidenceValueUntil)
	{
		this.evidenceValueUntil = evidenceValueUntil;
	}

	public String getOid()
	{
		return oid;
	}

	public Date getToBeUsedUntil()
	{
		return toBeUsedUntil;
	}

	public void setToBeUsedUntil(Date toBeUsedUntil)
	{
		this.toBeUsedUntil = toBeUsedUntil;
	}

	public Date getToBeUsedUntilTrSrv()
	{
		return toBeUsedUntilTrSrv;
	}

	public void setToBeUsedUntilTrSrv(Date toBeUsedUntilTrSrv)
	{
		this.toBeUsedUntilTrSrv = toBeUsedUntilTrSrv;
	}
}
