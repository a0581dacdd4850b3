/*
 * Chooses the handler object for one incoming request by running checks in a fixed order and
 * returning the first that matches. The connection's type is checked before the URL, so a
 * LegacyConnection or SecSignPortalConnection gets its own handler whatever the URL says. The URL
 * checks follow, and a request that none of them claims goes to SecSignIdWebConnection. Because
 * the first match wins, moving a check changes where a URL that satisfies two checks ends up.
 */
package seltato;

public class HandlerFactory
{

    public static HttpRequestContext createHandler( HttpRequestContext request, WebServerConnection connection )
    {
        if( connection instanceof LegacyConnection )
        {
            return new LegacyHandler( request, connection );
        }

        if( connection instanceof SecSignPortalConnection )
        {
            return new PortalHandler( request, connection );
        }

        if ( request.getUrl().isRestRequest() )
        {
            return new RestRequestHandler( request, connection );
        }

        if ( request.getUrl().isSamlRequest() )
        {
            return new SamlRequestHandler( request, connection );
        }

        if ( request.getUrl().isOidcRequest() )
        {
            return new OidcHandler( request, connection );
        }

        if ( request.getUrl().isSamlBrokerRequest() || request.getUrl().isSamlMetadata() )
        {
            return new SamlIdentityBrokerHandler( request, connection );
        }

        if ( request.getUrl().isOidcBrokerRequest() )
        {
            return new OidcIdentityBrokerHandler( request, connection );
        }

        if ( request.getUrl().isSecSignAppRequest() )
        {
            return new SecSignAppWebHandler( request, connection );
        }

        if ( request.getUrl().isMetricsRequest() )
        {
            return new MetricsHandler( request, connection );
        }

        if ( request.getUrl().isStaticRequest() )
        {
            return new StaticHandler( request, connection );
        }

        if ( request.getUrl().isSwaggerRequest() )
        {
            return new SwaggerHandler( request, connection );
        }

        if ( request.getUrl().isPkiApiRequest() )
        {
            // Serialized Java objects go to the handler that passes isSoap false, SOAP to the other.
            String type = request.getRequest().getContentType();
            // A missing content type counts as not serialized and goes to SecPkiApiNoPagesHandler.
            // The test is a prefix match, so a type with parameters such as
            // "application/java-serialized-object; v=1" still counts as serialized.
            return type != null && type.startsWith( "application/java-serialized-object" )
                    ? new SecPkiApiPagesHandler( request, connection ) : new SecPkiApiNoPagesHandler( request, connection );
        }

        if ( request.getUrl().isPkiApiRequest() || request.getUrl().isPkiMainRequest() )
        {
            return new SecPkiMainHandler( request, connection );
        }

        if ( request.getUrl().isSmsCallbackRequest() )
        {
            return new SmsNotificationCallback( request, connection );
        }

        // Fallback for every request that no earlier check claimed.
        return new SecSignIdWebConnection( request, connection );
    }

}
