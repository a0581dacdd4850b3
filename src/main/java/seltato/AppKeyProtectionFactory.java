/*
 * Supplies the generic data-access base with new AppKeyProtection objects through create(),
 * passing the request context and settings upward unchanged.
 */
package seltato;

import welroren.pintan.bo.AppKeyProtection;

public class AppKeyProtectionFactory extends AbstractDao<AppKeyProtection>
{

	public AppKeyProtectionFactory(RequestContext requestContext, DaoSettings daoSettings)
	{
		super(requestContext, daoSettings);
	}
	
	@Override
	protected AppKeyProtection create()
	{
		return new AppKeyProtection();
	}

}
