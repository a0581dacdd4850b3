package seltato;

import java.text.ParseException;

/**
 * Parses the SecurityInfos of EF.CardSecurity, where the chip
 * authentication public key is mandatory.
 */
public class CardSecurityInfo extends SecurityInfos
{
	public CardSecurityInfo(byte[] efCardSecurityData) throws ParseException
	{
		// true turns a missing chip authentication public key into a ParseException.
		super(true, efCardSecurityData);
	}
}
