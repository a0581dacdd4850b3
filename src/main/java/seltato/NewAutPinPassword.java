package seltato;

/**
 * The new PIN of the authentication key, set after PACE with the transport PIN.
 */
public class NewAutPinPassword extends Password
{
	public NewAutPinPassword(String pin)
	{
		super(pin);
	}

	@Override
	public int getPasswordId()
	{
		return 0x82;
	}

	@Override
	public String getName()
	{
		return "PIN.AUT";
	}
}
