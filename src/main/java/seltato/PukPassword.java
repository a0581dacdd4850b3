/*
 * Password with id 4 and display name PUK.CH, built without any string.
 */
package seltato;

public class PukPassword extends Password
{

	public PukPassword()
	{
	}

	@Override
	public int getPasswordId()
	{
		return 4;
	}

	@Override
	public String getName()
	{
		return "PUK.CH";
	}

}
