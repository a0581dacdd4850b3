package seltato;

/**
 * The access conditions of a card's signature key: the PIN that must be verified before signing.
 */
public class CardAccess
{
	private final byte signaturePinId;

	public CardAccess(byte signaturePinId)
	{
		this.signaturePinId = signaturePinId;
	}

	public byte getSignaturePinId()
	{
		return signaturePinId;
	}
}
