/*
 * Takes a SecPKI-API request, sent either as SOAP or as a serialized Java object, runs it inside
 * one database transaction and writes the API session's response bytes back to the client.
 * processApiRequest is the entry point. It answers SOAP GET requests directly without touching the
 * database. Otherwise it borrows a pooled connection, turns autocommit off and calls
 * handleRequestInTransaction, then commits, or rolls back on any exception.
 * handleRequestInTransaction builds the request object, records it in the API session, checks
 * maintenance mode and the login certificate, executes the request and sends the result. The
 * remaining overrides supply the dashboard login pages, the auth service and the SecSignID lookup
 * used by the base handler.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.api.SecPKIRequest;

// **********************************************************************
// class SecPkiApiHandler
// **********************************************************************
/**
 * Handler to process SecPKI-API requests, sent either as SOAP or as serialized Java objects.
 */
public abstract class SecPkiApiHandler extends SecSignWebHandler
{
   // =====================================================================
   // constructors
   // =====================================================================
   
   /**
    * Creates a handler object to process a SecPKI-API request.
    *
    * @param httpRequest The HttpRequestContext object that contains information about the SecPKI-API
    *                    request.
    * @param conn The WebServerConnection object for HTTP communication over a socket connection to the
    *             client that issued the SecPKI-API request.
    */
   public SecPkiApiHandler( HttpRequestContext httpRequest, WebServerConnection conn )
   {
      super(httpRequest, conn);
   }


   // =====================================================================
   // protected methods
   // =====================================================================
   
