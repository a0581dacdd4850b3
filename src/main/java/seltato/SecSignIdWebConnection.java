package seltato;

import java.io.IOException;
import java.sql.Connection;

public class SecSignIdWebConnection extends SecSignWebHandler {
  /**
   * Instantiates a new SecSign ID web connection.
   *
   * @param channel the SecSign ID server connection
   */
  public SecSignIdWebConnection(WebServerConnection channel) {
    super(channel);
  }

  /**
   * Instantiates a new SecSign ID web connection.
   *
   * @param req the req
   * @param channel the channel
   */
  public SecSignIdWebConnection(HttpRequestContext req, WebServerConnection channel) {
    super(req, channel);
  }

  @Override
  protected SecPkiService getAuthService() {
    return RequestContext.getInstance().getService();
  }

  @Override
  protected boolean tryHandleRequest(AbstractServerSession serverSession, int urlType,
      Connection conn) throws IOException {
    boolean handled;
    if (serverSession == null) {
      handled = this.redirectToGlobalIdp(this.getEffectiveOrgId(), conn);
      if (handled) {
        return handled;
      }
    }

    if (urlType == 1000 && (serverSession == null || !serverSession.isActive()
        || !serverSession.hasIdentity())) {
      // 303 See Other
      this.sendRedirect(DashboardLoginPaths.getLoginPath(), 303, null);
      return true;
    }

    return false;
  }

  /**
   * check if a SecSign ID exists in SecPKI.<br>
   *
   * @param encodedUsername the encodedUsername
   * @return true, if successful
   */
  @Override
  protected boolean checkSecSignIdExists(String encodedUsername, Connection conn) {
    SecPkiService authService = this.getAuthService();
    try {
      return authService.findSecSignId(encodedUsername, this.getEffectiveOrgId(), false,
          conn) != null;
    } catch (final Exception ex) {
      Log.error("Cannot check if SecSignID '" + encodedUsername + "' exists in SecPKI.");
      Log.error(ex);
      return false;
    }
  }

  /**
   * @see seltato.SecSignWebHandler#getSecSignIdParameterName()
   */
  @Override
  protected String getSecSignIdParameterName() {
    return "secsign-server-session-id";
  }

  /**
   * @see seltato.SecSignWebHandler#createLoginResponse(Connection)
   */
  @Override
  protected TemplatePage createLoginResponse(Connection conn) {
    return DashboardLoginPaths.createLoginHandler(this, conn);
  }

  /**
   * @see seltato.SecSignWebHandler#createAuthenticatedResponse(Connection)
   */
  @Override
  protected TemplatePage createAuthenticatedResponse(Connection conn) {
    return new AdminDashboardPage(this, conn);
  }

  /**
   * Send an error page.
   *
   * @param errorCode The HTTP error code ({@code 401 = NOT_AUTHORIZED, 404 = NOT_FOUND, 500 =
   *        INTERNAL_ERROR, etc.})
   * @param summary The summary of the error
   * @param thrown The throwable that triggered the error, if any
   */
  @Override
  public void sendError(int errorCode, String summary, Throwable thrown, Connection conn) {
    if (!this.isAjaxRequest()) {
      String statusText = getStatusText(errorCode);

      String tmp = "Process error: " + summary + " (sending status '" + statusText
          + "' to client " + this.<WebServerConnection>getServerConnection().getConnectionName() + ")";
      if (errorCode == 404) {
        Log.warn(tmp);
      } else {
        Log.error(tmp);
      }

      // prepare content
      AdminPage page = DashboardLoginPaths.createErrorHandler(errorCode, this, thrown, conn);
      try {
        String strPage = page.getContent().toString();
        // create and send complete HTTP header and content
        this.sendTextWithCode(errorCode, strPage);
      } catch (final Exception ex) {
        Log.error("Web server connection process error failed: " + ex.getMessage());
        Log.error(ex);
      }
    } else {
      // this is a "normal" REST request
      String message = buildErrorResponseFull(errorCode, summary, errorCode, thrown);
      // create and send complete HTTP header and content
      this.sendTextWithCode(errorCode, message);
    }
  }
}
