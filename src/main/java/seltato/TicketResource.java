package seltato;

import java.sql.Connection;
import java.util.Set;

/**
 * The REST resource Ticket: GET Ticket/EmailConfirmation/V/&lt;secret&gt; is the link of the mail
 * that EmailAddressValidationTicketManager sends; it confirms the e-mail address of the ticket.
 */
public class TicketResource extends RestRequestHandler2
{
	@Override
	protected void handleGet( RequestContext requestContext, Connection conn ) throws RestException
	{
		if( params.getPathSegmentCount() != 3 || !"EmailConfirmation".equals( params.getPathSegment(0) )
				|| !"V".equals( params.getPathSegment(1) ) )
			throw unknownParameterException();
		try
		{
			getSignMeService().getEmailValidationTickets().checkValidationTicket( params.getPathSegment(2), getDefaultOrgId(),
					serviceContext.getClientAddress(), serviceContext.getClientAddress().getHostAddress(), null, false, conn );
		}
		catch( ServiceException | SeltaToException e )
		{
			throw itemNotFoundWithCauseException( "EmailConfirmation", "ticket", e );
		}
		data.put( "emailconfirmed", "true" );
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

	/** The mailed link is followed by someone who need not be logged in: the secret is the proof. */
	@Override
	protected boolean isProtectedPath()
	{
		return false;
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return ROLES_1;
	}
}
