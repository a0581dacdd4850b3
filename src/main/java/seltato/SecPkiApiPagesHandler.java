/*
 * Serves SecPKI API requests with pages. handleRequest runs processApiRequest(false) between the
 * start and end log calls. The login hook returns the dashboard login handler and the
 * authenticated hook returns the admin dashboard page. Session parameter and ID lookup use the
 * shared auth service.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;

/**
 * Allows to manage the SecPKI data through
 * an HTTP/HTTPS-Interface.
 *
 */
public class SecPkiApiPagesHandler extends SecPkiApiHandler {

    /**
     * Simple constructor.
     */
    public SecPkiApiPagesHandler( HttpRequestContext reqInfo, WebServerConnection servConn ) {
        super( reqInfo, servConn );
    }

    @Override
    protected void handleRequest() throws IOException {
        logRequestStart();

        processApiRequest( false );

        logRequestEnd();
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
