/*
 * Serves SecPKI API requests with page output turned off. handleRequest runs
 * processApiRequest(true) between the start and end log calls, and both page factories return
 * null. The remaining hooks use the request context's auth service and the
 * secsign-server-session-id parameter.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;

/**
 * Allows to manage the SecPKI data through
 * an HTTP/HTTPS-Interface.
 *
 */
public class SecPkiApiNoPagesHandler extends SecPkiApiHandler {

    /**
     * Simple constructor.
     */
    public SecPkiApiNoPagesHandler( HttpRequestContext reqInfo, WebServerConnection servConn ) {
        super( reqInfo, servConn );
    }

    @Override
    protected void handleRequest() throws IOException {
        logRequestStart();

        processApiRequest( true );

        logRequestEnd();
    }
    
    @Override
    protected TemplatePage createLoginResponse( final Connection conn )
    {
        return null;
    }

    @Override
    protected TemplatePage createAuthenticatedResponse( final Connection conn )
    {
        return null;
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
