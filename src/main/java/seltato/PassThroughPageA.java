/*
 * Accepts GET for the request types in ROLES_1 without adding any response data. POST, PUT and
 * DELETE fail with a method-not-allowed exception, getIndexPage returns null, and getTemplatePage
 * defers unchanged to the parent handler.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class PassThroughPageA extends RestRequestHandler2 implements RequestMarker
{
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return ROLES_1;
	}

	@Override
	protected void handleGet(RequestContext requestContext, Connection connection)
	{
		//NOP
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection) throws RestException
	{
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException
	{
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage()
	{
		return null;
	}
	
	@Override
	public TemplatePage getTemplatePage(RequestContext context, Connection connection)
	{
		return super.getTemplatePage(context, connection);
	}
}
