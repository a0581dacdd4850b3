package seltato;

/**
 * The PIN of an ID card in PACE; without value it is entered on the reader's pin pad.
 */
public class PinPassword extends Password
{
	public PinPassword(String pin)
	{
		super(pin);
	}

	@Override
	public int getPasswordId()
	{
		return 3;
	}

	@Override
	public String getName()
	{
		return "PIN";
	}
}
