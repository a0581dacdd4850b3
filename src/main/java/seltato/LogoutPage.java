/*
 * Closes the caller's session on GET and always reports logout as "true". When the request carries
 * an organisation ID whose global identity-provider redirect has text, that redirect and the ID
 * are added too. POST, PUT and DELETE are rejected, and the template comes from
 * DashboardLoginPaths.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class LogoutPage extends RestRequestHandler2
{
	@Override
	protected void handleGet( RequestContext requestContext, Connection conn )
	{
		// The organisation ID is captured before closeSession runs, and the redirect lookup uses
		// only this saved value.
		Long org_id = getOrgId();
		closeSession(requestContext, conn);
		
		if( org_id != null )
		{
			String globalRedirect = serviceContext.getGlobalRedirect( org_id, conn );
			if( StringUtils.hasText(globalRedirect) )
			{
				data.put( "orgid", org_id );
				data.put( "globalidentityproviderredirect", globalRedirect );
			}
		}
		
		data.put("logout", "true");
	}

	@Override
	protected void handlePostOrPut( RequestContext requestContext, Connection conn ) throws RestException
	{
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete( RequestContext requestContext, Connection conn ) throws RestException
	{
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage()
	{
		return null;
	}

	@Override
	public TemplatePage getTemplatePage( RequestContext context, Connection conn )
	{
		return DashboardLoginPaths.createLogoutHandler(serviceContext, conn);
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return ROLES_1;
	}
	

}