   protected void processApiRequest(boolean isSoap)
                                                   throws UnsupportedEncodingException,
                                                       IOException
   {
      final RequestParams params = getRequestParams();
      
      // Only a SOAP request with method type 1 and at least one parameter takes this branch. It
      // returns before any database connection is borrowed, so nothing here is transactional.
      if ( isSoap && params.getMethodType() == 1
            && !getParameters().isEmpty() )
      {
         // Special processing of SOAP GET requests
         final boolean returnOk = true;
         final boolean isVersionGetRequest = true;
         final boolean isLoginGetRequest = false;
         final Long orgShortName = getOrgId();
         final String actualRootUrl = OrgConfigService.getBaseUrl(orgShortName) + "/SOAP";
         // The SecAppServer parameter is split at commas into the allowed IDs; when it has no
         // text, null is passed to the builder instead of an empty array.
         final String[] allowedAppServerIds = StringUtils.hasText(
            params.getParameter("SecAppServer") ) ? StringUtils.split(params.getParameter("SecAppServer"),
            ',') : null;
         
         writeResponse(HttpURLConnection.HTTP_OK,
            SoapResponseBuilder.build(actualRootUrl, allowedAppServerIds), returnOk, isVersionGetRequest,
            isLoginGetRequest);
         return;
      }
      
      final RequestContext requestContext = RequestContext.getInstance();
      
      Connection conn = null;
      
      try
      {
         // If getConnection throws, conn stays null, and that null is what the rollback handler
         // and release in finally receive.
         conn = requestContext.getDatabase("secpkidb").getConnection();
         
         // Protect the data base by a transaction
         conn.setAutoCommit(false);
         
         // All work, including sending the response, happens before the commit. Any exception from
         // it, even a failed write rethrown as IOException, lands in the catch below and rolls the
         // transaction back.
         handleRequestInTransaction(conn, isSoap);
         
         // The response has already been sent by this point, so if commit fails, isResponseSent is
         // true and no error page follows.
         conn.commit();
      }
      
      catch ( final Exception e )
      {
         // Log exception information to standard file
         Log.error(e);
         
         Log.error(
            "Rollback SecPKI's data base during a SecPKI-API request due to: " + e.getMessage());
         
         // Only SQLException from the rollback is caught and logged here, so the client can still
         // get the 500 answer below.
         try
         {
            // Rollback the data base operations
            requestContext.getTransactionHandler().rollback(conn, e);
         }
         
         // Log exception information to standard file
         catch ( final SQLException sqlEx )
         {
            Log.error(sqlEx);
            
            Log.error("Rollback SecPKI's data base during a SecPKI-API request failed due to: "
               + sqlEx.getMessage());
         }
         
         // Answer the client, which else waits for its timeout
         if ( !isResponseSent() )
            sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), null, true);
      }
      
      finally
      {
         // Release pooled data base connection
         requestContext.getDatabase("secpkidb").release(conn);
      }
   }
   
   
   /*
    * Process a SecPKI-API request in transaction
    */
   private final void handleRequestInTransaction(Connection conn, boolean isSoap)
                                                                                 throws ParseException,
                                                                                     IOException,
                                                                                     ServiceException
   {
      final RequestParams params = getRequestParams();
      
      SecPKIRequest req = null;
      
      if ( isSoap )
      {
         File debugFile = null;
         
         // Debug copies are made only when a RequestContext exists and SOAP debug is enabled; the
         // file name carries a timestamp down to milliseconds.
         if ( null != RequestContext.getInstance()
               && RequestContext.getInstance()
                                    .getConfigProperties()
                                    .isSoapDebugEnabled() )
         {
            final String dirStr = RequestContext.getInstance()
                                                .getConfigProperties()
                                                .getDebugDirectory();
            
            try
            {
               // A missing debug directory is turned into an exception so the catch below logs it.
               // debugFile then stays null, and the request goes on without writing a copy.
               if ( null == dirStr )
                  throw new ServiceException("No debug dir given in configuration file");
               
               final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
               
               final File debugDir = new File(dirStr);
               
               debugFile = new File(debugDir,
                  "SOAP-" + format.format(new Date()) + "-Request.xml");
            }
            
            catch ( final Exception e1 )
            {
               Log.error(
                  "Could not write the SOAP response to the debug directory" + (null == dirStr ? ": "
                     : " '" + dirStr + "': ") + e1.getMessage());
            }
         }
         
         // If SOAP debug mode is on, make a copy of the HTTP request on disk
         
         if ( null != debugFile )
            BinaryFileWriter.write(debugFile, getHttpRequest().getRequestBytes());
         
         Log.info("SOAP HTTP request URL " + getHttpRequest().getUrl());
         
         // Note: if SOAP debug mode is on, make a copy of the SOAP
         // client's request on disk
         
         if ( null != debugFile )
            BinaryFileWriter.write(debugFile, params.getBody());
         
         req = params.getRequestObject();
      }
      
      else
      {
         // forwardedFor stays null when the header has more than one address, cannot be resolved
         // or is absent; that null is then handed to isAllowedClient.
         InetAddress forwardedFor = null;
         
         final ConfigProperties cfgProps = RequestContext.getInstance().getConfigProperties();
         
         if ( cfgProps.isForwardedForAllowed() )
         {
            final String[] ffs = params.getForwardedFor();
            
            Log.debug(
               "The SecPKI API HTTP POST (application/java-serialized-object) request contains X-Forwarded-For header: "
                  + Arrays.toString(ffs));
            
            if ( null != ffs && ffs.length >= 1 )
            {
               if ( ffs.length > 1 )
                  Log.warn(
                     "The client is not allowed to send serialized Java objects since its HTTP request contains an X-Forwarded-For header with more than one address.");
               
               else
               {
                  String ffs0 = ffs[0];
                  int pos = ffs0.indexOf(']');
                  
                  if ( 0 < pos )
                  {
                     // IPv6 with square brackets
                     ffs0 = ffs0.substring(0, pos + 1);
                  }
                  
                  else
                  {
                     pos = ffs0.indexOf(':');
                     
                     if ( 0 < pos && pos == ffs0.lastIndexOf(':') )
                     {
                        // IPv4 with port
                        ffs0 = ffs0.substring(0, pos);
                     }
                  }
                  
                  try
                  {
                     // getByName accepts the bracketed IPv6 literal left by the trimming above; a
                     // host name instead of a literal would be resolved by name lookup.
                     forwardedFor = InetAddress.getByName(ffs0);
                  }
                  
                  catch ( final UnknownHostException e )
                  {
                     Log.warn(
                        "The client is not allowed to send serialized Java objects since its HTTP request contains an X-Forwarded-For header with an invalid address '"
                           + ffs[0] + "': " + e.getMessage());
                     
                     Log.error(e);
                  }
               }
            }
            
            else
               Log.warn(
                  "The client is not allowed to send serialized Java objects since its HTTP request does not contain an X-Forwarded-For header or it was empty.");
         }
         
         else
         {
            Log.debug(
               "A possible X-Forwarded-For header in the SecPKI API HTTP POST (application/java-serialized-object) request will be ignored.");
            
            // Without forwarded-for support, the socket's peer address is the one checked against
            // the allowed clients.
            forwardedFor = getClientAddress();
         }
         
         if ( !RequestContext.getInstance().isAllowedClient(forwardedFor) )
            throw new ServiceException("The client " + forwardedFor
               + " is not allowed to send us serialized Java objects.");
         
         Log.debug("Processing a SecPKI API HTTP POST (application/java-serialized-object)");
         
         // A null result or an object that is not a SecPKIRequest raises ParseException, which
         // processApiRequest turns into a rollback and an HTTP 500 answer.
         final Object obj = ObjectDeserializer.deserialize(params.getBody());
         
         if ( null == obj )
            throw new ParseException("The SecPKI-API request does not contain a serialized Java object.",
               0);
         
         if ( !(obj instanceof SecPKIRequest) )
            throw new ParseException(
               "The SecPKI-API request is of type " + obj.getClass().getName(),
               0);
         
         req = (SecPKIRequest) obj;
      }
      
      // For example, request name "X" with customer request id "42" is logged as "X with Customer
      // Request Id: 42"; without an id, only the name is logged.
      final String requestName = req.getRequestName();
      String requestStart = requestName;
      
      if ( null != req.getCustomerRequestId() )
         requestStart += " with Customer Request Id: " + req.getCustomerRequestId();
      
      Log.debug("SecPKI-API request start: " + requestStart);
      
      // Remember the request in the API session object
      
      getApiSession().beginRequest(req, isSoap);
      
      // This check runs after the request is recorded in the session and uses the socket address,
      // not the forwarded one.
      if ( !RequestContext.getInstance().isAllowedForMaintenance(getClientAddress()) )
         throw new ServiceException("The SecPKI server is not allowed to process "
            + "SecPKI API requests from your address during maintenance mode.");
      
      // Check the login certificate if present
      
      boolean done = false;
      
      // done becomes true either when checkLoginCertificate returns true or when it throws. In
      // both cases finishRequest is skipped, and the session's current response bytes are sent as
      // they are, with the error message stored in the throwing case.
      if ( getApiSession().getLoginCertificate() != null )
      {
         try
         {
            final boolean isSecAppServer = "welroren.secappserver.login".equals(requestName);
            
            done = getApiSession().checkLoginCertificate(req.getOrgShortName(), isSecAppServer, conn);
         }
         
         catch ( final ServiceException e )
         {
            done = true;
            
            final String errMsg = "Error with SecPKI API login certificate: " + e.getMessage();
            
            getApiSession().setErrorMessage(errMsg);
            
            Log.error(errMsg);
            
            Log.error(e);
         }
      }
      
      // Now execute the SecPKI-API request
      
      if ( !done )
         getApiSession().finishRequest(conn);
      
      // Send SecPKI-API result to the caller
      
      try
      {
         // This runs on every path through the login certificate check, so some response is always
         // attempted once the request reaches this point.
         sendBytesResponse(HttpURLConnection.HTTP_OK,
            getApiSession().getResponseBytes());
      }

      catch ( final Exception e )
      {
         // The cause is logged here because the new IOException does not carry it; the rethrow
         // makes processApiRequest roll back.
         Log.error(e);
         throw new IOException("Could not return the response via HTTP to the SecPKI API client.");
      }


   }
   
   
   /**
    * The connection, which holds the SecPKI API request and its response.
    */
   protected SecSignIdConnection getApiSession()
   {
      // The API session is the same object as the server connection, so request state set through
      // either name is shared.
      return getServerConnection();
   }


   // =====================================================================
   // protected methods - concrete implementation
   // =====================================================================

   @Override
   protected TemplatePage createLoginResponse( Connection conn )
   {
      return DashboardLoginPaths.createLoginHandler(this, conn);
   }


   @Override
   protected TemplatePage createAuthenticatedResponse( Connection conn )
   {
      return new AdminDashboardPage(this, conn);
   }
   
   
   @Override
   protected SecPkiService getAuthService()
   {
      return RequestContext.getInstance().getAuthService();
   }
   

   @Override
   protected String getSecSignIdParameterName()
   {
      // Name of the request parameter that carries the session ID used by the base handler's
      // SecSignID login.
      return "secsign-server-session-id";
   }
   
   
   /**
    * Returns true only when the lookup for the effective organization finds a SecSignID. A null
    * result or any exception gives false, and the exception is logged instead of propagated.
    */
   @Override
   protected boolean checkSecSignIdExists( String secSignId, Connection conn )
   {
      boolean secPkiIdExists = true;
      SecSignID org = null;
      
      final SecPkiService authService = getAuthService();
      
      try
      {
         // The lookup is scoped to getEffectiveOrgId and runs on the caller's connection, so it
         // takes part in that connection's transaction.
         org = authService.findSecSignId(secSignId, getEffectiveOrgId(), false, conn);
         
         if ( org == null )
            secPkiIdExists = false; 
      }
      
      catch ( final Exception e )
      {
         Log.error("Cannot check if SecSignID '" + secSignId + "' exists in SecPKI.");
         Log.error(e);
         secPkiIdExists = false;
      }
      
      return secPkiIdExists; 
   }
}
