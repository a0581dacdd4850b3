package seltato;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

// **********************************************************************
// class MetricsHandler
// **********************************************************************
/**
 * Handler to return the OpenMetrics text of SecPKI to a client that sends the HTTP username and
 * password set in the SecPKI configuration.
 */
public class MetricsHandler extends SecSignWebHandler
{
   // =====================================================================
   // constructors
   // =====================================================================

   /**
    * Creates a handler object to process a request for OpenMetrics.
    *
    * @param httpRequest The HttpRequestContext object that contains information about the request.
    * @param conn The WebServerConnection object for HTTP communication over a socket connection to the
    *             client.
    */
   public MetricsHandler( HttpRequestContext httpRequest, WebServerConnection conn )
   {
      super(httpRequest, conn);
   }


   // =====================================================================
   // protected methods
   // =====================================================================

   /*
    * Processes a request
    */
   @Override
   protected void handleRequest()
         throws IOException
   {
      // Log request start to log file
      logRequestStart();

      serveMetrics();
      
      // Log request end to log file
      logRequestEnd();
   }

   
   private final void serveMetrics()
         throws IOException
   {
      // Check user name and password
      
      RequestParams requestParams = getRequestParams();
      
      final String requestUsername = requestParams.getUsername();
      final String requestPassword = requestParams.getPassword();
      
      ConfigProperties cfgProps = RequestContext.getInstance().getConfigProperties();
      
      final String username = cfgProps.getMetricsUsername();
      final String password = cfgProps.getMetricsPassword();
      
      if ( null == username || null == password )
         throw new IOException(
               "Will not allow the metrics request since no required " +
               "HTTP username and password have been set in the " +
               "properties file. Please set the properties " +
               "metrics.http.username and metrics.http.password " +
               "and restart SecPKI."
         );
      
      if ( username.equals(requestUsername) && password.equals(requestPassword) )
      {
         // Get the complete OpenMetrics document as a text
         String metricsText = RequestContext.getInstance().getMetrics().render();
         
         HttpResponse resp = new HttpResponse(metricsText.getBytes(StandardCharsets.UTF_8), "SecPKI-OpenMetrics.txt");
         
         try
         {
            writeResponse(HttpURLConnection.HTTP_OK, resp, false, true, false);
         }
         
         catch ( final Exception e )
         {
            Log.error(e);
            throw new IOException("Could not return the metrics response via HTTP to the client.");
         }
      }
      
      else
         throw new IOException(
               "Will not allow the metrics request since its HTTP username " +
               "and password does not match the values specified in the " +
               "properties metrics.http.username and metrics.http.password."
         );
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
      return "secsign-server-session-id";
   }
   
   
   @Override
   protected boolean checkSecSignIdExists( String secSignId, Connection conn )
   {
      boolean secPkiIdExists = true;
      SecSignID org = null;
      
      final SecPkiService authService = getAuthService();
      
      try
      {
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
