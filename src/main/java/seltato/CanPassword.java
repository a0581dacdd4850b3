/*
 * Password with id 2 and display name CAN, wrapping the given PIN string.
 */
package seltato;

public class CanPassword extends Password
{

	public CanPassword(String CANPin)
	{
		super(CANPin);
	}

	@Override
	public int getPasswordId()
	{
		return 2;
	}

	@Override
	public String getName()
	{
		return "CAN";
	}

}
