package seltato;

import welroren.user.bo.UserCertificate;

/**
 * A certificate of a user account to be created.
 */
public class UserCertificate2 extends UserCertificate
{
	private static final long serialVersionUID = 1L;
}
