package seltato;

/**
 * D-Trust card V4.1/V4.4 of the variant type 0x1180.
 */
public class DTrustV41V44VariantCard extends DTrustV41V44Card
{
	protected DTrustV41V44VariantCard(final CommandTransmitter cmdTransmitter) throws CardException, ServiceException
	{
		super(cmdTransmitter);
	}

	@Override
	public String getDescription()
	{
		return "D-Trust card V4.1/V4.4 variant";
	}
}
