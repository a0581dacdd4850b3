/*
 * Receives delivery reports posted by the websms.at SMS service and writes them to the log.
 * handleRequest logs the report and then answers 200 with an empty body, even when the body is
 * missing or lacks a field, so the sender gets an acknowledgement either way. The remaining
 * overrides supply what the SecSignWebHandler base class asks for: the login and dashboard pages,
 * the service, the session parameter name and the SecSignID check.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;

public class SmsNotificationCallback extends SecSignWebHandler
{
    /**
     * Constructor.
     * 
     * @param request the request
     * @param httpConnection the httpConnection
     */
    public SmsNotificationCallback( HttpRequestContext request, WebServerConnection httpConnection )
    {
        super( request, httpConnection );
    }

    @Override
    protected void handleRequest() throws IOException
    {
        logRequestStart();
        
        logNotification();
        // Sent after logging, regardless of what the logging found.
        writeResponse( 200, null, new byte[0] );

        logRequestEnd();
    }

    /**
     * The required fields are checked in order, and the first missing one ends the method with a
     * warning. clientMessageId is optional and is logged as 'null' when absent.
     */
    private final void logNotification()
    {
        JsonObject root = getRequestData().getJsonBody();
        if( null == root )
        {
            Log.warn( "The websms.at notification callback request does not contain JSON data in its body." );
            return;
        }
        String sender = root.getString( "senderAddress" );
        if( null == sender )
        {
            Log.warn( "The websms.at notification callback does not contain senderAddress: " + root );
            return;
        }
        String status = root.getString( "deliveryReportMessageStatus" );
        if( null == status )
        {
            Log.warn( "The websms.at notification callback does not contain deliveryReportMessageStatus: " + root );
            return;
        }
        String date = root.getString( "sentOn" );
        if( null == date )
        {
            Log.warn( "The websms.at notification callback does not contain sentOn: " + root );
            return;
        }
        String receptionDate = root.getString( "deliveredOn" );
        if( null == receptionDate )
        {
            Log.warn( "The websms.at notification callback does not contain deliveredOn : " + root );
            return;
        }
        String id = root.getString( "clientMessageId" );
        Log.info( "Received notification from websms.at. The SMS to '" + sender + "' sent on '" + date + "' has been delivered on '" + receptionDate + "' with status '" + status + "' and client message ID '" + id + "'." );
    }

    @Override
    protected TemplatePage createLoginResponse( Connection con )
    {
        return DashboardLoginPaths.createLoginHandler( this, con );
    }

    @Override
    protected TemplatePage createAuthenticatedResponse( Connection con )
    {
        return new AdminDashboardPage( this, con );
    }

    @Override
    protected SecPkiService getAuthService()
    {
        return RequestContext.getCurrent().getSecPkiService();
    }

    @Override
    protected String getSecSignIdParameterName()
    {
        return "secsign-server-session-id";
    }

    /**
     * A lookup that throws returns false, the same as an unknown name, so callers cannot tell the
     * two apart. The search is limited to getEffectiveOrgId().
     */
    @Override
    protected boolean checkSecSignIdExists( String username, Connection con )
    {
        SecPkiService service = getAuthService();
        try
        {
            if( null == service.findSecSignId( username, this.getEffectiveOrgId(), false, con ) )
            {
                return false;
            }
            return true;
        }
        catch( Exception ex )
        {
            Log.warn( "Cannot check if SecSignID '" + username + "' exists in SecPKI." );
            Log.error( ex );
            return false;
        }
    }

}
