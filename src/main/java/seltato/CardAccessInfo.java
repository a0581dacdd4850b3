/*
 * Parses EF.CardAccess with the chip public key optional, and exposes the PACE parameters through
 * public getters.
 */
package seltato;

import java.text.ParseException;

public class CardAccessInfo extends SecurityInfos
{
	public CardAccessInfo(byte[] efCardAccessData) throws ParseException
	{
		super(false, efCardAccessData);

		DomainParams paceParams = super.getPaceParams();
		if (null == paceParams)
		{
			throw new ParseException("PACEDomainParameterInfo missing in EF.CardAccess", 0);
		}
	}

	/**
	 * Both overrides only widen the base getters from protected to public.
	 */
	@Override
	public DomainParams getPaceParams()
	{
		return super.getPaceParams();
	}

	@Override
	public DomainParams getPaceAuxParams()
	{
		return super.getPaceAuxParams();
	}
}
