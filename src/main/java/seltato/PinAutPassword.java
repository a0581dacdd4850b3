/*
 * Password with id 12 and display name PIN.T.AUT, wrapping the given string.
 */
package seltato;

public class PinAutPassword extends Password
{

	public PinAutPassword(String CANPin)
	{
		super(CANPin);
	}

	@Override
	public int getPasswordId()
	{
		return 12;
	}

	@Override
	public String getName()
	{
		return "PIN.T.AUT";
	}

}
