package welroren.user.bo;

import java.io.Serializable;

/**
 * A choice that a person data type offers.
 */
public class PersonDataChoice implements Serializable
{
	private static final long serialVersionUID = 20240101001L;
}
