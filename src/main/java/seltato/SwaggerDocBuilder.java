/*
 * Assembles a Swagger 2.0 document, as nested maps, from a list of REST request class names. Each
 * name is instantiated through RestRequestLoader.instantiateRequest, and its REST path must start
 * with basePath. The maps returned by its optional public getSwaggerDescription and
 * getSwaggerTypeDefinitions methods are merged into the document's paths and definitions. A
 * request that fails at any of these steps does not stop the build: it is logged and appears in
 * paths as an error operation under its own name. The public helpers build the response and
 * operation fragments that those methods return.
 */
package seltato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwaggerDocBuilder
{
    /**
     * The JSON Schema primitive type names. buildTypedSchema uses them to decide whether an item
     * type needs the "#/definitions/" prefix.
     */
    private static List<String> JSON_SCHEMA_TYPES         = new ArrayList<>();

    static
    {
        JSON_SCHEMA_TYPES.add( "boolean" );
        JSON_SCHEMA_TYPES.add( "integer" );
        JSON_SCHEMA_TYPES.add( "number" );
        JSON_SCHEMA_TYPES.add( "string" );
        JSON_SCHEMA_TYPES.add( "object" );
    }

    public static Map<String, Object> buildSwaggerDoc( SecSignWebHandler secSignWebServerRequest,
                                                       RequestContext requestContext,
                                                       String title,
                                                       String description,
                                                       String version,
                                                       String basePath,
                                                       String[] requests )
    {
        Map<String, Object> paths = new LinkedHashMap<>();
        Map<String, Object> types = new LinkedHashMap<>();
        for( String r : requests )
        {
            try
            {
                RestRequestHandler2 instance = RestRequestLoader.instantiateRequest( r, secSignWebServerRequest );
                // A request outside basePath throws here and lands in the generic catch, so it
                // shows up as an error operation rather than being left out.
                if( !instance.getRestPath().startsWith( basePath ) )
                {
                    throw new RestException( "Request URL '" + instance.getRestPath() + "' does not start with specified base path '" + basePath + "'." );

                }

                Method swaggerDesciptionMethod = null;
                try
                {
                    // getMethod finds only public methods, inherited ones included, so a handler
                    // whose method is not public adds nothing.
                    swaggerDesciptionMethod = instance.getClass().getMethod( "getSwaggerDescription" );
                }
                catch( NoSuchMethodException | SecurityException e )
                {
                    // Ignore if method is not declared. Nothing to do for this request
                }
                if( swaggerDesciptionMethod != null )
                {
                    // putAll replaces any entry already stored under the same path, so a later
                    // request with the same path wins.
                    paths.putAll( ( Map<String, Object> ) swaggerDesciptionMethod.invoke( instance ) );
                }

                Method swaggerTypeMethod = null;
                try
                {
                    swaggerTypeMethod = instance.getClass().getMethod( "getSwaggerTypeDefinitions" );
                }
                catch( NoSuchMethodException | SecurityException e )
                {
                    // Ignore if method is not declared. Nothing to do for this request
                }
                if( swaggerTypeMethod != null )
                    types.putAll( ( Map<String, Object> ) swaggerTypeMethod.invoke( instance ) );
            }
            catch( ClassNotFoundException e )
            {
                Log.warn( "Cannot get instance of REST request '" + r + "': " + e.getMessage() );
                paths.putAll( buildErrorOperation( r, "Cannot get instance of REST request '" + r + "'", e ) );
            }
            catch( InvocationTargetException e )
            {
                Log.error( e.getCause() );
                Log.warn( "Cannot get instance of REST request '" + r + "': " + e.getMessage() );
                // The exception thrown inside the invoked method is the cause, and that is what
                // the error operation reports when it is present.
                paths.putAll( buildErrorOperation( r, "Cannot invoke method for swagger description  of REST request '" + r + "'", e.getCause() == null ? e : e.getCause() ) );
            }
            catch( Exception e )
            {
                Log.error( e );
                Log.warn( "Cannot get instance of REST request '" + r + "': " + e.getMessage() );
                paths.putAll( buildErrorOperation( r, "Exception when generating swagger description of REST request '" + r + "'", e ) );
            }
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put( "swagger", "2.0" );
        doc.put( "basePath", basePath );
        doc.put( "schemes", new String[] {"https"} );
        // May be null when no base URL is configured.
        doc.put( "host", getHostFromBaseUrl( secSignWebServerRequest.getOrgId() ) );
        Map<String, Object> info = new LinkedHashMap<>();
        info.put( "title", title );
        info.put( "version", version );
        // A missing or empty description is replaced by one that names the server version and
        // basePath.
        if( description == null || description.isEmpty() )
            description = "Swagger description of SecSign ID Server REST Api (Server: " + SecSignIdServer.getVersion() + ") for REST URLs " + basePath;
        info.put( "description", description );
        doc.put( "info", info );
        doc.put( "paths", paths );
        doc.put( "definitions", types );
        return doc;
    }

    private static String getHostFromBaseUrl( Long orgId )
    {
        String baseUrl = OrgConfigService.getBaseUrl( orgId );
        if( baseUrl == null || baseUrl.isEmpty() )
        {
            Log.notice( "Did not find a value of property 'secsignidserver.baseurl' for SecSign ID Server Base URL." );
            return null;
        }
        String host = null;
        try
        {
            URI uri = new URI( baseUrl );
            host = uri.getHost();
        }
        catch( Exception e )
        {
            Log.notice( "Could not get host from '" + baseUrl + "': " + e.getMessage() );
        }
        if( host == null )
        {
            host = baseUrl;
            int i = host.indexOf( "://" );
            if( i > -1 )
                host = host.substring( i + 3 );
        }
        if( host.startsWith( "www." ) )
            host = host.substring( 4 );
        // Cuts everything from the last colon, which removes a port left over by the fallback
        // path.
        if( host.lastIndexOf( ':' ) > 0 )
            host = host.substring( 0, host.lastIndexOf( ':' ) );
        return host;
    }

    // Builds a response description with an optional schema reference
    public static Map<String, Object> buildSchema( String description, String type )
    {
        return buildTypedSchema( description, type, ( String ) null );
    }

    /**
     * Only the array case turns a type name into a definitions reference:
     * buildTypedSchema("Users", "User", "array") gives items {"$ref": "#/definitions/User"}. A
     * non-array type is used as $ref exactly as given, so it must already be a full reference.
     */
    public static Map<String, Object> buildTypedSchema( String description, String type, String containsType )
    {
        Map<String, Object> responseDesc = new LinkedHashMap<>();
        if( "array".equals( containsType ) )
        {
            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put( "type", containsType );
            Map<String, Object> items = new LinkedHashMap<String, Object>();
            schema.put( "items", items );
            // An array with no item type defaults to strings.
            if( type == null )
                type = "string";
            else if( !JSON_SCHEMA_TYPES.contains( type ) && !type.startsWith( "#/" ) )
                type = "#/definitions/" + type;
            items.put( "$ref", type );
            responseDesc.put( "schema", schema );
        }
        else if( type != null )
        {
            Map<String, Object> schemaDesc = new LinkedHashMap<>();
            schemaDesc.put( "$ref", type );
            responseDesc.put( "schema", schemaDesc );
        }
        responseDesc.put( "description", description );
        return responseDesc;
    }

    // Builds an operation description; the summary serves as description if none is given
    public static Map<String, Object> buildOperation( String[] tags, String operationId, String[] produces, String summary, String description )
    {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put( "tags", tags );
        if( summary != null )
            op.put( "summary", summary );
        // For example, the summary "List users" with no description fills both fields with "List
        // users". When both are null, neither key is added.
        if( description == null )
            description = summary;
        if( description != null )
            op.put( "description", description );
        op.put( "operationId", operationId );
        op.put( "produces", produces );
        return op;
    }

    private static Map<String, Object> buildErrorOperation( String requestName, String humanReadableMessage, Throwable t )
    {
        Map<String, Object> doc = new LinkedHashMap<>();
        Map<String, Object> pathDoc = new LinkedHashMap<>();
        // Keyed by request name, so errors of different requests are kept apart in paths.
        doc.put( requestName, pathDoc );
        String msg;
        // A NullPointerException is reported by its class name alone. Otherwise a missing message
        // is replaced by the cause's message, and then by the class name.
        if( t instanceof NullPointerException )
            msg = "NullPointerException";
        else if( t.getMessage() == null && t.getCause() != null )
            msg = t.getCause().getMessage();
        else if( t.getMessage() != null )
            msg = t.getMessage();
        else
            msg = t.getClass().getName();
        StringWriter sw = new StringWriter();
        t.printStackTrace( new PrintWriter( sw ) );
        Map<String, Object> get = buildOperation( new String[] {requestName},
                                                  "error",
                                                  new String[] {"text/plain; charset=utf-8"},
                                                  humanReadableMessage,
                                                  humanReadableMessage + ": " + msg + "\n<p>&nbsp;</p><pre>" + sw + "</pre>" );
        pathDoc.put( "get", get );
        Map<String, Object> responses = new LinkedHashMap<>();
        // The 500 response's description carries the full stack trace, the same text that is
        // embedded in the operation's description.
        responses.put( "500", buildSchema( sw.toString(), null ) );
        get.put( "responses", responses );
        return doc;
    }

}
