/*
 * Password with id 11 and display name PIN.T, wrapping the given string.
 */
package seltato;

public class PinTPassword extends Password
{

	public PinTPassword(String CANPin)
	{
		super(CANPin);
	}

	@Override
	public int getPasswordId()
	{
		return 11;
	}

	@Override
	public String getName()
	{
		return "PIN.T";
	}

}
