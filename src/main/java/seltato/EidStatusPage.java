package seltato;

import java.sql.Connection;
import java.util.Set;

/**
 * The REST page Eid: GET Eid/?eidSessionId=&lt;id&gt; (the status URL of an eID server session, and with
 * switchedfromdesktop the target of its QR code) shows the session's state, the link that starts the
 * eID client, and on the desktop the QR code that moves the identification to a phone; a finished
 * identification leads on to the starting path. GET Eid/SwitchBackToDesktop is the page the phone
 * ends on.
 */
public class EidStatusPage extends RestRequestHandler2
{
	@Override
	protected void handleGet( RequestContext requestContext, Connection conn ) throws RestException
	{
		if( getPathParamCount() == 1 && "SwitchBackToDesktop".equals( getPathParam(0) ) )
			return;
		if( getPathParamCount() > 0 )
			throw unknownParameterException();
		String sessionId = getParameter( "eidSessionId" );
		if( sessionId == null )
			throw new RestException( "eID status page call is missing eidSessionId parameter", 400 );
		AbstractServerSession session = RequestContext.getInstance().getSessionManager().getSession( sessionId, getEffectiveOrgId() );
		if( session == null )
			throw new RestException( "Session " + sessionId + " does not exist.", 400 );
		if( !( session instanceof EidServerSession ) )
			throw new RestException( "Session " + sessionId + " is not of type EidServerSession but " + session.getClass(), 400 );
		EidServerSession eidSession = (EidServerSession) session;
		// On the phone (switchedfromdesktop) the eid:// client is started, and its response ends on SwitchBackToDesktop.
		boolean switchedFromDesktop = hasParameter( "switchedfromdesktop" );
		String baseUrl = OrgConfigService.getBaseUrl( getEffectiveOrgId() );
		data.put( "state", eidSession.getState().name() );
		data.put( "eidclienturl", EidSamlService.buildEidClientUrl( switchedFromDesktop, baseUrl, sessionId, switchedFromDesktop ) );
		if( !switchedFromDesktop )
			data.put( "switchqrcode", EidSamlService.createSwitchQrCode( baseUrl, sessionId ) );
		if( eidSession.getState() == EidSessionState.FAILED )
			data.put( "error", eidSession.getErrorMessage() );
		if( eidSession.getState() == EidSessionState.SUCCESSFUL || eidSession.getState() == EidSessionState.FAILED )
			data.put( "continueurl", ConfigLookup.appendQuery( eidSession.getStartingPath(), "eidSessionId=" + sessionId ) );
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
	public TemplatePage getTemplatePage( RequestContext requestContext, Connection connection )
	{
		return new EidPage( serviceContext, connection );
	}

	/** The content of the eID page: the switch-back note, or the session's state and links. */
	@Override
	public StringBuilder getIndexPage()
	{
		StringBuilder html = new StringBuilder();
		if( !data.containsKey( "state" ) )
			return html.append( "<p id=\"switchback\">The eID identification is over. Please switch back to your desktop.</p>" );
		html.append( "<p id=\"state\">" ).append( data.get( "state" ) ).append( "</p>\n" );
		html.append( "<p><a id=\"eidclient\" href=\"" ).append( StringUtils.escapeHtml( (String) data.get( "eidclienturl" ) ) )
				.append( "\">Start the eID client</a></p>\n" );
		if( data.containsKey( "switchqrcode" ) )
			html.append( "<p><img id=\"switchqrcode\" alt=\"Continue on your phone\" src=\"data:image/png;base64," )
					.append( data.get( "switchqrcode" ) ).append( "\"></p>\n" );
		if( data.containsKey( "continueurl" ) )
			html.append( "<p><a id=\"continue\" href=\"" ).append( StringUtils.escapeHtml( (String) data.get( "continueurl" ) ) )
					.append( "\">Continue</a></p>\n" );
		return html;
	}

	/** The eID client, the phone and a person not yet signed up open it: the session ID is the proof. */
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
