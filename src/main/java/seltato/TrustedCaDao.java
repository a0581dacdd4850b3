/*
 * Lets the generic DAO read and write TrustedCA rows by handing it a blank TrustedCA to fill for
 * each row.
 */
package seltato;

import welroren.secpki.bo.TrustedCA;

/** Trusted CA database access. */
public class TrustedCaDao extends AbstractDao<TrustedCA>
{
	public TrustedCaDao(RequestContext ctx, DaoSettings settings)
	{
		super(ctx, settings);
	}

	@Override
	protected TrustedCA create()
	{
		return new TrustedCA();
	}
}
