package seltato;

/**
 * The new PIN of the qualified signature key, set after PACE with the transport PIN.
 */
public class NewQesPinPassword extends Password
{
	public NewQesPinPassword(String pin)
	{
		super(pin);
	}

	@Override
	public int getPasswordId()
	{
		return 0x81;
	}

	@Override
	public String getName()
	{
		return "PIN.QES";
	}
}
