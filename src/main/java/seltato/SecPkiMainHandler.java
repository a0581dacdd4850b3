package seltato;

import java.io.IOException;
import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

// **********************************************************************
// class SecPkiMainHandler
// **********************************************************************
/**
 * Handler to process HTTP requests on the SecPKI server. See also {@link SecPkiApiHandler}.
 */
public class SecPkiMainHandler extends SecSignWebHandler
{
   // =====================================================================
   // constructors
   // =====================================================================
   
   /**
    * Creates a handler object to process a single HTTP request.
    *
    * @param httpRequest The HttpRequestContext object that contains information about the
    *                    request.
    * @param conn The WebServerConnection object for HTTP communication over a socket connection to the
    *             client that issued the request.
    */
   public SecPkiMainHandler( HttpRequestContext httpRequest, WebServerConnection conn )
   {
      super(httpRequest, conn);
   }
   
   
   // =====================================================================
   // protected methods
   // =====================================================================
   
   @Override
   protected void handleRequest()
                                 throws IOException
   {
      // Log request start to log file
      logRequestStart();
      
      // Delegate the request processing
      EidSamlService.handleEidRequest(this);
      // A refused or failed eID request has written no answer: answer it rather than leave the client waiting
      if ( !isResponseSent() )
         sendError(400, "The eID request could not be processed.", null, true);

      // Log request end to log file
      logRequestEnd();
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
