/*
 * Passes a SecSignApp request to a SecSignAppRequestHandler thread and returns that handler's
 * output as the HTTP response. handleRequest calls processSecSignAppRequest, which first checks
 * the mobile-auth license flag. It then switches a connection's auto-commit off, runs
 * forwardSecSignAppRequest, and commits on success or rolls back on any exception.
 * forwardSecSignAppRequest feeds the raw body through in-memory streams and waits for the thread
 * before sending its bytes with status 200. When nothing was written, handleRequest sends a 400.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

public class SecSignAppWebHandler extends SecSignWebHandler
{

    public SecSignAppWebHandler( final HttpRequestContext reqInfo, final WebServerConnection servConn )
    {
        super( reqInfo, servConn );
    }

    @Override
    protected void handleRequest() throws IOException
    {
        this.logRequestStart();

        // Errors are logged inside processSecSignAppRequest and never thrown from it, so the check
        // below always runs.
        this.processSecSignAppRequest();
        // A refused or failed app request has written no answer: answer it rather than leave the app waiting
        if ( !isResponseSent() )
            sendError( 400, "The SecSignApp request could not be processed.", null, true );

        this.logRequestEnd();
    }

    /**
     * Processes a SecSignApp request inside a SecPKI transaction
     * and rolls it back on failure.
     */
    private final void processSecSignAppRequest()
    {
        // Checked before a connection is taken. Without the flag nothing is sent and handleRequest
        // answers 400.
        if ( !RequestContext.getInstance().getLicense().isMobileAuthEnabled() ) {
            Log.error("The mobile authentication is not enabled in the license file.");
            return;
        }
        
        final RequestContext app = RequestContext.getInstance();
        Connection conn = null;
        try {
            conn = app.getDataConnection( "secpkidb" ).getConnection();
            conn.setAutoCommit( false );

            this.forwardSecSignAppRequest( null );

            conn.commit();
        } catch ( final Exception e ) {
            Log.exception( e );
            Log.error( "Rollback SecPKI's data base during a SecSignApp request due to: " + e.getMessage() );

            try {
                app.getTransactionManager().rollback( conn, e );
            } catch ( final SQLException e1 ) {
                Log.exception( e1 );
                Log.error( "Rollback SecPKI's data base during a SecSignApp request failed due to: " + e1.getMessage() );
            }

            return;
        } finally {
            // Released in finally after both commit and rollback. conn is still null when
            // getConnection itself threw.
            app.getDataConnection( "secpkidb" ).release( conn );
        }
    }

    private final void forwardSecSignAppRequest( final Connection conn ) throws java.text.ParseException, IOException {
        final byte[] payload = this.getRequestParams().getBody();
        // Only a null body is refused, with a ParseException that the caller rolls back. An empty
        // array is passed on to the handler unchanged.
        if ( null == payload ) {
            throw new ParseException( "The SecSignApp request has an empty body.", 0 );
        }

        final ByteArrayInputStream reqInput = new ByteArrayInputStream( payload );
        final ByteArrayOutputStream respOutput = new ByteArrayOutputStream();

        // The handler reads the request from the in-memory input and writes its reply into
        // respOutput. It also receives the auth service, the local and client addresses, the org
        // id and this web handler.
        final SecSignAppRequestHandler requestHandler = new SecSignAppRequestHandler(
                RequestContext.getInstance().getAuthService(),
                this.<WebServerConnection>getServerConnection().getLocalAddress(),
                this.getClientAddress(),
                null,
                reqInput,
                respOutput,
                this.getOrgId(),
                this );
        // The thread name joins MobHttpReq-, the new handler's id, '>' and the id of the current
        // thread.
        requestHandler.setName( "MobHttpReq-" + ThreadIds.idOf( requestHandler ) + ">" + ThreadIds.currentId() );
        requestHandler.start();

        try {
            // join blocks until the handler thread has ended, so respOutput holds the complete
            // reply before it is read. The HTTP request waits for the thread the whole time.
            requestHandler.join();
            // The response written in the output buffer
            // should be send back as response.
            this.sendBytesResponse( 200, respOutput.toByteArray() );
        } catch ( final Exception e ) {
            Log.exception( e );
            throw new IOException( "Could not return the response via HTTP to the SecSignApp." );
        }
    }

    @Override
    protected TemplatePage createLoginResponse( final Connection conn )
    {
        return DashboardLoginPaths.createLoginHandler( this, conn );
    }

    @Override
    protected TemplatePage createAuthenticatedResponse( final Connection conn )
    {
        return new AdminDashboardPage( this, conn );
    }

    @Override
    protected SecPkiService getAuthService()
    {
        return RequestContext.getInstance().getAuthService();
    }

    @Override
    protected String getSecSignIdParameterName()
    {
        return "secsign-server-session-id";
    }

    @Override
    protected boolean checkSecSignIdExists( final String secSignId, final Connection conn )
    {
        final SecPkiService service = this.getAuthService();
        try
        {
            return service.findSecSignId( secSignId, this.getEffectiveOrgId(), false, conn) != null;
        }
        catch ( Exception e )
        {
            Log.error( "Cannot check if SecSignID '" + secSignId + "' exists in SecPKI." );
            Log.exception( e );
            return false;
        }
    }
}
